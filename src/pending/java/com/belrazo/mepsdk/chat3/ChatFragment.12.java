package com.belrazo.mepsdk.chat3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.chat.STTViewHelper;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.addfile.FileImportFragment;
import com.belrazo.mepsdk.alerts.PingUserAlertsManager;
import com.belrazo.mepsdk.meetflow.RadioListAdapter;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.DateFormatter;
import com.belrazo.mepsdk.util2.WorkspacePermissions;
import com.belrazo.mepsdk.widget.MXActionBanner;
import com.belrazo.mepsdk.widget.MXBinderArchiveBanner;
import com.belrazo.mepsdk.widget.MXCommonBanner;
import com.belrazo.util.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.ApplicationDelegate;
import app.BroadcastActions;
import app.feed2.AudioPlaybackController;
import app.binder.BinderActions;
import app.feed.CoreManager;
import app.ui2.TimerDialog;
import emoji.EmojiGridFragment;
import emoji.EmojiPagerFragment;
import app.feature.MeetFeatureConfig;
import app.pdf.form.DecoratedFeed;
import app.flags.FlagManager;
import insets.WindowInsetsHelper;
import media.MediaSpan;
import app.resources.ChatFeature;
import app.resources.ColorIds;
import app.resources.ColorRes;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.chat.settings.ChatConfig;
import theme.ThemeColors;
import app.ui.BaseFragment3;

