package com.belrazo.mepsdk.chat3;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Selection;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.databinding.Observable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.talmelor.service.docusign.NewEnvelopeActivity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.chat.STTViewHelper;
import com.belrazo.binder.ui.pageview.sign.ESignActivity;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.addfile.FileImportFragment;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.alerts.PingUserAlertsManager;
import com.belrazo.mepsdk.meetflow.RadioListAdapter;
import com.belrazo.mepsdk.util2.LinkPreviewUtil;
import com.belrazo.mepsdk.widget.MXActionBanner;
import com.belrazo.mepsdk.widget.MXBinderArchiveBanner;
import com.belrazo.mepsdk.widget.MXCommonBanner;
import com.belrazo.util.Log;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ApplicationDelegate;
import app.BroadcastActions;
import app.acd.AcdManager;
import app.binder.BinderActions;
import app.chat.settings.ChatConfig;
import app.feed2.AudioPlaybackController;
import app.mention.MentionSuggestionAdapter;
import app.pdf.form.DecoratedFeed;
import app.resources.StringRes;
import app.ui.BaseFragment3;
import app.ui2.TimerDialog;
import kotlin.Unit;
import dialog.AlertDialogBuilder;
import emoji.EmojiGridFragment;
import emoji.EmojiPagerFragment;
import util.TimeUtils;

