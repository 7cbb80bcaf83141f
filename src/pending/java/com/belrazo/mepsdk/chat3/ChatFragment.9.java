package com.belrazo.mepsdk.chat3;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.gson.Gson;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.ContactInfo;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.meetflow.RadioListAdapter;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.ChannelUtil;
import com.belrazo.mepsdk.util2.ChatPermissions;
import com.belrazo.mepsdk.util2.FileActions;
import com.belrazo.mepsdk.util2.LinkPreviewUtil;
import com.belrazo.mepsdk.util2.PostActivityUtil;
import com.belrazo.mepsdk.util2.SignViewModelFactory;
import com.belrazo.mepsdk.util2.WorkspacePermissions;
import com.belrazo.mepsdk.widget.MXBinderArchiveBanner;
import com.belrazo.mepsdk.widget.MXCommonBanner;
import com.belrazo.util.Log;
import app.ApplicationDelegate;
import app.binder.controller.ChatController;
import app.binder.support.SharedCache;
import app.branding.OrgBranding;
import app.chat.settings.ChatConfig;
import app.common.UnitResult;
import dialog.AlertDialogBuilder;
import app.feed.CoreManager;
import app.feed2.AudioPlaybackController;
import app.pdf.form.DecoratedFeed;
import app.resources.LayoutRes;
import app.resources.PluralRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment3;
import emoji.EmojiGridFragment;
import emoji.EmojiPagerFragment;
import org.parceler.Parcels;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The Chat UI fragment implementation.
 */
