/*
 * Runs the chat screen of one binder: a ListView fed by ChatListViewAdapter, an input bar inflated
 * in the default or classic style, emoji and attach panels, hold, tap and lock gestures for voice
 * messages, speech-to-text, and status banners. A ChatPresenterImpl built in onCreate, or rebuilt
 * by switchBinder when a FeedAction event arrives, receives user actions and answers through the
 * ChatListView callbacks that fill, prepend, update and remove feeds. A long press goes through
 * checkTwoFactorBeforeShowContextMenu to buildContextMenu, whose item IDs handleChatMenu runs;
 * confirmation dialogs come back by tag to onAlertDialogResult with objectId and itemId. Most view
 * fields are bound in onViewCreated, so callbacks assume it has run.
 */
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
import com.google.android.material.snackbar.Snackbar;
import com.talmelor.service.docusign.NewEnvelopeActivity;
import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Page;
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
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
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

import android.view.MenuItem;
import com.belrazo.binder.model.entity.BaseTask;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.WorkflowStep;
import com.belrazo.binder.ui.pageview.EditableByActivity;
import com.belrazo.binder.ui.pageview.NoteAutoSaveSettingsActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.datetime.DateTimePickerHelper;
import com.belrazo.mepsdk.util2.BinderActionUtil;
import com.belrazo.mepsdk.util2.BinderCommentUtil;
import com.belrazo.mepsdk.util2.ItemStatusText;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.mepsdk.util2.ToastUtil;
import app.feed.CoreManager;
import app.flags.FlagManager;
import app.binder.list2.ForwardBinderFragment;
import com.belrazo.mepsdk.chat3.BinderInviteViewModel;
import com.belrazo.mepsdk.helpers.MeetUtils;
import app.resources.ChatFeature;
import app.res.ResourceIdsMain;
import app.share.TextShare;
import app.util.CollectionUtils;
import java.util.ArrayList;
import android.text.Editable;
import android.text.TextWatcher;
import com.belrazo.mepsdk.util2.BinderMemberListHelper;
import com.belrazo.mepsdk.util2.BinderUtil;
import app.resources.DimenRes;
import app.resources.DrawableRes;
import app.resources.ViewIds;
import android.view.Menu;
import androidx.appcompat.widget.PopupMenu;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.ChatPermissions;
import com.belrazo.mepsdk.util2.WorkflowUtil;
import com.belrazo.mepsdk.util2.MediaPicker;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.mepsdk.docusign.DocuSignUtil;
import com.belrazo.mepsdk.user.UserContactAdapter;
import com.belrazo.mepsdk.util2.FileUris;
import com.belrazo.mepsdk.util2.PreferenceUtil;
import app.chatmodel.AsyncResult;
import app.binder.controller.ChatController;
import app.feed.AclManager;
import app.feature.MeetFeatureConfig;
import app.pdf.form.MediaState;
import app.resources.PluralRes;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import android.Manifest;
import androidx.fragment.app.FragmentActivity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.alerts.ConfigPrefs;
import com.belrazo.mepsdk.util2.FragmentDialogHelper;
import org.parceler.Parcels;
import app.binder.list.SelectFolderFragment;
import app.binder.list2.SelectBinderFragment;
import app.dialog.PermissionHelper;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.view.GestureDetector;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GestureDetectorCompat;
import androidx.core.widget.TextViewCompat;
import com.belrazo.binder.ui.action.ActionDetailsFragment;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderSigneeVO;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import app.resources.ColorIds;
import theme.ThemeColors;
import app.todo2.TodoDetailsFragment;
import app.esign.SignFlowDetailsFragment;
import android.view.animation.Animation;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.bumptech.glide.Glide;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.BinderMemberVO;
import com.belrazo.mepsdk.util2.FileActions;
import com.belrazo.mepsdk.util2.UserCapUtil;
import app.binder.support.SharedCache;
import app.callback.ResultCallback;
import app.feed.model.ActionResult;
import app.files.AttachmentProvider;
import app.resources.ColorRes;
import android.os.BaseBundle;
import android.view.LayoutInflater;
import com.google.gson.Gson;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.mepsdk.util2.ChannelUtil;
import com.belrazo.mepsdk.util2.PostActivityUtil;
import com.belrazo.mepsdk.util2.SignViewModelFactory;
import com.belrazo.mepsdk.util2.WorkspacePermissions;
import app.branding.OrgBranding;
import app.resources.LayoutRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import com.belrazo.mepsdk.model.ChatImpl;
import com.belrazo.mepsdk.chat2.ChatWrapper;
import com.belrazo.mepsdk.page.ContactDetailFragment;
import com.belrazo.mepsdk.meet.MeetItem;
import com.belrazo.mepsdk.util2.ContactVCardUtils;
import ezvcard.VCard;
import app.meet.start.CallStarter;
import app.livechat.MEPClientDelegate;
import com.belrazo.mepsdk.workflow.ConversationSettingsFragment;
import app.resources.ChatCallbacks;
import app.resources.MepClient;
import app.share.ShareManager;
import android.app.Activity;
import androidx.fragment.app.FragmentManager;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.mepsdk.emojicon.Emojicon;
import com.belrazo.mepsdk.util2.ImageRecycler;
import com.belrazo.mepsdk.util2.SnackbarUtils;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import org.greenrobot.eventbus.EventBus;
import app.feed2.MediaItemHolder;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewStub;
import android.widget.AbsListView;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.util2.DateFormatter;
import com.belrazo.mepsdk.helpers.KeyboardInsetsHandler;
import richtext.ItemEntry;
import android.view.Gravity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import app.feed.model.FeedAction;
import com.belrazo.binder.model.entity.Bot;
import org.greenrobot.eventbus.Subscribe;