public class ChatFragment extends BaseFragment3<ChatView> implements ChatListView,
        View.OnClickListener, View.OnFocusChangeListener,
        ChatListViewAdapter.ItemActionListener, View.OnTouchListener,
        AudioPlaybackController.PlaybackListener,
        EmojiGridFragment.OnEmojiSelectedListener,
        EmojiPagerFragment.OnBackspaceListener,
        ChatStatusHolder.ActionListener, ChatStatusPanel.StatusListener {

    private static final String TAG = "ChatFragment";

    private static int pageSize = 20;
    private ViewGroup bannerContainer;
    private Button sendButton;
    private EmojiPagerFragment emojiPagerFragment;
    private AudioPlaybackController audioPlaybackController;
    private MaterialButton sendButton2;
    private CheckableImageButton emojiButton;
    private LinearLayout inputContainer;
    private Button attachButton;
    private Button cameraButton;
    private FileImportFragment fileImportFragment;
    private View inputDivider;
    private View bottomPanel;
    private ListView messageList;
    private LinkPreviewUtil.LinkPreview parsedMessage;
    private LinearLayout typingIndicatorLayout;
    private ImageView sttIcon;
    private TextView typingIndicatorText;
    private View sttContainer;
    private ChatStatusHolder actionHandler;
    private ChatController chatController;
    private Handler handler;
    private SttViewModel helper;
    private STTViewHelper sttHelper;
    private View sttPanel;
    private ChatStatusPanel acdHelper;
    private UserBinder binder;
    private View headerView;
    private PingUserAlertsManager actionMenu;
    private LinearLayout replyLayout;
    private TextView replyTitle;
    private View replyDivider;
    private TextView replyContent;
    private FlexibleRichTextView replyRichText;
    private ChatActionMenu chatActionMenu;
    private AlertDialogFragment alertDialog;
    private String initMessage;
    private View emptyView;
    private ContextThemeWrapper themedContext;
    private MaterialButton jumpButton;
    private ChatActionReceiver broadcastReceiver;
    private DecoratedFeed selectedFeed;
    /**
     * 是否正在录音
     */
    private boolean isRecording;
    private float downX;
    private float touchStartY;
    private boolean isDragging;
    private TextView slideHintText;
    private AlphaAnimation blinkAnimation;
    private LinearLayout recordingLayout;
    private TextView cancelText;
    private RadioListAdapter sessionHelper;
    private TextView recordHintText;
    private TextView nameText;
    private ImageView micIcon;
    private RelativeLayout inputLayout;
    private Button retryButton;
    private ImageView arrowIcon;
    private TextView unreadText;
    private LinearLayout acdLayout;
    private RelativeLayout rootLayout;
    private ChatFeedAdapter messageAdapter;
    private View maskView;
    private MXActionBanner actionBanner;
    private boolean isRecordingHold;
    private MXBinderArchiveBanner archiveBanner;
    private View topDivider;
    private MXCommonBanner commonBanner;
    private ProgressBar progressBar;
    private View bottomDivider;
    private TextView newMessageText;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View inputBar;
    private Button joinButton;
    private ChatConfig binderPermission;
    private MaterialCardView cardView;
    private BinderActions delegate;
    private MentionSuggestionAdapter autoCompleteAdapter;
    private FlexibleRichTextView pinnedText;
    private TimerDialog timerDialog;
    private Button scheduleButton;
    private View pinnedLayout;
    private ViewGroup toolbarContainer;
    private View overlayView;
    private LinearLayout attachmentPanel;
    private AcdManager acdManager;

    private int viewMode = 2;
    private boolean autoScroll = false;
    private Map<BoardUser, Long> lastReadTimes = new HashMap<>();
    private long lastClickTime = 0;
    DecoratedFeed forwardFeed = null;
    Document2 binderInfo = null;
    BinderPage forwardPage = null;
    private BinderFeed selectedItem = null;
    private String draftText = null;
    private boolean hasMoved = false;
    private float buttonStartX = 0;
    private float inputStartX = 0;
    private int[] locationOnScreen = new int[2];
    private int currentPadding = 0;
    private int unreadCount = 0;
    private boolean hasHeader = false;
    private boolean inputEnabled = true;
    private boolean attachmentHidden = false;
    private Observable.OnPropertyChangedCallback officeStatusListener = new Observable.OnPropertyChangedCallback() {
        @Override
        public void onPropertyChanged(Observable observable, int i) {
            // Only changes on the application state object are handled; the property id is not
            // checked.
            if (observable == ApplicationDelegate.getInstance().getState()) {
                if (acdHelper != null) {
                    acdHelper.updateStatus();
                }
                Log.d(TAG, "Office status changed");
                if (presenter != null) {
                    ((ChatView) presenter).onOfficeStatusChanged();
                }
            }
        }
    };
    private boolean isLocked = false;
    private boolean isTapHandled = false;
    private boolean acdVisible = false;
    private BinderFeed pendingFeed = null;
    private long recordStartTime = 0;
    private boolean pendingScroll = false;
    private int pendingRequestCode = 0;
    private boolean closeRequested = false;
    private int accentColor = 0;

    private Handler timerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    long currentTime = System.currentTimeMillis();
                    // The first tick after recordStartTime is reset to zero becomes the start, so
                    // the duration counts from that tick, not from when recording began.
                    if (recordStartTime == 0) {
                        recordStartTime = currentTime;
                    }
                    long duration = currentTime - recordStartTime;
                    // Recording ends at 59800 ms, just under a minute; with ticks 200 ms apart,
                    // the tick that reaches this limit stops it instead of scheduling another.
                    if (duration >= 59800) {
                        // Outside the default style the ACD manager is started before recording
                        // stops; in the default style only stopRecording runs.
                        if (!isDefaultStyle()) {
                            acdManager.start();
                        }
                        stopRecording();
                    } else {
                        if (isRecording) {
                            // The elapsed time is shown only in the default style, as m:ss; for
                            // example 75000 ms shows as 1:15.
                            if (isDefaultStyle()&&nameText!=null) {
                                nameText.setText(TimeUtils.format(duration, "m:ss"));
                            }
                            // The tick re-posts itself only while recording, so clearing
                            // isRecording ends the loop without removing messages.
                            sendMessageDelayed(obtainMessage(0), 200);
                        }
                    }
                    break;
                case 2:
                    ((ChatView) presenter).setSwipeEnabled(true);
                    break;
                case 3:
                    // Drops any other queued what 3 messages, so a burst of them causes a single
                    // reset.
                    timerHandler.removeMessages(3);
                    isRecordingHold = false;
                    isLocked = false;
                    isTapHandled = false;
                    if (!isRecordingHold && !isLocked) {
                        onVoiceButtonClicked(false);
                    }
                    break;
                case 4:
                    // Removes any queued what 4 messages first, so returning early while locked
                    // leaves none to retry.
                    timerHandler.removeMessages(4);
                    // A locked recording keeps running; the hold flags are left untouched.
                    if (isLocked) return;
                    if (isRecording) {
                        //stop record
                        stopRecording();
                    }
                    isRecordingHold = false;
                    isLocked = false;
                    isTapHandled = false;
                    onVoiceButtonClicked(false);
                    break;
                case 5://handle link preview
                    // Only the first URL in the input is previewed; with no URL nothing is fetched
                    // and parsedMessage keeps its earlier value.
                    String url = LinkPreviewUtil.extractFirstUrl(messageInput.getText().toString());
                    if (!TextUtils.isEmpty(url)) {
                        LinkPreviewUtil.fetchLinkPreview(url, new LinkPreviewUtil.LinkPreviewCallback() {
                            @Override
                            public void onParsed(LinkPreviewUtil.LinkPreview linkPreview) {
                                // The callback may arrive after the input has changed, so
                                // parsedMessage can belong to earlier text.
                                parsedMessage = linkPreview;
                            }

                            @Override
                            public void onParseError() {
                                Log.e(TAG, "onParseError");
                            }
                        });
                    }
                    break;
            }
        }
    };

    private EmojiconAutoMentionedTextView messageInput;

    private void scrollToPositionCentered(int i) {
        // Negative positions are ignored.
        if (i < 0) {
            return;
        }
        // i counts back from the end of the list; for example with 50 items and i = 3 the target
        // position is 47.
        int targetPos = getListItemCount() - i;
        final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private void scrollItemToCenter(int i) {
                if (messageAdapter != null) {
                    int offset = 0;
                    // Position 0 is never measured and is simply selected.
                    if (i > 0) {
                        View view = messageList.getAdapter().getView(i, null, messageList);
                        if (view != null) {
                            // The item is measured at up to the list width with unbounded height,
                            // so its natural height decides the centering.
                            int itemWidthSpec = View.MeasureSpec.makeMeasureSpec(messageList.getWidth(), View.MeasureSpec.AT_MOST);
                            int itemHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                            view.measure(itemWidthSpec, itemHeightSpec);
                            // For a 1000 px list and a 200 px item the offset is 400, placing the
                            // item mid-list.
                            offset = (messageList.getHeight() - view.getMeasuredHeight()) / 2;
                        }
                    }
                    // An item as tall as the list or taller gives an offset of zero or less and is
                    // placed at the top.
                    if (offset > 0) {
                        messageList.setSelectionFromTop(i, offset);
                    } else {
                        messageList.setSelection(i);
                    }
                }
            }

            @Override
            public void onGlobalLayout() {
                // The scroll is delayed 600 ms after layout, not done inside the layout callback.
                messageList.postDelayed(() -> scrollItemToCenter(targetPos), 600);
                // The listener removes itself, so only the first layout after the data change
                // triggers a scroll.
                messageList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        };
        // The listener is added before notifyDataSetChanged so it catches the layout that the
        // change causes.
        messageList.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        messageAdapter.notifyDataSetChanged();
    }

    class ChatActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: ");
            String intentAction = intent.getAction();
            // Only the speech-to-text action is handled, and only once sttHelper exists; other
            // intents are logged and ignored.
            if (null != sttHelper && BroadcastActions.ACTION_STT.equals(intentAction)) {
                sttHelper.handleSttBroadcast();
            }
        }
    }

    private void showOpenItemConfirm(int actionType, BinderFeed entity) {
        BinderTransaction transaction = entity.getTransaction();
        // Type 75 transactions skip the confirm dialog and open the envelope screen directly, but
        // not once started.
        if (transaction != null && transaction.getType() == 75) {
            if (transaction.isStarted()) {
                return;
            }
            startActivity(NewEnvelopeActivity.createActionIntent(requireContext(), transaction.getObjectId(), transaction));
        } else {
            new AlertDialogBuilder(requireContext())
                    .title(StringRes.open_action_title)
                    .message(StringRes.open_action_message)
                    .setPositiveButton(StringRes.proceed, (dialogInterface, i) -> onOpenItemConfirmed(actionType, entity, dialogInterface, i))
                    .setNegativeButton(StringRes.cancel, null)
                    .showDialog();
        }

    }

    private void onSttIconClick(View clickedView) {
        Log.d(TAG, "performSttIconClick: ");
        // Taps only act in the idle state; the view is reset after the record permission check
        // passes.
        switch (helper.getCurrentState()) {
            case STT_IDLE:
                checkRecordPermission(() -> resetSttView());
                break;
            default:
                Log.w(TAG, "performSttIconClick: status ignored!");
                break;
        }
    }

    private static void makeDialogCancelable(AlertDialogFragment dialog) {
        dialog.setCancelableEnabled(true);
    }

    private void onOpenItemConfirmed(int actionType, BinderFeed entity, DialogInterface dialog, int which) {
        // Confirmation always opens as a first open, never a reopen.
        openItem(actionType, entity, false);
    }

    private Unit restoreSelection(CharSequence text) {
        // Copies the selection start of the given text onto the input field; the null return is
        // the unit result.
        int s = Selection.getSelectionStart(text);
        Selection.setSelection(messageInput.getText(), s);
        return null;
    }

    private void handleSelectedItem(DecoratedFeed selectedFeed) {
        DecoratedFeed cachedItem = messageAdapter.findCachedFeed(selectedFeed);
        // The menu is shown only when a cached copy exists and has the same actor as the selected
        // feed.
        if (cachedItem != null && selectedFeed != null) {
            BinderFeed feed1 = cachedItem.getFeed();
            BinderFeed feed2 = selectedFeed.getFeed();
            if (TextUtils.equals(feed1.getActorId(), feed2.getActorId())) {
                showFeedMenu(cachedItem);
                return;
            }
        }
        // Orientation stays locked while recording.
        if (!isRecording)
            AndroidUtils.lockOrientation(false, getActivity());
    }

    private void showEditExternalMeetDialog(BinderFeed feed) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(requireContext());
        builder.setTitle(ApplicationDelegate.getStringById(StringRes.edit_external_meet_title));
        builder.setMessage(ApplicationDelegate.getStringById(StringRes.edit_external_meet_message));
        builder.setCallback(this);
        builder.setPositiveButton(ApplicationDelegate.getStringById(StringRes.ok), this);
        builder.setNegativeButton(ApplicationDelegate.getStringById(StringRes.cancel), this);
        // The object id and item id ride along so the dialog callback on this fragment can find
        // the feed.
        Bundle extras = new Bundle();
        extras.putString("objectId", feed.getObjectId());
        extras.putString("itemId", feed.getId());
        builder.setExtras(extras);
        super.showDialogFragment(builder.build(), "edit_external_meet_confirm_dlg");
    }

    private void resetFabPosition() {
        float buttonOffset = sendButton2.getX() - buttonStartX;
        float inputOffset = inputLayout.getX() - inputStartX;
        animateInputPosition(buttonOffset, inputOffset);
        // Both ends are 1f, so the button is held at normal scale for 500 ms rather than scaled.
        ObjectAnimator scaleAnimX = ObjectAnimator.ofFloat(sendButton2, "scaleX", 1f, 1f);
        ObjectAnimator scaleAnimY = ObjectAnimator.ofFloat(sendButton2, "scaleY", 1f, 1f);
        AnimatorSet scaleAnimSet = new AnimatorSet();
        scaleAnimSet.playTogether(scaleAnimX, scaleAnimY);
        scaleAnimSet.setDuration(500);
        scaleAnimSet.start();
        updateDragPreviewPosition();
        arrowIcon.setVisibility(View.GONE);
    }

    private void openItem(int actionType, BinderFeed feed, boolean isReopen) {
        switch (actionType) {
            case 163:
            case 168:
                SignatureFile signatureFile = feed.getFeedOriginalSignatureFile();
                // A first open is skipped once the signature is finished, and any open when there
                // is no signature file.
                if (signatureFile == null || !isReopen && signatureFile.isFinished()) {
                    break;
                }
                // Reopening is allowed only while the signature is pending.
                if (isReopen && !signatureFile.isPending()) {
                    break;
                }
                Bundle extraArgs = new Bundle();
                extraArgs.putBoolean("esign_action_reopen", isReopen);
                startActivity(ESignActivity.newIntent(requireContext(), signatureFile.getObjectId(), signatureFile, null, null, 4, true, extraArgs));
                break;
            case 151:
            case 167:
                Task todoEntity = feed.getTodo();
                if (todoEntity != null) {
                    // A to-do opens only if not completed and reopens only if completed.
                    if (!isReopen && todoEntity.isCompleted()) {
                        break;
                    }
                    if (isReopen && !todoEntity.isCompleted()) {
                        break;
                    }
                    startActivity(NewActionActivity.createTodoIntent(requireContext(), todoEntity.getObjectId(), todoEntity, isReopen));
                }
                break;
            case 162:
            case 166:
                BinderTransaction transaction = feed.getTransaction();
                if (transaction != null) {
                    // A transaction opens only if not started and reopens only if completed.
                    if (!isReopen && transaction.isStarted()) {
                        break;
                    }
                    if (isReopen && !transaction.isCompleted()) {
                        break;
                    }
                    startActivity(NewActionActivity.createTransactionIntent(requireContext(), transaction.getObjectId(), transaction, isReopen));
                }
                break;
            // Other action types do nothing.
            default:
                break;
        }

    }


    private void moveBarHorizontally(float xOffset) {
        // A positive xOffset moves the bar left; the zero duration applies the move at once.
        float targetX = inputLayout.getX() - xOffset;
        ObjectAnimator animator = ObjectAnimator.ofFloat(inputLayout, "x", inputLayout.getX(), targetX);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animator);
        set.setDuration(0);
        set.start();
    }


    private boolean hasActionableContent(BinderFeed feed) {
        if (feed == null) return false;
        int type = feed.getType();
        // Type 200 counts only when at least one page is a special page type; type 260 only when
        // its comment has media with a positive duration; all other types return false.
        if (type == 200) {
            List<BinderPage> pages = feed.getPages();
            if (pages != null) {
                for (BinderPage page : pages) {
                    if (page != null && page.isSpecialPageType()) {
                        return true;
                    }
                }
            }
        } else if (type == 260) {
            Post comment = feed.getPageComment();
            if (comment.hasMedia() && comment.getMediaDuration() > 0) {
                return true;
            }
        }
        return false;
    }

    private void hideBusyState() {
        // Stops audio playback if a controller exists and always releases the orientation lock.
        if (null != audioPlaybackController)
            audioPlaybackController.stopPlayback();
        AndroidUtils.lockOrientation(false, getActivity());
    }


    private void onDismissNegative(DialogInterface dialogInterface, int which) {
        // The negative button only clears the loading state.
        if (presenter != null) {
            ((ChatView) presenter).setLoading(false);
        }
    }

    private void showDeleteConfirm(int actionType, BinderFeed entity) {
        new AlertDialogBuilder(requireActivity())
                .title(StringRes.confirm_action_title)
                .message(StringRes.confirm_action_message)
                .setPositiveButton(StringRes.ok, (dialog, which) -> confirmDeleteFeed(actionType, entity, dialog, which))
                .setNegativeButton(StringRes.cancel, null)
                .showDialog();
    }

    private void restoreHintIfEmpty() {
        // The feed is reset only in view mode 0 with an empty input.
        if (viewMode == 0 && TextUtils.isEmpty(messageInput.getText().toString())) {
            resetFeed();
        }
    }
}