public class ChatFragment extends BaseFragment3<ChatView> implements ChatListView, View.OnClickListener,
        View.OnFocusChangeListener, ChatListViewAdapter.ActionListener,
        View.OnTouchListener, AudioPlaybackController.PlaybackListener,
        EmojiGridFragment.OnEmojiSelectedListener, EmojiPagerFragment.OnBackspaceListener,
        ChatStatusHolder.ActionListener, ChatStatusPanel.StatusListener {

    private BinderActions delegate;
    private ChatConfig binderPermission;
    private MaterialButton sendButton2;
    private Button sendButton;
    private CheckableImageButton emojiButton;
    private Button cancelButton;
    Document2 selectedItem = null;
    private LinearLayout emojiPanel;
    private SwipeRefreshLayout refreshLayout;
    private View coverView;
    private Button attachButton;
    private MaterialCardView cardView;
    private LinearLayout bottomContainer;
    private UserBinder binder;
    private ChatActionReceiver broadcastReceiver;
    private PingUserAlertsManager actionMenu;

    private EmojiconAutoMentionedTextView messageInput;
    private LinearLayout countLayout;

    private DecoratedFeed audioController;
    private TextView newMessageText;
    private TextView badgeView;
    private LinearLayout attachmentPanel;
    private MXBinderArchiveBanner archiveBanner;
    private MXActionBanner actionBanner;
    private boolean isRecording;
    private View bannerContainer;
    private ChatStatusHolder actionHandler;
    private MXCommonBanner commonBanner;
    private FlexibleRichTextView richTextView;
    private BinderFeed binderInfo = null;

    private View emptyView2;
    private Button joinButton;
    private SttViewModel helper;
    private LinearLayout sttContainer;
    private TextView subtitleView2;
    private Handler uiHandler;
    private View emptyView;
    private LinearLayout inputBar;
    private TimerDialog acdManager;
    private TextView labelText;
    private TextView bannerText;
    private ProgressBar progressBar2;
    private RelativeLayout bannerLayout2;
    private TextView emptyText;
    private boolean autoScroll = false;
    private Map<BoardUser, Long> lastReadTimes = new HashMap<>();
    private ViewGroup bannerLayout;
    private View bannerView;
    private Button actionButton2;
    private STTViewHelper sttHelper;
    private ChatStatusPanel acdHelper;
    private boolean attachmentHidden = false;
    private boolean acdVisible = false;
    private RelativeLayout inputLayout;
    private ImageView avatarImage;
    private ImageView avatarView;
    private TextView nameText;
    private TextView titleText;
    private FileImportFragment attachFragment;
    private View emptyView3;
    private static int defaultLimit = 20;
    private LinearLayout actionContainer;
    private ChatFeedAdapter messageAdapter;
    private float downX;
    private float touchStartY;
    private boolean dragging;
    private View footerView;
    private int accentColor = 0;
    private View placeholderView2;
    private View anchorView;
    private View dividerView;
    private ListView messageList;
    private ChatViewModel chatViewModel;
    private TextView recordingTimeView;
    private MaterialButton expandButton;
    private Button acceptButton;
    private RadioListAdapter radioListAdapter;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // A touch becomes a drag once it moves more than defaultLimit (20) units from the down
        // point on either axis. For example, a move of dx 25, dy 3 sets dragging. The flag is
        // reset on down and up.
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
        // The event is always passed on to the view, so list scrolling still works; this method
        // only records the drag state.
        return v.onTouchEvent(event);
    }

    class ChatActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("ChatFragment", "onReceive: ");
            String action = intent.getAction();
            // The refresh is skipped while sttHelper is not yet created.
            if (sttHelper != null && BroadcastActions.ACTION_REFRESH_STT.equals(action)) {
                sttHelper.refresh();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The receiver is registered with LocalBroadcastManager, so only in-process broadcasts of
        // ACTION_REFRESH_STT reach it.
        broadcastReceiver = new ChatActionReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.ACTION_REFRESH_STT);
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(broadcastReceiver,
                intentFilter);
        anchorView = view.findViewById(ViewIds.anchor_view);
        this.helper = new ViewModelProvider(requireActivity()).get(
                SttViewModel.class);
        this.helper.getRecognitionResult().observe(getViewLifecycleOwner(),
                this::onTextRecognized);
        this.helper.getSpeechState().observe(getViewLifecycleOwner(),
                this::onSpeechStateChanged);
        // 0 is used when the theme defines no accent color.
        this.accentColor = ThemeColors.getColor(getContext(), ColorIds.accent_color, 0);
        bannerLayout = view.findViewById(ViewIds.chat_container);
        // The chat background is overridden only when a non-transparent color is configured.
        if (binderPermission != null && binderPermission.getBackgroundColor() !=
                Color.TRANSPARENT) {
            bannerLayout.setBackgroundColor(binderPermission.getBackgroundColor());
        }
        ViewStub stub = view.findViewById(ViewIds.input_bar_stub);
        int resId = LayoutRes.chat_input_bar;
        // The layout resource must be set before inflate(); the classic style selects its own
        // input bar layout. Views inside the inflated bar are looked up on mainView, the rest on
        // view.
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
        // Image loads are cancelled when a row goes to the scrap heap, so a reused row does not
        // receive an image meant for its previous item.
        messageList.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View v) {
                cancelImageLoad(v);
            }
        });
        // The footer is added before setAdapter, which older ListView versions require.
        messageList.addFooterView(emptyView);
        emptyView2.setVisibility(View.GONE);
        messageList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Positions are read when the scroll state changes, so they describe the list at
                // the start or end of a gesture, not during it.
                int firstVisibleItem = messageList.getFirstVisiblePosition();
                int lastVisibleItem = messageList.getLastVisiblePosition();
                // Starting a touch scroll closes the keyboard, a selected send button and an open
                // emoji panel, and shows the date badge while scrolling.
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
                    // Once scrolling stops with the last-read position on screen, the attachment
                    // panel is hidden and attachmentHidden remembers it.
                    int posOfLastRead = messageAdapter.getLastReadPosition();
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
                    // turned off and setMode(false, 0) is applied.
                    if (lastVisibleItem == itemsCount) {
                        if (presenter != null)
                            presenter.setSwipeEnabled(false);
                        setMode(false, 0);
                    }
                }
                // date badge follows the first visible feed
                DecoratedFeed item = (DecoratedFeed) messageAdapter.getItem(firstVisibleItem);
                if (item != null) {
                    badgeView.setText(DateFormatter.formatDate(item.getFeed().getCreatedTime()));
                }
            }

        });

        messageList.setDivider(null);
        messageAdapter = new ChatFeedAdapter(getContext(),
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
        // ChatConfig, when present, decides emoji support over the global flag. The emoji button
        // replaces the attach button; otherwise attach depends on BinderUtil.
        boolean emojiEnabled = (binderPermission != null) ? binderPermission.isEmojiEnabled() :
                enabled;
        if (emojiEnabled) {
            emojiButton.setVisibility(View.VISIBLE);
            attachButton.setVisibility(View.GONE);
        } else {
            attachButton.setVisibility(BinderUtil.isAttachmentEnabled() ? View.VISIBLE : View.GONE);
        }
        emojiButton.setOnClickListener((v) -> onCloseClick2(v));

        initInputButtons(savedInstanceState);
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
        // When input is not allowed, the action button is shown only if chat is enabled, in the
        // non-classic style or in classic without send permission. The action container margins
        // are cleared.
        if (!isInputAllowed()) {

            boolean inputAllowed = true;

            // Chat counts as enabled when no binder manager is available.
            if (CoreManager.getInstance().getBinderManager() != null) {
                inputAllowed = CoreManager.getInstance().getBinderManager().isChatEnabled();
            }

            if (getChatStyle() != ChatConfig.InputLayoutStyle.STYLE_CLASSIC
                    || (getChatStyle() == ChatConfig.InputLayoutStyle.STYLE_CLASSIC
                    && !canSendMessage())) {
                actionButton2.setVisibility(inputAllowed ? View.VISIBLE :
                        View.GONE);
            }

            ((RelativeLayout.LayoutParams) actionContainer.getLayoutParams()).setMargins(0, 0, 0, 0);

        }

        initViewState(mainView, true);

        openMemberSearch();

        // A draft is restored only on a fresh creation, so it does not overwrite text restored
        // from saved state.
        if (savedInstanceState == null) {
            restoreDraft();
        }

        attachmentPanel = view.findViewById(ViewIds.attachment_panel);
        // The panel background must be a GradientDrawable, or the cast throws.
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
        // The 48 bottom padding is in pixels, not dp.
        messageList.setPadding(0, 0, 0, 48);
        messageList.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop,
                                               oldRight, oldBottom) ->
                adjustListPadding(v, left, top, right, bottom, oldLeft, oldTop, oldRight,
                        oldBottom));
        sttContainer = view.findViewById(ViewIds.typing_container);
        subtitleView2 = view.findViewById(ViewIds.typing_text);
        // what 1 updates the list of typing users, what 2 hides the indicator
        uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: {
                        long timeStamp = System.currentTimeMillis();
                        List<BoardUser> users = (ArrayList<BoardUser>) msg.obj;
                        Bundle b = msg.getData();
                        // Typing handler: arg1 of 2 means the users in obj are typing and should
                        // be shown; any other value only removes them. obj must be a non-null list
                        // of BoardUser.
                        boolean want_show = msg.arg1 == 2;
                        // A feed-supplied timestamp takes precedence, so an old typing event ages
                        // out sooner than one stamped now.
                        if (b != null && b.containsKey("chat_feed_timestamp")) {
                            timeStamp = b.getLong("chat_feed_timestamp",
                                    System.currentTimeMillis());
                        }
                        for (BoardUser user : users) {
                            // Null entries and the current user are skipped, so your own typing
                            // never shows in the indicator.
                            if (user == null || user.isMyself()) {
                                continue;
                            }
                            // Every change to lastReadTimes is made while holding the fragment's
                            // monitor, the same lock the hide branch takes when clearing it.
                            synchronized (ChatFragment.this) {
                                if (want_show) {
                                    // A fresh typing event cancels the pending hide; a new one is
                                    // posted at the end of this branch.
                                    removeMessages(2);
                                }
                                // Each pass removes at most one entry: either this user's old
                                // stamp or an entry older than 7000 ms. The break is required
                                // because removing from the map while its key set is being
                                // iterated would throw on the next step.
                                for (BoardUser u : lastReadTimes.keySet()) {
                                    if (user.equals(u) || (System.currentTimeMillis() -
                                            lastReadTimes.get(u)) > 7000) {
                                        lastReadTimes.remove(u);
                                        break;
                                    }
                                }
                                // Re-adding the user after removal refreshes their stamp. Without
                                // want_show the user stays removed, which is how a "stopped
                                // typing" event clears a name.
                                if (want_show) {
                                    lastReadTimes.put(user, timeStamp);
                                }
                            }
                        }

                        // HashMap keys have no fixed order, so with three or more typists which
                        // two names appear is arbitrary.
                        int size = lastReadTimes.keySet().size();
                        Object[] readUsers = lastReadTimes.keySet().toArray();
                        String text = "";
                        if (size == 1) {
                            String name = ActorNames.getDisplayName((BoardUser) readUsers[0]);
                            if (!TextUtils.isEmpty(name)) {
                                text += name;
                            }
                        } else if (size >= 2) {
                            // At most two names are joined. For example, typists A, B and C give
                            // the text "A, B", and size 3 selects typing_many.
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

                        // With nobody left, or only blank display names, the indicator is hidden
                        // right away through what 2 instead of showing an empty sentence.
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
                            removeMessages(2);
                            sendEmptyMessage(2);
                            return;
                        }
                        if (subtitleView2 != null) {
                            subtitleView2.setText(info);
                        }
                        if (sttContainer != null) {
                            sttContainer.setVisibility(View.VISIBLE);
                        }
                        // Typing that is not refreshed within 7000 ms hides the indicator and
                        // clears all names.
                        if (want_show) {
                            sendEmptyMessageDelayed(2, 7000);
                        }
                    }
                    break;
                    // Hiding also empties lastReadTimes, so the next event starts from a clean
                    // list.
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
        // The white tint is used only on Android 10 and later in dark mode; otherwise any tint is
        // removed.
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
        // The archive banner shows only for an archived binder; with no binder it stays hidden.
        archiveBanner.setVisibility((binder != null &&
                BinderUtil.isArchived(binder))
                ?
                View.VISIBLE : View.GONE);
        archiveBanner.setArchiveForAllMembers(WorkspacePermissions.isArchiveForAllMembers(binder));
        archiveBanner.setDialogListeners((dialog, which) -> onDismissNegative(dialog, which), (dialog, which) -> onConfirmDialogClick(dialog, which));
        commonBanner = view.findViewById(ViewIds.common_banner);
        commonBanner.setIcon(ResourceIdsMain.ic_common_banner);
        commonBanner.setOnClickListener((v) -> openChatSettings(v));
        richTextView = view.findViewById(ViewIds.rich_text_view);
        richTextView.setOnViewClickListener(new FlexibleRichTextView.OnViewClickListener() {
            @Override
            public boolean onViewLongClick(View v) {
                return false;
            }

            @Override
            public void onViewClick(View v) {
                onRichTextClicked();
            }

            @Override
            public void onButtonClick(View v) {
            }

            @Override
            public void onImageClick(ImageView v) {

            }

            @Override
            public void onSpanClick(MediaSpan span) {

            }
        });
        avatarImage = view.findViewById(ViewIds.avatar_image);
        boolean avatarEnabled = FlagManager.getInstance().isEnabled(ChatFeature.avatar_enabled);
        if (avatarEnabled) {
            avatarImage.setVisibility(View.VISIBLE);
            avatarImage.setOnClickListener(this);
        } else {
            // INVISIBLE keeps the avatar's space in the layout, so the header does not shift when
            // avatars are off.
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
        // Both send and meet default to enabled when no binder manager exists. Meet also needs
        // MeetFeatureConfig.
        boolean sendEnabled = true;
        boolean meetEnabled = true;

        if (CoreManager.getInstance().getBinderManager() != null) {
            sendEnabled = CoreManager.getInstance().getBinderManager().isChatEnabled();
            meetEnabled = CoreManager.getInstance().getBinderManager().isMeetEnabled() &&
                    MeetFeatureConfig.isFeatureEnabled();
        }

        // Sending starts disabled unless chat is enabled and the input already holds text, for
        // example a restored draft.
        actionButton2.setEnabled(sendEnabled && !TextUtils.isEmpty(messageInput.getText().toString()));
        sendButton2.setEnabled(meetEnabled);
        this.bannerContainer = view.findViewById(ViewIds.banner_container);
        this.actionHandler = new ChatStatusHolder();
        this.footerView = view.findViewById(ViewIds.footer_view);
        // The ACD status panel and the office status listener are set up only for ACD binders.
        if (this.binder != null && this.binder.isAcd()) {
            Log.d("ChatFragment", "onViewCreated: initializing ACD banner...");
            this.acdHelper = new ChatStatusPanel();
            acdHelper.setAcdMode(true);
            this.acdHelper.init(this.getActivity(),
                    footerView, this);
            ApplicationDelegate.getInstance().getState().addOnPropertyChangedCallback(officeStatusListener);
        }
        // The status holder is initialized only when a presenter is attached; without one it stays
        // uninitialized.
        if (this.presenter != null) {
            this.actionHandler.init(this.getActivity(),
                    this.chatViewModel, this.bannerContainer, this.presenter.getBinderObject(), this);
            ((ChatView) this.presenter).setStatusListener(this);
        }
        // Insets are applied to the cover view only when the host does not fit system windows
        // itself.
        if (this.delegate != null && !this.delegate.fitsSystemWindows()) {
            Log.d("ChatFragment", "onViewCreated: fitsSystemWindows is false");

            WindowInsetsHelper.applyInsets(this, coverView, getView(), null,
                    0, false, null);

        }
    }

    @Override
    public void loadWithCallback(Callback<Void> callback) {
        // With no presenter the command is not executed, so the callback is never called.
        if (presenter != null) {
            ((ChatView) presenter).executeCommand(callback);
        }
    }
}