public class ChatFragment extends BaseFragment3<ChatPresenter> implements ChatListView, View.OnClickListener, View.OnFocusChangeListener,
        ChatListViewAdapter.ItemActionListener, View.OnTouchListener, AudioPlaybackController.PlaybackListener, EmojiGridFragment.OnEmojiSelectedListener, EmojiPagerFragment.OnBackspaceListener, ChatStatusHolder.ActionListener, ChatStatusPanel.StatusListener {

    private UserBinder binder;
    private int viewMode = 2;
    private Map<BoardUser, Long> lastReadTimes = new HashMap<>();
    private RelativeLayout inputLayout;
    private boolean hasHeader = false;
    private boolean isLocked = false;

    private boolean isRecordingHold;
    private boolean acdVisible = false;

    private AlphaAnimation fadeAnimation;
    private DecoratedFeed recordingFeed;
    private long recordStartTime = 0L;
    private boolean isRecording;

    private EmojiconAutoMentionedTextView messageInput;
    private MaterialButton sendButton2;
    private UnreadViewModel chatViewModel;
    private BinderInviteViewModel feedViewModel;
    private RadioListAdapter radioListAdapter;
    private LinkPreviewUtil.LinkPreview parsedMessage;

    private FlexibleRichTextView richTextView;
    private MXBinderArchiveBanner archiveBanner;
    private MXCommonBanner commonBanner;
    private ImageView arrowIcon;
    private View headerView;
    private View footerView;
    private View emptyNotice;
    private View bannerView;
    private View bottomPanel;

    private ListView messageList;
    private Button sendButton;
    private Button actionButton2;
    private ChatFeedAdapter messageAdapter;

    private MaterialCardView cardView;
    private FlexibleRichTextView bodyText;

    private AudioPlaybackController feedMenuHelper;

    private boolean closeRequested = false;

    private ChatController chatController;
    private ChatConfig chatConfig;

    private int accentColor = 0;

    /**
     * Releases the current presenter and rebuilds the presenter and view models for the given binder.
     */
    private void switchBinder(UserBinder binder) {
        // The old presenter is detached and cleaned up before a new one is built, so it stops
        // calling back into this view; presenter is null until the new one is created.
        if (presenter != null) {
            presenter.detachView();
            presenter.cleanup();
            presenter = null;
        }
        // The new binder is written into the arguments so that a fragment recreated from its
        // arguments reopens this binder, not the one it was launched with.
        if (getArguments() != null) {
            getArguments().putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
        }
        this.binder = binder;
        (presenter = new ChatPresenterImpl()).init(binder);
        presenter.setActive(true);
        // The controller may be missing from the cache; chatConfig then keeps whatever value it
        // had before, which may be from an earlier binder or null.
        ChatController controller = (ChatController) SharedCache.getInstance().get(binder.getBinderId(), "ChatController");
        chatController = controller;
        if (controller != null) {
            chatConfig = controller.getConfig();
        }
        BinderInviteViewModelFactory factory = new BinderInviteViewModelFactory(BinderInviteViewModel.paramsOf(binder.getBinder()));
        (feedViewModel = new ViewModelProvider(requireActivity(), factory).get(BinderInviteViewModel.class)).load();
        // The unread view model is created once per fragment and reused across binder switches;
        // only its binder id changes.
        if (chatViewModel == null) {
            chatViewModel = new ViewModelProvider(this, SignViewModelFactory.create(ApplicationDelegate.getInstance().getUserRepository())).get(UnreadViewModel.class);
        }
        chatViewModel.setBinderId(binder.getBinderId());
        presenter.attachView(this);
        // A member sync is scheduled only for an active one-to-one chat whose peer has not been
        // loaded yet.
        if (binder.isIndividual() && !binder.isInactive()) {
            ContactInfo peer = BinderUtil.findPeer(binder.getMembers());
            if (peer != null && !peer.isLoaded()) {
                scheduleMemberSync(10L);
            }
        }
    }

    /**
     * Stops the recorder, uploads the recording, then restores the input UI. The orientation lock
     * is released only when no audio playback is running, because playback also relies on it.
     */
    private void stopRecording() {
        Log.d("ChatFragment", "stopRecording");
        VoiceRecorder.getInstance().stop2(false);
        if (feedMenuHelper != null && !feedMenuHelper.isPlaying()) {
            AndroidUtils.lockOrientation(false, getActivity());
        }
        isRecording = false;
        uploadRecording2();
        setRecordingViewVisible(false);
        if (fadeAnimation != null) {
            fadeAnimation.cancel();
        }

        // The scroll is posted so that it runs after the list has laid out the new item.
        messageList.post(() -> scrollToBottom3());
    }

    /**
     * Returns link preview JSON for the first URL in the input, or "" when sync is off or there is
     * no URL. The first match wins: the post's stored preview, then parsedMessage, then a minimal
     * JSON. URLs are compared in their toHttps form.
     */
    private String prepareMessageJson(String input, Post item) {
        if (CoreManager.getInstance().getUserManager().getSyncManager().isSyncEnabled()) {
            final String url = LinkPreviewUtil.extractFirstUrl(input);
            if (!TextUtils.isEmpty(url)) {
                if (item != null) {
                    final String previewStr = item.getUrlPreview();
                    if (!TextUtils.isEmpty(previewStr)) {
                        // A stored preview that fails to parse is logged, and the method moves on
                        // to the next source.
                        try {
                            final LinkPreviewUtil.LinkPreview preview = new Gson().fromJson(previewStr, LinkPreviewUtil.LinkPreview.class);
                            if (TextUtils.equals(preview.getUrl(), LinkPreviewUtil.toHttps(url))) {
                                return previewStr;
                            }
                        } catch (Exception e) {
                            Log.e("ChatFragment", "to json error");
                        }
                    }
                }

                if (parsedMessage != null && TextUtils.equals(LinkPreviewUtil.toHttps(url), parsedMessage.getUrl())) {
                    final Gson gson = new Gson();
                    return gson.toJson(parsedMessage);
                } else {
                    return "{ \"url\": \"" + url + "\", \"timestamp\": " + System.currentTimeMillis() + "}";
                }
            }
        }

        return "";
    }

    private boolean onMenuItemSelected(DecoratedFeed feed, MenuItem item) {
        handleChatMenu(item, feed);
        return true;
    }

    private void focusInput2() {
        messageInput.requestFocus();
        UiUtils.showKeyboard(messageInput.getContext(), messageInput);
    }

    private void scrollToPosition(int position) {
        // Leaves 50 pixels above the target row so it does not sit flush with the top edge of the
        // list.
        messageList.setSelectionFromTop(position, 50);
    }

    /**
     * Always returns null; callers get no result value.
     */
    private UnitResult setInputText(CharSequence input) {
        messageInput.setText(input);
        return null;
    }

    private void onAcdToggleClick(View view) {
        showAcdPanel(!acdVisible);
    }

    private void hideTopView() {
        if (bannerView != null) {
            bannerView.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog arguments carry objectId and itemId. The positive-button handler for this same
     * tag reads them back, so the tag strings must match.
     */
    private void showEditRecurringDialog(final BinderFeed feed) {
        final AlertDialogFragment.Builder confirmBuilder = new AlertDialogFragment.Builder(requireContext());
        confirmBuilder.setTitle(ApplicationDelegate.getString(StringRes.X8));
        confirmBuilder.setListener(this);
        confirmBuilder.setPositiveButton(ApplicationDelegate.getString(StringRes.Z4), this);
        confirmBuilder.setNegativeButton(ApplicationDelegate.getString(StringRes.X3), this);

        Bundle params = new Bundle();
        params.putString("objectId", feed.getObjectId());
        params.putString("itemId", feed.getId());
        confirmBuilder.setArguments(params);

        super.showDialog3(confirmBuilder.build(), "edit_recurring_meet_confirm_dlg");
    }

    private void showInputBar(float inputEditFrameWidth) {
        animateInputPosition(inputEditFrameWidth, inputEditFrameWidth);
        updateDragPreviewPosition();
        arrowIcon.setVisibility(View.VISIBLE);
    }

    /**
     * hasHeader keeps the header from being added to the list twice. The header view is inflated
     * once and reused.
     */
    private void setLoadingHeaderVisible(boolean visible) {
        if (visible) {
            if (headerView == null) {
                headerView = LayoutInflater.from(requireContext()).inflate(LayoutRes.O4, null);
            }
            if (!hasHeader) {
                messageList.addHeaderView(headerView);
                hasHeader = true;
            }
        } else {
            if (headerView != null) {
                messageList.removeHeaderView(headerView);
                hasHeader = false;
            }
        }
    }

    /**
     * Moves the send button and the input frame left by the given amounts. The button is clamped
     * to [0, screenWidth - buttonWidth] and the input frame is not. For example, with screen 1080
     * and button 120: x 1000 and delta -100 gives 1100, which clamps to 960. A zero duration
     * applies the move at once.
     */
    private void animateInputPosition(float deltaX, float toX) {
        float sendButtonOffset = sendButton2.getX() - deltaX;
        if (sendButtonOffset < 0) {
            sendButtonOffset = 0;
        } else if (sendButtonOffset > UiUtils.getScreenSize(getActivity()).width - sendButton2.getWidth()) {
            sendButtonOffset = UiUtils.getScreenSize(getActivity()).width - sendButton2.getWidth();
        }

        float inputEditOffset = inputLayout.getX() - toX;
        ObjectAnimator inputEditFrameAnimator = ObjectAnimator.ofFloat(inputLayout, "x", inputLayout.getX(), inputEditOffset);
        ObjectAnimator sendButtonAnimator = ObjectAnimator.ofFloat(sendButton2, "x", sendButton2.getX(), sendButtonOffset);

        AnimatorSet animationSet = new AnimatorSet();
        animationSet.playTogether(sendButtonAnimator, inputEditFrameAnimator);
        animationSet.setDuration(0);
        animationSet.start();
    }

    private void refreshIfNeeded() {
        // Recording is restarted only while hold or lock mode is active.
        if (isRecordingHold || isLocked) {
            startVoiceRecording();
        }
    }

    private void scrollToBottom2() {
        if (messageAdapter != null) {
            this.messageList.setSelection(this.messageAdapter.getCount() - 1);
        }
    }

    @Override
    public void hideLoading() {
        UiUtils.showToast(ApplicationDelegate.getContext(), StringRes.ia);
    }

    @Override
    public void onChatJoined(String uri, String fileName, BaseEntity item) {
        FileActions.download2(getActivity(), Uri.parse(uri.toString()), fileName);
        PostActivityUtil.logFileDownloaded(item);
    }

    @Override
    public void showCount(int count) {
        // A count of zero or less hides the banner. The title is set only for 1 or more, so the
        // plural text is never built for zero.
        commonBanner.setVisibility(count > 0 ? View.VISIBLE : View.GONE);

        if (count >= 1) {
            commonBanner.setTitle(getResources().getQuantityString(PluralRes.C, count, Integer.valueOf(count)));
        }
    }

    protected boolean canEditTodoRemind(Task todo) {
        if (todo == null) {
            return false;
        }
        Log.d("ChatFragment", "canEditTodoRemind() binderTodo={}, isCompleted={}", todo, Boolean.valueOf(todo.isCompleted()));
        return !todo.isCompleted() && hasEditPermission();
    }

    @Override
    public void showItemOptions(final BinderFeed feed) {
        // Starts voice recording for the given feed. A null feed, or one that does not wrap, is
        // ignored.
        Log.d("ChatFragment", "startRecording");
        if (feed == null) {
            Log.e("ChatFragment", "startRecording recordingFeed = null");
            return;
        }
        recordingFeed = DecoratedFeed.wrap(feed);

        if (recordingFeed == null) {
            return;
        }

        isRecording = true;
        if (feedMenuHelper != null) {
            feedMenuHelper.stopPlayback();
        }

        // Orientation stays locked while recording; stopRecording releases it.
        AndroidUtils.lockOrientation(true, getActivity());

        VoiceRecorder.getInstance().start();
        // The elapsed time restarts at 0, and message 0 starts the timer ticks.
        recordStartTime = 0;
        timerHandler.sendEmptyMessage(0);
        if (isDefaultStyle()) {
            startBlinkAnimation();
        }
    }

    @Override
    public void showMemberList(BinderEntity binder) {
        // The description header is added only while the presenter reports a pending upload.
        // chatConfig must be non-null here.
        if (this.presenter.hasPendingUpload()) {
            emptyNotice = LayoutInflater.from(requireContext()).inflate(LayoutRes.a9, null);
            messageList.addHeaderView(emptyNotice);

            bottomPanel = emptyNotice.findViewById(ViewIds.jq);
            cardView = (MaterialCardView) emptyNotice.findViewById(ViewIds.c5);
            bodyText = (FlexibleRichTextView) emptyNotice.findViewById(ViewIds.YA);
            // A colour of 0 from chatConfig means unset. The background then falls back to org
            // branding, and the text keeps its layout colour.
            cardView.setCardBackgroundColor(chatConfig.getIncomingBackgroundColor() == 0 ? OrgBranding.getInstance().getIncomingBackgroundColor2() : chatConfig.getIncomingBackgroundColor());
            if (chatConfig.getIncomingTextColor() != 0) {
                bodyText.setTextColor(chatConfig.getIncomingTextColor());
            }
            bodyText.setText(binder.getDescription());
        }
    }

    @Override
    public void onPrimaryAction(View anchor, int feedId) {
        // Feed id 30 opens ConnectReasonFragment for a result with request code 0x90. Every other
        // id goes to the generic action handler with no feed.
        if (feedId == 30) {
            UiUtils.startStackActivityForResultFragment(this.requireContext(), this, 0x90, Navigator.getActivityClass(8), ConnectReasonFragment.class.getName(), null);
        } else {
            handleActionClick(anchor, null);
        }
    }

    @Override
    public void onDeleteFile(Post post) {
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        builder.title(StringRes.Zs).message(StringRes.yu);
        // The file is deleted only from the positive button. The negative button has no listener
        // and only dismisses the dialog.
        builder.setNegativeButton(StringRes.T6, null).setPositiveButton(StringRes.xm, (dialog, which) -> onDeleteFileConfirmed(post, dialog, which)).showDialog();
    }

    @Override
    public void setUnreadBadge(int count) {
        if (bannerView != null) {
            bannerView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }

        // The accent colour is passed as "#" plus hex of the ARGB int. For example, 0xFF2196F3
        // gives "#ff2196f3" with alpha, and 0 gives "#0". Count 1 uses the singular string; larger
        // counts also pass the count.
        if (richTextView != null && count > 0) {
            if (count == 1) {
                String text = String.format(getResources().getString(StringRes.aI), "#" + Integer.toHexString(accentColor));
                this.richTextView.setText(text);
            } else {
                String text = String.format(getResources().getString(StringRes.ZH), "#" + Integer.toHexString(accentColor), count);
                this.richTextView.setText(text);
            }
        }
    }

    @Override
    public void setTyping(boolean typing) {
        if (archiveBanner == null) {
            return;
        }

        archiveBanner.setVisibility(typing ? View.VISIBLE : View.GONE);
        // The archive-for-all flag is recomputed on every call, so permission changes are picked
        // up.
        archiveBanner.setArchiveForAllMembers(WorkspacePermissions.canFillFields(binder));
    }

    @Override
    public void onPositiveButtonClick(AlertDialogFragment dialog) {
        super.onPositiveButtonClick(dialog);
        String tag = dialog.getTag();
        if ("delete_pages_dlg".equals(tag)) {
            if (presenter != null) {
                BaseBundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deletePages(feed);
            }
        } else if ("delete_esign_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                BaseBundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deleteEsignAttachment(feed);
            }
        } else if ("delete_action_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                BaseBundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deleteActionAttachment(feed);
            }
        } else if ("delete_todo_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                BaseBundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deleteTodoAttachment(feed);
            }
        } else if ("delete_todo_dlg".equals(tag) || "delete_chat_message_dlg".equals(tag)) {
            if (presenter != null) {
                BaseBundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deleteFeed(feed, false);
                // Stops audio if the deleted message is the one currently playing.
                if (feedMenuHelper != null && feedMenuHelper.isPlaying(feed)) {
                    stopAudioPlayback();
                }
            }
        } else if ("delete_chat_reply_dlg".equals(tag)) {
            if (presenter != null) {
                BaseBundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deleteChatReply(feed);
            }
        } else if ("delete_page_reply_dlg".equals(tag)) {
            if (presenter != null) {
                BaseBundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deletePageReply(feed);
            }
        } else if ("delete_todo_reply_dlg".equals(tag)) {
            if (presenter != null) {
                BaseBundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deleteTodoReply(feed);
            }
        } else if ("delete_pure_todo_dlg".equals(tag)) {
            if (presenter != null) {
                BaseBundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deletePureTodo(feed);
            }
        } else if ("cancel_uploading_dlg".equals(tag)) {
            if (presenter != null) {
                BaseBundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.cancelUploading(feed);
            }
        } else if ("tag_delete_position_comment".equals(tag)) {
            if (presenter != null) {
                // This dialog carries a parcelled BinderFeedVO instead of ids.
                BinderFeedVO vo = (BinderFeedVO) Parcels.unwrap(dialog.getArguments().getParcelable("BinderFeedVO"));
                presenter.deletePageReply(vo.toBinderFeed());
            }
        } else if ("delete_sign_file_dlg".equals(tag)) {
            BaseBundle arguments = dialog.getArguments();
            String objectId = arguments.getString("objectId");
            String itemId = arguments.getString("itemId");
            BinderFeed feed = new BinderFeed();
            feed.setObjectId(objectId);
            feed.setItemId(itemId);
            if (presenter != null) {
                presenter.deleteSignFile(feed);
            }
        } else if ("dial_missed_call_dlg".equals(tag)) {
            BaseBundle arguments = dialog.getArguments();
            String objectId = arguments.getString("objectId");
            String itemId = arguments.getString("itemId");
            BoardUser member = new BoardUser();
            member.setObjectId(objectId);
            member.setItemId(itemId);
            // A call starts directly only if the user's meetings are enabled, the org allows calls
            // and no call is already running. It goes out as a local broadcast with this member as
            // the only invitee. Otherwise the presenter handles the missed call.
            if (!MyProfileInteractorImpl.getInstance().getMyProfile().isMeetDisabled() && CoreManager.getInstance().getOrgManager().isCallEnabled() && !ApplicationDelegate.getInstance().isInCall()) {
                Intent intent = new Intent("com.belrazo.action.ACTION_CALL_NOW");
                Bundle bundle = new Bundle();
                ArrayList<EntityVO> invitees = new ArrayList<>();
                EntityVO vo = new BinderMemberVO();
                vo.setObjectId(member.getObjectId());
                vo.setItemId(member.getId());
                invitees.add(vo);
                bundle.putParcelable("invitees", Parcels.wrap(invitees));
                bundle.putBoolean("is_show_call_topic", true);
                bundle.putString("arg_default_meet_topic", ChannelUtil.getDefaultMeetTopic(binder));
                UserBinderVO binderVO = new UserBinderVO();
                binderVO.copyFrom(binder);
                bundle.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
                intent.putExtras(bundle);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            } else {
                if (presenter != null) {
                    presenter.dialMissedCall(member);
                }
            }
        } else if ("delete_transaction_dlg".equals(tag)) {
            BaseBundle arguments = dialog.getArguments();
            String objectId = arguments.getString("objectId");
            String itemId = arguments.getString("itemId");
            BinderFeed feed = new BinderFeed();
            feed.setObjectId(objectId);
            feed.setItemId(itemId);
            BinderTransaction transaction = feed.getTransaction();
            if (transaction != null && !transaction.isCompleted() && ChatPermissions.canDelete(transaction.getCreator())) {
                presenter.deleteTransaction(feed);
            }
        } else if ("edit_external_meet_confirm_dlg".equals(tag)) {
            BaseBundle arguments = dialog.getArguments();
            String objectId = arguments.getString("objectId");
            String itemId = arguments.getString("itemId");
            BinderFeed feed = new BinderFeed();
            feed.setObjectId(objectId);
            feed.setItemId(itemId);
            // External meets are edited with the fixed value 10; recurring ones use
            // getStatusCode().
            editMeet(feed, 10);
        } else if ("edit_recurring_meet_confirm_dlg".equals(tag)) {
            BaseBundle arguments = dialog.getArguments();
            String objectId = arguments.getString("objectId");
            String itemId = arguments.getString("itemId");
            BinderFeed feed = new BinderFeed();
            feed.setObjectId(objectId);
            feed.setItemId(itemId);
            editMeet(feed, getStatusCode());
        }
    }

}