/**
 * Chat fragment that, among its many listener roles, builds the long-press context menu for feed
 * items in buildContextMenu.
 *
 * The Chat UI fragment implementation.
 *
 * Chat screen for one binder. It drives the message list, input bar, emoji panel, banners and
 * audio playback, and forwards user actions to the presenter.
 *
 * A chat fragment to see all the posts and chat messages in the current binder
 */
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
    private MaterialButton textOrVoiceButton;
    private CheckableImageButton emojiButton;
    private LinearLayout inputContainer;
    private Button attachButton;
    private Button cameraButton;
    private FileImportFragment fileImportFragment;
    private View inputDivider;
    // status components
    private View bottomPanel;
    /**
     * The chat's ListView. onViewCreated adds emptyView as its footer before the adapter is set,
     * so list positions count header views first, then adapter items, then that footer; several
     * scroll helpers add or subtract header counts because of this.
     */
    private ListView messageList;
    /**
     * Link preview most recently fetched by timerHandler message 5. prepareMessageJson reuses it
     * when its URL matches the first URL of the text being sent, and sending a new message or an
     * edited board comment sets it back to null.
     */
    private LinkPreviewUtil.LinkPreview parsedMessage;
    private LinearLayout typingIndicatorLayout;
    private ImageView sttIcon;
    private TextView typingIndicatorText;
    private View sttContainer;
    /**
     * Status holder bound in onViewCreated when a presenter exists. Its actionButton anchors
     * relation requests and retries, and relation results set its progress to 200 or 0 before its
     * views refresh.
     */
    private ChatStatusHolder actionHandler;
    private ChatController chatController;
    private Handler handler;
    /**
     * Activity-scoped speech-to-text model. The text watcher passes it every change, and its text
     * result and state LiveData drive onTextRecognized and onSpeechStateChanged for the life of
     * the view.
     */
    private ToTextViewModel helper;
    // recording components
    private STTViewHelper sttHelper;
    private View sttPanel;
    /**
     * Created only for ACD binders in onViewCreated. Office status changes and updateBinderStatus
     * refresh it, and onDestroyView unbinds it.
     */
    private ChatStatusPanel acdHelper;
    /**
     * The binder shown, read from the UserBinderVO argument in onCreate and replaced by
     * switchBinder. Many menu, dialog and banner paths dereference it directly, so they rely on
     * onCreate having run.
     */
    private UserBinder binder;
    private View headerView;
    /**
     * Ping alert manager created lazily by onMessageSent with anchorView; removeItems dismisses it
     * when its backup user is among newly created members.
     */
    private PingUserAlertsManager actionMenu;
    private LinearLayout replyLayout;
    private TextView replyTitle;
    private View replyDivider;
    private TextView replyContent;
    private FlexibleRichTextView replyRichText;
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
    /**
     * Press point of the current list touch; onTouch measures later moves against it to decide
     * whether the gesture has become a drag.
     */
    private float downX;
    private float touchStartY;
    private boolean isDragging;
    private TextView slideHintText;
    private AlphaAnimation blinkAnimation;
    private LinearLayout recordingLayout;
    private TextView cancelText;
    /**
     * Radio list built by onCreateDialogView for the recurring-meet dialog; getStatusCode reads
     * its selected label after the user confirms.
     */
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
    /**
     * Created in onViewCreated with the presenter as its formatter and nulled in onDestroy, which
     * is why most list callbacks check it before use.
     */
    private ChatListViewAdapter messageAdapter;
    private View maskView;
    private MXActionBanner actionBanner;
    /**
     * True while a long-press recording is held. Only in this state does the voice button's touch
     * listener drag the bar on move and post message 4 on release.
     */
    private boolean isRecordingHold;
    private MXBinderArchiveBanner archiveBanner;
    private View topDivider;
    private MXCommonBanner commonBanner;
    private ProgressBar progressBar;
    private View bottomDivider;
    private TextView newMessageText;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout inputBar;
    private Button joinButton;
    /**
     * Chat configuration taken from the host ChatController in onCreate or onCreateView. Null
     * means defaults: the default input style, comment actions from the MESSAGE_ACTIONS flag,
     * emoji from its flag, and voice and file sending allowed.
     */
    private ChatConfig binderPermission;
    private MaterialCardView cardView;
    /**
     * Host actions set through setDelegate; selected to-dos go to its onEntityChanged, copied
     * binders may be shown through it, and its editing state decides whether insets are applied.
     */
    private BinderActions delegate;
    /**
     * Mention suggestions for the input, created in onCreate. sendText filters member ids from the
     * text against its items, and setMembers and setBots refresh its contents.
     */
    private MentionSuggestionAdapter autoCompleteAdapter;
    private FlexibleRichTextView pinnedText;
    private TimerDialog timerDialog;
    private Button scheduleButton;
    private View pinnedLayout;
    private ViewGroup toolbarContainer;
    private View overlayView;
    private LinearLayout attachmentPanel;
    /**
     * TimerDialog shown while the accept button is held in the non-default style; the message-0
     * tick also starts it when the recording cap is reached outside the default style.
     */
    private TimerDialog acdManager;

    /**
     * Input mode, one of the VIEW_MODE constants. Mode 0 makes sendText add a to-do, modes 1 and 2
     * send a text message; updateHintAndIcon shows the matching hint, and every send resets the
     * mode to 2.
     */
    private int viewMode = 2;
    /**
     * Mirrors the last value passed to setLoadingState.
     */
    private boolean autoScroll = false;
    /**
     * Users currently shown as typing, each mapped to the time of their typing event. uiHandler
     * message 1 edits it and message 2 clears it, always inside blocks synchronized on the
     * fragment, the same lock onDestroy uses when clearing it.
     */
    private Map<BoardUser, Long> lastReadTimes = new HashMap<>();
    /**
     * Time the last typing indication was sent. The text watcher sends another only when more than
     * 4000 ms have passed, and sendText resets it to 0 so the first keystroke after a send reports
     * typing at once.
     */
    private long lastClickTime = 0;
    /**
     * Forward source used by onForwardOptionSelected, which checks forwardFeed, then binderInfo,
     * then forwardPage. Menu entry 114 sets the feed and clears the other two; handleBinderItems
     * clears the feed and sets a file or page.
     */
    DecoratedFeed forwardFeed = null;
    Document2 binderInfo = null;
    Page forwardPage = null;
    /**
     * Feed whose text is being edited. Non-null means edit mode: the send button stays hidden,
     * saveDraft stores nothing, and the input_action button saves through sendText with forwarding
     * true, which reads this feed's type.
     */
    private BinderFeed selectedItem = null;
    private String draftText = null;
    private boolean hasMoved = false;
    // UI
    private float buttonStartX = 0;
    private float inputStartX = 0;
    // input bar
    private int[] locationOnScreen = new int[2];
    /**
     * Side padding last applied by adjustListPadding; the list is only re-padded and refreshed
     * when a layout produces a different value.
     */
    private int currentPadding = 0;
    /**
     * Unread feeds when the chat opened, from the binder argument. setListItems zeroes it when no
     * read boundary exists, and updateUnreadIndicator and updateListLayout use it for the
     * jump-to-unread panel.
     */
    private int unreadCount = 0;
    /**
     * Whether headerView is currently added to the list; addHeaderView is skipped while it is, so
     * the same view is never added twice by these helpers.
     */
    private boolean hasHeader = false;
    /**
     * False while the presenter reports read-only through updatePermissions; canSendMessage then
     * fails, which hides the attach toggle.
     */
    private boolean inputEnabled = true;
    /**
     * Set when the unread jump panel is dismissed by scrolling to the line, tapping it or marking
     * a feed unread; once set, updateUnreadIndicator keeps the panel hidden.
     */
    private boolean attachmentHidden = false;
    /**
     * Observer of the application state, registered with observeForever in onViewCreated for ACD
     * binders. observeForever has no lifecycle owner, so onDestroyView removes it explicitly; each
     * change refreshes routing and tells the presenter.
     */
    private final androidx.lifecycle.Observer<Integer> officeStatusListener = status -> {
        if (acdHelper != null) {
            acdHelper.refreshRouting();
        }
        Log.d(TAG, "Office status changed");
        if (presenter != null) {
            ((ChatView) presenter).onOfficeStatusChanged();
        }
    };
    /**
     * True when a double tap started a hands-free recording. Long presses are ignored and message
     * 4 returns early while it holds, so releasing the finger does not end the recording.
     */
    private boolean isLocked = false;
    /**
     * Set by a single tap on the voice button. It blocks repeated taps until reset, decides
     * whether titleText shows, and makes onVoiceButtonClicked schedule the automatic close after
     * MSG_RESET_DELAY.
     */
    private boolean isTapHandled = false;
    /**
     * Whether voice mode of the input bar is open; onAcdToggleClick flips it, and long press or
     * double tap open voice mode only when it is still closed.
     */
    private boolean acdVisible = false;
    /**
     * Feed to scroll to once feeds are loaded, from the BinderFeedVO argument or setBaseFeed;
     * showFilter clears it when the feed is found in the adapter.
     */
    private BinderFeed pendingFeed = null;
    /**
     * Start of the current recording in milliseconds. showItemOptions sets it to 0 and the first
     * message-0 tick stamps the real time, so elapsed time is measured from the first tick.
     */
    private long recordStartTime = 0;
    /**
     * Set when the jump panel is tapped before the new-message line has been loaded; the next top
     * prepend in appendFeeds scrolls to the line once it exists and clears this flag.
     */
    private boolean pendingScroll = false;
    /**
     * Running total shown by showNewMessageHint; each shown call adds its size, and a hide resets
     * it to 0.
     */
    private int pendingRequestCode = 0;
    /**
     * Set when the new-message hint is closed; the next setListItems scrolls to the last item and
     * clears it.
     */
    private boolean closeRequested = false;
    /**
     * Theme accent read in onViewCreated, used for the refresh spinner, the badges and the hex
     * colour embedded in member-count text.
     */
    private int accentColor = 0;

    /**
     * Main-looper handler for timed input work. What 0 is the recording tick, 2 turns auto refresh
     * on, 3 (MSG_RESET) closes voice mode after a tap, 4 finishes a held recording after release,
     * and 5 fetches a link preview for the typed text.
     */
    private Handler timerHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The first tick of a recording stamps the start time, because showItemOptions
                    // resets recordStartTime to 0 just before sending message 0.
                    long currentTime = System.currentTimeMillis();
                    if (recordStartTime == 0) {
                        recordStartTime = currentTime;
                    }
                    long duration = currentTime - recordStartTime;
                    // Recording is capped at 59800 ms. Ticks come every 200 ms, so the first tick
                    // at or past that elapsed time stops and uploads the recording instead of
                    // rescheduling; outside the default style the timer dialog is started first.
                    if (duration >= 59800) {
                        if (!isDefaultStyle()) {
                            acdManager.start();
                        }
                        stopRecording();
                    } else {
                        if (isRecording) {
                            // Only the default style shows the elapsed time, formatted m:ss; for
                            // example 75000 ms shows 1:15. The tick reposts itself only while
                            // isRecording is true, so stopping or discarding ends the chain.
                            if (isDefaultStyle()&&nameText!=null) {
                                nameText.setText(TimeUtils.format(duration, "m:ss"));
                            }
                            sendMessageDelayed(obtainMessage(0), 200);
                        }
                    }
                    break;
                // Posted by the swipe-to-refresh listener through postRefresh; it turns the
                // presenter's auto refresh on.
                case 2:
                    ((ChatView) presenter).setAutoRefresh(true);
                    break;
                // Fires MSG_RESET_DELAY after a single tap opened voice mode in the default style,
                // unless a long press or double tap removed it. The record flags are cleared and
                // voice mode closes.
                case MSG_RESET:
                    timerHandler.removeMessages(MSG_RESET);
                    isRecordingHold = false;
                    isLocked = false;
                    isTapHandled = false;
                    if (!isRecordingHold && !isLocked) {
                        onVoiceButtonClicked(false);
                    }
                    break;
                // Posted 300 ms after a held voice button is released or cancelled. A locked
                // recording is left running; otherwise a running recording is stopped and
                // uploaded, the flags are cleared and voice mode closes.
                case 4:
                    timerHandler.removeMessages(4);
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
                // Extracts the first URL of the current input and fetches its preview
                // asynchronously. A failure only logs, leaving parsedMessage as it was, and
                // prepareMessageJson then falls back to a minimal JSON when no matching preview is
                // cached.
                case 5://handle link preview
                    String url = LinkPreviewUtil.extractFirstUrl(messageInput.getText().toString());
                    if (!TextUtils.isEmpty(url)) {
                        LinkPreviewUtil.fetchLinkPreview(url, new LinkPreviewUtil.LinkPreviewCallback() {
                            @Override
                            public void onLoaded(LinkPreviewUtil.LinkPreview linkPreview) {
                                parsedMessage = linkPreview;
                            }

                            @Override
                            public void onFailed() {
                                Log.e(TAG, "onParseError");
                            }
                        });
                    }
                    break;
            }
        }
    };

    private EmojiconAutoMentionedTextView messageInput;
    private TextView bannerText;
    private LinearLayout emojiPanel;
    private ViewGroup rootContainer;
    private View bannerView;
    private LinearLayout bannerLayout;
    private RelativeLayout bannerLayout2;
    private Button actionButton2;
    private TextView typingTextView;
    // status actions components
    private LinearLayout actionContainer;
    // status panel components
    private View dividerView;
    private View emptyNotice;
    private EmojiPagerFragment attachmentBar;
    private SwipeRefreshLayout refreshLayout;
    private View emptyView3;
    private ImageView avatarImage;
    private View coverView;
    private FlexibleRichTextView richTextView;
    private FlexibleRichTextView bodyText;
    private UnreadViewModel chatViewModel;
    private BinderInviteViewModel feedViewModel;
    private AlphaAnimation fadeAnimation;
    private DecoratedFeed audioController;
    private AudioPlaybackController feedMenuHelper;
    private AlertDialogFragment dialogFragment;

    /**
     * Scrolls so the feed at offset i from the end of the list is centred. The target position is
     * getListItemCount() - i, e.g. 41 positions and offset 5 give 36. A one-shot layout listener
     * waits for the layout that notifyDataSetChanged causes, then scrolls 600 ms later. Negative
     * offsets return without scrolling.
     */
    private void scrollToPositionCentered(int i) {
        if (i < 0) {
            return;
        }
        int targetPos = getListItemCount() - i;
        final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private void scrollItemToCenter(int i) {
                if (messageAdapter != null) {
                    int offset = 0;
                    if (i > 0) {
                        // The row is measured off-screen through the list's own adapter, which
                        // includes headers and footer, so its position matches
                        // setSelectionFromTop. The gap above it is (list height - row height) / 2;
                        // e.g. a 1200 px list and a 300 px row give 450. A row taller than the
                        // list, or position 0, falls back to setSelection.
                        View view = messageList.getAdapter().getView(i, null, messageList);
                        if (view != null) {
                            int itemWidthSpec = View.MeasureSpec.makeMeasureSpec(messageList.getWidth(), View.MeasureSpec.AT_MOST);
                            int itemHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                            view.measure(itemWidthSpec, itemHeightSpec);
                            offset = (messageList.getHeight() - view.getMeasuredHeight()) / 2;
                        }
                    }
                    if (offset > 0) {
                        messageList.setSelectionFromTop(i, offset);
                    } else {
                        messageList.setSelection(i);
                    }
                }
            }

            @Override
            public void onGlobalLayout() {
                // The listener unregisters itself after the first layout pass so later layouts do
                // not scroll the list again.
                messageList.postDelayed(() -> scrollItemToCenter(targetPos), 600);
                messageList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        };
        messageList.getViewTreeObserver().addOnGlobalLayoutListener(listener);
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * This receiver acts only on ACTION_REFRESH_STT, and only while sttHelper exists; every other
     * broadcast is only logged.
     */
    class ChatActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("ChatFragment", "onReceive: ");
            String action = intent.getAction();
            // sttHelper is created in onViewCreated after the receiver is registered, and nulled
            // in onDestroy before the receiver is unregistered, so a broadcast can arrive while it
            // is absent.
            if (sttHelper != null && BroadcastActions.ACTION_REFRESH_STT.equals(action)) {
                sttHelper.retry();
            }
        }
    }

    /**
     * Guards opening an item for editing. A type-75 transaction that has not started skips the
     * dialog and opens NewEnvelopeActivity at once, while a started one does nothing; every other
     * item asks for confirmation and then calls openItem with isReopen false.
     */
    private void showOpenItemConfirm(int actionType, BinderFeed entity) {
        BinderTransaction transaction = entity.getTransaction();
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

    /**
     * Only the idle speech state reacts: the permission request's callback then shows the
     * speech-to-text panel. Listening or recognizing states are logged and ignored, so repeated
     * taps during recognition do nothing.
     */
    private void onSttIconClick(View clickedView) {
        Log.d(TAG, "performSttIconClick: ");
        switch (helper.getCurrentState()) {
            case STT_IDLE:
                checkRecordPermission(() -> resetSttView());
                break;
            default:
                Log.w(TAG, "performSttIconClick: status ignored!");
                break;
        }
    }

    /**
     * Used as the listener of the recurring-meet option list, so choosing an option makes the
     * dialog cancelable.
     */
    private static void makeDialogCancelable(AlertDialogFragment dialog) {
        dialog.setCancelable(true);
    }

    /**
     * Positive button of the edit confirmation from showOpenItemConfirm; it opens the item in edit
     * mode rather than reopen mode.
     */
    private void onOpenItemConfirmed(int actionType, BinderFeed entity, DialogInterface dialog, int which) {
        openItem(actionType, entity, false);
    }

    /**
     * Dismiss callback of the speech-to-text editing dialog: the dialog text's selection start is
     * copied onto the chat input. It returns null because the Kotlin callback type expects Unit.
     */
    private Unit restoreSelection(CharSequence text) {
        int s = Selection.getSelectionStart(text);
        Selection.setSelection(messageInput.getText(), s);
        return null;
    }

    /**
     * Called when playback of a feed finishes. The adapter's cached feed for it is looked up; when
     * both have the same actor id, showFeedMenu toggles playback on the cached feed. Otherwise
     * orientation is unlocked, unless a recording still needs the lock.
     */
    private void handleSelectedItem(DecoratedFeed selectedFeed) {
        DecoratedFeed cachedItem = messageAdapter.findCachedFeed(selectedFeed);
        if (cachedItem != null && selectedFeed != null) {
            BinderFeed feed1 = cachedItem.getFeed();
            BinderFeed feed2 = selectedFeed.getFeed();
            if (TextUtils.equals(feed1.getActorId(), feed2.getActorId())) {
                showFeedMenu(cachedItem);
                return;
            }
        }
        if (!isRecording)
            AndroidUtils.lockOrientation(false, getActivity());
    }

    /**
     * Asks before editing an external meeting. The feed's objectId and itemId travel in the dialog
     * extras; onAlertDialogResult rebuilds a bare feed from them under the
     * edit_external_meet_confirm_dlg tag and opens the meet with action 10.
     */
    private void showEditExternalMeetDialog(BinderFeed feed) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(requireContext());
        builder.setTitle(ApplicationDelegate.getStringById(StringRes.edit_external_meet_title));
        builder.setMessage(ApplicationDelegate.getStringById(StringRes.edit_external_meet_message));
        builder.setListener(this);
        builder.setPositiveButton(ApplicationDelegate.getStringById(StringRes.ok), this);
        builder.setNegativeButton(ApplicationDelegate.getStringById(StringRes.cancel), this);
        Bundle extras = new Bundle();
        extras.putString("objectId", feed.getObjectId());
        extras.putString("itemId", feed.getId());
        builder.setExtras(extras);
        super.showDialogFragment(builder.build(), "edit_external_meet_confirm_dlg");
    }

    /**
     * Returns the voice button and the input layout to their captured resting x by animating back
     * their current offsets, resets the button's scale to 1 over 500 ms, then recentres the drag
     * arrow on the button and hides it.
     */
    private void resetFabPosition() {
        float buttonOffset = textOrVoiceButton.getX() - buttonStartX;
        float inputOffset = inputLayout.getX() - inputStartX;
        animateInputPosition(buttonOffset, inputOffset);
        ObjectAnimator scaleAnimX = ObjectAnimator.ofFloat(textOrVoiceButton, "scaleX", 1f, 1f);
        ObjectAnimator scaleAnimY = ObjectAnimator.ofFloat(textOrVoiceButton, "scaleY", 1f, 1f);
        AnimatorSet scaleAnimSet = new AnimatorSet();
        scaleAnimSet.playTogether(scaleAnimX, scaleAnimY);
        scaleAnimSet.setDuration(500);
        scaleAnimSet.start();
        updateDragPreviewPosition();
        arrowIcon.setVisibility(View.GONE);
    }

    /**
     * Opens a signature (163, 168), to-do (151, 167) or transaction (162, 166). With isReopen
     * false, finished signatures, completed to-dos and started transactions are skipped; with
     * isReopen true, only pending signatures, completed to-dos and completed transactions open.
     * Edit entries arrive through showOpenItemConfirm, reopen entries through showDeleteConfirm.
     */
    private void openItem(int actionType, BinderFeed feed, boolean isReopen) {
        switch (actionType) {
            case 163:
            case 168:
                SignatureFile signatureFile = feed.getFeedOriginalSignatureFile();
                if (signatureFile == null || !isReopen && signatureFile.isFinished()) {
                    break;
                }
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
                    if (!isReopen && todoEntity.isCompleted()) {
                        break;
                    }
                    if (isReopen && !todoEntity.isCompleted()) {
                        break;
                    }
                    startActivity(NewActionActivity.todoObjectIntent(requireContext(), todoEntity.getObjectId(), todoEntity, isReopen));
                }
                break;
            case 162:
            case 166:
                BinderTransaction transaction = feed.getTransaction();
                if (transaction != null) {
                    if (!isReopen && transaction.isStarted()) {
                        break;
                    }
                    if (isReopen && !transaction.isCompleted()) {
                        break;
                    }
                    startActivity(NewActionActivity.transactionObjectIntent(requireContext(), transaction.getObjectId(), transaction, isReopen));
                }
                break;
            default:
                break;
        }

    }


    /**
     * Moves the input layout left by xOffset; a zero-duration animator applies the position
     * immediately, and a negative offset moves it right.
     */
    private void moveBarHorizontally(float xOffset) {
        float targetX = inputLayout.getX() - xOffset;
        ObjectAnimator animator = ObjectAnimator.ofFloat(inputLayout, "x", inputLayout.getX(), targetX);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animator);
        set.setDuration(0);
        set.start();
    }


    /**
     * True for a type-200 feed with any special page type, or for a type-260 comment with media of
     * positive duration; openAttachmentFile checks it before looking for the page to play.
     */
    private boolean hasActionableContent(BinderFeed feed) {
        if (feed == null) return false;
        int type = feed.getType();
        if (type == 200) {
            List<Page> pages = feed.getPages();
            if (pages != null) {
                for (Page page : pages) {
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

    /**
     * Stops any audio playback and releases the orientation lock that playback or recording took.
     */
    private void hideBusyState() {
        if (null != audioPlaybackController)
            audioPlaybackController.stopPlayback();
        AndroidUtils.lockOrientation(false, getActivity());
    }


    /**
     * Negative button of the archive banner dialog; the positive button calls markAsUnarchived
     * with true instead of false.
     */
    private void onDismissNegative(DialogInterface dialogInterface, int which) {
        if (presenter != null) {
            ((ChatView) presenter).markAsUnarchived(false);
        }
    }

    /**
     * Confirms a reopen or cancel entry; the positive button runs openItem with isReopen true
     * through onItemActionConfirmed.
     */
    private void showDeleteConfirm(int actionType, BinderFeed entity) {
        new AlertDialogBuilder(requireActivity())
                .title(StringRes.confirm_action_title)
                .message(StringRes.confirm_action_message)
                .setPositiveButton(StringRes.ok, (dialog, which) -> onItemActionConfirmed(actionType, entity, dialog, which))
                .setNegativeButton(StringRes.cancel, null)
                .showDialog();
    }

    /**
     * Delete-key hook of the input: in to-do mode (0) an emptied input returns to the plain text
     * mode and its hint.
     */
    private void restoreHintIfEmpty() {
        if (viewMode == 0 && TextUtils.isEmpty(messageInput.getText().toString())) {
            resetFeed();
        }
    }

    /** Whether the screen has its presenter yet; actions that go through it need one. */
    private boolean isPresenterReady() {
        return presenter != null;
    }

    /**
     * True only when a presenter exists and it reports canCopyMoveToAnotherBinder.
     */
    private boolean isChatReadOnly() {
        return this.presenter != null && this.presenter.canCopyMoveToAnotherBinder();
    }

    /**
     * Runs the popup entry chosen in buildContextMenu; each case handles the item ID added there.
     * Delete-style entries read the CONFIRM_DELETE flag: when on, a dialog whose tag names the
     * delete is shown and onAlertDialogResult finishes it; when off, the presenter deletes at
     * once.
     */
    private void handleChatMenu(MenuItem menuItem, DecoratedFeed feed) {
        if (feed == null) {
            Log.w("ChatFragment", "chatMenuHandler: invalid feed!");
            return;
        }

        BinderFeed item = feed.getFeed();
        switch (menuItem.getItemId()) {
            case 100:
                // Copy text: a type-7 file copies its file name, other feeds copy the fallback
                // name of their comment.
                if (feed.getType() == 7) {
                    String title = ItemStatusText.getFileName(item);
                    ToastUtil.copyToClipboard(getActivity(), title);
                } else {
                    String content = BinderCommentUtil.getFallbackName(ItemStatusText.getExpiryFor(item));
                    ToastUtil.copyToClipboard(getActivity(), content);
                }
                break;
            case 101:
                // Delete message: a confirmation when the flag is on or the feed has pages,
                // otherwise a direct deleteFeed without asking.
                if (FlagManager.getInstance().isEnabled(ChatFeature.CONFIRM_DELETE)) {
                    confirmDeleteComment(item);
                } else if (ItemStatusText.getPageCount(item) > 0) {
                    confirmDeleteMessage(item);
                } else if (this.presenter != null) {
                    this.presenter.deleteFeed(item, false);
                }
                break;
            case 102:
                // Opens the feed's flow with scrolling to the feed turned on.
                openFeedFile(feed, true);
                break;
            case 103:
                // Forwards a board comment: rich text is preferred over plain text, and the URL
                // preview travels with it only when the organisation shows link previews; action
                // 114 and the old custom info go to the picker.
                Post boardComment = item.getBoardComment();
                if (boardComment == null) {
                    return;
                }

                String data = !TextUtils.isEmpty(boardComment.getRichText()) ? boardComment.getRichText() : boardComment.getText();
                Bundle oldCustomInfo = new Bundle();
                oldCustomInfo.putBoolean("show_create_binder", FlagManager.getInstance().isEnabled(ChatFeature.CREATE_BINDER));
                oldCustomInfo.putBoolean("show_current_binder", false);
                oldCustomInfo.putString("data", data);
                if (CoreManager.getInstance().getUserManager().getOrgConfig().isShowPreviewsForLinks()) {
                    oldCustomInfo.putString("url_preview", boardComment.getUrlPreview());
                }
                oldCustomInfo.putInt("action_id", 114);
                oldCustomInfo.putString("old_custom_info", boardComment.getCustomInfo());
                String fragmentClass = ForwardBinderFragment.class.getName();
                UiUtils.startStackActivityWithArg(this.getActivity(), Navigator.getActivityClass(8), fragmentClass, oldCustomInfo, "forward_binder_fragment");
                break;
            case 104:
            case 139:
                // Creates a new action from this feed with type 79 in the current binder.
                startActivity(NewActionActivity.createFeedIntent(requireContext(), binder.getBoardId(), 79, item));
                break;
            case 105:
                if (FlagManager.getInstance().isEnabled(ChatFeature.CONFIRM_DELETE)) {
                    confirmDeleteComment(item);
                } else {
                    if (item != null && this.presenter != null) {
                        this.presenter.deleteFeed(item, false);
                    }
                    // Deleting the feed currently playing also stops playback and unlocks
                    // orientation.
                    if (feedMenuHelper != null && feedMenuHelper.isCurrentItemActive(feed)) {
                        hideBusyState();
                    }
                }
                break;
            case 106:
                if (item == null) return;
                BaseTask oldTodo = item.getTodo();
                if (oldTodo == null) return;
                String rank = oldTodo.getName();
                ToastUtil.copyToClipboard(getActivity(), rank);
                break;
            case 107:
                if (item == null) return;
                Task todo = item.getTodo();
                if (todo == null) return;
                forwardTodo(todo);
                break;
            case 108:
                final Task task = item.getTodo();
                // A missing or deleted to-do is logged and ignored; onConfirmDeleteTodo checks
                // again when the user confirms, since the feed can change while the dialog is
                // open.
                if (task == null || task.isDeleted()) {
                    Log.w("ChatFragment", "chatMenuHandler: MENU_ID_TODO_DELETE, invalid to-do object!");
                    return;
                }

                BinderActionUtil.showTitledConfirmAlert(requireContext(), task.getName(), (dialog, which) -> onConfirmDeleteTodo(item, dialog, which));
                break;
            case 110:
                if (item == null) return;
                toggleItemFlag(item);
                break;
            case 111:
                // Edits a board comment: applyEditDraft puts its text into the input and enters
                // edit mode.
                applyEditDraft(feed, item.getBoardComment());
                break;
            case 112:
                if (this.presenter != null) {
                    this.presenter.setBookmark(item.getFlow(), true);
                }
                break;
            case 113:
                // Share: non-meet feeds fetch a public share URL, for the resource when the format
                // is unsupported and for the file otherwise. Type-804 meet feeds fetch a share
                // link for the session recording; other meets share the meet URL as text when it
                // is not empty.
                if (feed.getType() != 9) {
                    if (feed.hasUnsupportedFormat()) {
                        onItemUpdated(item, item.getResource());
                    } else {
                        openFeedDetail(item.getFile());
                    }
                } else {
                    UserBinder meet = item.getMeet();
                    if (feed.getFeed().getType() == 804) {
                        this.presenter.fetchShareLink(feed.getFeed(), meet, item.getSessionRecordingSequence());
                        return;
                    }

                    if (meet != null) {
                        String link = MeetUtils.getMeetUrl(meet);
                        if (!TextUtils.isEmpty(link)) {
                            TextShare.shareText(link);
                        }
                    }
                }
                break;
            case 115:
                PageHelper.copyLocation(item.getFirstPage());
                break;
            case 114:
                // Copy or forward: the feed becomes the forward source, the other sources are
                // cleared, and the permission request continues in onForwardOptionSelected.
                forwardFeed = feed;
                binderInfo = null;
                forwardPage = null;
                openFilePicker();
                break;
            case 116:
                if (this.presenter != null) {
                    this.presenter.setBookmark(item.getFlow(), false);
                }
                break;
            case 117:
                // Collects what to copy: the first page's file when pages exist, else the resource
                // file, else every file of the feed.
                List<Document2> documents = new ArrayList<>();
                List<Page> pages = item.getPages();
                if (CollectionUtils.isEmpty(pages)) {
                    Resource fileItem = item.getResource();
                    if (fileItem != null) {
                        documents.add(fileItem.getResourceFile());
                    } else {
                        documents.addAll(item.getFiles());
                    }
                } else {
                    documents.add(pages.get(0).getFile());
                }

                openCopyToBinder(item, documents, pages);
                break;
            case 118:
                UserBinder meetBinder = item.getMeet();
                // External meets ask first, single meets without a recurrence rule open with
                // action 10, and recurring meets show the option dialog whose choice becomes the
                // action.
                if (meetBinder.isExternalMeet()) {
                    showEditExternalMeetDialog(item);
                } else if (!meetBinder.isRecurringMeet() && TextUtils.isEmpty(meetBinder.getRrule())) {
                    openMeetFromFeed(item, 10);
                } else {
                    showEditRecurringDialog(item);
                }
                break;
            case 119:
                if (FlagManager.getInstance().isEnabled(ChatFeature.CONFIRM_DELETE)) {
                    showConfirmDialog(item, "delete_chat_reply_dlg");
                } else {
                    if (item != null && this.presenter != null) {
                        this.presenter.deleteCommentFeed(item);
                    }
                }
                break;
            case 121:
                applyEditDraft(feed, ItemStatusText.getExpiryFor(item));
                break;
            case 122:
                applyEditDraft(feed, item.getCalriZo());
                break;
            case 123:
                applyEditDraft(feed, item.getPageComment());
                break;
            case 124:
                if (FlagManager.getInstance().isEnabled(ChatFeature.CONFIRM_DELETE)) {
                    showConfirmDialog(item, "delete_page_reply_dlg");
                } else {
                    if (item != null && this.presenter != null) {
                        this.presenter.deletePageComment(item);
                    }
                }
                break;
            case 125:
                applyEditDraft(feed, item.getTodoComment());
                break;
            case 126:
                if (FlagManager.getInstance().isEnabled(ChatFeature.CONFIRM_DELETE)) {
                    showConfirmDialog(item, "delete_todo_reply_dlg");
                } else {
                    if (item != null && this.presenter != null) {
                        this.presenter.deleteTodoComment(item);
                    }
                }
                break;
            case 127:
                // Removing an attachment always asks through showActionDialog; the tag selects the
                // presenter call in onAlertDialogResult.
                showActionDialog(item, "delete_todo_attachment_dlg");
                break;
            case 128:
                // Reference entries follow one pattern for to-dos (128, 130, 132), signatures
                // (154, 155, 156) and transactions (158, 159, 160): copy all referenced files,
                // open the first one, or forward the first one.
                prepareShareList(item, item.getTodoReference());
                break;
            case 130:
                openFirstItem(item.getTodoReference());
                break;
            case 132:
                handleBinderItems(item.getTodoReference());
                break;
            case 134:
                // Position comments are confirmed with the whole feed stored in the dialog
                // arguments.
                confirmDeleteFeed(item);
                break;
            case 135:
                final SignatureFile esign = item.getFeedOriginalSignatureFile();
                if (esign == null || esign.isDeleted()) {
                    Log.d("ChatFragment", "chatMenuHandler: MENU_ID_SIGNATURE_FILE_DELETE, invalid e-sign object!");
                    return;
                }

                if (!esign.isInProgress()) {
                    BinderActionUtil.showErrorAlert(requireContext(), ItemStatusText.getTransactionTitle(item));
                    return;
                }

                // The confirmation handler repeats the deleted and in-progress checks before
                // deleting the signature file.
                BinderActionUtil.showTitledConfirmAlert(requireContext(), esign.getName(), (dialog, which) -> onConfirmDeleteSignature(item, esign, dialog, which));
                break;
            case 136:
                showActionDialog(item, "delete_pages_dlg");
                break;
            case 138:
                notifyItemSelected(item.getTodo());
                break;
            case 140:
                // Moves a single file: the first page's file, else the resource file, else the
                // first of the feed's files.
                Document2 binderFile;
                List<Page> pages2 = item.getPages();
                if (CollectionUtils.isEmpty(pages2)) {
                    Resource fileItem = item.getResource();
                    if (fileItem != null) {
                        binderFile = fileItem.getResourceFile();
                    } else {
                        binderFile = item.getFiles().get(0);
                    }
                } else {
                    binderFile = pages2.get(0).getFile();
                }

                openMoveFilesDialog(binderFile);
                break;
            case 141:
                if (item == null) return;

                // Mark unread also hides the unread jump panel, and attachmentHidden keeps
                // updateUnreadIndicator from showing it again.
                if (attachmentPanel != null) {
                    attachmentPanel.setVisibility(View.GONE);
                    attachmentHidden = true;
                }

                if (this.presenter != null) {
                    this.presenter.setFeedUnread(item);
                }
                break;
            case 142:
                if (item != null) {
                    Page firstPage = item.getFirstPage();
                    if (firstPage != null) {
                        Log.d("ChatFragment", "MENU_ID_EDITABLE_BY: open editable by page");
                        startActivity(EditableByActivity.createIntent(this.getContext(), firstPage));
                    } else {
                        Log.w("ChatFragment", "MENU_ID_EDITABLE_BY: invalid page!");
                    }
                }
                break;
            case 143:
                String title2;
                String id;
                boolean notSet;
                if (feed.getType() == 1) {
                    notSet = TextUtils.isEmpty(item.getBoardComment().getPin());
                    id = item.getBoardComment().getId();
                    title2 = "comment";
                } else {
                    if (feed.getType() != 8 && feed.getType() != 5 && feed.getType() != 10
                            && feed.getType() != 7
                            && feed.getType() != 12
                            && feed.getType() != 28) {
                        if (feed.getType() == 11) {
                            notSet = TextUtils.isEmpty(item.getTodo().getPin());
                            id = item.getTodo().getId();
                            title2 = "todo";
                        } else if (feed.getType() != 29 && feed.getType() != 32) {
                            if (feed.getType() == 22 || feed.getType() == 35) {
                                notSet = TextUtils.isEmpty(item.getFeedOriginalSignatureFile().getPin());
                                id = item.getFeedOriginalSignatureFile().getId();
                                title2 = "signature";
                            } else {
                                id = "";
                                title2 = "";
                                notSet = true;
                            }
                        } else {
                            notSet = TextUtils.isEmpty(item.getTransaction().getPin());
                            id = item.getTransaction().getId();
                            title2 = "transaction";
                        }
                    } else {
                        notSet = TextUtils.isEmpty(item.getFile().getPin());
                        id = item.getFile().getId();
                        title2 = "file";
                    }
                }
                this.presenter.setPinned(id, title2, notSet);
                break;
            case 144:
                this.presenter.showFolder(item.getBoardComment());
                break;
            case 146:
                BinderTransaction transaction = item.getTransaction();
                // A transaction must exist, not be deleted and be open; a closed one shows an
                // error alert, and the confirmation's handler repeats both checks before
                // processing.
                if (transaction != null && !transaction.isDeleted()) {
                    if (!transaction.isOpen()) {
                        BinderActionUtil.showErrorAlert(requireContext(), ItemStatusText.getTransactionTitle(item));
                        return;
                    }

                    BinderActionUtil.showTitledConfirmAlert(requireContext(), transaction.getTitle(),
                            (dialog, which) -> onConfirmDeleteTransaction(item, transaction, dialog, which));
                    return;
                }
                Log.w("ChatFragment", "chatMenuHandler: MENU_ID_TRANSACTION_DELETE, invalid transaction object!");
                return;
            case 147:
            case 148:
            case 149:
            case 150:
                // Creates an action from the feed: entries 147 and 149 pass 10, entries 148 and
                // 150 pass 20.
                startActivity(NewActionActivity.createFeedIntent(
                        requireContext(), binder.getBoardId(),
                        menuItem.getItemId() != 147 && menuItem.getItemId() != 149
                                ? 20
                                : 10, item));
                break;
            case 151:
                if (item != null && item.getTodo() != null) showOpenItemConfirm(151, item);
                break;
            case 152:
                if (item == null) return;
                final Task todo2 = item.getTodo();
                if (todo2 != null && !todo2.isCompleted()) {
                    // The picker's first callback, tagged REMIND_DATE_PICKER, clears the reminder
                    // with time 0; the second sets the picked time. Completed to-dos get no
                    // picker.
                    DateTimePickerHelper.showDateTimePicker(getContext(), this, todo2.getMyReminderTime(), "REMIND_DATE_PICKER", (text, view) -> {
                        onRemindDatePicked(todo2, text, view);
                    }, (timeMillis) -> {
                        forwardRemindDate(todo2, timeMillis);
                    });
                    return;
                }
                return;
            case 154:
                prepareShareList(item, item.getSignatureReference());
                break;
            case 155:
                openFirstItem(item.getSignatureReference());
                break;
            case 156:
                handleBinderItems(item.getSignatureReference());
                break;
            case 157:
                showActionDialog(item, "delete_esign_attachment_dlg");
                break;
            case 158:
                prepareShareList(item, item.getTransactionReference());
                break;
            case 159:
                openFirstItem(item.getTransactionReference());
                break;
            case 160:
                handleBinderItems(item.getTransactionReference());
                break;
            case 161:
                showActionDialog(item, "delete_action_attachment_dlg");
                break;
            case 162:
                BinderTransaction transaction2 = item.getTransaction();
                if (transaction2 != null && !transaction2.isStarted()) {
                    showOpenItemConfirm(162, item);
                }
                break;
            case 163:
                SignatureFile signatureFile = item.getFeedOriginalSignatureFile();
                if (signatureFile != null && !signatureFile.isFinished()) {
                    showOpenItemConfirm(163, item);
                }
                break;
            case 164:
                if (item != null) {
                    Page note = item.getFirstPage();
                    if (note != null) {
                        startActivity(NoteAutoSaveSettingsActivity.createIntent(this.getContext(), note));
                    } else {
                        Log.w("ChatFragment", "MENU_ID_AUTO_SAVE: invalid page!");
                    }
                }
                break;
            // Reopen or cancel entries confirm first and then call openItem in reopen mode; each
            // checks the same state openItem will require, so an item that changed in between
            // simply does not open.
            case 166:
                BinderTransaction easign = item.getTransaction();
                if (easign != null && easign.isCompleted()) {
                    showDeleteConfirm(166, item);
                }
                break;
            case 168:
                SignatureFile signature = item.getFeedOriginalSignatureFile();
                if (signature != null && signature.isPending()) {
                    showDeleteConfirm(168, item);
                }
                break;
            case 165:
                if (item == null) return;
                final BinderTransaction transaction3 = item.getTransaction();
                // Transaction reminders follow the to-do pattern, except that status 30 blocks the
                // picker.
                if (transaction3 != null && transaction3.getStatus() != 30) {
                    DateTimePickerHelper.showDateTimePicker(getContext(), this, transaction3.getMyReminderTime(), "REMIND_DATE_PICKER", (text, view) -> {
                        onRemindTransactionPicked(transaction3, text, view);
                    }, (timeMillis) -> {
                        forwardTransaction(transaction3, timeMillis);
                    });
                    return;
                }
                return;
            case 167:
                if (item == null) return;
                BaseTask complete = item.getTodo();
                if (complete != null && complete.isCompleted()) {
                    showDeleteConfirm(167, item);
                }
                break;
        }
    }

    /**
     * Positive button of showDeleteConfirm: openItem in reopen mode.
     */
    private void onItemActionConfirmed(int menuId, BinderFeed feed, DialogInterface dialog, int which) {
        openItem(menuId, feed, true);
    }

    /**
     * Voice button icon per state: 101 closed (background removed), 102 voice mode open, 103
     * long-press recording, 104 locked recording; any other value leaves the icon unchanged.
     */
    private void updateButtonIcon(int feedType) {
        if (textOrVoiceButton == null) return;

        switch (feedType) {
            case 101:
            case 102:
                textOrVoiceButton.setBackgroundResource(0);
                textOrVoiceButton.setIconResource(ResourceIdsMain.ic_action_default);
                break;
            case 103:
                textOrVoiceButton.setIconResource(ResourceIdsMain.ic_action_default);
                break;
            case 104:
                textOrVoiceButton.setIconResource(ResourceIdsMain.ic_action_alternate);
                break;
        }

    }

    // Adds side padding to the message list on wide layouts (wider than 600dp).
    private void adjustListPadding(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only widths above 600 dp get padding, 10 % of the width per side; e.g. 1440 px where 600
        // dp is 1200 px gives 144 px each side. The list is re-padded and its data refreshed only
        // when the value differs from the last one.
        int width = right - left;

        int newPadding = 0;
        if (width > UiUtils.dpToPx(getActivity(), 600.0F)) {
            newPadding = width * 10 / 100;
        }
        if (currentPadding != newPadding) {
            messageList.setPadding(newPadding, messageList.getPaddingTop(), newPadding, messageList.getPaddingBottom());
            messageList.post(() -> refreshList());
            currentPadding = newPadding;
        }
    }

    /**
     * Shown when a relation request fails. Error 3000 selects the first title and message pair,
     * any other code the alternate pair. Confirm retries: with isFromHistory true the relation
     * starts again, otherwise it is requested with the third argument as hint.
     */
    private void showDeleteOrSaveDialog(int feedId, boolean isFromHistory, String feed) {
        AlertDialogBuilder alertDialog = new AlertDialogBuilder(requireContext());

        int titleRes = (feedId == 3000) ? StringRes.confirm_title : StringRes.confirm_title_alt;
        int contentRes = (feedId == 3000) ? StringRes.confirm_message : StringRes.confirm_message_alt;

        alertDialog.titleRes(titleRes).messageRes(contentRes);
        alertDialog.setNegativeButton(StringRes.dismiss, null)
                .setPositiveButton(StringRes.confirm, (dialog, which) -> onDeleteOrSaveConfirmed(isFromHistory, feed, dialog, which))
                .showDialog();
    }

    /**
     * Explains a visible workflow step with its type label; feeds without a step show nothing.
     */
    private void showPageInfoDialog(BinderFeed feed) {
        WorkflowStep step = feed.getWorkflowStep();
        if (step == null) {
            return;
        }

        String stepTypeLabel = BinderActionUtil.getStepTypeLabel(step, true);

        new AlertDialogBuilder(this.requireContext())
                .titleRes(StringRes.workflow_step_title)
                .messageText(this.getString(StringRes.workflow_step_message, stepTypeLabel))
                .setPositiveButton(StringRes.dismiss, null)
                .showDialog();
    }

    /**
     * Values of viewMode; updateHintAndIcon and sendText switch on them.
     */
    private static final int VIEW_MODE_RECORD = 0;
    private static final int VIEW_MODE_SEND = 1;
    private static final int VIEW_MODE_INPUT = 2;

    private static final String KEY_TOOLBAR_STATE = "ToolbarState";
    private Button cancelButton;
    private FileImportFragment attachFragment;

    private ViewGroup contentContainer;

    private boolean toolbarShown = false;

    private boolean mentionPrompted = false;

    /**
     * Wires the message input of the inflated input bar: mention suggestions, the text watcher
     * that keeps buttons and typing status in sync, click, focus, long-click and delete-key
     * listeners, the dropdown anchor, and finally the attach toggle.
     */
    private void setupControlBar(View view, Bundle savedInstanceState) {
        contentContainer = view.findViewById(ViewIds.container_in_topic_page);
        messageInput = view.findViewById(ViewIds.ed_content);
        messageInput.setOnTouchListener((v, event) -> disallowParentIntercept(v, event));

        if (!FlagManager.getInstance().isEnabled(ChatFeature.AUTO_MENTION_DISABLED)) {
            messageInput.setAdapter(autoCompleteAdapter);
        }
        messageInput.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
            @Override
            public void onDropDownShown() {
                if (autoCompleteAdapter != null) {
                    BinderMemberListHelper.queryBinderMembers(autoCompleteAdapter);
                }
            }

            @Override
            public void onMentionQuery(CharSequence query) {
                if (autoCompleteAdapter != null) {
                    autoCompleteAdapter.setQuery(query.toString());
                }
            }
        });
        messageInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change goes to the speech-to-text model so the expanded editing dialog
                // starts from the same text.
                if (helper != null) {
                    helper.updateText(s.toString());
                }
                boolean isInputEmpty = TextUtils.isEmpty(s);

                if (actionButton2 != null) {
                    boolean synced;
                    // An unknown sync state counts as online, so the send button is not hidden
                    // before the SDK reports a state.
                    if (SdkManager.getSdk().getSyncState() != null) {
                        synced = SdkManager.getSdk().getSyncState() == rpc.BinderService.SyncState.ONLINE;
                    } else {
                        synced = true;
                    }
                    // The send button shows only outside edit mode and when text exists, or when
                    // voice input is not allowed in a non-classic layout, or when voice is not
                    // allowed in the classic layout and files cannot be sent either; it is enabled
                    // only with text while online.
                    boolean isSend = selectedItem == null &&
                            (!isInputEmpty || !isInputAllowed() && getChatStyle() != ChatConfig.InputLayoutStyle.STYLE_CLASSIC
                                    || !isInputAllowed() && getChatStyle() == ChatConfig.InputLayoutStyle.STYLE_CLASSIC &&
                                    !canSendMessage());
                    actionButton2.setVisibility(isSend && synced ? View.VISIBLE
                            : View.GONE);
                    actionButton2.setEnabled(synced && !TextUtils.isEmpty(s));

                    RelativeLayout.LayoutParams layoutParams =
                            (RelativeLayout.LayoutParams) actionContainer.getLayoutParams();
                    // With text, in edit mode or without voice input, the action container sits
                    // flush; otherwise it gets the button spacing on the left in the classic
                    // layout and on the right otherwise, leaving room for the voice button.
                    if (!isInputEmpty || selectedItem != null || !isInputAllowed()) {
                        layoutParams.setMargins(0, 0, 0, 0);
                    } else {
                        if (getChatStyle() == ChatConfig.InputLayoutStyle.STYLE_CLASSIC) {
                            layoutParams.setMargins(getResources().getDimensionPixelSize(DimenRes.chat_input_btn_spacing), 0, 0, 0);
                        } else {
                            layoutParams.setMargins(0, 0, getResources().getDimensionPixelSize(DimenRes.chat_input_btn_spacing), 0);
                        }
                    }
                    actionContainer.setLayoutParams(layoutParams);
                }

                if (isInputEmpty) {
                    mentionPrompted = false;
                }

                // The voice button appears only on an empty input, and only when voice input is
                // allowed.
                if (textOrVoiceButton != null && isInputAllowed()) {
                    textOrVoiceButton.setVisibility(isInputEmpty ? View.VISIBLE : View.GONE);
                }

                if (sendButton != null) {
                    // The attach toggle follows canShowEmptyHint, which also requires an empty
                    // input.
                    sendButton.setVisibility(canShowEmptyHint() ? View.VISIBLE : View.GONE);
                }

                if (attachButton != null) {
                    int showAttach = isInputEmpty && MeetFeatureConfig.canAddFile() ?
                            View.VISIBLE : View.GONE;
                    attachButton.setVisibility(showAttach);
                }

                // Typing indications are throttled: after lastClickTime was reset by a send, edits
                // at 0, 1000 and 4500 ms report typing at 0 and 4500 ms only.
                long now = System.currentTimeMillis();
                // start the entering status event per 4s
                if (now - 4000 > lastClickTime) {
                    lastClickTime = now;
                    if (presenter != null) {
                        ((ChatView) presenter).sendTypingIndication();
                    }
                }

                // The first @ typed refreshes the binder once so member data for mentions is
                // current; mentionPrompted resets when the input empties.
                if (!mentionPrompted && s.toString().contains("@") && presenter != null) {
                    mentionPrompted = true;
                    ((ChatView) presenter).refreshBinder();
                }

                if (cancelButton != null) {
                    boolean isEmpty = TextUtils.isEmpty(s.toString().trim());
                    cancelButton.setEnabled(!isEmpty);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The expand button depends on the line count, which is only known after the text
                // is laid out, so its update is posted.
                messageInput.post(() -> updateExpandButton());
                // message 5 stops the typing status after a second without input
                if (CoreManager.getInstance().getUserManager().getSettings().isTypingStatusEnabled()) {
                    // Each change restarts the one-second delay of message 5, so the link-preview
                    // fetch runs once typing pauses; with typing status disabled in settings, a
                    // pending fetch is cancelled instead.
                    timerHandler.removeMessages(5);
                    timerHandler.sendEmptyMessageDelayed(5, 1000);
                } else if (timerHandler.hasMessages(5)) {
                    timerHandler.removeMessages(5);
                }
            }
        });
        messageInput.setOnFocusChangeListener(this);
        messageInput.setOnClickListener(this);
        messageInput.setOnLongClickListener(v -> onInputLongClick(v));
        // Method reference for the delete key: restoreHintIfEmpty leaves to-do mode on an empty
        // input.
        messageInput.setDelKeyEventListener(this::restoreHintIfEmpty);

        // anchor the dropdown only when the anchor view exists in the root view
        boolean anchorExist = true;
        View outerView = view.getRootView();
        // The dropdown anchor is looked up in the activity's root view, not in the input bar;
        // without it the dropdown keeps its default anchor.
        if (outerView != null && outerView.findViewById(ViewIds.input_dropdown_anchor) == null) {
            anchorExist = false;
            Log.w(TAG, "setControlBar: id <input_dropdown_anchor> not existing");
        }
        Log.d(TAG, "setControlBar: anchorViewExists={}", anchorExist);
        if (anchorExist) {
            messageInput.setDropDownAnchor(ViewIds.input_dropdown_anchor);
        }

        if (savedInstanceState != null) {
            // The attach toggle's selected state is restored from the saved state under
            // KEY_TOOLBAR_STATE, which onSaveInstanceState writes from sendButton.isSelected().
            setupSendButton(view, savedInstanceState.getBoolean(KEY_TOOLBAR_STATE));
        } else {
            setupSendButton(view, false);
        }
    }

    /**
     * Confirm dialog click event
     */
    private void onConfirmDialogClick(DialogInterface confirmDialog, int i) {
        // Positive button of the archive banner dialog; the negative one calls the same presenter
        // method with false.
        if (presenter != null) {
            ((ChatView) presenter).markAsUnarchived(true);
        }
    }

    /**
     * Hint and leading icon follow viewMode: record mode shows the audio icon with 4 dp padding,
     * send mode the write icon, input mode clears icon and padding.
     */
    private void updateHintAndIcon() {
        switch (viewMode) {
            case VIEW_MODE_RECORD:
                if (messageInput != null) {
                    messageInput.setHint(StringRes.hint_record);
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(
                            ApplicationDelegate.getDrawable(DrawableRes.chat_audio_ic), null, null, null);
                    messageInput.setCompoundDrawablePadding(UiUtils.dpToPx(getActivity(), 4.0F));
                }
                break;
            case VIEW_MODE_SEND:
                if (messageInput != null) {
                    messageInput.setHint(StringRes.hint_send);
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(
                            ApplicationDelegate.getDrawable(DrawableRes.write_message_ic), null, null, null);
                }
                break;
            case VIEW_MODE_INPUT:
                if (messageInput != null) {
                    messageInput.setHint(StringRes.hint_input);
                    messageInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    messageInput.setCompoundDrawablePadding(0);
                }
                break;
        }
    }
    private Button primaryButton;
    private MaterialButton actionButton;
    private LinearLayout bottomLayout;
    private ImageView avatarView;
    private ChatStatusHolder statusHolder;
    private UserBinder userBinder;
    private LinearLayout headerLayout;
    private FlexibleRichTextView descriptionView;
    private ContextThemeWrapper themeContext;
    private float downY;
    /**
     * Set by onTouch when a list touch moves more than defaultLimit pixels; buildContextMenu
     * returns early while it is true, so a scroll that lasts long enough for a long press does not
     * open a menu.
     */
    private boolean dragging;
    private AlertDialogFragment alertDialogFragment;
    private TextView titleView;
    private ImageView arrowView;
    private TextView subtitleView;
    private ImageView iconView;
    private TextView statusText;
    private RelativeLayout toolbarLayout;
    private Button secondaryButton;
    private View loadingView;
    private View contentView;
    private MediaPicker mediaPicker;
    private FlexibleRichTextView messageView;
    private View footerView;
    private int displayMode = 2;
    private float dragOffset = 0.0F;
    private int[] location = new int[2];
    private boolean firstLoad = true;
    private boolean keyboardShown = false;
    private boolean scrolledToBottom = false;
    private boolean paused = false;
    private boolean pendingRefresh = false;

    /**
     * 帖子显示的页面类型
     * Define page types.
     * Selects how openFeedPage and the related open methods present a feed.
     */
    private enum PageType {
        /**
         * 正常页面
         */
        NORMAL_PAGE,
        /**
         * 评论页面
         */
        COMMENT_PAGE,
        /**
         * 标记页面
         */
        ANNOTATE_PAGE,
        /**
         * 录制音频页面
         */
        RECORDING_PAGE,
        /**
         * 编辑页面
         */
        EDIT_PAGE
    }

    /**
     * 显示对应的菜单
     */
    private void buildContextMenu(View view, final DecoratedFeed decoratedFeed) {
        // A long press that turned into a drag on the list shows no menu.
        if (dragging) {
            return;
        }
        // Each entry is added with group 1 and an item ID that handleChatMenu runs; the entries
        // shown depend on the decorated feed type, the feed's subtype, the permissions and the
        // time windows below.
        PopupMenu popupMenu = new PopupMenu(requireContext(), view);
        popupMenu.setOnMenuItemClickListener(item -> onMenuItemSelected(decoratedFeed, item));
        Menu menu = popupMenu.getMenu();
        // Opening a menu first leaves any edit in progress.
        clearSelection();

        int feedtype = decoratedFeed.getType();
        BinderFeed feed = decoratedFeed.getFeed();
        int subType = feed.getType();
        BoardItem boardItem = feed.getFlow();
        // diffPost is the bookmark state of the feed's board item and toggles between entries 112
        // and 116; isStared is the favorite state used by entry 110.
        boolean diffPost = boardItem != null && boardItem.isBookmarked();
        boolean isStared = feed.isFavorite();
        // Permissions are computed per feed from its binder object and whether the presenter has a
        // board-owner delegate.
        ChatPermissions permissions = new ChatPermissions(feed.getBinderObject(), isPresenterReady() && presenter.hasBoardOwnerDelegate());
        // Time windows derived from the chat configuration gate edit entries (archive time),
        // delete entries (delete time) and file delete (purge time).
        boolean isRetentionDate = ItemStatusText.isWithinTimeWindow(feed, BinderUtil.getArchiveTime(binderPermission));
        boolean isDeletedDate = ItemStatusText.isWithinTimeWindow(feed, BinderUtil.getDeleteTime(binderPermission));
        boolean isPurgedDate = ItemStatusText.isWithinTimeWindow(feed, BinderUtil.getPurgeTime(binderPermission));
        // The chat configuration, when present, overrides the MESSAGE_ACTIONS flag; with comment
        // actions disabled, types 0 and 1 show no menu at all.
        boolean enabledAction = FlagManager.getInstance().isEnabled(ChatFeature.MESSAGE_ACTIONS);
        if (null != binderPermission)
            enabledAction = binderPermission.isCommentsEnabled();
        boolean isPresenter = isPresenterReady();

        // Feed type 1 gets the richest menu: follow and bookmark when it has a board item,
        // favorite, forward (103), copy text (100), edit (111), action entries 104, 147 and 148,
        // pin (143), folder (144), delete (101) and reply (141).
        if (feedtype == 1) {
            if (!enabledAction) {
                return;
            }
            if (boardItem != null) {
                if (permissions.canComment()) {
                    menu.add(1, 102, 0,
                            getString(StringRes.follow));
                }
                if (permissions.canComment()) {
                    if (diffPost) {
                        menu.add(1, 116, 0,
                                getString(StringRes.unstar));
                    } else {
                        menu.add(1, 112, 0,
                                getString(StringRes.star));
                    }
                }
            }
            if (permissions.canComment()) {
                menu.add(1, 110, 0,
                        isStared ? getString(StringRes.unstar) : getString(StringRes.star));
            }
            if (permissions.canRename()) {
                menu.add(1, 103, 0,
                        getString(StringRes.rename));
            }
            if (permissions.canPrint()) {
                menu.add(1, 100, 0,
                        getString(StringRes.download));
            }
            // Edit needs the archive window, the user's turn and archive permission.
            if (isRetentionDate && ItemStatusText.isCurrentUserTurn(feed) && permissions.canArchive()) {
                menu.add(1, 111, 0,
                        getString(StringRes.archive));
            }
            if (permissions.canMove()) {
                menu.add(1, 104, 0,
                        getString(StringRes.move_to_chat));
            }
            if (permissions.canMove()) {
                menu.add(1, 147, 0,
                        getString(StringRes.send_to_files));
            }
            if (permissions.canCopy()) {
                menu.add(1, 148, 0,
                        getString(StringRes.copy_to_files));
            }
            if (permissions.canRemove()) {
                menu.add(1, 143, 0,
                        getString(!TextUtils.isEmpty(feed.getBoardComment().getPin()) ? StringRes.unstar : StringRes.star));
            }
            // Only offline feeds offer entry 144, which shows the folder of the board comment.
            if (feed.isOffline() && permissions.canComment()) {
                menu.add(1, 144, 0,
                        getString(StringRes.mark_as_done));
            }
            // Delete needs the delete window, an awaiting-action state and sign permission; the
            // REMOVE_LABEL flag only changes its label.
            if (isDeletedDate && ItemStatusText.isAwaitingAction(feed) && permissions.canSign()) {
                menu.add(1, 101, 0,
                        getString(FlagManager.getInstance().isEnabled(ChatFeature.REMOVE_LABEL) ? StringRes.remove : StringRes.delete));
            }
            if (!feed.isReplyDisabled()) {
                menu.add(1, 141, 0,
                        getString(StringRes.reply));
            }
        } else if (feedtype == 0) {
            // Feed type 0 offers follow and bookmark with a board item, favorite, delete through
            // entry 105, and reply.
            if (!enabledAction) {
                return;
            }
            if (boardItem != null) {
                if (permissions.canComment()) {
                    menu.add(1, 102, 0,
                            getString(StringRes.follow));
                }
                if (permissions.canComment()) {
                    if (diffPost) {
                        menu.add(1, 116, 0,
                                getString(StringRes.unstar));
                    } else {
                        menu.add(1, 112, 0,
                                getString(StringRes.star));
                    }
                }
            }
            if (permissions.canComment()) {
                menu.add(1, 110, 0,
                        isStared ? getString(StringRes.unstar) : getString(StringRes.star));
            }
            if (isDeletedDate && ItemStatusText.isAwaitingAction(feed) && permissions.canSign()) {
                menu.add(1, 105, 0,
                        getString(FlagManager.getInstance().isEnabled(ChatFeature.REMOVE_LABEL) ? StringRes.remove : StringRes.delete));
            }
            if (!feed.isReplyDisabled()) {
                menu.add(1, 141, 0,
                        getString(StringRes.reply));
            }
        } else if (feedtype == 24) {
            // Type 24 covers comments on other objects by subtype; flagged comments lose copy text
            // and edit.
            boolean isHidden = BinderCommentUtil.isFlagged(ItemStatusText.getExpiryFor(feed));
            if (subType == 102) {
                if (permissions.canComment() && boardItem.getBaseObjectType() != 80) {
                    menu.add(1, 110, 0,
                            isStared ? getString(StringRes.unstar) : getString(StringRes.star));
                }
                if (!isHidden && permissions.canPrint()) {
                    menu.add(1, 100, 0,
                            getString(StringRes.download));
                }
                if (!isHidden && isRetentionDate && ItemStatusText.isCurrentUserTurn(feed) && permissions.canArchive()) {
                    menu.add(1, 121, 0,
                            getString(StringRes.archive));
                }
                if (isDeletedDate && ItemStatusText.isAwaitingAction(feed) && permissions.canSign()) {
                    menu.add(1, 119, 0,
                            getString(StringRes.delete));
                }

            } else if (subType == 260) {
                // Comments still uploading their resource get no entries except reply.
                if (!decoratedFeed.isResourceUploading()) {
                    if (permissions.canComment()) {
                        menu.add(1, 110, 0,
                                isStared ? getString(StringRes.unstar) : getString(StringRes.star));
                    }
                    if (!isHidden && permissions.canPrint()) {
                        menu.add(1, 100, 0,
                                getString(StringRes.download));
                    }

                    if (!isHidden && isRetentionDate && ItemStatusText.isCurrentUserTurn(feed) && permissions.canArchive()) {
                        menu.add(1, 121, 0,
                                getString(StringRes.archive));
                    }
                    if (isDeletedDate && ItemStatusText.isAwaitingAction(feed) && permissions.canSign()) {
                        menu.add(1, 124, 0,
                                getString(StringRes.delete));
                    }
                }
            } else if (subType == 1206) {
                // Subtypes 1206 and 1231 are attachments of a signature and of a transaction; a
                // deleted file returns before the menu is shown, so no entry appears.
                Document2 binderFile = feed.getFile();
                if (binderFile.isDeleted()) {
                    return;
                }
                if (permissions.canRename()) {
                    menu.add(1, 154, 0,
                            getString(StringRes.rename));
                }
                if (permissions.canMove()) {
                    menu.add(1, 155, 0,
                            getString(StringRes.move));
                }
                if (BinderFileUtil.canCopy(binderFile) && permissions.canCopy()) {
                    menu.add(1, 156, 0,
                            getString(StringRes.copy));
                }
                // Deleting is offered only while every resource is still retained
                List<? extends EntityBase> pages = binderFile.getPages();
                boolean hasPurgedFile = false;
                long purgedDate = BinderUtil.getPurgeTime(binderPermission);
                if (pages != null) {
                    for (EntityBase resource : pages) {
                        // A resource is either a Resource or a page wrapping one. Anything
                        // else becomes null and is passed to isRetained as null.
                        Resource file = resource instanceof Resource ? (Resource) resource
                                : resource instanceof Page ? ((Page) resource).getOriginalResource() : null;
                        if (!BinderFileUtil.isRetained(file, purgedDate)) {
                            hasPurgedFile = true;
                            break;
                        }
                    }
                }
                // Besides every resource being retained, the delete entry needs a deletable file
                // and sign permission.
                if (!hasPurgedFile
                        && BinderFileUtil.canDelete(binderFile)
                        && permissions.canSign()) {
                    menu.add(1, 157, 0,
                            getString(StringRes.delete));
                }
            } else if (subType == 1231) {
                Document2 binderFile = feed.getFile();
                if (binderFile.isDeleted()) {
                    return;
                }
                if (permissions.canRename()) {
                    menu.add(1, 158, 0,
                            getString(StringRes.rename));
                }
                if (permissions.canMove()) {
                    menu.add(1, 159, 0,
                            getString(StringRes.move));
                }
                if (BinderFileUtil.canCopy(binderFile) && permissions.canCopy()) {
                    menu.add(1, 160, 0,
                            getString(StringRes.copy));
                }
                List<? extends EntityBase> pages = binderFile.getPages();
                boolean hasPurgedFile = false;
                long purgedDate = BinderUtil.getPurgeTime(binderPermission);
                if (pages != null) {
                    for (EntityBase resource : pages) {
                        Resource file = resource instanceof Resource ? (Resource) resource
                                : resource instanceof Page ? ((Page) resource).getOriginalResource() : null;
                        if (!BinderFileUtil.isRetained(file, purgedDate)) {
                            hasPurgedFile = true;
                            break;
                        }
                    }
                }
                if (!hasPurgedFile
                        && BinderFileUtil.canDelete(binderFile)
                        && permissions.canSign()) {
                    menu.add(1, 161, 0,
                            getString(StringRes.delete));
                }
            }
            // Reply applies to every type-24 subtype that reaches this point.
            if (!feed.isReplyDisabled()) {
                menu.add(1, 141, 0,
                        getString(StringRes.reply));
            }
        } else if (feedtype == 11) {
            // To-do feeds: an uploading resource suppresses every entry.
            if (!decoratedFeed.isResourceUploading()) {
                Task todo = feed.getTask();
                if (todo != null) {
                    if (permissions.canComment()) {
                        menu.add(1, 138, 0,
                                getString(StringRes.follow));
                    }
                    boolean isChatWorkflow = todo.getWorkflowStep() != null;
                    // A completed to-do outside a workflow gets entry 167, which reopens it after
                    // confirmation.
                    if (canEditTodo3(todo) && !isChatWorkflow) {
                        menu.add(1, 167, 0,
                                StringRes.cancel);
                    }
                    // Edit (151) and due date (152) are exclusive: when edit is offered the
                    // due-date entry is skipped, so an editable open to-do shows edit only. The
                    // due-date label depends on whether a due date is already set.
                    boolean edited = false;
                    if (canEditTodo2(todo) && !isChatWorkflow) {
                        menu.add(1, 151, 0,
                                StringRes.edit);
                        edited = true;
                    }
                    if (canEditTodoRemind(todo) && !isChatWorkflow && !edited) {
                        if (todo.getDueDate() > 0L) {
                            menu.add(1, 152, 0,
                                    StringRes.edit_due_date);
                        } else {
                            menu.add(1, 152, 0,
                                    StringRes.set_due_date);
                        }
                    }
                    if ((subType == 600 || subType == 601 || subType == 604)
                            && permissions.canComment()) {
                        menu.add(1, 110, 0,
                                isStared ? getString(StringRes.unstar) : getString(StringRes.star));
                    }
                    if (!todo.isCompleted() && permissions.canRename()) {
                        menu.add(1, 107, 0,
                                getString(StringRes.rename));
                    }
                    if (permissions.canRemove()
                            && (subType == 600 || subType == 604)) {
                        menu.add(1, 143, 0,
                                getString(!TextUtils.isEmpty(todo.getPin()) ? StringRes.unstar : StringRes.star));
                    }
                    // Delete needs the DELETE_TODO flag and an editable to-do, and a completed
                    // to-do also needs sign permission.
                    if ((!todo.isCompleted() || permissions.canSign()) && FlagManager.getInstance().isEnabled(ChatFeature.DELETE_TODO)
                            && permissions.isTodoEditable(todo)) {
                        menu.add(1, 108, 0,
                                getString(StringRes.delete));
                    }
                    if ((subType == 600 || subType == 601 || subType == 604)
                            && !feed.isReplyDisabled()) {
                        menu.add(1, 141, 0,
                                getString(StringRes.reply));
                    }
                }
            }

        } else if (feedtype == 8 || feedtype == 5 || feedtype == 10 || feedtype == 7 || feedtype == 12 || feedtype == 28) {
            // File feeds without pages show no menu.
            if (feed.getPagesCount() == 0) {
                return;
            }
            boolean isPdfDoc = PageHelper.isPdf(feed.getPage());
            boolean isImageDoc = PageHelper.isImage(feed.getPage());
            // Files created by a workflow skip print, edit page, follow and bookmark.
            if (!feed.isFromWorkflow()) {
                Page page = feed.getPage();
                if (isPresenter && isPdfDoc && PageHelper.isPreviewable(page)) {
                    menu.add(1, 164, 0,
                            getString(StringRes.print));
                }
                if (isPresenter && isPdfDoc && FlagManager.getInstance().isEnabled(ChatFeature.page_edit_enabled)) {
                    menu.add(1, 142,
                            0, getString(StringRes.edit_page));
                }
                if (boardItem != null) {
                    // With FOLLOW_NON_PREVIEW_FILE off, files without a page cannot be followed.
                    boolean isNonPreviewDoc = feed.getPage() == null;
                    Log.d("ChatFragment", "onCreateContextMenu: feedType={}, isNonPreviewFile={}", feedtype, (isNonPreviewDoc));
                    if ((FlagManager.getInstance().isEnabled(ChatFeature.FOLLOW_NON_PREVIEW_FILE) || !isNonPreviewDoc)
                            && permissions.canComment()) {
                        menu.add(1, 102, 0,
                                getString(StringRes.follow));
                    }
                    if (permissions.canComment()) {
                        if (diffPost) {
                            menu.add(1, 116, 0,
                                    getString(StringRes.unstar));
                        } else {
                            menu.add(1, 112, 0,
                                    getString(StringRes.star));
                        }
                    }
                }
            }

            if (permissions.canComment()) {
                menu.add(1, 110, 0,
                        isStared ? getString(StringRes.unstar) : getString(StringRes.star));
            }
            // The first page decides between screenshot for whiteboards and copy for anything
            // else.
            Page page = feed.getPages().size() > 0 ? (Page) feed.getPages().get(0) : null;
            if (PageHelper.isWhiteboard(page) && permissions.canCopy()) {
                menu.add(1, 115, 0,
                        getString(StringRes.screenshot));
            }
            if (feedtype == 7 && permissions.canPrint()) {
                menu.add(1, 100, 0,
                        getString(StringRes.download));
            }

            if (permissions.canAttach()) {
                menu.add(1, 140, 0,
                        getString(StringRes.send_sample));
            }
            if (permissions.canRename()) {
                menu.add(1, 117, 0,
                        getString(StringRes.rename));
            }
            if (permissions.canMove()) {
                menu.add(1, 113, 0,
                        getString(StringRes.move));
            }
            // Action and file entries are not offered for PDF or image documents.
            if (permissions.canMove() && !isPdfDoc && !isImageDoc) {
                menu.add(1, 139, 0,
                        getString(StringRes.move_to_chat));
            }
            if (permissions.canMove() && !isPdfDoc && !isImageDoc) {
                menu.add(1, 149, 0,
                        getString(StringRes.send_to_files));
            }
            if (permissions.canCopy() && !isPdfDoc && !isImageDoc) {
                menu.add(1, 150, 0,
                        getString(StringRes.copy_to_files));
            }
            if (!PageHelper.isWhiteboard(page) && permissions.canCopy()) {
                menu.add(1, 114, 0,
                        getString(StringRes.copy));
            }
            if (permissions.canRemove()) {
                menu.add(1, 143, 0,
                        getString(!TextUtils.isEmpty(feed.getDocument().getPin()) ? StringRes.unstar : StringRes.star));
            }

            // Delete needs the purge window, a deletable document and remove permission.
            if (isPurgedDate && BinderFileUtil.canDelete(feed.getDocument()) && permissions.canRemove()) {
                menu.add(1, 136, 0,
                        getString(StringRes.delete));
            }

            if (!feed.isReplyDisabled()) {
                menu.add(1, 141, 0,
                        getString(StringRes.reply));
            }
        } else if (feedtype == 9) {
            // Expired meet feeds show no menu.
            if (feed.isExpired()) {
                return;
            }
            if (boardItem != null && permissions.canComment()) {
                menu.add(1, 102, 0,
                        getString(StringRes.follow));
            }
            // Type-804 feeds are not offered the share entry 113.
            if (feed.getType() == 804) {
                Log.w("ChatFragment", "onCreateContextMenu: ignore to share meet record resource!");
            } else if (permissions.canMove()) {
                menu.add(1, 113, 0,
                        getString(StringRes.move));
            }
            UserBinder binder = feed.getUserBinder();
            boolean archiveAllowed = !binder.isArchived();
            boolean orgArchiveEnabled = CoreManager.getInstance().getOrgManager().getOrg().isArchiveEnabled();
            // Archive applies to meetings that are neither conversations nor relations and are not
            // archived yet, and only when the organisation enables archiving.
            if (!binder.isConversation() && !binder.isRelation() && permissions.canArchive() && archiveAllowed && orgArchiveEnabled) {
                menu.add(1, 118, 0,
                        getString(StringRes.archive));
            }
            if (!feed.isReplyDisabled() && subType == 804) {
                menu.add(1, 141, 0,
                        getString(StringRes.reply));
            }
        } else if (feedtype == 22) {
            SignatureFile signature = feed.getSignatureFile();
            if (null == signature) {
                return;
            }
            // Signature status decides the entries: status 40 offers follow; statuses 0 and 20,
            // and 30 once finished, open the full set; statuses 20 and 30 also allow reply.
            final int status = signature.getStatus();
            if (status == 40 && boardItem != null && permissions.canComment()) {
                menu.add(1, 102, 0,
                        getString(StringRes.follow));
            }
            if (status == 0
                    || status == 20
                    || (status == 30 && ItemStatusText.isFinished(feed))) {
                if (boardItem != null) {
                    if (permissions.canComment()) {
                        menu.add(1, 102, 0,
                                getString(StringRes.follow));
                    }
                    if (permissions.canComment()) {
                        if (diffPost) {
                            menu.add(1, 116, 0,
                                    getString(StringRes.unstar));
                        } else {
                            menu.add(1, 112, 0,
                                    getString(StringRes.star));
                        }
                    }
                }
                if (status != 0) {
                    if (permissions.canComment()) {
                        menu.add(1, 110, 0,
                                isStared ? getString(StringRes.unstar) : getString(StringRes.star));
                    }
                }

                SignatureFile document = feed.getSignatureFile();
                // binder must be set before a type-22 or type-29/32 menu is built, because it
                // is dereferenced without a check.
                boolean isInternalUser = binder.getSelfMember().isInternalUser();
                // Cancel (168) needs editable content, a presenter and an admin or owner; its
                // handler also requires a pending signature.
                if (WorkflowUtil.canEditContent(document)
                        && isPresenterReady()
                        && (CoreManager.getInstance().getCurrentUser().isAdmin() || binder.isOwner())) {
                    menu.add(1, 168, 0,
                            StringRes.cancel);
                }
                // Edit (163) needs a presenter that is not read-only, an unlocked document, the
                // internal-action check and an owner or admin.
                if (!(isPresenterReady() && presenter.isReadOnly())
                        && isPresenterReady()
                        && !document.isLocked()
                        && BinderActionUtil.isInternalActionRestricted(isInternalUser, document)
                        && (binder.isOwner() || CoreManager.getInstance().getCurrentUser().isAdmin())) {
                    menu.add(1, 163,
                            0, StringRes.edit);
                }
                if (permissions.canRemove()
                        && (ItemStatusText.isFinished(feed) || status == 20)) {
                    menu.add(1, 143, 0,
                            getString(!TextUtils.isEmpty(document.getPin()) ? StringRes.unstar : StringRes.star));
                }
                // Delete (135) needs a presenter that is not read-only, a deletable document and
                // remove permission, plus status 20 or a ready presenter.
                if (!(isPresenterReady() && presenter.isReadOnly())
                        && BinderFileUtil.canDelete(document)
                        && permissions.canRemove()
                        && (status == 20 || isPresenter)) {
                    menu.add(1, 135, 0,
                            getString(StringRes.delete));
                }
            }
            if ((status == 20
                    || status == 30)
                    && !feed.isReplyDisabled()) {
                menu.add(1, 141, 0,
                        getString(StringRes.reply));
            }
        } else if (feedtype == 15) {
            if (permissions.canComment()) {
                menu.add(1, 102, 0,
                        getString(StringRes.follow));
            }
            if (permissions.canComment()) {
                menu.add(1, 110, 0,
                        isStared ? getString(StringRes.unstar) : getString(StringRes.star));
            }
            if (boardItem != null && !BinderCommentUtil.isFlagged(ItemStatusText.getExpiryFor(feed))
                    && ItemStatusText.isCurrentUserTurn(feed)
                    && permissions.canArchive()
                    && isRetentionDate) {
                menu.add(1, 122, 0,
                        getString(StringRes.archive));
            }
            if (ItemStatusText.isAwaitingAction(feed)
                    && permissions.canSign()
                    && isDeletedDate) {
                menu.add(1, 134, 0,
                        getString(StringRes.delete));
            }
            if (!feed.isReplyDisabled()) {
                menu.add(1, 141, 0,
                        getString(StringRes.reply));
            }
        } else if (feedtype == 29 || feedtype == 32) {
            // Transaction feeds check follow and due date before the status split; status 0 offers
            // only reply for type 1220 and pin.
            BinderTransaction transaction = feed.getTransaction();
            if (permissions.canComment()) {
                menu.add(1, 102, 0,
                        StringRes.follow);
            }
            if (permissions.canReviseTransaction(transaction)) {
                menu.add(1, 165, 0,
                        transaction.getExpirationDate() > 0 ? StringRes.edit_due_date : StringRes.set_due_date);
            }
            // Other statuses add cancel (166) and edit (162) for editable content, pin, and delete
            // (146) when there is no workflow step, the transaction is not deleted, passes the
            // internal-action check and is unlocked or the presenter is ready.
            if (transaction != null && transaction.getStatus() != 0) {
                boolean isInternalUser = binder.getSelfMember().isInternalUser();
                if (isPresenterReady() && WorkflowUtil.canEditContent(transaction)) {
                    menu.add(1, 166, 0,
                            StringRes.cancel);
                }
                if (isPresenterReady() && WorkflowUtil.canEditContent(transaction)) {
                    menu.add(1, 162,
                            0, StringRes.edit);
                }
                if (permissions.canRemove()) {
                    menu.add(1, 143, 0,
                            !TextUtils.isEmpty(feed.getTransaction().getPin()) ? StringRes.unstar : StringRes.star);
                }
                if (transaction.getWorkflowStep() == null
                        && ((!transaction.isLocked()) || isPresenter)
                        && BinderActionUtil.isInternalActionRestricted(isInternalUser, transaction)
                        && !transaction.isDeleted()) {
                    menu.add(1, 146, 0, StringRes.delete);
                }
                if (feed.getType() == 1220
                        && !feed.isReplyDisabled()) {
                    menu.add(1, 141, 0, StringRes.reply);
                }
            } else {
                if (feed.getType() == 1220
                        && !feed.isReplyDisabled()) {
                    menu.add(1, 141, 0, StringRes.reply);
                }
                if (permissions.canRemove()) {
                    menu.add(1, 143, 0,
                            !TextUtils.isEmpty(feed.getTransaction().getPin()) ? StringRes.unstar : StringRes.star);
                }
            }
        } else if (feedtype == 2) {
            // Type 2 page comments mirror the type-24 subtype-260 entries, with reply added.
            if (!decoratedFeed.isResourceUploading()) {
                boolean isHidden = BinderCommentUtil.isFlagged(ItemStatusText.getExpiryFor(feed));
                if (permissions.canComment()) {
                    menu.add(1, 110, 0,
                            isStared ? getString(StringRes.unstar) : getString(StringRes.star));
                }

                if (!isHidden && permissions.canPrint()) {
                    menu.add(1, 100, 0,
                            getString(StringRes.download));
                }
                if (!isHidden && ItemStatusText.isCurrentUserTurn(feed)
                        && permissions.canArchive()
                        && isRetentionDate) {
                    menu.add(1, 123, 0,
                            getString(StringRes.archive));
                }
                if (ItemStatusText.isAwaitingAction(feed)
                        && permissions.canSign()
                        && isDeletedDate) {
                    menu.add(1, 124, 0,
                            getString(StringRes.delete));
                }
                if (!feed.isReplyDisabled()) {
                    menu.add(1, 141, 0,
                            getString(StringRes.reply));
                }
            }
        } else if (feedtype == 25) {
            // Type 25 covers to-do comments (subtype 605) and to-do attachments (any other
            // subtype).
            if (!decoratedFeed.isResourceUploading()) {
                if (permissions.canComment()) {
                    menu.add(1, 110, 0,
                            decoratedFeed.getFeed().isFavorite() ? getString(StringRes.unstar) : getString(StringRes.star));
                }
                if (feed.getType() == 605) {
                    boolean isHidden = BinderCommentUtil.isFlagged(ItemStatusText.getExpiryFor(feed));
                    if (!isHidden && permissions.canPrint()) {
                        menu.add(1, 100, 0,
                                getString(StringRes.download));
                    }
                    if (!isHidden && ItemStatusText.isCurrentUserTurn(feed)
                            && permissions.canArchive()
                            && isRetentionDate) {
                        menu.add(1, 125, 0,
                                getString(StringRes.archive));
                    }
                    if (ItemStatusText.isAwaitingAction(feed)
                            && permissions.canSign()
                            && isDeletedDate) {
                        menu.add(1, 126, 0,
                                getString(StringRes.delete));
                    }
                    if (!feed.isReplyDisabled()) {
                        menu.add(1, 141, 0,
                                getString(StringRes.reply));
                    }
                } else {
                    Document2 binderFile = feed.getFile();
                    if (binderFile.isDeleted()) {
                        return;
                    }
                    if (permissions.canRename()) {
                        menu.add(1, 128, 0,
                                getString(StringRes.rename));
                    }
                    if (permissions.canMove()) {
                        menu.add(1, 130, 0,
                                getString(StringRes.move));
                    }
                    if (BinderFileUtil.canCopy(binderFile) && permissions.canCopy()) {
                        menu.add(1, 132, 0,
                                getString(StringRes.copy));
                    }
                    List<? extends EntityBase> pages = binderFile.getPages();
                    boolean hasPurgedFile = false;
                    long purgedDate = BinderUtil.getPurgeTime(binderPermission);
                    if (pages != null) {
                        for (EntityBase resource : pages) {
                            Resource file = resource instanceof Resource ? (Resource) resource
                                    : resource instanceof Page ? ((Page) resource).getOriginalResource() : null;
                            if (!BinderFileUtil.isRetained(file, purgedDate)) {
                                hasPurgedFile = true;
                                break;
                            }
                        }
                    }
                    // Attachments of a completed to-do cannot be deleted.
                    if (!feed.getTask().isCompleted() && !hasPurgedFile
                            && BinderFileUtil.canDelete(binderFile)
                            && permissions.canSign()) {
                        menu.add(1, 127, 0,
                                getString(StringRes.delete));
                    }
                    if (!feed.isReplyDisabled()) {
                        menu.add(1, 141, 0,
                                getString(StringRes.reply));
                    }
                }
            }
        } else if (feedtype == 6) {
            // Type 6 offers reply only.
            if (!feed.isReplyDisabled()) {
                menu.add(1, 141, 0,
                        getString(StringRes.reply));
            }
        }
        // Types not handled above reach here with no entries added.
        popupMenu.show();
    }

    /**
     * Argument keys of confirmation dialogs; onAlertDialogResult reads the same objectId and
     * itemId strings back to rebuild a bare feed.
     */
    private static final String DELETE_FILE_ID = "objectId";
    private static final String DELETE_ITEM_ID = "itemId";

    /**
     * Message what and delay used to close voice mode automatically after a single tap.
     */
    private static final int MSG_RESET = 3;
    private static final int MSG_RESET_DELAY = 3000;
    private MaterialButton expandButton;
    private Button acceptButton;

    private TextView titleText;
    private TextView labelText;
    private String selectedText = null;

    /**
     * Starts progress on the status holder and asks the presenter for a relation, with tag as the
     * reason returned from ConnectReasonFragment or null.
     */
    private void dispatchMenuAction(View view, String tag) {
        if (actionHandler != null) {
            actionHandler.startProgress();
        }
        if (presenter != null) {
            presenter.requestRelation(view, tag);
        }
    }

    /**
     * Visible true shows the input and its container. False, with a presenter, recomputes them
     * from the binder manager: input and placeholders follow canEditMembers and the voice button
     * follows canInvite with the meet feature, a missing manager counting as allowed. Without a
     * presenter, false changes nothing.
     */
    private void updateInputVisibility(boolean isVisible) {
        if (isVisible) {
            if (messageInput != null) {
                messageInput.setVisibility(View.VISIBLE);
            }
            if (contentContainer != null) {
                contentContainer.setVisibility(View.VISIBLE);
            }
        } else {
            if (presenter != null) {
                AclManager manager = CoreManager.getInstance().getBinderManager();
                boolean isEditable = manager != null ?
                        CoreManager.getInstance().getBinderManager().canEditMembers() : true;
                if (messageInput != null) {
                    messageInput.setVisibility(isEditable ? View.VISIBLE : View.GONE);
                }
                if (emptyView3 != null) {
                    emptyView3.setVisibility(isEditable ? View.VISIBLE : View.GONE);
                }
                if (contentContainer != null) {
                    contentContainer.setVisibility(isEditable ? View.VISIBLE : View.GONE);
                }
                boolean isInviteAllowed = CoreManager.getInstance()
                        .getBinderManager() != null
                        ?
                        CoreManager.getInstance()
                                .getBinderManager()
                                .canInvite() && MeetFeatureConfig.isFeatureEnabled()
                        : true;
                if (textOrVoiceButton != null) {
                    textOrVoiceButton.setVisibility(isInviteAllowed ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    /**
     * Posted one second after setListItems so the unread indicator is computed on the laid-out
     * list.
     */
    private void onScrollChanged() {
        updateUnreadIndicator();
    }

    /**
     * Checking the box switches the adapter to chat item mode, unchecking it to none.
     */
    private void onAutoSendToggled(CheckBox checkBox, View view) {
        if (checkBox.isChecked()) {
            setChatFeedMode();
        } else {
            clearChatFeedMode();
        }
    }

    /**
     * sendButton is the attach-panel toggle: it starts disabled, its selected state is restored,
     * and it shows only when canShowEmptyHint allows. With a board-owner delegate a click goes to
     * the host's close listener; otherwise it opens or closes the attach panel, which is synced
     * now.
     */
    private void setupSendButton(View view, boolean isDefaultStyle) {
        sendButton = view.findViewById(ViewIds.SEND_BUTTON);
        sendButton.setEnabled(false);
        updateRecordButton(isDefaultStyle);

        sendButton.setVisibility(canShowEmptyHint() ? View.VISIBLE : View.GONE);

        if (FlagManager.getInstance().isEnabled(ChatFeature.SHARING_CONTENT) && canSendMessage()) {
            // The stored tips flag is read, but its value is not used.
            ((Boolean) PreferenceUtil.getPreference(ApplicationDelegate.getContext(), "sharing_content_tips", Boolean.TRUE)).booleanValue();
        }
        View.OnClickListener listener;
        if (presenter.hasBoardOwnerDelegate()) {
            listener = clickedView -> dispatchViewClick(clickedView);
        } else {
            listener = clickedView -> onAddFileClick(clickedView);
            updateInputPanel();
        }
        sendButton.setOnClickListener(listener);
    }

    /**
     * Focuses the input and shows the keyboard; callers post it after inserting text so the layout
     * has settled first.
     */
    private void focusInput() {
        messageInput.requestFocus();
        Context context = messageInput.getContext();
        UiUtils.showKeyboard(context, messageInput);
    }

    /**
     * Leaves edit mode. selectedItem is cleared before the text, so the text watcher handling
     * setText("") already sees the normal state and shows the usual buttons; the keyboard is then
     * hidden from the content window.
     */
    private void clearSelection() {
        if (selectedItem == null) {
            return;
        }
        selectedItem = null;
        selectedText = null;

        setRecordingMode(false);
        updateInputVisibility(false);
        if (messageInput != null) {
            messageInput.setText("");
        }
        InputMethodManager imm = (InputMethodManager) (getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentView = (getActivity()).findViewById(android.R.id.content);
        imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
    }

    /**
     * Positive button of the comment retry failure dialog; the presenter opens the folder for that
     * post.
     */
    private void onDeleteFileConfirmed(Post post, DialogInterface dialog, int which) {
        presenter.showFolder(post);
    }

    /**
     * Flips the feed's favorite state through the presenter.
     */
    private void toggleItemFlag(BinderFeed feed) {
        if (presenter != null) {
            presenter.setFavorite(feed, !feed.isFavorite());
        }
    }

    /**
     * Shows the jump-to-unread panel when the new-message line is off screen and the list is not
     * at its first row. E.g. line at 3, visible rows 10 to 20 and 5 unread show the plural text
     * for 5 and tag the label with 5; a dismissed panel or no unread hides it.
     */
    private void updateUnreadIndicator() {
        if (presenter != null && !presenter.isActionAllowed()) {
            return;
        }

        if (messageList == null || attachmentPanel == null
                || messageAdapter == null) {
            Log.e(TAG, "updateUnreadIndicator(), no instances");
            return;
        }

        int position = messageAdapter.findNewMessageLinePosition();
        if ((position < messageList.getFirstVisiblePosition() || position > messageList.getLastVisiblePosition())
                && messageList.getFirstVisiblePosition() != 0) {
            if (unreadCount > 0 && !attachmentHidden) {
                attachmentPanel.setVisibility(View.VISIBLE);
                labelText.setText(getResources().getQuantityString(PluralRes.UNREAD_MESSAGES, unreadCount, unreadCount));
                labelText.setTag(unreadCount);
            } else {
                attachmentPanel.setVisibility(View.GONE);
            }
        } else {
            attachmentPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Rechecks the to-do when the user confirms, since the feed may have changed while the dialog
     * was open; a type-75 transaction on the feed is handed to DocuSignUtil before the feed is
     * deleted.
     */
    private void onConfirmDeleteTodo(BinderFeed feed, DialogInterface dialog, int which) {
        Task todo = feed.getTodo();
        if (todo == null || todo.isDeleted()) {
            Log.w(TAG, "MENU_ID_TODO_DELETE: click positive button, invalid to-do object!");
            return;
        }

        BinderTransaction transaction = feed.getTransaction();
        if (transaction != null && transaction.getType() == 75) {
            DocuSignUtil.handleTransaction(null, transaction);
        }
        presenter.deleteFeed(feed, false);
    }

    /**
     * Opens what a flow feed points at: pages and files in the viewer chosen by pageType,
     * signature files in the signing screen; a missing or deleted object does nothing.
     */
    private void openItemContent(BinderFeed feed, PageType pageType) {
        if (feed == null) {
            return;
        }
        BoardItem flow = feed.getFlow();
        if (flow == null) {
            return;
        }
        EntityBase base = flow.getBaseObject();
        if (base == null) {
            return;
        }
        if (base instanceof Page) {
            Page page = (Page) base;
            if (page.isDeleted()) {
                return;
            }
            openItemByType(feed, pageType, page);
        } else if (base instanceof SignatureFile) {
            SignatureFile file = (SignatureFile) base;
            if (file.isDeleted()) {
                return;
            }
            BinderEntity entity = feed.getCurrentUser();
            Navigator.navigateToSignFile(getContext(), entity, file, false);
        } else if (base instanceof Document2) {
            openItemByType(feed, pageType, (Document2) base);
        }
    }

    /**
     * Opens the feed's page in auto-recording mode.
     */
    private void openRecording(BinderFeed feed) {
        if (feed == null) {
            return;
        }
        openFeedPage(feed, PageType.RECORDING_PAGE);
    }

    /**
     * Gathers the referenced files, replacing pages by their files, and starts copying them; the
     * page list passed on stays empty.
     */
    private void prepareShareList(BinderFeed feed, BinderEntity binder) {
        List<Document2> itemList = new ArrayList<>();
        ArrayList<Page> pageList = new ArrayList<>();
        for (EntityBase entityBase : binder.getReferenceFiles()) {
            if (entityBase instanceof Document2) {
                itemList.add((Document2) entityBase);
            } else if (entityBase instanceof Page) {
                itemList.add(((Page) entityBase).getFile());
            }
        }
        openCopyToBinder(feed, itemList, pageList);
    }

    /**
     * Confirmation for deleting a reply; the tag picks deleteCommentFeed, deletePageComment or
     * deleteTodoComment in onAlertDialogResult.
     */
    private void showConfirmDialog(BinderFeed feed, String tag) {
        if (feed == null) {
            return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(requireContext());
        String title = ApplicationDelegate.getStringById(StringRes.DIALOG_TITLE);
        String message = ApplicationDelegate.getStringById(StringRes.DIALOG_MESSAGE);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(ApplicationDelegate.getStringById(StringRes.POSITIVE_BUTTON), this);
        builder.setNegativeButton(ApplicationDelegate.getStringById(StringRes.NEGATIVE_BUTTON), this);

        Bundle arguments = new Bundle();
        arguments.putString(DELETE_FILE_ID, feed.getObjectId());
        arguments.putString(DELETE_ITEM_ID, feed.getId());
        builder.setArguments(arguments);

        super.showDialogFragment(builder.build(), tag);
    }

    private void scrollToBottom3() {
        if (messageAdapter != null) {
            messageList.setSelection(messageAdapter.getCount() - 1);
        }
    }

    /**
     * The expand button appears once the input reaches four lines.
     */
    private void updateExpandButton() {
        if (messageInput.getLineCount() >= 4) {
            expandButton.setVisibility(View.VISIBLE);
        } else {
            expandButton.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the first object referenced by an attachment feed: type 606 to-do, 1206 signature and
     * 1231 transaction attachments each need a reference that is not deleted and at least one
     * referenced object. The binder entity passed carries only the board id.
     */
    private void openAttachment(BinderFeed feed, BinderEntity entity, PageType pageType) {
        if (feed == null) {
            return;
        } else if (entity == null || entity.isDeleted()) {
            return;
        }
        List<EntityBase> refItems = entity.getReferenceFiles();
        if (refItems == null || refItems.isEmpty()) {
            return;
        }

        BinderEntity currentEntity = new BinderEntity();
        currentEntity.setObjectId(binder.getBoardId());

        if (feed.getType() == 606) {
            if (feed.getTodoReference().isDeleted()) {
                return;
            }
            List<EntityBase> items = feed.getReferencedObjects();
            if (items == null || items.isEmpty()) {
                return;
            }
            EntityBase first = items.get(0);
            if (first == null) {
                return;
            }
            Navigator.navigateToAttachments(getContext(), currentEntity, feed.getTodo(), first);

        } else if (feed.getType() == 1206) {
            if (feed.getSignatureReference().isDeleted()) {
                return;
            }
            List<EntityBase> items = feed.getReferencedObjects();
            if (items == null || items.isEmpty()) {
                return;
            }
            EntityBase first = items.get(0);
            if (first == null) {
                return;
            }
            Navigator.navigateToSignatureAttachments(getContext(), currentEntity, feed.getFeedOriginalSignatureFile(), first);

        } else if (feed.getType() == 1231) {
            if (feed.getTransactionReference().isDeleted()) {
                return;
            }
            List<EntityBase> items = feed.getReferencedObjects();
            if (items == null || items.isEmpty()) {
                return;
            }
            EntityBase first = items.get(0);
            if (first == null) {
                return;
            }
            Navigator.navigateToTransactionAttachments(getContext(), currentEntity, feed.getTransaction(), first);
        }
    }

    /**
     * Opens the public view of the first referenced file; pages are replaced by their files first.
     */
    private void openFirstItem(BinderEntity binder) {
        List<Document2> itemList = new ArrayList<>();
        for (EntityBase entityBase : binder.getReferenceFiles()) {
            if (entityBase instanceof Document2) {
                itemList.add((Document2) entityBase);
            } else if (entityBase instanceof Page) {
                itemList.add(((Page) entityBase).getFile());
            }
        }
        openFeedDetail(itemList.get(0));
    }

    /**
     * Sends a finished recording. The duration comes from the file's metadata; any failure there
     * logs and returns without sending or discarding. More than 0.8 s is sent, e.g. 1200 ms
     * becomes 1.2 and is sent, while 750 ms is discarded together with the file.
     */
    private void uploadRecording() {
        String filePath = VoiceRecorder.getInstance().getFilePath();
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        if (audioController == null
                || getActivity() == null) {
            return;
        }
        long duration = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (FileInputStream inputStream = new FileInputStream(filePath)) {
            retriever.setDataSource(inputStream.getFD());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            duration = !TextUtils.isEmpty(value) ? Long.parseLong(value) : 0;
        } catch (Throwable tr) {
            Log.e(TAG, "uploadRecording()", tr);
            return;
        } finally {
            try {
                // MediaMetadataRetriever gained close() on Android Q; older versions release it
                // instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    retriever.close();
                } else {
                    retriever.release();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (duration / 1000.0 > 0.8) {
            if (presenter != null) {
                presenter.sendVoiceMessage(audioController.getFeed(), filePath, duration, getActivity().getString(StringRes.RECORDING_TITLE));
            }
            updateFeedStatus(audioController, MediaState.NORMAL);
        } else {
            // discard the recording
            discardRecording();
        }
    }

    /**
     * Asks the presenter for a public share URL of the resource.
     */
    private void onItemUpdated(BinderFeed feed, Resource fileItem) {
        if (presenter != null) {
            presenter.fetchPublicViewUrlForShare(feed, fileItem);
        }
    }

    /**
     * Speech state observer: idle restores the input, listening hides the placeholder and blocks
     * typing, recognizing only logs.
     */
    private void onSpeechStateChanged(SttState state) {
        switch (state) {
            case STT_IDLE:
                onSttIdle();
                break;
            case STT_LISTENING:
                onSttListening();
                break;
            case STT_RECOGNIZING:
                onSttRecognizing();
                break;
            default:
                Log.d(TAG, "onViewCreated: {} ignored!", state);
                break;
        }
    }

    /**
     * Opens (true) or closes (false) voice mode. Opening is refused while a live meeting presents
     * audio. In the default style the action container hides and, after a single tap, MSG_RESET
     * closes the mode after 3000 ms; in the other style the accept button replaces the
     * placeholder. Opening also closes the emoji panel by clicking its button.
     */
    private void onVoiceButtonClicked(boolean isClicked) {
        Log.d(TAG, "onTextOrVoiceButtonClicked isClicked = " + isClicked);
        if (textOrVoiceButton != null) {
            if (!isClicked) {
                acdVisible = false;
                if (isDefaultStyle()) {
                    actionContainer.setVisibility(View.VISIBLE);
                    timerHandler.removeMessages(MSG_RESET);
                    updateButtonIcon(101);
                } else {
                    emptyView3.setVisibility(View.VISIBLE);
                    acceptButton.setVisibility(View.INVISIBLE);
                    textOrVoiceButton.setIconResource(ResourceIdsMain.MIC_ICON);
                }
            } else {
                if (LiveMeetManager.isMeetInProgress() && LiveMeetManager.getInstance().isAudioPresenting()) {
                    MXAlertDialog.showAlert(ApplicationDelegate.getContext(), ApplicationDelegate.getStringById(StringRes.MEET_IN_PROGRESS), null);
                    isTapHandled = false;
                    return;
                }
                acdVisible = true;
                if (isDefaultStyle()) {
                    actionContainer.setVisibility(View.INVISIBLE);
                    updateButtonIcon(102);
                    if (isTapHandled) {
                        timerHandler.sendEmptyMessageDelayed(MSG_RESET, MSG_RESET_DELAY);
                    }
                } else {
                    emptyView3.setVisibility(View.INVISIBLE);
                    acceptButton.setVisibility(View.VISIBLE);
                    textOrVoiceButton.setIconResource(ResourceIdsMain.SEND_ICON);
                }
                if (titleText != null) {
                    titleText.setVisibility(isTapHandled ? View.VISIBLE : View.GONE);
                }
                if (emojiPanel != null && emojiButton != null) {
                    if (emojiButton.isChecked()) {
                        emojiButton.performClick();
                    }
                }
            }
        }
    }

    /**
     * Rechecks the transaction when the user confirms: a missing, deleted or no-longer-open
     * transaction is not processed.
     */
    private void onConfirmDeleteTransaction(BinderFeed feed, BinderTransaction transaction, DialogInterface dialog, int which) {
        BinderTransaction transaction1 = feed.getTransaction();
        if (transaction1 == null || transaction1.isDeleted()) {
            Log.w(TAG, "MENU_ID_TRANSACTION_DELETE: click positive button, invalid transaction object!");
            return;
        }
        if (!transaction.isOpen()) {
            String message2 = ItemStatusText.getTransactionTitle(feed);
            BinderActionUtil.showErrorAlert(requireContext(), message2);
            return;
        }
        presenter.processTransactionFeed(feed);
    }

    /**
     * A completed recognition replaces the input with the text, drops the filters set while
     * listening, and focuses the input with the keyboard 100 ms later.
     */
    private void onTextRecognized(AsyncResult state) {
        if (state == null) {
            return;
        }
        switch (state.getState()) {
            case COMPLETED:
                if (messageInput != null) {
                    AndroidUtils.clearInputFilters(messageInput);
                    messageInput.setText((CharSequence) state.getData());
                    timerHandler.postDelayed(() -> focusInputAndShowKeyboard(), 100);
                }
                break;
            default:
                Log.w(TAG, "onViewCreated: state ignored!");
                break;
        }
    }

    /**
     * Jumps to the last adapter item; onFocusChange posts it when the input gains focus.
     */
    @Override
    public void resetScroll() {
        if (messageAdapter != null) {
            messageList.setSelection(messageAdapter.getCount() - 1);
        }
    }

    /**
     * Rechecks the signature when the user confirms: a missing, deleted or no-longer-in-progress
     * one is not deleted.
     */
    private void onConfirmDeleteSignature(BinderFeed feed, SignatureFile feedSignature, DialogInterface dialog, int which) {
        SignatureFile source = feed.getFeedOriginalSignatureFile();
        if (source == null || source.isDeleted()) {
            Log.d(TAG, "MENU_ID_SIGNATURE_FILE_DELETE: click positive button, invalid e-sign object!");
            return;
        }
        if (!feedSignature.isInProgress()) {
            String message2 = ItemStatusText.getTransactionTitle(feed);
            BinderActionUtil.showErrorAlert(requireContext(), message2);
            return;
        }
        presenter.deleteSignatureFile(feed);
    }

    /**
     * Avatar long press. A host user listener receives the actor; otherwise the actor is mentioned
     * in the input, except on shared feeds, and the action container is shown again with the
     * placeholder in the non-default style.
     */
    private void showItemPopup(DecoratedFeed decorated, View view) {
        if (decorated == null || isRecording) {
            return;
        }
        if (chatController != null && chatController.getUserListener() != null) {
            BoardUser boardUser = decorated.getFeed().getActor2();
            chatController.getUserListener().onAction(view, new UserContactAdapter(boardUser));
        } else {
            if (!decorated.isSharedFeed()) {
                insertMention(decorated.getFeed());
            }
            actionContainer.setVisibility(View.VISIBLE);
            if (!isDefaultStyle() && isInputAllowed()) {
                emptyView3.setVisibility(View.VISIBLE);
                acceptButton.setVisibility(View.INVISIBLE);
                textOrVoiceButton.setIconResource(ResourceIdsMain.MIC_ICON);
            }
        }
    }

    private void onLayoutChanged() {
        updateUnreadIndicator();
    }

    /**
     * Observer of newly created members: the ping alert closes when its backup user is among them.
     */
    private void removeItems(List items) {
        if (actionMenu != null) {
            User2 contactAdapter = actionMenu.getBackupUser();
            if (contactAdapter != null && BinderUtil.hasMatchingId(items, contactAdapter)) {
                actionMenu.dismiss();
            }
        }
    }

    /**
     * Opens the signature attachment that a feed references.
     */
    private void openItem(BinderFeed feed, PageType pageType) {
        if (feed == null) {
            return;
        }
        openAttachment(feed, feed.getSignatureReference(), pageType);
    }

    /**
     * Keeps parents such as the list from intercepting the input's scroll gestures; returning
     * false lets the input handle the touch normally.
     */
    private static boolean disallowParentIntercept(View view, MotionEvent motionEvent) {
        view.getParent().requestDisallowInterceptTouchEvent(true);
        return false;
    }

    /**
     * Plays a media page of a type-200 feed. A local vector path is used through a FileProvider
     * URI when the file exists, otherwise the remote vector URL is parsed. Page types 30 and 70 go
     * to the media player, 40 to the video player; other types do nothing.
     */
    private void openAttachmentFile(BinderFeed feed) {
        if (feed == null || !hasActionableContent(feed)) {
            return;
        }
        int type = feed.getType();
        if (type != 200) {
            return;
        }
        Page sourceItem = findPendingItem(feed);
        if (sourceItem == null) {
            return;
        }
        String localPath = sourceItem.getVectorPath();
        Uri contentUri = null;
        String resourcePath;
        if (TextUtils.isEmpty(localPath)) {
            resourcePath = sourceItem.getVectorUrl();
            contentUri = Uri.parse(resourcePath);
        } else {
            File localFile = new File(localPath);
            if (localFile.exists()) {
                contentUri = FileUris.getProviderUri(ApplicationDelegate.getContext(), localFile);
            }
            resourcePath = localPath;
        }
        if (!TextUtils.isEmpty(resourcePath)) {
            hideBusyState();
            int pageType = sourceItem.getPageType();
            switch (pageType) {
                case 30:
                case 70:
                    UiUtils.playMediaUri(ApplicationDelegate.getContext(), contentUri);
                    break;
                case 40:
                    UiUtils.playVideo(ApplicationDelegate.getContext(), contentUri);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Navigates to the viewer chosen by pageType for a page or a file; any other entity, null
     * arguments or a missing current user do nothing. Playback is stopped before leaving.
     */
    private void openItemByType(BinderFeed feed, PageType pageType, EntityBase entityBase) {
        if (feed == null || pageType == null || entityBase == null) {
            return;
        }
        if (!(entityBase instanceof Page) && !(entityBase instanceof Document2)) {
            return;
        }
        BinderEntity entity = feed.getCurrentUser();
        if (entity == null) {
            return;
        }
        hideBusyState();
        switch (pageType) {
            case NORMAL_PAGE:
                Navigator.navigateToPageViewSimple(getActivity(), entity, entityBase);
                break;
            case COMMENT_PAGE:
                Navigator.navigateToComment(getActivity(), entity, null, entityBase);
                break;
            case ANNOTATE_PAGE:
                Navigator.navigateToAnnotationAtPageView(getActivity(), entity, entityBase, false);
                break;
            case EDIT_PAGE:
                Navigator.navigateToEditAtPageView(getActivity(), entity, entityBase, false);
                break;
            case RECORDING_PAGE:
                Navigator.navigateToAutoRecordingAtPageView(getActivity(), entity, entityBase);
                break;
        }
    }
    private View placeholderView;
    private ProgressBar progressBar2;
  /**
   * Opens an email attachment by index in the page viewer; an index out of range only logs.
   */
  private void openResource(BinderFeed feed, Integer attachmentIndex) {
    Resource resourceObject = getFeedAttachment(feed, attachmentIndex);
    if (resourceObject == null) {
      Log.e("ChatFragment", "No resource");
      return;
    }
    final Document2 sourceDocument = resourceObject.getResourceFile();
    if (sourceDocument != null) {
      Navigator.navigateToPageViewSimple(getActivity(), feed.getCurrentUser(), sourceDocument);
    }
  }

    /**
     * Requests microphone permission with code 20190; the callback, if given, runs when the
     * request result arrives. The return value is the permission state at call time, so without a
     * prior grant it is false and gesture callers give up until the next attempt.
     */
    private boolean checkRecordPermission(Runnable callback) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return false;
        }
        PermissionHelper.PermissionCallback cb = grantedCode -> runSafely(callback, grantedCode);
        permissionHelper.requestPermissionsForCode(activity, 20190, cb);
        return PermissionHelper.hasPermissions(activity, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * Selected means the attach panel is open; the content description tells accessibility
     * services which state the toggle is in.
     */
    private void updateRecordButton(boolean isRecording) {
        if (this.sendButton != null) {
            this.sendButton.setSelected(isRecording);
            if(isRecording) {
               this.sendButton.setContentDescription(getResources().getString(StringRes.button_selected_description));
            }else{
                this.sendButton.setContentDescription(getResources().getString(StringRes.button_unselected_description));
            }
        }
    }

    /**
     * Applies the toggle's state: selected shows the attach bar, focuses the input and closes the
     * emoji panel; unselected hides the bar and scrolls the import fragment to the top. The
     * keyboard is hidden in both cases.
     */
    final void updateInputPanel() {
        if (this.inputBar == null || this.sendButton == null) return;
        UiUtils.hideSoftInputView(messageInput.getContext(), messageInput);
        if (this.sendButton.isSelected()) {
            messageInput.requestFocus();
            this.inputBar.setVisibility(View.VISIBLE);
            if (emojiPanel != null && emojiButton != null && emojiButton.isChecked()) {
                emojiButton.setChecked(false);
                emojiPanel.setVisibility(View.GONE);
            }
        } else {
            this.inputBar.setVisibility(View.GONE);
            if (attachFragment != null) {
                attachFragment.scrollToTop();
            }
        }
    }

    /**
     * Submit callback of the speech-to-text editing dialog; clicking the send button runs
     * onSendClick on the input's current text, which setInputText has already updated.
     */
    private Unit triggerSend(String message) {
        actionButton2.performClick();
        return null;
    }
  /**
   * Confirms removing an attachment or pages; the tag chooses deleteFeedFiles or
   * deleteRelatedFiles in onAlertDialogResult.
   */
  private void showActionDialog(BinderFeed feed, String type) {
    if (feed == null) {
      return;
    }
    AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(requireContext());
    String title = ApplicationDelegate.getString(StringRes.confirm_dialog_title);
    String msg = ApplicationDelegate.getString(StringRes.confirm_dialog_message);
    builder.setTitle(title);
    builder.setMessage(msg);

    builder.setPositiveButton(ApplicationDelegate.getString(StringRes.confirm_dialog_positive), this);
    builder.setNegativeButton(ApplicationDelegate.getString(StringRes.confirm_dialog_negative), this);
    Bundle args = new Bundle();
    args.putString("objectId", feed.getObjectId());
    args.putString("itemId", feed.getId());
    builder.setExtras(args);
    super.showDialogFragment(builder.create(), type);
  }



    /**
     * Jump-panel click: the top offset starts at 16 dp and adds the height of each shown banner,
     * so the new-message line lands below them. If the line is not loaded, pendingScroll is set
     * and either the list goes to the top (fewer unread than items) or the presenter's toolbar
     * state is set; e.g. 30 unread and 25 items reach the presenter.
     */
    private void updateListLayout(View target) {
        int offset = UiUtils.dpToPx(getActivity(), 16.0F);
        if (bannerView.isShown()) {
            offset += bannerView.getHeight();
        }
        if (bannerContainer.isShown()) {
            offset += bannerContainer.getHeight();
        }
        if (actionBanner.isShown()) {
            offset += actionBanner.getHeight();
        }
        if (bannerLayout.isShown()) {
            offset += bannerLayout.getHeight();
        }
        if (footerView.isShown()) {
            offset += footerView.getHeight();
        }

        if (messageAdapter != null) {
            int newLinePosition = messageAdapter.findNewMessageLinePosition();
            if (newLinePosition != -1) {
                int finalOffset = offset;
                messageList.post(() -> scrollListToPosition(newLinePosition, finalOffset));
            } else {
                pendingScroll = true;
                if (unreadCount - getListItemCount() < 0) {
                    messageList.post(this::scrollToTop);
                } else if (presenter != null) {
                    ((ChatView) presenter).setToolbarState(true,
                            null, false);
                }
            }
        }
        attachmentPanel.setVisibility(View.GONE);
        attachmentHidden = true;
    }

    /**
     * Throws the recording away: the recorder stops with discard set, the record flags reset,
     * voice mode closes and the blink animation stops. Orientation unlocks unless audio is
     * playing.
     */
    private void discardRecording() {
        Log.d("ChatFragment", "discardRecording");
        VoiceRecorder.getInstance().stop(true);
        if (feedMenuHelper != null && !feedMenuHelper.isPlaying()) {
            AndroidUtils.lockOrientation(false, getActivity());
        }
        isRecording = false;
        audioController = null;
        isRecordingHold = false;
        isLocked = false;
        isTapHandled = false;
        onVoiceButtonClicked(false);
        setRecordingViewVisible(false);
        if (this.fadeAnimation != null) {
            this.fadeAnimation.cancel();
        }
    }

    /**
     * Starts copying files to another binder or folder. With files, action 124 is set and the
     * presenter keeps them as pending entities; the destination picker depends on
     * canCopyMoveToAnotherBinder, and the folder picker is told to open directly.
     */
    private void openCopyToBinder(BinderFeed feed, List<Document2> resources, List<Page> pages) {
        if (feed == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("sourceBoardId", getBinderId());
        bundle.putInt("action_module", 2);

        if (resources != null && !resources.isEmpty()) {
            bundle.putString("action_type", "action_copy_feed_resource");
            bundle.putInt("action_id", 124);
            if (presenter != null) {
                ((ChatView) presenter).setPendingEntities(resources);
            }
        }

        bundle.putBoolean("only_show_folders", true);
        bundle.putBoolean("show_create_binder", FlagManager.getInstance().isEnabled(ChatFeature.create_binder));
        bundle.putBoolean("show_current_binder", isPresenterReady());
        bundle.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));

        if (presenter != null && ((ChatView) presenter).canCopyMoveToAnotherBinder()) {
            UiUtils.startStackActivityWithArg(getActivity(), Navigator.getActivityClass(8), SelectBinderFragment.class.getName(), bundle, "select_binder_fragment");
        } else {
            bundle.putBoolean("arg_jump_to_select_folder_fragment", true);
            UiUtils.startStackActivityWithArg(getActivity(), Navigator.getActivityClass(8), SelectFolderFragment.class.getName(), bundle, "SelectFolderFragment");
        }
    }

    /**
     * Creates the playback controller on first use, with the fragment as its listener.
     */
    private void ensureRecorder() {
        if (feedMenuHelper == null) {
            feedMenuHelper = new AudioPlaybackController(this);
        }
    }

    private void postRefresh() {
        timerHandler.sendEmptyMessage(2);
    }

    // Drafts are stored per binder under the key "C_<binderId>".
    private void restoreDraft() {
        // The draft is removed after it is read, so it is restored once. Replacing within the
        // existing Editable goes through the text watcher like typing, so buttons update.
        String binderId = getBinderId();
        if (!TextUtils.isEmpty(binderId)) {
            String key = String.format("C_%s", binderId);
            String draft = ConfigPrefs.getString(key, null);
            if (messageInput != null && !TextUtils.isEmpty(draft)) {
                Editable editable = messageInput.getText();
                editable.replace(0, editable.length(), draft);
            }
            ConfigPrefs.remove(key);
        }
    }

    /**
     * Forwards the first referenced file, preferring files over pages, through the permission flow
     * of openFilePicker.
     */
    private void handleBinderItems(BinderEntity binder) {
        List<Document2> documents = new ArrayList<Document2>();
        List<Page> pages = new ArrayList<Page>();
        for (EntityBase item : binder.getReferenceFiles()) {
            if (item instanceof Document2) {
                documents.add((Document2) item);
            } else if (item instanceof Page) {
                pages.add((Page) item);
            }
        }
        if (!documents.isEmpty()) {
            binderInfo = documents.get(0);
        } else if (!pages.isEmpty()) {
            forwardPage = pages.get(0);
        }
        forwardFeed = null;
        openFilePicker();
    }

    private void insertMention(BinderFeed feed) {
        if (messageInput == null || feed == null || TextUtils.isEmpty(ItemStatusText.getDisplayName(feed))) {
            return;
        }
        clearSelection();

        String userName = String.format("@%s", !(feed.getActor2() != null && binder.isInbox() && feed.getActor2().isMyself())
                ? ItemStatusText.getDisplayName(feed).trim() :
                CoreManager.getInstance().getUserManager().getCurrentUser().getName());
        int cursorPosition = messageInput.getSelectionStart();
        Editable editable = messageInput.getText();
        if (cursorPosition > 0) {
            String s = String.format(" %s ", userName);
            editable.insert(cursorPosition, s);
        } else {
            String s = String.format("%s ", userName);
            editable.insert(cursorPosition, s);
        }
        if (!TextUtils.isEmpty(editable)) {
            Selection.setSelection(editable, editable.length());
        }

        messageInput.postDelayed(this::focusInput2, 200);
    }

    /**
     * Closing the new-message hint drops the base feed, reloads from the latest feeds and hides
     * the hint; closeRequested makes the next setListItems scroll to the end.
     */
    private void onCloseClick(View view) {
        closeRequested = true;
        if (presenter != null) {
            ((ChatView) presenter).setBaseFeed(null, null);
            presenter.refreshFeeds();
        }
        showNewMessageHint(false, 0);
    }

    /**
     * Reads the board id from the UserBinderVO argument; null without arguments or without a
     * binder in them.
     */
    private String getBinderId() {
        if (getArguments() == null) {
            return null;
        }
        UserBinderVO binder = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        if (binder != null) {
            return binder.toUserBinder().getBoardId();
        }
        return null;
    }

    private void forwardRemindDate(Task remindFeed, long remindDate) {
        if (presenter != null) {
            ((ChatView) presenter).setRemindMe(remindFeed, remindDate);
        }
    }

    /**
     * First picker callback: clears the reminder by sending time 0.
     */
    private void onRemindDatePicked(Task feed, String tag, View v) {
        if ("REMIND_DATE_PICKER".equals(tag) && presenter != null) {
            ((ChatView) presenter).setRemindMe(feed, 0);
        }
    }

    /**
     * Positive button of the sync failure dialog for error 3000; it sends a typing indication
     * through the presenter.
     */
    private void onDialogDismiss(DialogInterface dialog, int which) {
        if (presenter != null) {
            ((ChatView) presenter).sendTypingIndication();
        }
    }

    /**
     * Saves the input under C_<boardId> when not editing and not empty; a later fresh view
     * restores it once.
     */
    private void saveDraft() {
        String boardId = getBinderId();
        if (!TextUtils.isEmpty(boardId) && messageInput != null && !TextUtils.isEmpty(messageInput.getText())
                && selectedItem == null) {
            ConfigPrefs.putString(String.format("C_%s", boardId), messageInput.getText().toString());
        }
    }

    /**
     * Adapter items plus header views, e.g. 40 feeds and one header give 41; the footer is not
     * counted.
     */
    private int getListItemCount() {
        return messageAdapter == null || messageList == null ? 0 : messageAdapter.getCount() + messageList.getHeaderViewsCount();
    }

    private void forwardTransaction(BinderTransaction checkedTransaction, long remindDate) {
        if (presenter != null) {
            ((ChatView) presenter).onTransactionUpdated(checkedTransaction, remindDate);
        }
    }

    /**
     * After recreation the restored import fragment is replaced by a new one so its listener is
     * the current parent; on first creation one is added; otherwise the existing one gets the
     * listener again. The parent fragment must implement FileImportListener or the cast throws.
     */
    private void restoreAttachFragment(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            attachFragment = (FileImportFragment) FragmentDialogHelper.findFragment(getChildFragmentManager(), ViewIds.attach_fragment_container);
            if (attachFragment != null) {
                FragmentDialogHelper.removeFragment(getChildFragmentManager(), ViewIds.attach_fragment_container);
            }

            Bundle extras = new Bundle();
            extras.putString("REQUEST_FROM", "CHAT");
            attachFragment = FileImportFragment.newInstance((FileImportFragment.FileImportListener) getParentFragment(), getBinderId(), false, extras);
            FragmentDialogHelper.addFragment(getChildFragmentManager(), attachFragment, null, ViewIds.attach_fragment_container);
            return;
        }

        if (attachFragment == null) {
            Bundle extras = new Bundle();
            extras.putString("REQUEST_FROM", "CHAT");
            attachFragment = FileImportFragment.newInstance((FileImportFragment.FileImportListener) getParentFragment(), getBinderId(), false, extras);
            FragmentDialogHelper.addFragment(getChildFragmentManager(), attachFragment, null, ViewIds.attach_fragment_container);
            return;
        }

        attachFragment = (FileImportFragment) FragmentDialogHelper.findFragment(getChildFragmentManager(), ViewIds.attach_fragment_container);
        if (attachFragment != null) {
            attachFragment.setListener((FileImportFragment.FileImportListener) getParentFragment());
        }
    }

    /**
     * Edit-mode layout: true closes voice mode and hides the voice, send and attach controls
     * behind a placeholder; false restores them, the attach toggle only when canShowEmptyHint
     * allows, and sets the action container margin by style.
     */
    private void setRecordingMode(boolean isRecording) {
        if (isRecording) {
            onVoiceButtonClicked(false);
            placeholderView2.setVisibility(View.VISIBLE);
            actionButton2.setVisibility(View.INVISIBLE);
            sendButton.setVisibility(View.INVISIBLE);
            if (bannerLayout2 != null) {
                bannerLayout2.setVisibility(View.INVISIBLE);
            }
            textOrVoiceButton.setVisibility(View.INVISIBLE);
        } else {
            placeholderView2.setVisibility(View.GONE);
            sendButton.setVisibility(canShowEmptyHint() ? View.VISIBLE : View.INVISIBLE);
            if (bannerLayout2 != null) {
                bannerLayout2.setVisibility(View.VISIBLE);
            }
            textOrVoiceButton.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) actionContainer.getLayoutParams();
            if (getChatStyle() == ChatConfig.InputLayoutStyle.STYLE_DEFAULT) {
                params.setMargins(0, 0, getResources().getDimensionPixelSize(DimenRes.input_action_margin), 0);
            } else {
                params.setMargins(getResources().getDimensionPixelSize(DimenRes.input_action_margin), 0, 0, 0);
            }
            actionContainer.setLayoutParams(params);
        }
    }

    private void onRemindTransactionPicked(BinderTransaction feed, String tag, View v) {
        if ("REMIND_DATE_PICKER".equals(tag) && presenter != null) {
            ((ChatView) presenter).onTransactionUpdated(feed, 0);
        }
    }

    private DecoratedFeed decoratedFeed;
    private Handler uiHandler;

    /**
     * Sets up the voice button. In the non-default style a tap toggles voice mode and nothing
     * else. In the default style a long press records while held, a single tap opens voice mode, a
     * double tap records hands-free, dragging while recording moves the bar, and a long enough
     * swipe discards.
     */
    private void initInputButtons(View view, boolean isBinderFeed) {
        textOrVoiceButton = view.findViewById(ViewIds.btn_text_or_voice);
        if (!isInputAllowed()) {
            textOrVoiceButton.setVisibility(View.GONE);
        }
        if (!isDefaultStyle()) {
            textOrVoiceButton.setOnClickListener(v -> onAcdToggleClick(v));
            return;
        }
        TextView voiceHintView = view.findViewById(ViewIds.tv_voice_hint);

        // Starts with voice mode closed.
        onVoiceButtonClicked(false);

        if (voiceHintView != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

                if (AndroidUtils.isDarkMode(ApplicationDelegate.getContext())) {
                    TextViewCompat.setCompoundDrawableTintList(voiceHintView, ColorStateList.valueOf(Color.WHITE));
                } else {
                    TextViewCompat.setCompoundDrawableTintList(voiceHintView, null);
                }
            }

            // Dragging the hint while a locked recording runs moves the bar; swiping past a third
            // of the screen width discards it, e.g. 360 px on a 1080 px screen.
            voiceHintView.setOnTouchListener(new View.OnTouchListener() {
                // Touch state of this listener: lastX is the previous position, startX the first
                // press; 0 means no drag has started.
                float lastX = 0;
                float startX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {


                    int action = event.getAction();

                    if (action == MotionEvent.ACTION_DOWN) {
                        lastX = event.getRawX();
                        if (startX == 0) startX = lastX;
                    } else if (action == MotionEvent.ACTION_MOVE) {
                        if (isRecording && isLocked) {
                            float deltaX = lastX - event.getRawX();

                            moveBarHorizontally(deltaX);
                            lastX = event.getRawX();
                            boolean isSwipe = event.getRawX() - startX < -(UiUtils.getScreenSize(getActivity()).width / 3.0F);
                            if (getChatStyle() == ChatConfig.InputLayoutStyle.STYLE_CLASSIC)// this style discards on a right swipe instead
                                isSwipe = event.getRawX() - startX > (UiUtils.getScreenSize(getActivity()).width / 3.0F);
                            if (isSwipe) {
                                discardRecording();
                                //返回原位
                                if (startX != 0) {
                                    startX = 0;
                                    resetFabPosition();
                                }
                            }
                        }

                    } else if (action == MotionEvent.ACTION_UP) {
                        if (startX != 0) {
                            startX = 0;
                            resetFabPosition();
                        }
                    }
                    return true;
                }
            });
        }

        if (textOrVoiceButton != null) {

            // The detector receives every event from the voice button's touch listener below,
            // whatever these callbacks return.
            GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getActivity(), new android.view.GestureDetector.OnGestureListener() {
                public boolean onDown(MotionEvent e) {
                    return false;
                }


                @Override
                public void onShowPress(MotionEvent e) {

                }

                public boolean onSingleTapUp(MotionEvent e) {
                    return false;
                }

                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }

                public void onLongPress(MotionEvent e) {

                    // Long press starts hold-to-record: ignored while a locked recording runs or
                    // without permission; the pending automatic close is cancelled, voice mode
                    // opens if needed and the drag arrow appears on the button.
                    if (isLocked) return;

                    if (!checkRecordPermission(null)) return;

                    timerHandler.removeMessages(MSG_RESET);
                    isRecordingHold = true;
                    isLocked = false;
                    isTapHandled = false;
                    if (!acdVisible)
                        onVoiceButtonClicked(true);
                    updateButtonIcon(103);
                    startVoiceRecording();

                    updateDragPreviewPosition();
                    arrowIcon.setVisibility(View.VISIBLE);
                }

                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }
            });

            gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // Single tap: the flag blocks repeats until something resets it. A tap during
                    // a locked recording stops and sends it; otherwise voice mode opens and closes
                    // itself after MSG_RESET_DELAY unless recording starts.
                    if (isTapHandled) return false;
                    isTapHandled = true;

                    if (isLocked) {
                        if (isRecording) {
                            stopRecording();
                        }

                        isRecordingHold = false;
                        isLocked = false;
                        isTapHandled = false;
                        onVoiceButtonClicked(false);
                    } else {
                        onVoiceButtonClicked(true);
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {


                    // Double tap stops a running recording and closes voice mode, or starts a
                    // locked recording that continues without holding.
                    if (!checkRecordPermission(null)) return false;

                    if (isRecording) {

                        stopRecording();

                        isRecordingHold = false;
                        isLocked = false;
                        isTapHandled = false;
                        onVoiceButtonClicked(false);

                    } else {

                        timerHandler.removeMessages(MSG_RESET);
                        isRecordingHold = false;
                        isLocked = true;
                        isTapHandled = false;
                        if (!acdVisible)
                            onVoiceButtonClicked(true);
                        updateButtonIcon(104);
                        startVoiceRecording();
                    }
                    return true;
                }

                @Override
                public boolean onDoubleTapEvent(MotionEvent e) {
                    return false;
                }
            });

            textOrVoiceButton.setOnTouchListener(new View.OnTouchListener() {
                float startX = 0;
                float lastX = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Resting positions are captured on the first touch, after the views are laid
                    // out.
                    if (buttonStartX == 0) {
                        buttonStartX = textOrVoiceButton.getX();
                    }
                    if (inputStartX == 0) {
                        inputStartX = inputLayout.getX();
                    }
                    int action = event.getAction();

                    // A press that does not interrupt a recording asks the presenter to load more
                    // feeds with true; a release while nothing records passes false.
                    if (action == MotionEvent.ACTION_DOWN && !isRecording) {
                        lastX = event.getRawX();
                        if (startX == 0) startX = lastX;

                        if (presenter != null) ((ChatView) presenter).loadMoreFeeds(true);

                    } else if (action == MotionEvent.ACTION_MOVE) {
                        // While holding, horizontal moves drag the bar; a swipe past a third of
                        // the screen width discards the recording.
                        if (isRecording && isRecordingHold) {
                            float deltaX = lastX - event.getRawX();

                            showInputBar(deltaX);
                            lastX = event.getRawX();
                            boolean isSwipe = event.getRawX() - startX < -(UiUtils.getScreenSize(getActivity()).width / 3.0F);
                            if (getChatStyle() == ChatConfig.InputLayoutStyle.STYLE_CLASSIC)// this style discards on a right swipe instead
                                isSwipe = event.getRawX() - startX > (UiUtils.getScreenSize(getActivity()).width / 3.0F);
                            if (isSwipe) {
                                discardRecording();
                                //返回原位
                                if (startX != 0) {
                                    startX = 0;
                                    resetFabPosition();
                                }
                            }
                        }

                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        // Releasing a held recording lets message 4 finish it 300 ms later and
                        // returns the bar to rest.
                        if (isRecordingHold) {
                            timerHandler.sendEmptyMessageDelayed(4, 300L);
                            //返回原位
                            if (startX != 0) {
                                startX = 0;
                                resetFabPosition();
                            }
                        }

                        if (!isRecording) {
                            if (presenter != null) ((ChatView) presenter).loadMoreFeeds(false);
                        }
                        arrowIcon.setVisibility(View.GONE);
                    }
                    // Every event also reaches the gesture detector after this handling, and the
                    // listener always consumes it.
                    gestureDetector.onTouchEvent(event);

                    return true;
                }
            });
        } else {
            Log.d("ChatFragment", "setTextOrVoiceButtonClick(), textOrVoiceButton is null.");
        }

        // The drag arrow is an 88 dp view added to the window's decor view so it can be placed
        // anywhere in window coordinates; it starts hidden and onDestroyView removes it.
        arrowIcon = new ImageView(getContext());
        arrowIcon.setImageResource(ResourceIdsMain.ic_voice_arrow);
        arrowIcon.setScaleType(ImageView.ScaleType.CENTER);

        Drawable drawable = ResourcesCompat.getDrawable(getResources(), ResourceIdsMain.bg_voice_arrow, null);
        // The lighting filter multiplies the colour channels by zero and adds the background
        // colour, so the drawable takes the background colour.
        drawable.setColorFilter(new LightingColorFilter(0xff000000, ThemeColors.getColor(getContext(), ColorIds.background_color, 0)));
        arrowIcon.setBackground(drawable);
        arrowIcon.setColorFilter(ThemeColors.getColor(getContext(), ColorIds.icon_color, 0));

        ((ViewGroup) (getActivity().getWindow().getDecorView())).addView(arrowIcon
                , UiUtils.dpToPx(getActivity(), 88), UiUtils.dpToPx(getActivity(), 88));
        arrowIcon.setVisibility(View.GONE);
    }

    /**
     * Scrolls list view to the top.
     */
    private void scrollToTop() {
        // First row, placed 50 px from the top.
        messageList.setSelectionFromTop(0, 50);
    }

    private void hideBinderActionsBar(View view) {
        // Remembers per binder that the actions bar was closed; refreshItems reads the same key.
        PreferenceUtil.putPreference(getContext(), "key_actions_binder_bar_is_hide" + binder.getBoardId(), Boolean.TRUE);
    }

    /**
     * Never returns null: without arguments or a binder in them an empty UserBinder is returned.
     */
    private UserBinder getUserBinderArgument() {
        UserBinder binder;
        if (super.getArguments() == null) {
            binder = new UserBinder();
        } else {
            Parcelable parcelable = super.getArguments().getParcelable("UserBinderVO");
            UserBinderVO vo = Parcels.unwrap(parcelable);
            binder = vo == null ? new UserBinder() : vo.toUserBinder();

        }
        return binder;
    }

    /**
     * Permission callback of checkOpenIn; the code is not read, and the open-in binder's files are
     * uploaded by the presenter.
     */
    private void openBinder(UserBinder binder, int msgType) {

        if (presenter != null) {
            ((ChatView) presenter).uploadOpenInFiles(binder);
        }
    }

    /**
     * Shares an email attachment by index; feeds without email attachments do nothing.
     */
    private void shareEmailResource(com.belrazo.binder.model.entity.BinderFeed feed, int adapterPosition) {
        if (feed == null) {
            Log.e("ChatFragment", "onEmailResourceShareClick(), feed is null");
            return;
        }
        if (feed.getEmailAttachmentFiles() == null) {
            return;
        }
        Resource fileItem = getFeedAttachment(feed, adapterPosition);
        onItemUpdated(feed, fileItem);
    }

    /**
     * Centres the arrow on the voice button in window coordinates; e.g. a 120 px button at (900,
     * 1700) has centre (960, 1760), and a 264 px arrow moves to (828, 1628).
     */
    private void updateDragPreviewPosition() {
        //计算arrowView的正确位置，居中于按钮
        textOrVoiceButton.getLocationInWindow(locationOnScreen);
        int centerX = locationOnScreen[0] + textOrVoiceButton.getWidth() / 2;
        int centerY = locationOnScreen[1] + textOrVoiceButton.getHeight() / 2;
        float x = centerX - arrowIcon.getWidth() / 2f;
        float y = centerY - arrowIcon.getHeight() / 2f;
        arrowIcon.setTranslationX(x);
        arrowIcon.setTranslationY(y);
    }

    /**
     * Opens to-do details as a workflow step preview; the step position is 0 when the binder's
     * last workflow is completed.
     */
    private void openTodoDetails(WorkflowStep workflowStep, com.belrazo.binder.model.entity.Task todo) {
        Bundle bundle = new Bundle();
        BinderTodoVO vo = new BinderTodoVO();
        vo.copyFrom(todo);
        bundle.putParcelable("BinderTodoVO", Parcels.wrap(vo));
        bundle.putBoolean("extra_need_clear_focus_for_edittext", true);
        bundle.putBoolean("workflow_step_object_mock", true);
        bundle.putString("workflow_step_temp_binder_view_token", workflowStep.getTmpBoardViewToken());
        bundle.putInt("workflow_preview_type", 102);
        BinderEntity binder1 = new BinderEntity();
        binder1.setObjectId(binder.getBoardId());
        int position = 0;
        if (binder1.getLastWorkflow().isCompleted()) {
            position = 0;
        } else {
            position = WorkflowUtil.getStepPosition(binder1, todo);
        }
        bundle.putInt("workflow_step_position", position);
        UiUtils.startStackActivityWithArg(getActivity(), MXStackActivity.class, TodoDetailsFragment.class.getName(), bundle, "TodoDetailsFragment");
    }

    /**
     * Chooses the page to open: a page comment's page, then the page of a position object, then
     * the file when there is no first page, else the first page that is neither null nor deleted.
     */
    private void openFeedPage(com.belrazo.binder.model.entity.BinderFeed feed, PageType pageType) {
        if (feed == null) {
            return;
        }
        if (feed.getPageComment() != null) {
            Page page = feed.getPageComment().getPage();
            if (page != null) {
                openItemByType(feed, pageType, page);
                return;
            }
        }
        if (feed.getFlow() != null &&
                feed.getFlow().getBaseObject() != null &&
                feed.getFlow().getBaseObject() instanceof com.belrazo.binder.model.entity.Position) {
            Page page = ((com.belrazo.binder.model.entity.Position) feed.getFlow().getBaseObject()).getPage();
            if (page != null) {
                openItemByType(feed, pageType, page);
                return;
            }
        }
        if (feed.getFirstPage() == null) {
            openItemByType(feed, pageType, feed.getFile());
            return;
        }
        Page page = null;
        List<Page> pages = feed.getPages();
        if (pages != null) {
            for (int i = 0; i < pages.size(); i++) {
                page = pages.get(i);
                if (page == null || page.isDeleted()) {
                    continue;
                }
                break;
            }
        }
        openItemByType(feed, pageType, page);
    }

    /**
     * Keeps the dialog in dialogFragment so onFeedsUpdated can dismiss it when the same feed
     * arrives as a server feed.
     */
    private void showCancelUploadDialog(com.belrazo.binder.model.entity.BinderFeed feed) {
        if (feed == null) {
            return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(requireContext());
        builder.setMessage(ApplicationDelegate.getStringById(StringRes.cancel_upload_message));
        builder.setPositiveButton(StringRes.confirm, this);
        builder.setNegativeButton(StringRes.cancel, this);
        Bundle arguments = new Bundle();
        arguments.putString("objectId", feed.getObjectId());
        arguments.putString("itemId", feed.getId());
        builder.setExtras(arguments);
        dialogFragment = builder.build();
        super.showDialogFragment(dialogFragment, "cancel_uploading_dlg");
    }

    /**
     * Emoji toggle: checked shows the emoji panel and the keyboard and closes the attach bar;
     * unchecked hides the panel and the keyboard.
     */
    private void updateInputVisibility() {
        if (emojiPanel == null || emojiButton == null) return;
        if (emojiButton.isChecked()) {
            UiUtils.showKeyboard(messageInput.getContext(), messageInput);
            messageInput.requestFocus();
            emojiPanel.setVisibility(View.VISIBLE);
            if (inputBar != null && sendButton != null && sendButton.isSelected()) {
                updateRecordButton(false);
                inputBar.setVisibility(View.GONE);
            }
        } else {
            UiUtils.hideSoftInputView(messageInput.getContext(), messageInput);
            emojiPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the chat settings for the binder.
     */
    private void openChatSettings(View v) {
        OpenChatSetting chooser = new OpenChatSetting(requireActivity(), null, false);
        chooser.execute(binder);
    }

    /**
     * Default style unless the chat configuration names another.
     */
    private ChatConfig.InputLayoutStyle getChatStyle() {
        ChatConfig.InputLayoutStyle style = ChatConfig.InputLayoutStyle.STYLE_DEFAULT;
        if (binderPermission != null) {
            style = binderPermission.getInputLayoutStyle();
        }
        return style;
    }

    /**
     * Opens action details as a workflow step preview, using the same position rule as
     * openTodoDetails.
     */
    private void openTransactionDetails(WorkflowStep workflowStep, BinderTransaction flowObject) {
        if (flowObject == null) {
            return;
        }
        Bundle bundle = new Bundle();
        BinderTransactionVO vo = new BinderTransactionVO();
        vo.copyFrom(flowObject);
        bundle.putParcelable("BinderTransactionVO", Parcels.wrap(vo));
        bundle.putString("binderId", flowObject.getCustomFolderNameOrDefault());
        bundle.putBoolean("show_toolbar", true);
        bundle.putBoolean("extra_need_clear_focus_for_edittext", true);
        bundle.putBoolean("workflow_step_object_mock", true);
        bundle.putString("workflow_step_temp_binder_view_token", workflowStep.getTmpBoardViewToken());
        bundle.putInt("workflow_preview_type", 102);
        BinderEntity binder = new BinderEntity();
        binder.setObjectId(this.binder.getBoardId());
        int position = binder.getLastWorkflow().isCompleted() ? 0 : WorkflowUtil.getStepPosition(binder, flowObject);
        bundle.putInt("workflow_step_position", position);
        UiUtils.startStackActivityWithArg(getActivity(), MXStackActivity.class, ActionDetailsFragment.class.getName(), bundle, "ActionDetailsFragment");
    }

    /**
     * Offers to call another member back; the dial button is handled under dial_missed_call_dlg,
     * and the user's own entry shows nothing.
     */
    private void showMissedCallDialog(com.belrazo.binder.model.entity.BoardUser boardUser) {
        if (boardUser == null) return;
        if (boardUser.isMyself()) return;

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(requireContext());

        String title = ApplicationDelegate.getStringById(StringRes.missed_call);
        String msg = ApplicationDelegate.getStringWithArgs(StringRes.missed_call_message, ActorNames.getDisplayName(boardUser));
        builder.setTitle(title).setMessage(msg);

        Bundle arguments = new Bundle();
        arguments.putString("objectId", boardUser.getObjectId());
        arguments.putString("itemId", boardUser.getId());

        builder.setExtras(arguments);
        builder.setPositiveButton(StringRes.dial, this);
        builder.setNegativeButton(StringRes.cancel, this);

        super.showDialogFragment(builder.build(), "dial_missed_call_dlg");
    }


    /**
     * Moves one file into a folder with action 126.
     */
    private void openMoveFilesDialog(Document2 document) {
        if (document == null) {
            return;
        }

        Bundle args = new Bundle();
        args.putString("sourceBoardId", getBinderId());
        args.putBoolean("only_show_folders", true);
        args.putInt("action_module", 2);
        args.putString("action_type", "action_move_files");
        args.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));

        EntityVO entityVO = new BinderFileVO();
        entityVO.setItemId(document.getId());
        entityVO.setObjectId(document.getObjectId());
        args.putParcelable("entity", Parcels.wrap(entityVO));
        args.putInt("action_id", 126);
        args.putBoolean("arg_jump_to_select_folder_fragment", true);
        UiUtils.startStackActivityWithArg(getActivity(), Navigator.getActivityClass(8),
                SelectFolderFragment.class.getName(), args, "SelectFolderFragment");

    }

    /**
     * Opens signature flow details as a workflow step preview, passing the signees as value
     * objects.
     */
    private void openSignFlowDetails(WorkflowStep workflowStep, SignatureFile signatureFile) {
        Bundle bundle = new Bundle();
        BinderFileVO binderFileVO = new BinderFileVO();
        binderFileVO.copyFrom(signatureFile);
        bundle.putParcelable("BinderFileVO", Parcels.wrap(binderFileVO));
        bundle.putString("binderId", binder.getBoardId());
        bundle.putString("workflow_binder_id", binder.getBoardId());
        bundle.putString("workflow_not_started_step_item_id", signatureFile.getId());
        bundle.putString("workflow_step_id", workflowStep.getId());
        bundle.putBoolean("extra_need_clear_focus_for_edittext", true);
        bundle.putBoolean("workflow_step_object_mock", true);
        bundle.putString("workflow_step_temp_binder_view_token", workflowStep.getTmpBoardViewToken());
        bundle.putInt("workflow_preview_type", 102);
        BinderEntity binder1 = new BinderEntity();
        binder1.setObjectId(binder.getBoardId());
        int position;
        if (binder1.getLastWorkflow().isCompleted()) {
            position = 0;
        } else {
            position = WorkflowUtil.getStepPosition(binder1, signatureFile);
        }
        bundle.putInt("workflow_step_position", position);
        List<BinderSigneeVO> signeeVOS = new ArrayList<>();
        for (com.belrazo.binder.model.entity.Signature signature : signatureFile.fetchSignees()) {
            BinderSigneeVO signeeVO = new BinderSigneeVO();
            signeeVO.copyFrom(signature);
            signeeVOS.add(signeeVO);
        }
        bundle.putParcelable("workflow_esign_real_signees", Parcels.wrap(signeeVOS));
        UiUtils.startStackActivityWithArg(getActivity(), MXStackActivity.class, SignFlowDetailsFragment.class.getName(), bundle, "SignFlowDetailsFragment");
    }
    private View anchorView;
    private String editDraft = null;

    /**
     * Sends or saves the input text; blank text does nothing. With forwarding true the text
     * replaces the selected feed's content: type 260 page comments, 605 to-do comments, anything
     * else a board comment with its link preview. Otherwise mode 0 adds a to-do and modes 1 and 2
     * send a message. Mentions are resolved against the suggestion list.
     */
    private void sendText(String text, boolean forwarding) {
        if (messageInput == null) {
            return;
        }
        if (TextUtils.isEmpty(text)) {
            text = messageInput.getText().toString();
        }
        if (TextUtils.isEmpty(text.trim())) {
            return;
        }
        if (chatController != null && chatController.getPageSource() != null) {
            text = chatController.getPageSource().format(text);
        }

        if (presenter != null) {
            if (forwarding) {
                int type = selectedItem.getType();
                if (type == 260) {
                    presenter.updatePageComment(selectedItem, text, BinderMemberListHelper.filterMemberIds(text, autoCompleteAdapter.getItems(), binder));
                } else if (type == 605) {
                    presenter.updateTodoComment(selectedItem, text, BinderMemberListHelper.filterMemberIds(text, autoCompleteAdapter.getItems(), binder));
                } else {
                    String payload = prepareMessageJson(text, selectedItem.getBoardComment());
                    presenter.updateComment(selectedItem, text, BinderMemberListHelper.filterMemberIds(text, autoCompleteAdapter.getItems(), binder), true, payload);
                    parsedMessage = null;
                }
            } else {
                switch (viewMode) {
                    case 0:
                        presenter.addTodo(text, BinderMemberListHelper.filterMemberIds(text, autoCompleteAdapter.getItems(), binder));
                        break;
                    case 1:
                    case 2:
                        String payload = prepareMessageJson(text, null);
                        presenter.sendTextMessage(text, null, 0L, null, BinderMemberListHelper.filterMemberIds(text, autoCompleteAdapter.getItems(), binder), payload);
                        parsedMessage = null;
                        break;
                    default:
                        break;
                }
                setLoadingState(false);
            }
        }

        // Afterwards the input clears, the mode resets to 2, lastClickTime resets, and the list
        // scrolls to the end after layout.
        if (messageInput != null) {
            messageInput.setText("");
        }
        viewMode = 2;
        updateHintAndIcon();
        lastClickTime = 0L;
        messageList.post(this::scrollToBottom2);
    }

    /**
     * Posts an ActionResult with code 215 on the EventBus.
     */
    private void postChatEvent() {
        ActionResult event = new ActionResult(215);
        EventBus.getDefault().post(event);
    }

    /**
     * Maps the recurring dialog's selected label to 10, 20 or 30; no dialog or no matching label
     * gives 10.
     */
    private int getStatusCode() {
        int status = 10;
        if (sessionHelper != null) {
            String label = sessionHelper.getSelectedItem();
            if (TextUtils.equals(label, getString(StringRes.status_option_one))) {
                status = 10;
            } else if (TextUtils.equals(label, getString(StringRes.status_option_two))) {
                status = 20;
            } else if (TextUtils.equals(label, getString(StringRes.status_option_three))) {
                status = 30;
            }
        }
        return status;
    }

    /**
     * Records the loading flag and tells the presenter the input state changed.
     */
    private void setLoadingState(boolean loading) {
        autoScroll = loading;
        if (presenter != null) {
            presenter.postInputStateChanged(loading);
        }
    }

    /**
     * Opens the expanded editor. An activity-scoped SttViewModel carries the text, the suggestion
     * adapter and three callbacks: text changes replace the input, dismissal restores the cursor,
     * submit clicks send.
     */
    private void openMentionPicker(View trigger) {
        SttViewModel model = new ViewModelProvider(requireActivity()).get(SttViewModel.class);
        model.setRecognizer(autoCompleteAdapter);
        model.setPendingText(messageInput.getText().toString());
        model.setTextChangedCallback(sequence -> setInputText(sequence));
        model.setDismissCallback(sequence -> restoreSelection(sequence));
        model.setSubmitCallback(value -> triggerSend(value));
        int cursor = Selection.getSelectionStart(messageInput.getText());
        SttEditingDialog.Companion.show(getParentFragmentManager(), null, cursor);
    }

    /**
     * Sending needs a presenter that can edit, adding files allowed by the configuration (or no
     * configuration), and the chat not read-only.
     */
    private boolean canSendMessage() {
        boolean permit = binderPermission == null || binderPermission.isAddFileEnabled();
        return presenter != null && presenter.canEdit() && permit && inputEnabled;
    }

    /**
     * The attach toggle shows when the toolbar is enabled, sending is allowed, no edit is in
     * progress and the input is empty.
     */
    private boolean canShowEmptyHint() {
        return isToolbarEnabled && canSendMessage() && selectedItem == null && (messageInput == null || TextUtils.isEmpty(messageInput.getText()));
    }

    /**
     * Enters edit mode for a post: clearSelection drops any previous edit, then the feed is
     * stored, speech recording is discarded and the controls hidden. The post's text fills the
     * input with the cursor at its end, and focus follows 200 ms later.
     */
    private void applyEditDraft(DecoratedFeed item, Post post) {
        clearSelection();
        selectedItem = item.getFeed();
        BinderFeed feed = selectedItem;
        if (viewMode == 0) {
            resetFeed();
        }
        if (sttHelper != null) {
            sttHelper.discardRecord();
        }
        setRecordingMode(true);
        if (feed != null && messageInput != null && post != null) {
            editDraft = BinderCommentUtil.getDisplayName(post);
            updateInputVisibility(true);
            messageInput.setText(editDraft);
            messageInput.setSelection(editDraft.length());
            messageInput.postDelayed(this::focusInput, 200L);
        }
    }

    private void setChatFeedMode() {
        if (messageAdapter != null) {
            messageAdapter.setItemMode(ChatListViewAdapter.ItemMode.CHAT);
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Feed codes 200, 201 and 606 may need a two-factor check before their menu opens.
     */
    private boolean isSpecialMessageType(DecoratedFeed feedItem) {
        int type = feedItem.getFeedCode();
        return type == 200 || type == 201 || type == 606;
    }

    /**
     * For those codes, with a host listener, the menu opens only when the listener reports true;
     * an error only logs. Every other feed opens its menu directly.
     */
    private void checkTwoFactorBeforeShowContextMenu(DecoratedFeed feed, View view) {
        Log.i("ChatFragment", "check2FABeforeShowContextMenu() called with: feed = {}, view = {}", feed, view);
        if (feed == null) {
            Log.w("ChatFragment", "check2FABeforeShowContextMenu: invalid feed!");
            return;
        }
        String binderId = feed.getFeed().getBinderId();
        ChatController controller = (ChatController) SharedCache.getInstance().get(binderId, "ChatController");
        if (controller != null && controller.getBoolListener() != null && isSpecialMessageType(feed)) {
            controller.getBoolListener().invoke(view, new ResultCallback<Boolean>() {
                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e("ChatFragment",
                            "check2FABeforeShowContextMenu: onError() called with: errorCode = {}, errorMsg = {}",
                            Integer.valueOf(errorCode), errorMsg);
                }

                @Override
                public void onCompleted(Boolean result) {
                    Log.i("ChatFragment", "check2FABeforeShowContextMenu: onCompleted() called with: result = {}", result);
                    if (result) {
                        ChatFragment.this.buildContextMenu(view, feed);
                    }
                }
            });
        } else {
            Log.i("ChatFragment", "check2FABeforeShowContextMenu: No 2FA required");
            buildContextMenu(view, feed);
        }
    }

    /**
     * Sets the media state of a feed's cached info and refreshes the list.
     */
    private void updateFeedStatus(DecoratedFeed feedItem, MediaState state) {
        if (feedItem != null && feedItem.getCachedInfo() != null) {
            feedItem.getCachedInfo().setState(state);
            if (messageAdapter != null) {
                messageAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void refreshList() {
        if (messageAdapter != null) {
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Tag delete_chat_message_dlg deletes the feed and stops its playback if it was playing.
     */
    private void confirmDeleteMessage(BinderFeed feed) {
        if (feed == null) {
            return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(requireContext());
        String title = ApplicationDelegate.getStringById(StringRes.delete_message_title);
        String message = ApplicationDelegate.getStringById(StringRes.delete_confirm_message);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(StringRes.delete, this);
        builder.setNegativeButton(StringRes.cancel, this);
        Bundle args = new Bundle();
        args.putString("objectId", feed.getObjectId());
        args.putString("itemId", feed.getId());
        builder.setArguments(args);
        super.showDialog(builder.create(), "delete_chat_message_dlg");
    }

    private void clearChatFeedMode() {
        if (messageAdapter != null) {
            messageAdapter.setItemMode(ChatListViewAdapter.ItemMode.NONE);
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Called when a row goes to the scrap heap: its avatar load is cleared so a reused row does
     * not receive a late image.
     */
    private static void cancelImageLoad(View view) {
        ChatListViewAdapter.ViewHolder holder = (ChatListViewAdapter.ViewHolder) view.getTag();
        if (holder != null && holder.iconView != null) {
            Glide.with(ApplicationDelegate.getContext()).clear(holder.iconView);
        }
    }


    private void onSttRecognizing() {
        Log.d("ChatFragment", "handleSttRecognizing: ");
    }


    private void onSttIdle() {
        Log.d("ChatFragment", "handleSttIdle: ");
        updateInputVisibility(false);
        AndroidUtils.clearInputFilters(messageInput);
    }


    /**
     * While listening, typing is blocked with an empty input filter; idle removes it again.
     */
    private void onSttListening() {
        Log.d("ChatFragment", "handleSttListening: ");
        if (emptyView3 != null) {
            emptyView3.setVisibility(View.GONE);
        }
        AndroidUtils.applyEmptyInputFilter(messageInput);
    }


    /**
     * Observer of the invite model's state: a loading indicator while requesting, a logout alert
     * on failure.
     */
    private void onSttStateChanged(AsyncResult result) {
        AsyncResult.RequestState state = result.getState();
        if (state == AsyncResult.RequestState.REQUESTING) {
            showLoading();
        } else if (state == AsyncResult.RequestState.COMPLETED) {
            hideLoading();
        } else if (state == AsyncResult.RequestState.FAILED) {
            hideLoading();
            AndroidUtils.showLogoutAlert(getActivity(), null);
        }
    }


    /**
     * The attach button is routed to the speech-to-text icon handler.
     */
    private void onPanelClick(View v) {
        onSttIconClick(v);
    }


    /**
     * A press starts
     * recording only when nothing is already recording and permission is granted. Release or
     * cancel always resets the button and dismisses the dialog, even if no recording started.
     * Returning false leaves the event unconsumed.
     */
    private boolean onSttTouch(View v, MotionEvent e) {
        int action = e.getAction();
        if (action == MotionEvent.ACTION_DOWN && !isRecording) {
            if (checkRecordPermission(null)) {
                acdManager.show();
                acceptButton.setText(StringRes.release_to_send);
                acceptButton.setBackgroundResource(ResourceIdsMain.bg_record_button_pressed);
                acceptButton.setTextColor(getResources().getColor(ColorRes.record_button_text_pressed));
                isRecordingHold = true;
                startVoiceRecording();
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            acdManager.dismiss();
            acceptButton.setText(StringRes.hold_to_talk);
            acceptButton.setBackgroundResource(ResourceIdsMain.bg_record_button);
            acceptButton.setTextColor(getResources().getColor(ColorRes.record_button_text));
            if (isRecording) {
                isRecordingHold = false;
                // Released above the button: the recording is thrown away
                if (e.getY() < 0.0F) {
                    discardRecording();
                } else {
                    stopRecording();
                }
            }
        }
        return false;
    }

    /**
     * Prepares the recording file and passes its path to the presenter; the recorder itself starts
     * in showItemOptions.
     */
    private void startVoiceRecording() {
        Log.d("ChatFragment", "preStartRecording");
        VoiceRecorder.getInstance().prepareFile();
        String filepath = VoiceRecorder.getInstance().getFilePath();
        if (filepath == null) {
            Log.e("ChatFragment", "getRecordAbsPath() returns null");
        }
        setRecordingViewVisible(true);
        if (presenter != null) {
            presenter.sendVideoUrl(filepath);
        }
    }

    private boolean isLongClickToRecording = false;

    /**
     * Shows the keyboard; returning false keeps the default long-press behaviour of the text
     * field.
     */
    private boolean onInputLongClick(View v) {
        UiUtils.showKeyboard(messageInput.getContext(), messageInput);
        return false;
    }

    /**
     * During recording the input layout with the timer shows and the title hides.
     */
    private void setRecordingViewVisible(boolean isRecording) {
        if (titleText != null) {
            titleText.setVisibility(isRecording ? View.GONE : View.VISIBLE);
        }
        if (inputLayout != null) {
            inputLayout.setVisibility(isRecording ? View.VISIBLE : View.GONE);
        }
    }

    private boolean isDefaultStyle() {
        return ChatConfig.InputLayoutStyle.STYLE_DEFAULT == getChatStyle();
    }

    private void resetSttView() {
        sttHelper.show();
    }

    /**
     * Invites the backup user unless the number of recipients reaches the board user limit.
     */
    private void checkFileCountLimit(final List files, final User2 user) {
        if (!UserCapUtil.isBoardUsersLimitReached(getContext(), files.size())) {
            feedViewModel.inviteBackupUser(user.getUserId());
        }
    }

    private void openPageByType(BinderFeed feedItem, PageType pageType) {
        if (feedItem == null) {
            return;
        }
        BinderEntity binderRef = feedItem.getTodoReference();
        openAttachment(feedItem, binderRef, pageType);
    }

    private void dispatchViewClick(View anchor) {
        if (chatController != null && chatController.getCloseListener() != null) {
            chatController.getCloseListener().onClick(anchor, null);
        }
    }

    private void openReplyPage(BinderFeed feedItem, PageType replyType) {
        if (feedItem == null) {
            return;
        }
        BinderEntity replyRef = feedItem.getTransactionReference();
        openAttachment(feedItem, replyRef, replyType);
    }

    /**
     * The whole feed goes into the arguments as a value object, and tag_delete_position_comment
     * restores it for deletePageComment.
     */
    private void confirmDeleteFeed(BinderFeed feedItem) {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(requireContext());
        builder.setTitle(getResources().getString(StringRes.delete_position_comment_title));
        builder.setMessage(getResources().getString(StringRes.delete_confirm_message));
        builder.setPositiveButton(StringRes.delete, this);
        builder.setNegativeButton(StringRes.cancel);
        Bundle args = new Bundle();
        BinderFeedVO feedVo = new BinderFeedVO();
        feedVo.copyFrom(feedItem);
        args.putParcelable("BinderFeedVO", Parcels.wrap(feedVo));
        builder.setArguments(args);
        super.showDialog(builder.create(), "tag_delete_position_comment");
    }

    /**
     * Shares the delete_chat_message_dlg tag with confirmDeleteMessage, so both end in deleteFeed.
     */
    private void confirmDeleteComment(BinderFeed feedItem) {
        if (feedItem == null) {
            return;
        }
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(requireContext());
        String title = ApplicationDelegate.getStringById(StringRes.delete_comment_title);
        String message = ApplicationDelegate.getStringById(StringRes.delete_comment_message);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(ApplicationDelegate.getStringById(StringRes.delete), this);
        builder.setNegativeButton(ApplicationDelegate.getStringById(StringRes.cancel), this);
        Bundle args = new Bundle();
        args.putString("objectId", feedItem.getObjectId());
        args.putString("itemId", feedItem.getId());
        builder.setArguments(args);
        super.showDialog(builder.create(), "delete_chat_message_dlg");
    }

    /**
     * Permission callback adapter: runs the task if one was given; the result code is ignored.
     */
    private static void runSafely(Runnable task, int delay) {
        if (task != null) {
            task.run();
        }
    }

    /**
     * Voice input needs the connection (assumed when no binder manager exists), voice messages
     * allowed by the configuration, and the meet feature.
     */
    private boolean isInputAllowed() {
        boolean connected = CoreManager.getInstance().getBinderManager() != null ? CoreManager.getInstance().isConnected() : true;
        boolean permitted = binderPermission == null || binderPermission.isVoiceMessageEnabled();
        return permitted && connected && MeetFeatureConfig.isFeatureEnabled();
    }

    /**
     * Returns the email attachment at index, or null for a null feed, a negative index or one past
     * the end; e.g. index 2 of two files gives null.
     */
    private Resource getFeedAttachment(BinderFeed feed, int index) {
        if (feed != null && index >= 0) {
            List<Resource> files = feed.getEmailAttachmentFiles();
            if (index < files.size()) {
                return files.get(index);
            }
            return null;
        }
        return null;
    }

    /**
     * First special page of a type-200 feed, the page openAttachmentFile plays.
     */
    private Page findPendingItem(BinderFeed feed) {
        if (feed == null) {
            return null;
        }
        if (feed.getType() == 200) {
            List<Page> pages = feed.getPages();
            if (pages != null) {
                for (Page page : pages) {
                    if (page != null && page.isSpecialPageType()) {
                        return page;
                    }
                }
            }
        }
        return null;
    }

    private void hideKeyboard() {
        messageInput.clearFocus();
        UiUtils.hideSoftInputView(getActivity(), messageInput);
    }

    private void focusInputAndShowKeyboard() {
        messageInput.setSelection(messageInput.getText().length());
        messageInput.requestFocus();
        UiUtils.showKeyboard(requireContext(), messageInput);
    }

    /**
     * Adds the emoji pager on first creation; after recreation the restored instance is looked up
     * instead.
     */
    private void initMentionFragment(Bundle savedState) {
        if (savedState == null && attachmentBar == null) {
            attachmentBar = EmojiPagerFragment.newInstance();
            FragmentDialogHelper.add(getChildFragmentManager(), attachmentBar, null, ViewIds.emoji_container);
        } else {
            attachmentBar = (EmojiPagerFragment) FragmentDialogHelper.find(getChildFragmentManager(), ViewIds.emoji_container);
        }
    }

    private void scrollListToPosition(int position, int offset) {
        messageList.setSelectionFromTop(position + messageList.getHeaderViewsCount(), offset);
    }

    private void openFeedDetail(Document2 feed) {
        if (presenter != null) {
            presenter.requestPublicViewUrl(feed, null);
        }
    }

    private void openMemberSearch() {
        UiUtils.startFragmentActivity(getContext(), Navigator.getActivityClass(8), PendingInvitesFragment.class, super.getArguments());
    }

    /**
     * Opening the attach panel goes through the host's two-factor check when one is set; closing
     * it does not.
     */
    private void onAddFileClick(View view) {
        if (chatController != null && chatController.getBoolListener() != null && !sendButton.isSelected()) {
            chatController.getBoolListener().invoke(sendButton, new TwoFactorCallback(this));
        } else {
            Log.i("ChatFragment", "ChatFragment add file 2FA: no 2FA required");
            toggleSendEnabled();
            updateInputPanel();
        }
    }

    private void openFeedFile(DecoratedFeed feedItem, boolean scrollToFeed) {
        if (feedItem != null && !feedItem.isInvalid()) {
            BinderFeed feed = feedItem.getFeed();
            Navigator.navigateToFlowFromFeed(getActivity(), feed, scrollToFeed);
        }
    }

    /**
     * Result of the file permission request: forwards the stored feed, file or page, in that order
     * of precedence.
     */
    private void onForwardOptionSelected(int which) {
        if (forwardFeed != null) {
            FileActions.shareEntity(getActivity(), (AttachmentProvider) presenter, forwardFeed.getFeed(), new ForwardFeedCallback(this));
        } else if (binderInfo != null) {
            FileActions.shareFile(getActivity(), (AttachmentProvider) presenter, binderInfo, new ForwardDocumentCallback(this));
        } else if (forwardPage != null) {
            FileActions.shareDocument(getActivity(), (AttachmentProvider) presenter, forwardPage, new ForwardPageCallback(this));
        }
    }

    private void onEmojiButtonClick(View view) {
        updateInputVisibility();
    }


    /**
     * Toggles playback of an audio feed, creating the controller if needed.
     */
    private void showFeedMenu(DecoratedFeed feedItem) {
        if (feedMenuHelper == null) {
            ensureRecorder();
        }
        if (feedMenuHelper != null) {
            feedMenuHelper.togglePlayback(feedItem);
        }
    }

    /**
     * Informational dialog with only a dismiss button; its text depends on whether the binder is
     * the inbox.
     */
    private void showClearHistoryDialog() {
        String title = ApplicationDelegate.getStringById(binder.isInbox() ? StringRes.clear_history_title_inbox : StringRes.clear_history_title);
        String message = ApplicationDelegate.getStringById(binder.isInbox() ? StringRes.clear_history_message_inbox : StringRes.clear_history_message);
        new AlertDialogBuilder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setNegativeButton(StringRes.dismiss, null)
                .show();
    }

    private void onClearConfirmed(boolean silent, DialogInterface dialog, int which) {
        if (presenter != null) {
            presenter.markAsUnarchived(silent);
        }
    }

    /**
     * Blinks the avatar: alpha 1 to 0 over 500 ms, reversed, forever, until stop or discard
     * cancels it.
     */
    private void startBlinkAnimation() {
        fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeAnimation.setDuration(500L);
        fadeAnimation.setRepeatCount(Animation.INFINITE);
        fadeAnimation.setRepeatMode(Animation.REVERSE);
        avatarView.startAnimation(fadeAnimation);
    }

    /**
     * Retry of a failed relation; both paths anchor on the status holder's button.
     */
    private void onDeleteOrSaveConfirmed(boolean isDelete, String hint, DialogInterface dialog, int which) {
        if (isDelete) {
            presenter.startRelation(actionHandler.actionButton);
        } else {
            presenter.requestRelation(actionHandler.actionButton, hint);
        }
    }

    private void onSendClick(View view) {
        sendText(null, false);
    }


    /**
     * Hands a to-do to the host delegate; the argument must be a BaseTask or the cast throws.
     */
    private void notifyItemSelected(Object item) {
        if (delegate != null) {
            delegate.onEntityChanged((BaseTask) item, true);
        }
    }

    /**
     * Shows a member profile through a local broadcast, only for active non-guest members who are
     * not external in a channel or internal in an ACD binder, when the flag allows and the
     * presenter does not handle the member itself.
     */
    private void openMemberProfile(DecoratedFeed item) {
        if (item == null) {
            return;
        }
        BoardUser actor = item.getFeed().getActor2();
        if (actor != null && !actor.isDisabled() && !actor.isBoardUserDeleted()
                && !actor.isGuest()
                && !(actor.isExternal() && BinderUtil.hasChannelType(binder))
                && !(actor.isInternal() && binder.isAcd())) {
            if (!FlagManager.getInstance().isEnabled(ChatFeature.member_profile)) {
                return;
            }
            if (presenter != null && presenter.canHandleItem(actor)) {
                return;
            }
            Intent intent = new Intent(BroadcastActions.ACTION_SHOW_MEMBER_PROFILE);
            BinderMemberVO memberVO = new BinderMemberVO();
            memberVO.copyFrom(actor);
            intent.putExtra("BinderMemberVO", Parcels.wrap(memberVO));
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            return;
        }
        Log.w("ChatFragment", "openMemberProfile: invalid member!");
    }
    private DecoratedFeed recordingFeed;
    private RadioListAdapter radioListAdapter;
    private ChatConfig chatConfig;

    /**
     * Releases the current presenter and rebuilds the presenter and view models for the given binder.
     */
    private void switchBinder(UserBinder binder) {
        if (presenter != null) {
            presenter.detachView();
            presenter.cleanup();
            presenter = null;
        }
        // The arguments are rewritten so getBinderId and getUserBinderArgument return the new
        // binder.
        if (getArguments() != null) {
            getArguments().putParcelable("UserBinderVO", Parcels.wrap(UserBinderVO.fromUserBinder(binder)));
        }
        this.binder = binder;
        (presenter = new ChatPresenterImpl()).initialize(binder);
        presenter.setAutoRead(true);
        ChatController controller = (ChatController) SharedCache.getInstance().get(binder.getBinderId(), "ChatController");
        chatController = controller;
        if (controller != null) {
            chatConfig = controller.getConfig();
        }
        (feedViewModel = new ViewModelProvider(requireActivity(), SignViewModelFactory.getOrCreateInstance(ApplicationDelegate.getInstance().getApplication())).get(BinderInviteViewModel.class)).loadBinder(binder.getBinderId());
        // An existing unread model is kept and only given the new binder id.
        if (chatViewModel == null) {
            BinderEntity entity = new BinderEntity();
            entity.setObjectId(binder.getBoardId());
            chatViewModel = new ViewModelProvider(requireActivity(), new ChatViewModelFactory(UnreadViewModel.getInstance(entity))).get(UnreadViewModel.class);
        }
        chatViewModel.setBinderId(binder.getBinderId());
        presenter.attachView(this);
        // In a one-on-one chat, a peer without a name triggers a binder refresh.
        if (!binder.isGroupChat() && !binder.isInactive()) {
            BoardUser peer = BinderUtil.getPrimaryPeer(binder.getInnerBoard());
            if (peer != null && TextUtils.isEmpty(peer.getName())) {
                presenter.refreshBinder();
            }
        }
    }

    /**
     * Finishes the recording: the recorder keeps the file, uploadRecording sends or discards it,
     * and the list scrolls to the end after layout.
     */
    private void stopRecording() {
        Log.d("ChatFragment", "stopRecording");
        VoiceRecorder.getInstance().stop(false);
        if (feedMenuHelper != null && !feedMenuHelper.isPlaying()) {
            AndroidUtils.lockOrientation(false, getActivity());
        }
        isRecording = false;
        uploadRecording();
        setRecordingViewVisible(false);
        if (fadeAnimation != null) {
            fadeAnimation.cancel();
        }

        messageList.post(() -> scrollToBottom3());
    }

    /**
     * Builds the link-preview JSON for the first URL of the text. An edited post keeps its stored
     * preview when its URL matches; otherwise the fetched preview is used when its URL matches;
     * otherwise a minimal object with the URL and the current time. With previews off or no URL
     * the result is an empty string.
     */
    private String prepareMessageJson(String input, Post item) {
        if (CoreManager.getInstance().getUserManager().getSyncManager().isShowPreviewsForLinks()) {
            final String url = LinkPreviewUtil.extractFirstUrl(input);
            if (!TextUtils.isEmpty(url)) {
                if (item != null) {
                    final String previewStr = item.getUrlPreview();
                    if (!TextUtils.isEmpty(previewStr)) {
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

    /**
     * Returns true so the click counts as handled.
     */
    private boolean onMenuItemSelected(DecoratedFeed feed, MenuItem item) {
        handleChatMenu(item, feed);
        return true;
    }

    private void focusInput2() {
        messageInput.requestFocus();
        UiUtils.showKeyboard(messageInput.getContext(), messageInput);
    }

    private void scrollToPosition(int position) {
        messageList.setSelectionFromTop(position, 50);
    }

    /**
     * Text-change callback of the editing dialog; returns null for the Kotlin Unit.
     */
    private Unit setInputText(CharSequence input) {
        messageInput.setText(input);
        return null;
    }

    private void onAcdToggleClick(View view) {
        onVoiceButtonClicked(!acdVisible);
    }

    private void hideTopView() {
        if (bannerView != null) {
            bannerView.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog's option list comes from onCreateDialogView; confirming opens the meeting with
     * the action from getStatusCode.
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

    /**
     * Moves the voice button and the input layout by the same drag delta and keeps the arrow on
     * the button.
     */
    private void showInputBar(float inputEditFrameWidth) {
        animateInputPosition(inputEditFrameWidth, inputEditFrameWidth);
        updateDragPreviewPosition();
        arrowIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Adds or removes the shared headerView; hasHeader keeps it from being added twice.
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
     * Moves the voice button by deltaX, clamped to the screen: with width 1080, button 120 and x
     * 960, a delta of -200 clamps to 960. The input layout moves by toX without clamping, and
     * duration 0 applies both at once.
     */
    private void animateInputPosition(float deltaX, float toX) {
        float sendButtonOffset = textOrVoiceButton.getX() - deltaX;
        if (sendButtonOffset < 0) {
            sendButtonOffset = 0;
        } else if (sendButtonOffset > UiUtils.getScreenSize(getActivity()).width - textOrVoiceButton.getWidth()) {
            sendButtonOffset = UiUtils.getScreenSize(getActivity()).width - textOrVoiceButton.getWidth();
        }

        float inputEditOffset = inputLayout.getX() - toX;
        ObjectAnimator inputEditFrameAnimator = ObjectAnimator.ofFloat(inputLayout, "x", inputLayout.getX(), inputEditOffset);
        ObjectAnimator sendButtonAnimator = ObjectAnimator.ofFloat(textOrVoiceButton, "x", textOrVoiceButton.getX(), sendButtonOffset);

        AnimatorSet animationSet = new AnimatorSet();
        animationSet.playTogether(sendButtonAnimator, inputEditFrameAnimator);
        animationSet.setDuration(0);
        animationSet.start();
    }

    /**
     * Posted when the recording's own feed arrives: while the user still holds or has locked
     * recording, another recording is prepared.
     */
    private void refreshIfNeeded() {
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
    public void showSyncing() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void shareDownloadUrl(String uri, String fileName, Document2 item) {
        FileActions.download2(getActivity(), Uri.parse(uri.toString()), fileName);
        PostActivityUtil.logFileDownloaded(item);
    }

    /**
     * The pending banner shows for a positive count, with plural text.
     */
    @Override
    public void setPendingCount(int count) {
        commonBanner.setVisibility(count > 0 ? View.VISIBLE : View.GONE);

        if (count >= 1) {
            commonBanner.setTitle(getResources().getQuantityString(PluralRes.C, count, Integer.valueOf(count)));
        }
    }

    /**
     * A reminder needs an open to-do and a presenter that can edit.
     */
    protected boolean canEditTodoRemind(Task todo) {
        if (todo == null) {
            return false;
        }
        Log.d("ChatFragment", "canEditTodoRemind() binderTodo={}, isCompleted={}", todo, Boolean.valueOf(todo.isCompleted()));
        return !todo.isCompleted() && presenter != null && presenter.canEdit();
    }

    /**
     * Starts recording for the feed the presenter created: the feed becomes audioController,
     * playback stops, orientation locks, the recorder starts and message 0 begins the 200 ms
     * ticks.
     */
    @Override
    public void showItemOptions(final BinderFeed feed) {
        Log.d("ChatFragment", "startRecording");
        if (feed == null) {
            Log.e("ChatFragment", "startRecording recordingFeed = null");
            return;
        }
        recordingFeed = DecoratedFeed.wrap(feed);

        if (recordingFeed == null) {
            return;
        }
        audioController = recordingFeed;

        isRecording = true;
        if (feedMenuHelper != null) {
            feedMenuHelper.stopPlayback();
        }

        AndroidUtils.lockOrientation(true, getActivity());

        VoiceRecorder.getInstance().start();
        recordStartTime = 0;
        timerHandler.sendEmptyMessage(0);
        if (isDefaultStyle()) {
            startBlinkAnimation();
        }
    }

    /**
     * Each call inflates and adds a new header whose card shows the binder description in the
     * incoming colours.
     */
    @Override
    public void showAcceptedBoard(BinderEntity binder) {
        // The description header is added only while the presenter reports a pending upload.
        // Before any binder switch the config read in onCreate is used; without either, the
        // branding colours are used.
        ChatConfig config = chatConfig != null ? chatConfig : binderPermission;
        if (this.presenter.canChat()) {
            emptyNotice = LayoutInflater.from(requireContext()).inflate(LayoutRes.a9, null);
            messageList.addHeaderView(emptyNotice);

            bottomPanel = emptyNotice.findViewById(ViewIds.jq);
            cardView = emptyNotice.findViewById(ViewIds.c5);
            bodyText = emptyNotice.findViewById(ViewIds.YA);
            cardView.setCardBackgroundColor(config == null || config.getIncomingBackgroundColor() == 0 ? OrgBranding.getInstance().getIncomingBackgroundColor() : config.getIncomingBackgroundColor());
            if (config != null && config.getIncomingTextColor() != 0) {
                bodyText.setTextColor(config.getIncomingTextColor());
            }
            bodyText.setText(binder.getDescription());
        }
    }

    /**
     * Feed id 30 asks for a connect reason; request code 0x90 (144) returns to onActivityResult.
     * Other ids go to the host close listener.
     */
    @Override
    public void onPrimaryAction(View anchor, int feedId) {
        if (feedId == 30) {
            UiUtils.startStackActivityForResultFragment(this.requireContext(), this, 0x90, Navigator.getActivityClass(8), ConnectReasonFragment.class.getName(), null);
        } else {
            dispatchViewClick(anchor);
        }
    }

    /**
     * Retry failure: the positive button opens the post's folder.
     */
    @Override
    public void onCommentRetryFailed(Post post) {
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());
        builder.title(StringRes.Zs).message(StringRes.yu);
        builder.setNegativeButton(StringRes.T6, null).setPositiveButton(StringRes.xm, (dialog, which) -> onDeleteFileConfirmed(post, dialog, which)).showDialog();
    }

    /**
     * The accent colour is written as hex into the text, e.g. 0xFF2196F3 becomes #ff2196f3; one
     * member and several members use different strings.
     */
    @Override
    public void setMemberCount(int count) {
        if (bannerView != null) {
            bannerView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }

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

    /**
     * Shows the archive banner and whether archiving applies to all members.
     */
    @Override
    public void setSocialSuspended(boolean typing) {
        if (archiveBanner == null) {
            return;
        }

        archiveBanner.setVisibility(typing ? View.VISIBLE : View.GONE);
        archiveBanner.setArchiveForAllMembers(WorkspacePermissions.canFillFields(binder));
    }

    /**
     * Finishes confirmed dialogs by tag. Most tags rebuild a bare BinderFeed from objectId and
     * itemId and pass it to the matching presenter call; the missed-call tag starts a call by
     * local broadcast, or shows the member.
     */
    @Override
    public void onAlertDialogResult(AlertDialogFragment dialog) {
        super.onAlertDialogResult(dialog);
        String tag = dialog.getTag();
        if ("delete_pages_dlg".equals(tag)) {
            if (presenter != null) {
                BaseBundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deleteRelatedFiles(feed);
            }
        } else if ("delete_esign_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                BaseBundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deleteFeedFiles(feed);
            }
        } else if ("delete_action_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                BaseBundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deleteFeedFiles(feed);
            }
        } else if ("delete_todo_attachment_dlg".equals(tag)) {
            if (presenter != null) {
                BaseBundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deleteFeedFiles(feed);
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
                // Deleting the feed that is playing also stops playback.
                if (feedMenuHelper != null && feedMenuHelper.isPlayingItem(feed)) {
                    hideBusyState();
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
                presenter.deleteCommentFeed(feed);
            }
        } else if ("delete_page_reply_dlg".equals(tag)) {
            if (presenter != null) {
                BaseBundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deletePageComment(feed);
            }
        } else if ("delete_todo_reply_dlg".equals(tag)) {
            if (presenter != null) {
                BaseBundle arguments = dialog.getArguments();
                String objectId = arguments.getString("objectId");
                String itemId = arguments.getString("itemId");
                BinderFeed feed = new BinderFeed();
                feed.setObjectId(objectId);
                feed.setItemId(itemId);
                presenter.deleteTodoComment(feed);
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
                BinderFeedVO vo = (BinderFeedVO) Parcels.unwrap(dialog.getArguments().getParcelable("BinderFeedVO"));
                presenter.deletePageComment(vo.toBinderFeed());
            }
        } else if ("delete_sign_file_dlg".equals(tag)) {
            BaseBundle arguments = dialog.getArguments();
            String objectId = arguments.getString("objectId");
            String itemId = arguments.getString("itemId");
            BinderFeed feed = new BinderFeed();
            feed.setObjectId(objectId);
            feed.setItemId(itemId);
            if (presenter != null) {
                presenter.deleteSignatureFile(feed);
            }
        } else if ("dial_missed_call_dlg".equals(tag)) {
            BaseBundle arguments = dialog.getArguments();
            String objectId = arguments.getString("objectId");
            String itemId = arguments.getString("itemId");
            BoardUser member = new BoardUser();
            member.setObjectId(objectId);
            member.setItemId(itemId);
            // A call needs meetings in the profile, calls in the organisation and no call already
            // running.
            if (MyProfileInteractorImpl.getInstance().getMyProfile().isMeetEnabled() && CoreManager.getInstance().getOrgManager().isCallEnabled() && !ApplicationDelegate.getInstance().isInCall()) {
                Intent intent = new Intent("com.belrazo.action.ACTION_CALL_NOW");
                Bundle bundle = new Bundle();
                ArrayList<EntityVO> invitees = new ArrayList<>();
                EntityVO vo = new BinderMemberVO();
                vo.setObjectId(member.getObjectId());
                vo.setItemId(member.getId());
                invitees.add(vo);
                bundle.putParcelable("invitees", Parcels.wrap(invitees));
                bundle.putBoolean("is_show_call_topic", true);
                bundle.putString("arg_default_meet_topic", BinderUtil.getDisplayName(binder));
                UserBinderVO binderVO = new UserBinderVO();
                binderVO.copyFrom(binder);
                bundle.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
                intent.putExtras(bundle);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            } else {
                if (presenter != null) {
                    presenter.viewMember(member);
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
                presenter.processTransactionFeed(feed);
            }
        } else if ("edit_external_meet_confirm_dlg".equals(tag)) {
            BaseBundle arguments = dialog.getArguments();
            String objectId = arguments.getString("objectId");
            String itemId = arguments.getString("itemId");
            BinderFeed feed = new BinderFeed();
            feed.setObjectId(objectId);
            feed.setItemId(itemId);
            openMeetFromFeed(feed, 10);
        } else if ("edit_recurring_meet_confirm_dlg".equals(tag)) {
            BaseBundle arguments = dialog.getArguments();
            String objectId = arguments.getString("objectId");
            String itemId = arguments.getString("itemId");
            BinderFeed feed = new BinderFeed();
            feed.setObjectId(objectId);
            feed.setItemId(itemId);
            // The recurring option chosen in the dialog becomes the meet action.
            openMeetFromFeed(feed, getStatusCode());
        }
    }
	private TextView recordingTimeView;
    private ConversationSettingsFragment.ConversationActions memberListener;
    private boolean initialized = false;

    /**
     * The attach panel posts its dismiss result when one of its entries is used from the chat:
     * the panel closes.
     */
    @Override
    public void handleDownloadRequest() {
        if (sendButton != null && sendButton.isSelected()) {
            updateRecordButton(false);
            updateInputPanel();
        }
    }

    /**
     * Forwards the enabled state to the unread model.
     */
    @Override
    public void setInputEnabled(boolean enabled){
        if(chatViewModel != null) {
            chatViewModel.setEnabled(enabled);
        }
    }

    /**
     * The presenter's permission refresh: sending follows the read-only state (canSendMessage
     * reads inputEnabled), and the input panel is brought in line with it.
     */
    @Override
    public void updatePermissions(boolean canInvite, boolean canEditBoard, boolean readOnly, boolean isAcd) {
        inputEnabled = !readOnly;
        updateInputPanel();
    }

    /**
     * Handles open-in arguments once: shared text fills the input, or a binder triggers a storage
     * permission request (code 20150) whose callback uploads its files. Each key is removed after
     * use, which matters because setListItems calls this on every load.
     */
    public void checkOpenIn() {
        if (isDetached()) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        String text = getArguments().getString("extra_open_in_share_text", "");
        if (TextUtils.isEmpty(text)) {
            UserBinderVO binderVO = Parcels.unwrap(getArguments().getParcelable("extra_open_in_binder"));
            UserBinder binder = null;
            if (binderVO != null) {
                binder = binderVO.toUserBinder();
                getArguments().remove("extra_open_in_binder");
            }

            if (binder == null) {
                // nothing to do
            } else {
                Log.d("ChatFragment", "checkOpenIn: request storage permissions");
                final UserBinder binderFinal = binder;
                PermissionHelper.requestPermissions(activity, 20150, permission -> ChatFragment.this.openBinder(binderFinal, permission));
            }
        } else {
            messageInput.setText(text);
            getArguments().remove("extra_open_in_share_text");
        }
    }

    /**
     * Empty results only stop the refresh spinner. Older feeds are prepended and the view keeps
     * its row: with 30 rows before and 20 added, selection moves to 20. A pending jump scrolls to
     * the new-message line once it exists. Newer feeds are appended.
     */
    @Override
    public void appendFeeds(List<BinderFeed> results, boolean isTopSearch, boolean canBottomLoad) {
        if(results == null || results.isEmpty()){
            refreshLayout.setRefreshing(false);
            return;
        }
        if(messageAdapter != null) {
            if (isTopSearch) {
                int prevCount = messageList.getCount();
                messageAdapter.prependFeeds(results);
                messageAdapter.notifyDataSetChanged();

                refreshLayout.setRefreshing(false);

                if (pendingScroll) {
                    int pos = messageAdapter.findNewMessageLinePosition();
                    if (pos != -1) {
                        pendingScroll = false;
                        messageList.post(()->scrollToPosition(pos));
                    } else {
                        presenter.setToolbarState(true, null, false);
                    }
                } else {
                    messageList.setSelection(messageList.getCount() - prevCount);
                }
            } else {
                // When no more feeds can load at the bottom, the list is first nudged by one
                // pixel.
                if(!canBottomLoad) {
                    messageList.scrollListBy(-1);
                }
                messageAdapter.appendFeeds(results);
                messageAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * True for completed to-dos with a ready presenter, used for the reopen entry; excluded when
     * the ACD-blocked setting is on and the to-do's completable editor type is 10.
     */
    protected boolean canEditTodo3(Task binderTodo) {
        if (binderTodo == null) {
            return false;
        }
        Log.d("ChatFragment", "canEditTodo() binderTodo={}, isCompleted={}", binderTodo, binderTodo.isCompleted());
        boolean isMyPaymentTask = MyProfileInteractorImpl.getInstance().getSettings().isAcdBlocked() && binderTodo.getCompletableEditorType() == 10;
        return binderTodo.isCompleted() && isPresenterReady() && !isMyPaymentTask;
    }

    /**
     * Opens a meeting only through the host meet listener, with the given action; without one
     * nothing happens.
     */
    public void openMeetFromFeed(BinderFeed feed, int action) {
        if (feed == null) {
            return;
        }
        BinderEntity binderObject = feed.getBinderObject();
        if (binderObject == null) {
            return;
        }
        EntityBase baseObject = binderObject.getUserBoard();
        if (baseObject instanceof UserBinder) {
            if (chatController != null && chatController.getMeetListener() != null) {
                MeetItem item = new MeetItem((UserBinder) baseObject);
                item.setAction(action);
                chatController.getMeetListener().onClick(null, item);
            }
        }
    }

    /**
     * Stores the to-do as pending in the presenter and opens the binder picker with action 115.
     */
    public void forwardTodo(Task todo) {
        if (todo == null || presenter == null) {
            return;
        }
        ((ChatView) presenter).setPendingTodo(todo);
        Bundle bundle = new Bundle();
        boolean flag = FlagManager.getInstance().isEnabled(ChatFeature.CREATE_BINDER);
        bundle.putInt("page_choice_mode", 1);
        bundle.putBoolean("show_create_binder", flag);
        bundle.putBoolean("show_flow_conversation", false);
        bundle.putBoolean("show_current_binder", false);
        bundle.putInt("action_id", 115);

        UiUtils.startStackActivityWithArg(getActivity(), Navigator.getActivityClass(8), ForwardBinderFragment.class.getName(), bundle, "forward_binder_fragment");
    }

    /**
     * Unless the presenter shares the text itself, the share manager is reset and given presenter,
     * activity and file.
     */
    @Override
    public void onPublicViewUrlReady(Document2 file, List<Page> pages, String originalEmail, String to, String cc) {
        if(presenter != null && !((ChatView)presenter).shareText(originalEmail, to, cc)){
            ShareManager.getInstance().release();
            ShareManager.getInstance().setSession((AttachmentProvider) presenter);
            ShareManager.getInstance().setActivity(getActivity());
            BinderFileUtil.shareEntity((AttachmentProvider) presenter, file, originalEmail);
        }
    }

    @Override
    public void setRoutingStatus(long result) {
        if(presenter != null) {
            ((ChatView) presenter).setOfficeStatus(result);
        }
    }

    @Override
    public void setTitle(String title) {
        if (titleText != null) {
            titleText.setText(title);
        }
        // The screen's title bar names the conversation too.
        if (getActivity() != null) {
            getActivity().setTitle(title);
        }
    }

    @Override
    public void setBaseFeed(BinderFeed feed) {
        pendingFeed = feed;
    }

    /**
     * Shows the footer for ACD binders. An ACD binder that cannot chat gets a list header when
     * none exists; otherwise the bottom panel shows. The ACD helper and the presenter view refresh
     * in any case.
     */
    @Override
    public void updateBinderStatus(BinderEntity entity, boolean online) {
        if(entity != null) {
            if(footerView != null) {
                footerView.setVisibility(entity.isAcd() ? View.VISIBLE : View.GONE);
            }
            if(!entity.isAcd()) {
                return;
            }
            if (!presenter.canChat()) {
                if(messageList != null && messageList.getHeaderViewsCount() < 1) {
                    if(headerView == null) {
                        headerView = LayoutInflater.from(requireContext()).inflate(LayoutRes.list_header, null);
                    }
                    messageList.addHeaderView(headerView);
                }
            } else {
                if(bottomPanel != null && bottomPanel.getVisibility() != View.VISIBLE){
                    bottomPanel.setVisibility(View.VISIBLE);
                }
            }
        }
        if(acdHelper != null) {
            acdHelper.updateStatus(entity, online);
        }

        if(presenter != null) {
            ((ChatView) presenter).refreshView();
        }
    }

    @Override
    public void onBackspace(android.view.View view) {
        if(messageInput != null){
            EmojiPagerFragment.deleteBackward(messageInput);
        }
    }

    /**
     * Updates the download bar of one visible row. The row is child pos - first visible, e.g. 13 -
     * 10 = 3; the bar's tag must still be this feed.
     */
    public void updateFeedProgress(BinderFeed feed) {
        ProgressBar progressBar = null;
        if (messageList != null && messageAdapter != null) {
            int pos;
            pos = messageAdapter.findPositionById(feed.getId());
            if (pos >= messageList.getFirstVisiblePosition()
                    && pos <= messageList.getLastVisiblePosition()) {
                int i = pos - messageList.getFirstVisiblePosition();
                ChatListViewAdapter.ViewHolder holder = (ChatListViewAdapter.ViewHolder) messageList.getChildAt(i).getTag(ViewIds.tag_data);
                if (holder != null) {
                    progressBar = holder.downloadProgress;
                }
            }
        }

        if(progressBar != null){
            if(((DecoratedFeed)progressBar.getTag()).getFeed() == feed){
                progressBar.setProgress((int)feed.getProgress());
            }
        }
    }

    /**
     * Server feeds and finished local feeds rebuild the list; local feeds with completion status
     * 10 only update their progress bar. A cancel-upload dialog closes when its feed arrives as a
     * server feed.
     */
    @Override
    public void onFeedsUpdated(List<BinderFeed> feeds) {
        Log.i("ChatFragment", "notifyItemsUpdated {}", feeds);
        if(messageAdapter == null){
            return;
        }

        boolean updated = false;

        for(BinderFeed feed:feeds){
            if(dialogFragment != null && dialogFragment.isAdded()){
                Bundle bundle = dialogFragment.getArguments();
                String objectId = bundle.getString("objectId");
                String id = bundle.getString("itemId");
                if(feed.isServerFeed() && feed.getObjectId().equals(objectId) && feed.getId().equals(id)){
                    dialogFragment.dismiss();
                    dialogFragment = null;
                }
            }
            // local feeds still uploading only refresh their progress bar
            if(feed.isServerFeed()) {
                updated = true;
            } else if(feed.getCompletionStatus() == 10){
                updateFeedProgress(feed);
            } else {
                updated = true;
            }
        }

        if(updated) {
            messageAdapter.resetDecoratedFeeds(feeds);
            if(messageAdapter.hadOfflineFeeds){
                messageAdapter.removeHiddenFeeds();
            }
            messageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void updateFeatures() {
        onPinChanged(false);
        updateInputPanel();
    }

    /**
     * Shows the ACD banner and picks its title and subtitle from the ACD-blocked setting.
     */
    @Override
    public void setSendEnabled(boolean acdVisible) {
        if(bannerLayout != null) {
            bannerLayout.setVisibility(binder.isAcd() && acdVisible ? View.VISIBLE : View.GONE);
            updateRecordButton(binder.isAcd() && acdVisible);
        }
        if (acdVisible) {
            boolean acdIsBlocked = MyProfileInteractorImpl.getInstance().getSettings().isAcdBlocked();
            if (recordingTimeView != null) {
                String title;
                if (!acdIsBlocked) {
                    title = ApplicationDelegate.getStringWithArgs(StringRes.subtitleWithName,
                            CoreManager.getInstance().getUserManager().getSyncManager().getOrgConfigBrandNameOrName());
                } else {
                    title = ApplicationDelegate.getStringById(StringRes.titleDefault);
                }
                recordingTimeView.setText(title);
            }
            if (newMessageText != null) {
                String s = acdIsBlocked ? ApplicationDelegate.getStringById(StringRes.subtitleEnabled) :
                        ApplicationDelegate.getStringById(StringRes.subtitleDisabled);
                newMessageText.setText(s);
            }
        }
    }

    /**
     * At the bottom when the list is empty or its last child is the footer view.
     */
    @Override
    public boolean isAtBottom() {
        if(messageList != null && messageAdapter != null){
            int count = messageList.getChildCount();
            if(count <= 0){
                return true;
            }
            View child = messageList.getChildAt(count - 1);
            return child == emptyView;
        }
        return true;
    }

    /**
     * Replaces any open description editor; onActivityCreated re-attaches the presenter as
     * listener after recreation.
     */
    public void showDescriptionEditor(String defaultText) {
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        Fragment prev = getParentFragmentManager().findFragmentByTag("descriptionEditor");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DescriptionDialogFragment editor = DescriptionDialogFragment.newInstance(defaultText);
        editor.setListener(presenter);
        editor.show(ft, "descriptionEditor");
    }

    /**
     * Read-only chats drop hidden feeds before refreshing.
     */
    @Override
    public void notifyDataChanged() {
        if(messageAdapter != null){
            if(presenter.isReadOnly()){
                messageAdapter.removeHiddenFeeds();
            }
            messageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Relation result: progress 200 with voice, else 0.
     */
    @Override
    public void onRelationUpdated(UserBinder binder, boolean voice) {
        if(actionHandler != null){
            actionHandler.setProgress(voice ? 200 : 0);
            actionHandler.updateViews();
        }
    }

    @Override
    public void onShareUrlReady(BinderFeed feed, String originalEmail, String toStr, String ccStr) {
        if(presenter != null && !((ChatView)presenter).shareText(originalEmail, toStr, ccStr)){
            ShareManager.getInstance().release();
            ShareManager.getInstance().setSession((AttachmentProvider) presenter);
            ShareManager.getInstance().setActivity(getActivity());
            ShareManager.getInstance().setItem(feed.getResource());
            ShareManager.getInstance().showShareOptions(!feed.isMeetFeed(), false, originalEmail, 2);
        }
    }

    /**
     * Handles row actions from the adapter and then hides the keyboard; the meet listener, guest
     * and call-listener paths return before that.
     */
    @Override
    public void onItemAction(ChatListViewAdapter.ActionType actionType, DecoratedFeed feedItem, View view, Object param) {
        switch (actionType) {
            case AVATAR:
                openMemberProfile(feedItem);
                break;
            case NOTE:
                openRecording(feedItem.getFeed());
                break;
            case AVATAR_LONG:
                showItemPopup(feedItem, view);
                break;
            case CONTAINER_LONG:
                checkTwoFactorBeforeShowContextMenu(feedItem, view);
                break;
            case EDIT_PAGE:
                openFeedPage(feedItem.getFeed(), PageType.EDIT_PAGE);
                break;
            case EMAIL_RESOURCE:
                openResource(feedItem.getFeed(), (Integer) param);
                break;
            case EMAIL_RESOURCE_SHARE:
                shareEmailResource(feedItem.getFeed(), (Integer) param);
                break;
            case TODO:
                notifyItemSelected(param);
                break;
            case BEGINNING_ADD_MEMBERS:
                if (memberListener != null) {
                    UserBinderVO binderVO = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
                    memberListener.onAddMembers(binderVO.toUserBinder().getParticipants());
                }
                break;
            case BEGINNING_EMAIL_TO_BINDER:
                if (presenter != null) {
                    ((ChatView) presenter).loadBinderEmail();
                }
                break;
            case BEGINNING_EDIT:
                showDescriptionEditor((String) param);
                break;
            case PLAY_MEET_RECORDING:
                String uri = feedItem.getFeed().getSessionRecordingUrl();
                if (uri != null) {
                    UiUtils.openMediaFile(ApplicationDelegate.getContext(), uri);
                } else {
                    Log.e("ChatFragment", "PLAY_MEET_RECORDING, uri is null");
                }
                break;
            case JOIN_MEET:
                if (feedItem != null) {
                    BinderFeed originalFeed = feedItem.getFeed();
                    if (originalFeed != null) {
                        UserBinder binder = originalFeed.getMeet();
                        if (chatController != null && chatController.getMeetListener() != null) {
                            chatController.getMeetListener().onClick(null, new MeetItem(binder));
                            return;
                        } else {
                            CallStarter starter = new CallStarter(getContext(), binder);
                            starter.startOrJoinCall();
                        }
                    } else {
                        Log.e("ChatFragment", "JOIN_MEET, originalFeed is null");
                    }
                } else {
                    Log.e("ChatFragment", "JOIN_MEET, feed is null");
                }
                break;
            case CANCEL_UPLOADING:
                if (feedItem == null) {
                    break;
                }
                showCancelUploadDialog(feedItem.getFeed());
                break;
            case MXBUTTON:
                if(feedItem == null){
                    break;
                }
                Log.e("ChatFragment", "MxButton:" + view.getTag(ViewIds.tag_button_type) + " -- " + view.getTag(ViewIds.tag_data));
                String buttonType = (String) view.getTag(ViewIds.tag_button_type);
                String resValue = (String) view.getTag(ViewIds.tag_data);
                String postBackName = (String) view.getTag(ViewIds.tag_postback_name);
                String url = (String) view.getTag(ViewIds.tag_url);
                // Bot buttons: account link shows item details, postback sends the button's name,
                // value and URL with the domain URL.
                if ("bot_account_link".equals(buttonType)) {
                    if(presenter != null){
                        ((ChatView)presenter).showItemDetails(feedItem.getFeed());
                    }
                } else if ("bot_postback".equals(buttonType)) {
                    if(presenter != null) {
                        ((ChatView) presenter).sendPostback(feedItem.getFeed(), postBackName, resValue, url, ApplicationDelegate.getInstance().getDomainUrl());
                    }
                }
                break;
            case AUDIO:
                showFeedMenu(feedItem);
                break;
            case SIGN:
                openFeedFile(feedItem, false);
                break;
            case FLOW_SHOW_KEYBOARD:
                openFeedFile(feedItem, true);
                break;
            case FLOW:
                openFeedFile(feedItem, false);
                break;
            case ESIGN_ATTACHMENT:
                openItem(feedItem.getFeed(), PageType.NORMAL_PAGE);
                break;
            case TRANSACTION_ATTACHMENT:
                openReplyPage(feedItem.getFeed(), PageType.NORMAL_PAGE);
                break;
            case TODO_ATTACHMENT:
                openPageByType(feedItem.getFeed(), PageType.NORMAL_PAGE);
                break;
            case FLOW_BASE_OBJECT_PAGE:
                openItemContent(feedItem.getFeed(), PageType.NORMAL_PAGE);
                break;
            case PAGE:
                openFeedPage(feedItem.getFeed(), PageType.NORMAL_PAGE);
                break;
            case VIDEO:
                openAttachmentFile(feedItem.getFeed());
                break;
            case SHOW_CONTACT_DETAILS:
                Document2 binderFile = feedItem.getFeed().getFile();
                if(binderFile == null) {
                    break;
                }
                Bundle args = new Bundle();
                BinderFileVO result = new BinderFileVO();
                result.copyFrom(binderFile);
                args.putParcelable("BinderFileVO", Parcels.wrap(result));
                UiUtils.startStackActivity(getContext(), MXStackActivity.class, ContactDetailFragment.class.getName(), args);
                break;
            case SAVE_CONTACT:
                ContactVCardUtils.shareVCard(getActivity(), (VCard) view.getTag(ViewIds.tag_data));
                break;
            case INITIATE_AUDIO_CALL:
                // Audio call from a missed-call feed: guests do nothing; a host user listener,
                // then the chat action listener, then the meet-now listener take over in that
                // order; otherwise the dialog appears when meetings can be created.
                if(feedItem.getFeed().getOwner().isGuest()){
                    return;
                }
                BoardUser user = feedItem.getFeed().getMeet().getBoardItem();
                if(chatController != null && chatController.getUserAddListener() != null){
                    chatController.getUserAddListener().onClick(view, new UserContactAdapter(user));
                    break;
                }
                ChatCallbacks.UserRemovedListener listener = ((MEPClientDelegate)MepClient.getClientDelegate()).getChatActionListener();
                if (listener != null) {
                    Log.d("ChatFragment", "notify call button listener from missed call feed");
                    ChatWrapper wrapper = new ChatWrapper(new ChatImpl(binder));
                    listener.onUserRemoved(wrapper, null);
                    return;
                }
                ChatCallbacks.UserAddedListener tapMeetNowListener = ((MEPClientDelegate)MepClient.getClientDelegate()).getUserBinderListener();
                if(tapMeetNowListener != null){
                    Log.d("ChatFragment", "notify tap meet now listener from missed call feed");
                    tapMeetNowListener.onUserAdded(new ChatWrapper(new ChatImpl(binder)), null);
                    return;
                }
                if (CoreManager.getInstance().getBinderManager().canCreateMeet()) {
                    showMissedCallDialog(user);
                }
                break;
            case WORKFLOW_STEP:
                BinderFeed feed = feedItem.getFeed();
                WorkflowStep step = feed.getWorkflowStep();
                // Workflow steps: a visible step shows its info dialog. A started step with a real
                // object opens it, to-do steps through the delegate; a not-started or mock step
                // opens a details preview by type.
                if(step.isVisible()) {
                    showPageInfoDialog(feed);
                } else {
                    EntityBase baseObject = step.getBaseObject();
                    if(!step.isDeleted()) {
                        // 60: todo step, 50: e-sign step
                        if(step.getStatus() != 0 && !baseObject.isMock()) {
                            if (step.getType() == 60) {
                                notifyItemSelected(baseObject);
                            } else {
                                openFeedFile(feedItem, false);
                            }
                        } else {
                            Log.d("ChatFragment", "open mock object by feed baseObject = {}", baseObject);
                            if(step.getType() == 60) {
                                openTodoDetails(step, (Task) baseObject);
                            } else if(step.getType() == 50){
                                openSignFlowDetails(step, (SignatureFile) baseObject);
                            } else if(BinderActionUtil.isWorkflowStepSupported(step)){
                                openTransactionDetails(step, (BinderTransaction) baseObject);
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
        UiUtils.hideSoftInputView(getActivity(), messageInput);
    }

    @Override
    public void onPlaybackFinished(DecoratedFeed feed) {
        Log.i("ChatFragment", "onPlayCompleted: feed={}");
        handleSelectedItem(feed);
    }
    public void setDelegate(BinderActions delegate) {
        Log.i("ChatFragment", "setDelegate delegate={}",delegate);
        this.delegate = delegate;
    }

    /** The presenter, for the forward callbacks of this package. */
    ChatView getChatPresenter() {
        return presenter;
    }
    private View emptyHintView;
    private ViewGroup bottomContainer;
    private int mOption = 2;
    private String mInitMessage;
    private boolean isToolbarEnabled = true;

    /**
     * Tracks the binder's action items. Ids are joined with trailing commas, e.g. [a, b] becomes
     * "a,b,", and String.split drops the trailing empty part when reading back. ACD binders are
     * skipped.
     */
    @Override
    public void refreshItems(List<String> list, boolean  canUseAll) {
        if(binder.isAcd())
            return;
        StringBuffer recipientIds = new StringBuffer();
        for(String id: list)
            recipientIds.append(id + ",");
        if((Boolean) PreferenceUtil.getPreference(getContext(), "key_actions_binder_bar_is_hide" + binder.getBoardId(), false)){

            String actionsBinderBar = (String) PreferenceUtil.getPreference(getContext(), "key_actions_binder_bar" + binder.getBoardId(), "");
            List<String> oldList = Arrays.asList(actionsBinderBar.split(","));
            PreferenceUtil.putPreference(getContext(), "key_actions_binder_bar" + binder.getBoardId(), recipientIds);
            // The bar stays hidden unless the items grew, all may be used, or the first items arrived.
            if(!(list.containsAll(oldList) && !list.equals(oldList)) && !canUseAll && (TextUtils.isEmpty(recipientIds) || !TextUtils.isEmpty(actionsBinderBar))) {
                list.clear();
            }else{
                PreferenceUtil.putPreference(getContext(), "key_actions_binder_bar_is_hide" + binder.getBoardId(), false);
            }
        }else PreferenceUtil.putPreference(getContext(), "key_actions_binder_bar" + binder.getBoardId(), recipientIds);
        if(null != actionBanner)
            actionBanner.setActionItemsNum(list.size());
    }

    /**
     * Back closes the attach bar first, then the emoji panel; returns false when neither was open.
     */
    public boolean handleBackPressed() {
        if(null != inputBar && inputBar.getVisibility() == View.VISIBLE) {
            if(null != sendButton && sendButton.isSelected()) {
                sendButton.performClick();
                return true;
            }
        }
        if(null != emojiPanel && emojiPanel.getVisibility() == View.VISIBLE) {
            if(null != emojiButton && emojiButton.isChecked()) {
                emojiButton.performClick();
                return true;
            }
        }
        return false;
    }

    /**
     * After a load the spinner stops, the unread indicator updates a second later, and the pending
     * feed is scrolled to if present.
     */
    @Override
    public void onFeedsReady() {
        refreshLayout.setRefreshing(false);
        messageList.postDelayed(() -> onLayoutChanged(), 1000);
        showFilter(pendingFeed, false);
    }

    /**
     * Requests file permission with code 20160 before forwarding.
     */
    public void openFilePicker() {
        FragmentActivity ctx = getActivity();
        if (ctx == null)
            return;
        PermissionHelper.PermissionCallback filePicker = (code) -> onForwardOptionSelected(code);
        permissionHelper.requestPermissionsForCode(ctx, 20160, filePicker);
    }

    /**
     * Refreshes the playing row: a header shifts positions by one, and the play button's tag must
     * still be this feed.
     */
    @Override
    public void onPlaybackUpdated(DecoratedFeed history) {
        MediaItemHolder holder;
        if (messageList != null && messageAdapter != null && history.getFeed() != null) {
            int position = messageAdapter.findPositionById(history.getFeed().getId());
            if (messageList.getHeaderViewsCount() > 0) {
                position++;
            }
            if (position >= messageList.getFirstVisiblePosition() && position <= messageList.getLastVisiblePosition()) {
                ChatListViewAdapter.ViewHolder tag = (ChatListViewAdapter.ViewHolder) messageList
                        .getChildAt(position - messageList.getFirstVisiblePosition()).getTag(ViewIds.tag_view_holder);
                holder = tag != null ? tag.payload : null;
            } else {
                holder = null;
            }
        } else {
            holder = null;
        }
        if (holder != null && holder.playButton.getTag() == history && history.getFeed() != null) {
            holder.bind(history);
        }
    }

    @Override
    public void showRelationOptions(View anchor){
        if(null != chatController && null != chatController.getBinderListener()){
            UserBinderVO vo = (UserBinderVO) Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
            anchor.setTag(ChatFragment.this);
            chatController.getBinderListener().onAction(anchor , vo.toUserBinder() );
        }
    }

    /**
     * After a message, may show the ping alert for the recipients; its callback invites the backup
     * user within the limit.
     */
    @Override
    public void onMessageSent(List<String> RecipientIds, List<BoardUser> recipientList){
        if (actionMenu == null) {
            actionMenu = new PingUserAlertsManager(getActivity(), anchorView);
        }
        actionMenu.checkIfNeedShowAlert(binder, RecipientIds, recipientList, (limit)->checkFileCountLimit(recipientList, limit),false);
    }

    @Override
    public void onShareUrlFailed(int errorCode, String msg) {
        if (presenter != null && !((ChatView)presenter).handleError(errorCode, msg)) {
            UiUtils.showLongToast(ApplicationDelegate.getContext(), StringRes.error_action_failed);
        }
    }

    @Override
    public void onRelationFailed(int errorCode, boolean need_show,String oid) {
        Log.d("ChatFragment", "showError: errorCode={}", Integer.valueOf(errorCode));
        showDeleteOrSaveDialog(errorCode, need_show, oid );
    }
    
    @Override
    public void onEmojiSelected(Emojicon emojicon) {
        if (messageInput != null) {
            EmojiPagerFragment.insertEmoji(messageInput, emojicon);
        }
    }

    /**
     * Removes deleted feeds; a playing one stops playback first.
     */
    @Override
    public void removeFeeds(List<BinderFeed> feeds) {
        Log.i("ChatFragment", "notifyItemsDeleted {}", feeds);
        if(this.messageAdapter == null)
            return;
        if (feeds != null && !feeds.isEmpty()) {
            for(final BinderFeed feed : feeds) {
                if (feedMenuHelper != null && feedMenuHelper.isPlayingItem(feed)) {
                    hideBusyState();
                }
                messageAdapter.removeFeed(feed);
            }
            messageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPinChanged(boolean show) {
        SnackbarUtils.showSnackbarFromResId(rootView, show ? StringRes.status_busy : StringRes.status_not_busy, Snackbar.LENGTH_LONG);
    }

    /**
     * Returns the theme wrapper once onCreateView made it, so inflation and dialogs use the
     * organisation theme.
     */
    @Override
    public Context getContext() {
        if (this.themedContext != null) {
            return themedContext;
        }
        return super.getContext();
    }
    /**
     * Error 3000 offers a dialog whose confirm sends a typing indication; other errors show a
     * logout alert.
     */
    @Override
    public void onSyncLocalBoardFailed(int errorCode) {
        hideProgress();
        final AlertDialogBuilder builder = new AlertDialogBuilder(this.requireContext());
        if(errorCode == 3000){
            builder.setTitle(StringRes.dialog_error_title).setMessage(StringRes.dialog_error_message);
            builder.setNegativeButton(StringRes.dialog_cancel,  null)
                    .setPositiveButton(StringRes.dialog_confirm, (di,wich)->onDialogDismiss(di,wich)).show();
        }else {
            AndroidUtils.showLogoutAlert(this.requireContext(), null);
        }
    }

    @Override
    public void onPageUpdated(BinderInteractor.ItemUpdate changed) {
        final ChatListViewAdapter adapter = (ChatListViewAdapter)messageAdapter;
        if (adapter != null) {
            adapter.onUserEnterBinder(changed);
        }
    }
    @Override
    public void onMarkArchivedFailed(int titleRes, String channelName, boolean notifyAll) {
        AndroidUtils.showConfirmationDialog(this.requireContext(), titleRes, (di, wich) -> onClearConfirmed(notifyAll, di, wich));
    }
    
    /**
     * After copying: a toast, then, unless the chat opens, the host observer or the delegate shows
     * the updated binder.
     */
    @Override
    public void onCopiedToBinder(UserBinder updated, boolean shouldLaunchChat)
    {
        UiUtils.showShortToast(ApplicationDelegate.getContext(), StringRes.toast_binder_updated);
        if (!shouldLaunchChat){
            if(null != chatController && null != chatController.getChatObserver())
                chatController.getChatObserver().onChanged(new ChatImpl(updated));
            else if(null !=delegate && FlagManager.getInstance().isEnabled(ChatFeature.SHOW_USER_BINDER)){
                delegate.showUserBinder(updated);
            }
        }
    }
    /**
     * Opens a URL; malformed text is logged and ignored.
     */
    @Override
    public void showFeedUrl(String title) {
        if (!TextUtils.isEmpty(title)){
            URL serverUrl = null;
            try {
                serverUrl = new URL(title);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return;
            }
            UiUtils.openUrl(getActivity(),serverUrl);
        }
    }

    @Override
    public void onPublicViewUrlFailed(int errorCode, String msg) {
        if (presenter != null && !((ChatView)presenter).handleError(errorCode, msg)) {
            UiUtils.showLongToast(ApplicationDelegate.getContext(), StringRes.error_request_failed);
        }
    }
    /**
     * Sends the initial message argument once, only while connected.
     */
    public void sendInitMessage() {
        Log.d("ChatFragment", "sendInitMessage: ");
        if (!TextUtils.isEmpty(mInitMessage) && CoreManager.getInstance().isConnected()) {
            Log.d("ChatFragment", "refreshSendChatUI: send init message");
            sendText(mInitMessage, false);
            mInitMessage = null;
        }
    }

    /**
     * Toolbar visibility feeds canShowEmptyHint.
     */
    public void setToolbarVisible(boolean visible) {
        isToolbarEnabled = visible;
        if(sendButton != null)
            sendButton.setVisibility(canShowEmptyHint()? View.VISIBLE : View.GONE);
    }
    /**
     * Smooth scroll to the last list position.
     */
    @Override
    public void onCommentRetried() {
        if (messageList != null && messageAdapter != null)
            messageList.smoothScrollToPosition(getListItemCount() - 1);
    }
    @Override
    public void onCopyFailed() {
        UiUtils.showShortToast(ApplicationDelegate.getContext(),StringRes.toast_notice);
    }
    @Override
    public void onMarkedUnarchived() {
        Intent intent = new Intent("com.belrazo.action.SHOW_UNARCHIVED_TEXT");
        LocalBroadcastManager.getInstance(this.requireContext()).sendBroadcast(intent);
    }

    /**
     * Typing event from another member: message 1 with arg1 2 shows them, timed from createdTime;
     * own events and read-only chats are ignored.
     */
    @Override
    public void showTyping(final BoardUser author, long createdTime) {
        if (author == null || author.isMyself()) {
            return;
        }
        if(null != presenter && ((ChatView)presenter).isReadOnly())
            return;
        final List<BoardUser> users = new ArrayList<BoardUser>();
        users.add(author);
        Message msg = uiHandler.obtainMessage(1, 2, 0, users);
        Bundle data = new Bundle();
        data.putLong("chat_feed_timestamp", createdTime);
        msg.setData(data);
        uiHandler.sendMessage(msg);
    }

    @Override
    public void hideSyncing() {
        if (this.emptyHintView != null) {
            this.emptyHintView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Updates callback after activity recreation.
        FragmentManager fragmentManager = this.getParentFragmentManager();
        Fragment editDescFragment = fragmentManager.findFragmentByTag("descriptionEditor");
        if (editDescFragment instanceof DescriptionDialogFragment) {
            final DescriptionDialogFragment dialogFragment = (DescriptionDialogFragment) editDescFragment;
            dialogFragment.setListener(presenter);
        }
    }

    /**
     * Request 141 sets the relation progress from isSuccess; request 144, from onPrimaryAction,
     * requests the relation with the reason.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 141:
                if (resultCode == Activity.RESULT_OK) {
                    if(actionHandler != null) {
                        actionHandler.setProgress(data.getBooleanExtra("isSuccess", false) ? 200 : 0);
                        actionHandler.updateViews();
                    }
                }
                break;
            case 144:
                if(resultCode == Activity.RESULT_OK){
                    final Button anchor = null != actionHandler ? actionHandler.actionButton : null;
                    final String reason = data != null? data.getStringExtra("reason_to_connect") : null;
                    if(!TextUtils.isEmpty(reason))
                        this.dispatchMenuAction(anchor, reason);
                    else
                        this.dispatchMenuAction(anchor , null);
                }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(v.getId() == ViewIds.ed_content && hasFocus){
            messageList.post(() -> resetScroll());
        }
    }

    /**
     * Click handling by view id. input_action saves an edit: blank text returns, unchanged text
     * just leaves edit mode, otherwise sendText saves it and the edit state, layout and keyboard
     * reset.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.cancel_button) { // Cancel Button
            clearSelection();
        } else if (id == ViewIds.input_action) { // Send Button
            String text = "";
            if (messageInput != null) {
                text = messageInput.getText().toString();
            }
            if (TextUtils.isEmpty(text.trim())) {
                return;
            }
            if (messageInput != null && TextUtils.equals(text, editDraft)) {
                clearSelection();
                return;
            }

            // Sends a message.
            sendText(null, true);

            selectedItem = null;
            editDraft = null;
            setRecordingMode(false);
            updateInputVisibility(false);
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().findViewById(android.R.id.content).getWindowToken(),0);
        } else if(id ==  ViewIds.btn_hide_top) {
            hideTopView();
        } else if(id ==  ViewIds.btn_member_search) {
            openMemberSearch();
        }else if(id ==  ViewIds.btn_chat_event){
            postChatEvent();
        }else if(id == ViewIds.ed_content) {
            if(null != emojiPanel && null != emojiButton && emojiButton.isChecked()){
                emojiButton.setChecked(false);
                emojiPanel.setVisibility(View.GONE);
            }
            // Tapping the input closes the emoji panel and the attach bar.
            if(sendButton.isSelected()) {
                this.inputBar.setVisibility(View.GONE);
            }
            updateRecordButton(false);
        }else if( id == ViewIds.btn_clear_history){
            showClearHistoryDialog();

        }else if( id == ViewIds.btn_close_banner){
            if(bannerLayout != null)
                bannerLayout.setVisibility(View.GONE);
            presenter.setInboxTipShown(false);
            showInboxTip(false);
        }

    }

    /**
     * Sets up state before any view: presenter initialised with the binder argument, unread model
     * acquired with count 0, the initial message read on first creation, the host controller's
     * config, the feed or sequence to open at, and the EventBus registration that onDestroy
     * undoes. Arguments must be present.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("ChatFragment", "onCreate()");
        super.onCreate(savedInstanceState);

        PingUserAlertsManager.sCacheValue = "";
        this.presenter = new ChatPresenterImpl();
        this.binder = getUserBinderArgument();
        ((ChatView)this.presenter).initialize(binder);
        BinderEntity entity = new BinderEntity();
        entity.setObjectId(binder.getBoardId());
        ChatViewModelFactory factory = new ChatViewModelFactory(UnreadViewModel.getInstance(entity));
        chatViewModel = new ViewModelProvider(requireActivity(), factory).get(UnreadViewModel.class);
        chatViewModel.acquire();
        chatViewModel.getUnreadCountLiveData().setValue(0);

        if (savedInstanceState != null) {
            mOption = savedInstanceState.getInt("chat_option", 2);
        } else {
            mOption = 2;
            this.mInitMessage = super.getArguments().getString("message");
            Log.d("ChatFragment", "onCreate: mInitMessage={}", mInitMessage);
        }
        final Activity activity = this.getActivity();
        autoCompleteAdapter = new MentionSuggestionAdapter<>(activity, new ArrayList<>());
        this.autoCompleteAdapter.setBinder(binder);

        chatController = (ChatController) SharedCache.getInstance().get(getBinderId(), "ChatController");
        if(null != chatController){
            binderPermission = chatController.getConfig();
        }
        // A BinderFeedVO argument wins over sequence arguments; without either, the binder's
        // unread count is kept for the jump panel.
        if (super.getArguments().containsKey("BinderFeedVO")){
            pendingFeed = ((BinderFeedVO) Parcels.unwrap(super.getArguments().getParcelable("BinderFeedVO"))).toBinderFeed();
            ((ChatView)presenter).setBaseFeed(null, pendingFeed.getFeedSequence());
        }else if ( super.getArguments().containsKey("sequence_type") && super.getArguments().containsKey("entity_sequence")) {
            String sequenceType = super.getArguments().getString("sequence_type");
            long timestamp = super.getArguments().getLong("entity_sequence");
            ((ChatView)presenter).setBaseFeed(sequenceType, timestamp);
        } else {
            unreadCount = getUserBinderArgument().getFeedUnreadCount();
        }
        /* Register EventBus */
        EventBus.getDefault().register(this);

        // This model is scoped to the fragment; switchBinder later takes one scoped to the
        // activity.
        feedViewModel = new ViewModelProvider(this, SignViewModelFactory.getOrCreateInstance(ApplicationDelegate.getInstance().getApplication())).get(BinderInviteViewModel.class);
        feedViewModel.loadBinder(binder.getBoardId());

        Log.d("ChatFragment", "onCreate() done");
    }

    /**
     * Creates the themed context that getContext returns from now on and inflates with it; the
     * empty footer view is inflated here for onViewCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (chatController == null) {
            chatController = (ChatController) SharedCache.getInstance().get(getBinderId(), "ChatController");
            if (chatController != null) {
                binderPermission = chatController.getConfig();
            }
        }
        themedContext = new ContextThemeWrapper(super.getContext(), OrgBranding.getInstance().getThemeRes(super.getContext()));
        inflater = inflater.cloneInContext(themedContext);

        final int layout = LayoutRes.fragment_chat;

        rootView = inflater.inflate(layout, container, false);

        emptyView = inflater.inflate(LayoutRes.layout_chat_empty, null);
        emptyHintView = emptyView.findViewById(ViewIds.empty_hint);
        return rootView;
    }



    /**
     * Releases adapter, share manager, playback, handler messages and the receiver; handler
     * messages and typing entries are cleared under the same lock uiHandler uses.
     */
    @Override
    public void onDestroy() {
        if (messageAdapter != null) {
            ImageRecycler.releaseViews(messageAdapter);
            messageAdapter.releaseResources();
            messageAdapter.clearListener();
            messageAdapter = null;
        }
        pendingFeed = null;

        ShareManager.getInstance().release();

        if (feedMenuHelper != null) {
            feedMenuHelper.release();
            feedMenuHelper = null;
        }

        synchronized (this) {
            if (uiHandler != null) {
                uiHandler.removeCallbacksAndMessages(null);
            }

            if (lastReadTimes != null) {
                lastReadTimes.clear();
            }
        }
        dialogFragment = null;
        EventBus.getDefault().unregister(this);

        if (acdHelper != null) {
            acdHelper.registerListener();
        }

        if (sttHelper != null) {
            sttHelper.discardRecord();
            sttHelper = null;
        }

        LocalBroadcastManager.getInstance(this.requireContext()).unregisterReceiver(broadcastReceiver);

        super.onDestroy();
    }

    /**
     * Records read state, removes the forever observer and the decor arrow, stops pending
     * refreshes, then saves the draft.
     */
    @Override
    public void onDestroyView() {
        if (presenter != null) {
            if (binder != null)
                ((ChatView)presenter).updateReadState(binder.getFirstUnreadFeedTimestamp() > 0);
        }

        ApplicationDelegate.getInstance().getState().removeObserver(officeStatusListener);

        if (acdHelper != null) {
            acdHelper.unbind();
        }
        if (arrowIcon != null && arrowIcon.getParent() != null) {
            ((ViewGroup) arrowIcon.getParent()).removeView(arrowIcon);
        }
        super.onDestroyView();
        if (timerHandler != null) {
            timerHandler.removeMessages(2);
        }
        saveDraft();
    }

    /**
     * Leaving the screen discards an ongoing recording and stops its ticks; auto read stays off
     * until onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (presenter != null) {
            ((ChatView)presenter).setAutoRead(false);
        }

        if (feedMenuHelper != null && feedMenuHelper.isPaused()) {
            hideBusyState();
        }

        if (isRecording) {
            discardRecording();
            if (timerHandler != null) {
                timerHandler.removeMessages(0);
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        updateInputPanel();

        if (presenter != null) {
            ((ChatView)presenter).setAutoRead(true);
        }

        Log.d("ChatFragment", "onResume()");
    }

    /**
     * ToolbarState matches KEY_TOOLBAR_STATE, read back in setupControlBar.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(sendButton != null)
            outState.putBoolean("ToolbarState", sendButton.isSelected());
        outState.putInt("chat_option", mOption);
        super.onSaveInstanceState(outState);
    }
    @Override
    public void onStart() {
        super.onStart();
        // Observers use the fragment as lifecycle owner, so they stop receiving updates when it is
        // destroyed.
        // A restart adds no second observer.
        if (!feedViewModel.getInviteStateLiveData().hasObservers()) {
            feedViewModel.getInviteStateLiveData().observe(this, result->onSttStateChanged(result));
        }
        if (!feedViewModel.getCreatedMembersLiveData().hasObservers()) {
            feedViewModel.getCreatedMembersLiveData().observe(this, f->removeItems(f));
        }

    }
    // input components
    private LinearLayout countLayout;
    private TextView badgeView;
    private TextView emptyText;
    /**
     * Pixels a list touch must move before it counts as a drag.
     */
    private static int defaultLimit = 20;
    private View placeholderView2;

    /**
     * Drag tracking for the list; the list's own onTouchEvent is called and its result returned.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dragging = false;
            downX = event.getX();
            touchStartY = event.getY();
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE && !dragging) {
            float dx = Math.abs(event.getX() - downX), dy = Math.abs(event.getY() - touchStartY);
            if (dx > (float) defaultLimit || dy > (float) defaultLimit) {
                dragging = true;
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            dragging = false;
        }
        return v.onTouchEvent(event);
    }

    /**
     * Builds the view: receiver and speech models, the input bar in the configured style, list and
     * adapter, panels and fragments, input controls, banners and the typing handler; the presenter
     * attaches last, once views exist.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without this, a recreated view would leave the previous receiver registered.
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(broadcastReceiver);
        }
        broadcastReceiver = new ChatActionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.ACTION_REFRESH_STT);
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(broadcastReceiver,
                intentFilter);
        anchorView = view.findViewById(ViewIds.anchor_view);
        this.helper = new ViewModelProvider(requireActivity()).get(
                ToTextViewModel.class);
        this.helper.getTextResult().observe(getViewLifecycleOwner(),
                this::onTextRecognized);
        this.helper.getSttState().observe(getViewLifecycleOwner(),
                this::onSpeechStateChanged);
        this.accentColor = ThemeColors.getColor(getContext(), ColorIds.accent_color, 0);
        bannerLayout = view.findViewById(ViewIds.chat_container);
        if (binderPermission != null && binderPermission.getBackgroundColor() !=
                Color.TRANSPARENT) {
            bannerLayout.setBackgroundColor(binderPermission.getBackgroundColor());
        }
        ViewStub stub = view.findViewById(ViewIds.input_bar_stub);
        int resId = LayoutRes.chat_input_bar;
        // Classic style inflates its own input bar layout; later lookups of input controls go
        // through mainView.
        stub.setLayoutResource(getChatStyle() ==
                ChatConfig.InputLayoutStyle.STYLE_CLASSIC ?
                LayoutRes.chat_input_bar_classic : resId);
        View mainView = stub.inflate();
        this.dividerView = view.findViewById(ViewIds.divider);
        this.emptyText = view.findViewById(ViewIds.empty_text);
        this.joinButton = view.findViewById(ViewIds.join_button);
        this.joinButton.setOnClickListener(this);
        this.bannerLayout2 = mainView.findViewById(ViewIds.banner_layout);
        this.actionContainer = mainView.findViewById(ViewIds.action_container);
        coverView = mainView.findViewById(ViewIds.cover_view);
        coverView.setVisibility(View.GONE);
        placeholderView2 = mainView.findViewById(ViewIds.placeholder_view);
        placeholderView2.setVisibility(View.GONE);
        mainView.findViewById(ViewIds.input_action).setOnClickListener(this);
        cancelButton = mainView.findViewById(ViewIds.cancel_button);
        cancelButton.setOnClickListener(this);
        messageList = view.findViewById(ViewIds.message_list);
        messageList.setOnTouchListener(this);
        messageList.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View v) {
                cancelImageLoad(v);
            }
        });
        // The footer is added before the adapter is set.
        messageList.addFooterView(emptyView);
        emptyHintView.setVisibility(View.GONE);
        messageList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int firstVisibleItem = messageList.getFirstVisiblePosition();
                int lastVisibleItem = messageList.getLastVisiblePosition();
                // Scrolling by touch hides the keyboard, closes the attach and emoji panels and
                // shows the date badge.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    // hide keyboard if visible on scroll start
                    hideKeyboard();

                    if (sendButton != null && sendButton.isSelected()) {
                        sendButton.performClick();
                    }

                    badgeView.setVisibility(View.VISIBLE);
                    if (emojiButton != null && emojiButton.isChecked()) {
                        emojiButton.performClick();
                    }
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // When scrolling stops, a visible new-message line dismisses the jump panel,
                    // and reaching the last position stops auto refresh and hides the hint.
                    int posOfLastRead = messageAdapter.findNewMessageLinePosition();
                    boolean isReadVisible = (messageList != null
                            && posOfLastRead >= firstVisibleItem
                            && posOfLastRead <= lastVisibleItem);

                    if (attachmentPanel != null && isReadVisible) {
                        attachmentPanel.setVisibility(View.GONE);
                        attachmentHidden = true;
                    }
                    badgeView.setVisibility(View.GONE);
                    int itemsCount = getListItemCount();
                    // When the last visible position reaches getListItemCount(), swipe refresh is
                    // turned off and showNewMessageHint(false, 0) is applied.
                    if (lastVisibleItem == itemsCount) {
                        if (presenter != null)
                            presenter.setAutoRefresh(false);
                        showNewMessageHint(false, 0);
                    }
                }
                // date badge follows the first visible feed
                DecoratedFeed item = (DecoratedFeed) messageAdapter.getItem(firstVisibleItem);
                if (item != null) {
                    badgeView.setText(DateFormatter.formatDateLong(item.getFeed().getCreatedTime()));
                }
            }

        });

        messageList.setDivider(null);
        // The presenter doubles as the adapter's formatter.
        messageAdapter = new ChatListViewAdapter(getContext(),
                (ItemFormatter) this.presenter);
        messageAdapter.setActionListener(this);
        messageList.setAdapter(messageAdapter);
        emojiPanel = view.findViewById(ViewIds.emoji_panel);
        inputBar = view.findViewById(ViewIds.input_bar);
        this.sttHelper = new STTViewHelper(this.requireContext(), view, helper,
                this.getViewLifecycleOwner());

        this.expandButton = view.findViewById(ViewIds.expand_button);
        this.expandButton.setOnClickListener(v -> openMentionPicker(v));
        this.attachButton = mainView.findViewById(ViewIds.attach_button);
        this.attachButton.setOnClickListener((v) -> onPanelClick(v));

        emojiButton = mainView.findViewById(ViewIds.emoji_button);
        boolean enabled =
                FlagManager.getInstance().isEnabled(ChatFeature.emoji_button_enabled);
        // The configuration overrides the emoji flag; with emoji shown the attach button is
        // hidden.
        boolean emojiEnabled = (binderPermission != null) ? binderPermission.isEmojiEnabled() :
                enabled;
        if (emojiEnabled) {
            emojiButton.setVisibility(View.VISIBLE);
            attachButton.setVisibility(View.GONE);
        } else {
            attachButton.setVisibility(MeetFeatureConfig.canAddFile() ? View.VISIBLE : View.GONE);
        }
        emojiButton.setOnClickListener((v) -> onEmojiButtonClick(v));

        // Fragments are restored before the control bar is wired.
        restoreAttachFragment(savedInstanceState);
        initMentionFragment(savedInstanceState);

        setupControlBar(mainView, savedInstanceState);

        isRecording = false;
        audioController = null;

        if (AndroidUtils.isTablet(getActivity())) {
            progressBar2 = view.findViewById(ViewIds.progress_bar);
        }
        CheckBox autoSend = view.findViewById(ViewIds.auto_send_checkbox);
        autoSend.setVisibility(View.GONE);
        autoSend.setOnClickListener((v) -> onAutoSendToggled(autoSend, v));

        refreshLayout = view.findViewById(ViewIds.refresh_layout);
        refreshLayout.setOnRefreshListener(() -> postRefresh());
        refreshLayout.setColorSchemeColors(accentColor);
        actionButton2 = mainView.findViewById(ViewIds.action_button);
        actionButton2.setOnClickListener((v) -> onSendClick(v));
        // Without voice input the send button shows by style, and the action container loses its
        // margin.
        if (!isInputAllowed()) {

            boolean inputAllowed = true;

            if (CoreManager.getInstance().getBinderManager() != null) {
                inputAllowed = CoreManager.getInstance().getBinderManager().canUseChat();
            }

            if (getChatStyle() != ChatConfig.InputLayoutStyle.STYLE_CLASSIC
                    || (getChatStyle() == ChatConfig.InputLayoutStyle.STYLE_CLASSIC
                    && !canSendMessage())) {
                actionButton2.setVisibility(inputAllowed ? View.VISIBLE :
                        View.GONE);
            }

            ((RelativeLayout.LayoutParams) actionContainer.getLayoutParams()).setMargins(0, 0, 0, 0);

        }

        initInputButtons(mainView, true);

        // A draft is restored only on fresh creation; after recreation the input keeps its
        // restored text.
        if (savedInstanceState == null) {
            restoreDraft();
        }

        attachmentPanel = view.findViewById(ViewIds.attachment_panel);
        // The jump panel and count badge take the accent colour when accent badges are enabled.
        GradientDrawable drawable = (GradientDrawable) attachmentPanel.getBackground();
        drawable.setColor(FlagManager.getInstance().isEnabled(ChatFeature.accent_badges_enabled) ? accentColor
                : ApplicationDelegate.getColor(ColorRes.fallback_accent));
        labelText = view.findViewById(ViewIds.label_text);
        attachmentPanel.setOnClickListener((obj) -> updateListLayout(obj));

        countLayout = view.findViewById(ViewIds.count_layout);
        drawable = (GradientDrawable) countLayout.getBackground();
        drawable.setColor(FlagManager.getInstance().isEnabled(ChatFeature.accent_badges_enabled) ? accentColor
                : ApplicationDelegate.getColor(ColorRes.fallback_accent));
        bannerText = view.findViewById(ViewIds.banner_text);
        countLayout.setOnClickListener((c) -> onCloseClick(c));
        messageList.setPadding(0, 0, 0, 48);
        messageList.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop,
                                               oldRight, oldBottom) ->
                adjustListPadding(v, left, top, right, bottom, oldLeft, oldTop, oldRight,
                        oldBottom));
        sttContainer = view.findViewById(ViewIds.typing_container);
        typingTextView = view.findViewById(ViewIds.typing_text);
        // what 1 updates the list of typing users, what 2 hides the indicator
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Typing indicator: what 1 updates the typing users from msg.obj, showing them
                // when arg1 is 2 and removing them otherwise; what 2 hides the indicator and
                // clears the map.
                switch (msg.what) {
                    case 1: {
                        long timeStamp = System.currentTimeMillis();
                        List<BoardUser> users = (ArrayList<BoardUser>) msg.obj;
                        Bundle b = msg.getData();
                        boolean want_show = msg.arg1 == 2;
                        if (b != null && b.containsKey("chat_feed_timestamp")) {
                            timeStamp = b.getLong("chat_feed_timestamp",
                                    System.currentTimeMillis());
                        }
                        for (BoardUser user : users) {
                            if (user == null || user.isMyself()) {
                                continue;
                            }
                            synchronized (ChatFragment.this) {
                                if (want_show) {
                                    removeMessages(2);
                                }
                                // At most one entry is removed per user: the same user or one
                                // older than 7000 ms; then, when showing, the user is stored with
                                // the event time.
                                for (BoardUser u : lastReadTimes.keySet()) {
                                    if (user.equals(u) || (System.currentTimeMillis() -
                                            lastReadTimes.get(u)) > 7000) {
                                        lastReadTimes.remove(u);
                                        break;
                                    }
                                }
                                if (want_show) {
                                    lastReadTimes.put(user, timeStamp);
                                }
                            }
                        }

                        int size = lastReadTimes.keySet().size();
                        Object[] readUsers = lastReadTimes.keySet().toArray();
                        String text = "";
                        // Names of the first two users at most are joined; the count picks the
                        // one, two or many string.
                        if (size == 1) {
                            String name = ActorNames.getDisplayName((BoardUser) readUsers[0]);
                            if (!TextUtils.isEmpty(name)) {
                                text += name;
                            }
                        } else if (size >= 2) {
                            for (int i = 0; i < 2; i++) {
                                BoardUser u = (BoardUser) readUsers[i];
                                if (i != 0)
                                    text += ", ";
                                String name = ActorNames.getDisplayName(u);
                                if (!TextUtils.isEmpty(name)) {
                                    text += name;
                                }
                            }
                        }
                        String info = null;

                        if (size != 0 && !TextUtils.isEmpty(text)) {
                            switch (size) {
                                case 1:
                                    info = ApplicationDelegate.getString
                                            (StringRes.typing_one, text);
                                    break;
                                case 2:
                                    info = ApplicationDelegate.getString
                                            (StringRes.typing_two, text);
                                    break;
                                default:
                                    info = ApplicationDelegate.getString
                                            (StringRes.typing_many, text);
                                    break;
                            }
                        } else {
                            // With no names to show, the indicator hides at once.
                            removeMessages(2);
                            sendEmptyMessage(2);
                            return;
                        }
                        if (typingTextView != null) {
                            typingTextView.setText(info);
                        }
                        if (sttContainer != null) {
                            sttContainer.setVisibility(View.VISIBLE);
                        }
                        // A shown indicator hides itself after 7000 ms unless refreshed.
                        if (want_show) {
                            sendEmptyMessageDelayed(2, 7000);
                        }
                    }
                    break;
                    case 2: {
                        if (sttContainer != null) {
                            sttContainer.setVisibility(View.GONE);
                        }
                        if (lastReadTimes != null) {
                            synchronized (ChatFragment.this) {
                                lastReadTimes.clear();
                            }
                        }
                    }
                    break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        bottomContainer = view.findViewById(ViewIds.bottom_container);
        recordingTimeView = view.findViewById(ViewIds.recording_time);
        newMessageText = view.findViewById(ViewIds.new_message_text);
        ImageView backView = view.findViewById(ViewIds.back_button);
        backView.setOnClickListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                AndroidUtils.isDarkMode(getContext())) {
            backView.setColorFilter(Color.WHITE);
        } else {
            backView.setColorFilter(null);
        }
        bannerView = view.findViewById(ViewIds.banner_view);
        bannerView.setOnClickListener(this);
        actionBanner = view.findViewById(ViewIds.action_banner);
        actionBanner.setOnClickListener(this);
        actionBanner.setCloseListener((v) -> hideBinderActionsBar(v));
        archiveBanner = view.findViewById(ViewIds.archive_banner);
        // The archive banner starts visible for archived binders.
        archiveBanner.setVisibility((binder != null &&
                binder.isArchived())
                ?
                View.VISIBLE : View.GONE);
        archiveBanner.setArchiveForAllMembers(WorkspacePermissions.canFillFields(binder));
        archiveBanner.setDialogListeners((dialog, which) -> onDismissNegative(dialog, which), (dialog, which) -> onConfirmDialogClick(dialog, which));
        commonBanner = view.findViewById(ViewIds.common_banner);
        commonBanner.setIcon(ResourceIdsMain.ic_common_banner);
        commonBanner.setOnClickListener((v) -> openChatSettings(v));
        richTextView = view.findViewById(ViewIds.rich_text_view);
        richTextView.setOnViewClickListener(new FlexibleRichTextView.OnRichTextClickListener() {
            @Override
            public boolean onViewLongClick(View v) {
                return false;
            }

            @Override
            public void onViewClick(View v) {
                openMemberSearch();
            }

            @Override
            public void onButtonClick(View v) {
            }

            @Override
            public void onImageClick(ImageView v) {

            }

            @Override
            public void onSpanClick(ItemEntry span) {

            }
        });
        avatarImage = view.findViewById(ViewIds.avatar_image);
        boolean avatarEnabled = FlagManager.getInstance().isEnabled(ChatFeature.avatar_enabled);
        if (avatarEnabled) {
            avatarImage.setVisibility(View.VISIBLE);
            avatarImage.setOnClickListener(this);
        } else {
            avatarImage.setVisibility(View.INVISIBLE);
        }
        titleText = mainView.findViewById(ViewIds.title_text);
        nameText = mainView.findViewById(ViewIds.name_text);
        inputLayout = mainView.findViewById(ViewIds.input_layout);
        avatarView = mainView.findViewById(ViewIds.avatar_view);
        badgeView = view.findViewById(ViewIds.badge_view);
        this.badgeView.setVisibility(View.GONE);
        emptyView3 = mainView.findViewById(ViewIds.empty_view);
        this.acceptButton = mainView.findViewById(ViewIds.accept_button);
        this.acdManager = TimerDialog.create(this.requireContext());
        if (acceptButton != null) {
            acceptButton.setOnTouchListener((v, event) -> onSttTouch(v, event));
        }
        boolean sendEnabled = true;
        boolean meetEnabled = true;

        if (CoreManager.getInstance().getBinderManager() != null) {
            sendEnabled = CoreManager.getInstance().getBinderManager().canUseChat();
            meetEnabled = CoreManager.getInstance().getBinderManager().canCreateMeet() &&
                    MeetFeatureConfig.isFeatureEnabled();
        }

        actionButton2.setEnabled(sendEnabled && !TextUtils.isEmpty(messageInput.getText().toString()));
        textOrVoiceButton.setEnabled(meetEnabled);
        this.bannerContainer = view.findViewById(ViewIds.banner_container);
        this.actionHandler = new ChatStatusHolder();
        this.footerView = view.findViewById(ViewIds.footer_view);
        // ACD binders get the status panel and the office status observer.
        if (this.binder != null && this.binder.isAcd()) {
            Log.d("ChatFragment", "onViewCreated: initializing ACD banner...");
            this.acdHelper = new ChatStatusPanel();
            acdHelper.setBusy(true);
            this.acdHelper.bind(this.getActivity(),
                    footerView, this);
            ApplicationDelegate.getInstance().getState().observeForever(officeStatusListener);
        }
        // Attaching the presenter last lets its first callbacks find bound views.
        if (this.presenter != null) {
            this.actionHandler.bind(this.getActivity(),
                    this.chatViewModel, this.bannerContainer, this.binder.getSocialType(), this);
            ((ChatView) this.presenter).attachView(this);
        }
        // Inset padding is applied to the cover view when the delegate is not editing.
        if (this.delegate != null && !this.delegate.isEditing()) {
            Log.d("ChatFragment", "onViewCreated: fitsSystemWindows is false");

            KeyboardInsetsHandler.INSTANCE.attachInsetsListener(getView(),
                    (statusBarHeight, navigationBarHeight) -> coverView.setPadding(0, statusBarHeight, 0, navigationBarHeight));

        }
    }

    @Override
    public void executeCommand(Callback<Void> callback) {
        if (presenter != null) {
            ((ChatView) presenter).connect(callback);
        }
    }

    /**
     * Counts arriving messages while shown; e.g. 2 then 3 shows the plural text for 5.
     */
    @Override
    public void showNewMessageHint(boolean shown, int size) {
        if (countLayout != null) {
            countLayout.setVisibility(shown ? View.VISIBLE : View.GONE);
        }
        if (bannerText != null) {
            if (shown) {
                pendingRequestCode += size;
                String pending = getResources().getQuantityString(PluralRes.pending_requests, pendingRequestCode, pendingRequestCode);
                bannerText.setText(pending);
            } else {
                pendingRequestCode = 0;
            }
        }
    }

    /**
     * Unless the presenter takes over, progress starts and a relation is started.
     */
    @Override
    public void onSecondaryAction(View root) {
        if (presenter != null && presenter.showMoreOptions()) {
            Log.i(TAG, "onSecondaryAction: notify callback");
            return;
        }
        if (actionHandler != null) {
            actionHandler.startProgress();
        }
        if (presenter != null) {
            presenter.startRelation(root);
        }
    }

    /**
     * Three states: an ACD service request with status 40 or 30 shows a closing notice; inactive
     * or pending chats show a notice, pending with a join button unless hidden; otherwise the
     * cover shows when writing and reading history are allowed. The attach bar and edit state then
     * follow canWrite.
     */
    @Override
    public void setControlsEnabled(boolean canWrite, boolean inactive, boolean isPending, boolean hideJoin) {
        Log.d(TAG, "refreshSendChatUI: canWrite={}, inactive={}, isPending={}", canWrite, inactive, isPending);
        if (binder.isBoardType100() && binder.isSr() &&
                (binder.getAcdSrStatus() == 40L || binder.getAcdSrStatus() == 30L)) {
            if (dividerView != null) {
                dividerView.setVisibility(View.VISIBLE);
            }
            if (emptyText != null) {
                emptyText.setGravity(Gravity.CENTER);
                long status = binder.getAcdSrStatus();
                String txt = (status == 40L ?
                        ApplicationDelegate.getStringById(StringRes.sr_status_40_text) :
                        ApplicationDelegate.getStringById(StringRes.sr_status_other_text));
                emptyText.setText(txt);
            }
            if (joinButton != null) {
                joinButton.setVisibility(View.GONE);
            }
            if (coverView != null) {
                coverView.setVisibility(View.GONE);
            }
        } else if (inactive || isPending) {
            if (dividerView != null) {
                dividerView.setVisibility(View.VISIBLE);
            }
            if (inactive) {
                if (emptyText != null) {
                    emptyText.setGravity(Gravity.CENTER);
                    emptyText.setText(ApplicationDelegate.getStringById(StringRes.chat_inactive_text));
                }
                if (joinButton != null) {
                    joinButton.setVisibility(View.GONE);
                }
            } else {
                if (emptyText != null) {
                    emptyText.setGravity(Gravity.CENTER_VERTICAL);
                    emptyText.setText(ApplicationDelegate.getStringById(binder.isInbox() ? StringRes.pending_text_inbox : StringRes.pending_text));
                }
                if (joinButton != null) {
                    joinButton.setVisibility(hideJoin ? View.GONE : View.VISIBLE);
                }
            }
            if (coverView != null) {
                coverView.setVisibility(View.GONE);
            }
        } else {
            if (dividerView != null) {
                dividerView.setVisibility(View.GONE);
            }
            if (coverView != null) {
                AclManager aclManager = CoreManager.getInstance().getBinderManager();
                boolean canReadHistory = aclManager.canReadHistory() || aclManager.canEditMembers();
                coverView.setVisibility((canWrite && canReadHistory) ? View.VISIBLE : View.GONE);
            }
        }

        // update send button
        boolean sendVisible = false;
        if (inputBar != null) {
            sendVisible = inputBar.getVisibility() == View.VISIBLE;
            if (sendVisible) {
                inputBar.setVisibility(canWrite ? View.VISIBLE : View.GONE);
            }
        }
        if (sendButton != null) {
            sendButton.setEnabled(true);
            updateRecordButton(sendVisible);
        }

        // update chat actions
        if (!canWrite) {
            clearSelection();
        }

        updateInputVisibility(false);
    }

    /**
     * EventBus event switching the chat to another binder.
     */
    @Subscribe
    public void processEvents(FeedAction event) {
        switchBinder(event.getBinder());
    }

    @Override
    public void setBots(List<Bot> items) {
        BinderMemberListHelper.refreshBots(autoCompleteAdapter, items);
    }

    public void resetFeed() {
        viewMode = 2;
        updateHintAndIcon();
    }

    @Override
    public void onFilesMoved(UserBinder item) {
        UiUtils.showShortToast(ApplicationDelegate.getContext(), StringRes.binder_toast_text);
    }

    /**
     * Builds the recurring-meet option list with the first option selected.
     */
    @Override
    public View onCreateDialogView(AlertDialogFragment alertDialog) {
        View view = null;
        if ("edit_recurring_meet_confirm_dlg".equals(alertDialog.getTag())) {
            view = LayoutInflater.from(requireContext()).inflate(LayoutRes.recurring_options_dialog, null);

            ArrayList<String> itemList = new ArrayList<>();
            itemList.add(getString(StringRes.recurring_option_first));
            itemList.add(getString(StringRes.recurring_option_second));

            RecyclerView vRecycler = view.findViewById(ViewIds.options_list);
            vRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));

            sessionHelper = new RadioListAdapter();
            sessionHelper.setItems(itemList);
            sessionHelper.setSelectedIndex(0);
            sessionHelper.setListener(() -> makeDialogCancelable(alertDialog));
            vRecycler.setAdapter(sessionHelper);
        }
        return view;
    }

    /**
     * Scrolls to a feed of this binder. Found: the adapter marks it, it is centred, pendingFeed
     * clears and action_open_binder_file is broadcast. Not found and manual: the feed becomes
     * pending and feeds reload around its sequence.
     */
    @Override
    public void showFilter(EntityBase target, boolean manual) {
        if (target == null) {
            return;
        }

        String id = "";
        int position = 0;
        if (target instanceof BinderFeed) {
            id = ((BinderFeed) target).getObjectId();
        }

        if (target instanceof BinderFeed) {
            position = messageAdapter.findFeedOffsetById(target.getId());
        }

        // skip feeds that do not belong to this binder
        if (!id.equals(getUserBinderArgument().getBoardId())) {
            Log.w(TAG, "scrollToFeed: not this binder, skip!");
            return;
        }

        if (position != -1) {
            if (messageAdapter != null) {
                messageAdapter.setBinder(target);
            }
            scrollToPositionCentered(position);
            pendingFeed = null;

            Intent intent = new Intent("action_open_binder_file");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        } else if (manual) {
            pendingFeed = (BinderFeed) target;
            presenter.setBaseFeed(null, pendingFeed.getFeedSequence());
            presenter.reloadFeeds();
        }
    }

    /**
     * Loads the full list. The new-message line uses the first unread time, else the accessed
     * time; with neither, unreadCount becomes 0.
     */
    @Override
    public void setListItems(final List<BinderFeed> feeds) {
        refreshLayout.setRefreshing(false);
        if (messageAdapter != null) {
            messageAdapter.refreshLatestItem();

            UserBinder binder = getUserBinderArgument();
            if (binder != null) {
                long timestamp = binder.getFirstUnreadFeedTimestamp();
                if (timestamp <= 0) {
                    timestamp = binder.getAccessedTime();
                }
                if (timestamp <= 0) {
                    unreadCount = 0;
                }
                messageAdapter.setFeeds(feeds, timestamp);
            }
            messageAdapter.notifyDataSetChanged();
        }

        messageList.postDelayed(this::onScrollChanged, 1000);

        // set focus for pending feed
        if (pendingFeed != null) {
            showFilter(pendingFeed, false);
        } else if (closeRequested) {
            onCommentRetried();
            closeRequested = false;
        }

        checkOpenIn();
    }

    @Override
    public void updateLastSeen(long time) {
        if (messageAdapter != null) {
            messageAdapter.updateNewMessageLine(time);
        }
    }

    /**
     * Edit needs an open to-do and a ready presenter; when editing others' content is off,
     * editable editor type 10 is excluded.
     */
    protected boolean canEditTodo2(final Task todo) {
        if (todo == null) {
            return false;
        }
        Log.d(TAG, "canEditTodo() binderTodo={}, isCompleted={}", todo, todo.isCompleted());
        boolean pub = !MyProfileInteractorImpl.getInstance().getSettings().canEditOthersContent() &&
                (todo.getEditableEditorType() == 10);
        boolean canEdit = !todo.isCompleted() && isPresenterReady() && !pub;
        return canEdit;
    }

    @Override
    public void showNoMoreFeeds() {
        SnackbarUtils.showSnackbarFromResId(rootView, StringRes.finish_loading_text, Snackbar.LENGTH_LONG);
    }

    @Override
    public void onDownloadUrlFailed(int type, String msg) {
        Log.e(TAG, "onRequestDownloadUrlFailed");
    }

    @Override
    public void showBinderEmail(String message) {

    }

    /**
     * Shows or hides the pending-relation banner and header; hiding posts an unread count of 0.
     */
    @Override
    public void showInboxTip(boolean show) {
        // show the banner bar
        if (bannerContainer != null) {
            boolean canShow = presenter.canShowAcceptedBoard();
            Log.i(TAG, "onUserRelationPending: canShow={}", canShow);
            bannerContainer.setVisibility((show && canShow) ? View.VISIBLE : View.GONE);
        }

        // show the header view
        if (show) {
            if (!presenter.canChat()) {
                if (headerView == null) {
                    headerView = LayoutInflater.from(requireContext()).inflate(LayoutRes.pending_header, null);
                }
                if (!hasHeader) {
                    messageList.addHeaderView(headerView);
                    hasHeader = true;
                }
            } else {
                if (bottomPanel != null) {
                    bottomPanel.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // hide the header view
            if (!presenter.canChat()) {
                if (headerView != null) {
                    messageList.removeHeaderView(headerView);
                    hasHeader = false;
                }
            } else if (bottomPanel != null && !binder.isAcd()) {
                bottomPanel.setVisibility(View.GONE);
            }
        }

        // show the status views
        if (show) {
            if (actionHandler != null) {
                actionHandler.updateViews();
            }
        } else {
            chatViewModel.getUnreadCountLiveData().postValue(0);
        }
    }

    /**
     * New feeds: the recording's own feed clears audioController; with change set they are added
     * in full when the presenter is not up to date, else appended. Their actors go to uiHandler
     * with arg1 1, removing them from the typing indicator.
     */
    @Override
    public void addFeeds(List<BinderFeed> items, boolean change) {
        Log.i(TAG, "notifyItemsAdded {}", items);
        if (messageAdapter == null) {
            return;
        }

        if (items == null || items.isEmpty()) {
            return;
        }

        // check the current playback status
        for (BinderFeed feed : items) {
            if (audioController != null && audioController.getFeed() == feed) {
                if (timerHandler != null) {
                    timerHandler.post(() -> refreshIfNeeded());
                }

                audioController = null;
            }
        }

        if (change) {
            if (presenter != null && !presenter.isUpToDate()) {
                messageAdapter.addAllFeeds(items);
            } else {
                messageAdapter.appendFeeds(items);
            }
            messageAdapter.notifyDataSetChanged();
        }

        List<Object> users = new ArrayList<>();
        for (BinderFeed feed : items) {
            users.add(feed.getActor2());
        }

        if (!users.isEmpty() && ((presenter == null) || !presenter.isReadOnly())) {
            Message msg = uiHandler.obtainMessage(1, 1, 0, users);
            msg.setData(new Bundle());
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * Flips the attach toggle's selected state.
     */
    public void toggleSendEnabled() {
        if (sendButton != null) {
            updateRecordButton(!sendButton.isSelected());
        }
    }

    @Override
    public void setMembers(List<BoardUser> users) {
        BinderMemberListHelper.refreshBinderMembers(autoCompleteAdapter, users);
    }
}
