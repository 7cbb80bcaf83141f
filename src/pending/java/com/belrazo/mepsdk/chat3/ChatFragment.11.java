package com.belrazo.mepsdk.chat3;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.ui.chat.STTViewHelper;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFeedVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.CheckableImageButton;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.alerts.PingUserAlertsManager;
import com.belrazo.mepsdk.emojicon.Emojicon;
import com.belrazo.mepsdk.model.ChatImpl;
import com.belrazo.mepsdk.util2.ImageRecycler;
import com.belrazo.mepsdk.util2.SignViewModelFactory;
import com.belrazo.mepsdk.util2.SnackbarUtils;
import com.belrazo.mepsdk.util2.PreferenceUtil;
import com.belrazo.mepsdk.widget.MXActionBanner;
import com.belrazo.util.Log;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.parceler.Parcels;

import app.feed2.AudioPlaybackController;
import app.feed2.MediaItemHolder;

import app.ui.BaseFragment3;

import emoji.EmojiGridFragment;
import emoji.EmojiPagerFragment;

import app.ApplicationDelegate;
import app.resources.ChatFeature;
import app.resources.ViewIds;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.binder.controller.ChatController;
import app.binder.BinderActions;
import app.binder.support.SharedCache;
import app.branding.OrgBranding;
import app.flags.FlagManager;
import app.feed.CoreManager;
import app.chat.settings.ChatConfig;
import app.mention.MentionSuggestionAdapter;
import app.share.ShareManager;
import app.dialog.PermissionHelper;
import app.pdf.form.DecoratedFeed;
import dialog.AlertDialogBuilder;

/**
 * Chat screen for one binder. It drives the message list, input bar, emoji panel, banners and
 * audio playback, and forwards user actions to the presenter.
 */
public class ChatFragment extends BaseFragment3<ChatView>
                          implements ChatListView,
                                     View.OnClickListener,
                                     View.OnFocusChangeListener,
                                     ChatListViewAdapter.ItemActionListener,
                                     View.OnTouchListener,
                                     AudioPlaybackController.PlaybackListener,
                                     EmojiGridFragment.OnEmojiSelectedListener,
                                     EmojiPagerFragment.OnBackspaceListener, 
                                     ChatStatusHolder.ActionListener,
                                     ChatStatusPanel.StatusListener
{
    public void setDelegate(BinderActions delegate) {
        Log.i("ChatFragment", "setDelegate delegate={}",delegate);
        this.delegate = delegate;
    }

    private BinderActions delegate;
    private ChatController chatController;
    private UserBinder binder;
    private ListView messageList;
    private ChatFeedAdapter messageAdapter;
    private EmojiconAutoMentionedTextView messageInput;
    private Button sendButton;
    private TextView bannerText;
    private LinearLayout inputBar;
    private LinearLayout bannerLayout;
    private PingUserAlertsManager actionMenu;
    private AudioPlaybackController feedMenuHelper;
    private MXActionBanner actionBanner;
    private STTViewHelper sttHelper;
    private CheckableImageButton emojiButton;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout emojiPanel;
    private MaterialButton expandButton;
    private com.belrazo.mepsdk.meetflow.RadioListAdapter sessionHelper;
    private UnreadViewModel chatViewModel;
    private BinderInviteViewModel feedViewModel;
    private ChatStatusHolder actionHandler;

    private Handler uiHandler;
    private boolean dragging;
    private boolean isRecording;
    private Button actionButton2;
    private MentionSuggestionAdapter autoCompleteAdapter;
    private AlertDialogFragment dialogFragment;
    private ChatActionReceiver broadcastReceiver;
    private View emptyView2;
    private View anchorView;
    private View emptyView;
    private ContextThemeWrapper themedContext;
    private ChatStatusPanel acdHelper;
    private ViewGroup bottomContainer;
    private Map<BoardUser, Long> lastReadTimes = new HashMap<BoardUser, Long>();
    private int mOption = 2;
    private BinderFeed selectedItem = null;
    private String pendingRequestCode = null;
    private String mInitMessage;
    private ChatConfig binderPermission;
    private int unreadCount = 0;
    private boolean isToolbarEnabled = true;
    private boolean isLocked = false;
    private boolean acdVisible = false;
    private BinderFeed pendingFeed = null;

    @Override
    public void showRecipients(List<String> list, boolean  canUseAll) {
        // ACD binders neither store the items nor update the banner count.
        if(binder.isAcd())
            return;
        StringBuffer recipientIds = new StringBuffer();
        // Each id is followed by a comma, including the last one. [a, b] is stored as "a,b,".
        for(String id: list)
            recipientIds.append(id + ",");
        if((Boolean) PreferenceUtil.getPreference(getContext(), "key_actions_binder_bar_is_hide" + binder.getBoardId(), false)){

            String actionsBinderBar = (String) PreferenceUtil.getPreference(getContext(), "key_actions_binder_bar" + binder.getBoardId(), "");
            // String.split drops trailing empty strings, so the trailing comma written by the loop
            // above adds no empty entry. "a,b," reads back as [a, b].
            List<String> oldList = Arrays.asList(actionsBinderBar.split(","));
            // The new list is stored before the comparison, so every call replaces the saved items
            // whether or not the bar is shown again.
            PreferenceUtil.putPreference(getContext(), "key_actions_binder_bar" + binder.getBoardId(), recipientIds);
            // The bar stays hidden unless the items grew, all may be used, or the first items arrived.
            if(!(list.containsAll(oldList) && !list.equals(oldList)) && !canUseAll && (TextUtils.isEmpty(recipientIds) || !TextUtils.isEmpty(actionsBinderBar))) {
                list.clear();
            }else{
                // The bar is shown again, so the hide flag for this board is reset.
                PreferenceUtil.putPreference(getContext(), "key_actions_binder_bar_is_hide" + binder.getBoardId(), false);
            }
        }else PreferenceUtil.putPreference(getContext(), "key_actions_binder_bar" + binder.getBoardId(), recipientIds);
        if(null != actionBanner)
            actionBanner.setActionItemsNum(list.size());
    }

    /**
     * Returns true when back was consumed. The selected toolbar is closed first, then a checked
     * emoji panel. Each is toggled off through its own click handler.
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

    @Override
    public void showRetry() {
        refreshLayout.setRefreshing(false);
        // The list is laid out again one second after the refresh indicator stops.
        messageList.postDelayed(() -> onLayoutChanged(), 1000);
        showFilter(pendingFeed, false);
    }

    public void openFilePicker() {
        FragmentActivity ctx = getActivity();
        // Nothing happens once the fragment is detached.
        if (ctx == null)
            return;
        PermissionHelper.PermissionCallback filePicker = (code) -> showForwardDialog(code);
        PermissionRequester.request(ctx, 20160, filePicker);
    }

    @Override
    public void onPlaybackUpdated(DecoratedFeed history) {
        MediaItemHolder holder;
        if (messageList != null && messageAdapter != null && history.getFeed() != null) {
            // List positions count header views while the adapter does not, so one header is added
            // back. Feed position 10 with one header is list position 11; with first visible
            // position 8 it is child 3.
            int position = messageAdapter.getPositionById(history.getFeed().getId());
            if (messageList.getHeaderViewsCount() > 0) {
                position++;
            }
            // Only visible rows have a child view; other rows get their state when they are next
            // bound.
            if (position >= messageList.getFirstVisiblePosition() && position <= messageList.getLastVisiblePosition()) {
                ChatListViewAdapter.ViewHolder tag = (ChatListViewAdapter.ViewHolder) messageList
                        .getChildAt(position - messageList.getFirstVisiblePosition()).getTag(ViewIds.tag_view_holder);
                holder = tag != null ? tag.mediaHolder : null;
            } else {
                holder = null;
            }
        } else {
            holder = null;
        }
        // Rows are recycled, so the holder is rebound only while its play icon is still tagged
        // with this same history object.
        if (holder != null && holder.playIcon.getTag() == history && history.getFeed() != null) {
            holder.bind(history);
        }
    }

    @Override
    public void showActionSheet(View anchor){
        if(null != chatController && null != chatController.getBinderListener()){
            UserBinderVO vo = (UserBinderVO) Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
            // The fragment is attached to the anchor as its tag so the listener can reach it.
            anchor.setTag(ChatFragment.this);
            chatController.getBinderListener().onShowActions(anchor , vo.toUserBinder() );
        }
    }

    @Override
    public void showSelection(List<String> RecipientIds, List<BoardUser> recipientList){
        // Created once, on first use, and then reused.
        if (actionMenu == null) {
            actionMenu = new PingUserAlertsManager(getActivity(), anchorView);
        }
        actionMenu.checkIfNeedShowAlert(binder, RecipientIds, recipientList, (limit)->checkFileCountLimit(recipientList, limit),false);
    }

    @Override
    public void showErrorMessage(int errorCode, String msg) {
        // The toast is shown only when the presenter reports that the action cannot be performed.
        if (presenter != null && !((ChatView)presenter).canPerformAction(errorCode, msg)) {
            UiUtils.showLongToast(ApplicationDelegate.getContext(), StringRes.error_action_failed);
        }
    }

    @Override
    public void showError(int errorCode, boolean need_show,String oid) {
        Log.d("ChatFragment", "showError: errorCode={}", Integer.valueOf(errorCode));
        showConfirmDialog(errorCode, need_show, oid );
    }
    
    @Override
    public void onEmojiSelected(Emojicon emojicon) {
        if (messageInput != null) {
            EmojiPagerFragment.insertEmoji(messageInput, emojicon);
        }
    }

    @Override
    public void notifyItemsDeleted(List<BinderFeed> feeds) {
        Log.i("ChatFragment", "notifyItemsDeleted {}", feeds);
        if(this.messageAdapter == null)
            return;
        if (feeds != null && !feeds.isEmpty()) {
            for(final BinderFeed feed : feeds) {
                // If a deleted item is the one playing, the busy state is cleared before the item
                // is removed.
                if (feedMenuHelper != null && feedMenuHelper.isPlayingItem(feed)) {
                    hideBusyState();
                }
                messageAdapter.removeFeed(feed);
            }
            // The list is refreshed once, after all removals.
            messageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setBusy(boolean show) {
        SnackbarUtils.showSnackbarFromResId(rootView, show ? StringRes.status_busy : StringRes.status_not_busy, 0);
    }

    @Override
    public Context getContext() {
        // Before onCreateView this is the plain host context; afterwards it is the themed wrapper.
        if (this.themedContext != null) {
            return themedContext;
        }
        return super.getContext();
    }
    @Override
    public void setTitleCount(int errorCode) {
        hideProgress();
        final AlertDialogBuilder builder = new AlertDialogBuilder(this.requireContext());
        // This code gets a confirm dialog; every other code shows the logout alert.
        if(errorCode == 3000){
            builder.setTitle(StringRes.dialog_error_title).setMessage(StringRes.dialog_error_message);
            builder.setNegativeButton(StringRes.dialog_cancel,  null)
                    .setPositiveButton(StringRes.dialog_confirm, (di,wich)->onDialogDismiss(di,wich)).show();
        }else {
            AndroidUtils.showLogoutAlert(this.requireContext(), null);
        }
    }

    @Override
    public void onItemUpdated(BinderInteractor.ItemUpdate changed) {
        final ChatListViewAdapter adapter = (ChatListViewAdapter)messageAdapter;
        if (adapter != null) {
            adapter.onUserEnterBinder(changed);
        }
    }
    @Override
    public void showAlert(int titleRes, String channelName, boolean notifyAll) {
        AndroidUtils.showConfirmationDialog(this.requireContext(), titleRes, (di, wich) -> onClearConfirmed(notifyAll, di, wich));
    }
    
    @Override
    public void updateBinder(UserBinder updated, boolean shouldLaunchChat)
    {
        UiUtils.showShortToast(ApplicationDelegate.getContext(), StringRes.toast_binder_updated);
        // When a chat is launched, only the toast is shown. Otherwise the chat observer is
        // preferred, and the delegate is used only when the feature flag is enabled.
        if (!shouldLaunchChat){
            if(null != chatController && null != chatController.getChatObserver())
                chatController.getChatObserver().onChatUpdated(new ChatImpl(updated));
            else if(null !=delegate && FlagManager.getInstance().isEnabled(ChatFeature.SHOW_USER_BINDER)){
                delegate.showUserBinder(updated);
            }
        }
    }
    @Override
    public void showTitle(String title) {
        if (!TextUtils.isEmpty(title)){
            URL serverUrl = null;
            try {
                serverUrl = new URL(title);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            UiUtils.openUrl(getActivity(),serverUrl);
        }
    }

    @Override
    public void showMessage(int errorCode, String msg) {
        if (presenter != null && !((ChatView)presenter).canPerformAction(errorCode, msg)) {
            UiUtils.showLongToast(ApplicationDelegate.getContext(), StringRes.error_request_failed);
        }
    }
    @Override
    public void sendInitMessage() {
        Log.d("ChatFragment", "sendInitMessage: ");
        // The message is only sent while connected and is cleared afterwards, so it goes out once.
        // If not connected, it is kept for a later call.
        if (!TextUtils.isEmpty(mInitMessage) && CoreManager.getInstance().getBinderManager().isConnected()) {
            Log.d("ChatFragment", "refreshSendChatUI: send init message");
            sendText(mInitMessage, false);
            mInitMessage = null;
        }
    }

    public void setToolbarVisible(boolean visible) {
        isToolbarEnabled = visible;
        if(sendButton != null)
            sendButton.setVisibility(canShowEmptyHint()? View.VISIBLE : View.GONE);
    }
    @Override
    public void showPermissionRequest() {
        if (messageList != null && messageAdapter != null)
            messageList.smoothScrollToPosition(getListItemCount() - 1);
    }
    @Override
    public void hideSoftKeyboard() {
        UiUtils.showShortToast(ApplicationDelegate.getContext(),StringRes.toast_notice);
    }
    @Override
    public void showProgressDialog() {
        Intent intent = new Intent("com.belrazo.action.SHOW_UNARCHIVED_TEXT");
        LocalBroadcastManager.getInstance(this.requireContext()).sendBroadcast(intent);
    }

    @Override
    public void showItemAt(final BoardUser author, long createdTime) {
        // Nothing is posted for the current user or when the presenter reports read-only.
        if (author == null || author.isMyself()) {
            return;
        }
        if(null != presenter && ((ChatView)presenter).isReadOnly3())
            return;
        final List<BoardUser> users = new ArrayList<BoardUser>();
        users.add(author);
        // The author is passed as a one-element list, and the feed time is sent along in the
        // message data.
        Message msg = uiHandler.obtainMessage(1, 2, 0, users);
        Bundle data = new Bundle();
        data.putLong("chat_feed_timestamp", createdTime);
        msg.setData(data);
        uiHandler.sendMessage(msg);
    }

    @Override
    public void showNoResults() {
        if (this.emptyView2 != null) {
            this.emptyView2.setVisibility(View.GONE);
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 141:
                if (resultCode == Activity.RESULT_OK) {
                    if(actionHandler != null) {
                        // A success flag in the result becomes 200; anything else becomes 0.
                        actionHandler.setResultCode(data.getBooleanExtra("isSuccess", false) ? 200 : 0);
                        actionHandler.refresh();
                    }
                }
                break;
            case 144:
                if(resultCode == Activity.RESULT_OK){
                    final Button anchor = null != actionHandler ? actionHandler.actionButton : null;
                    // An empty reason is treated the same as none, and null is passed on.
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
        if(v.getId() == ViewIds.et_message && hasFocus){
            // Posted so the scroll runs after the focus change has been handled.
            messageList.post(() -> scrollToLastPosition());
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.btn_cancel) { // Cancel Button
            clearSelection();
        } else if (id == ViewIds.btn_send) { // Send Button
            String text = "";
            if (messageInput != null) {
                text = messageInput.getText().toString();
            }
            // Empty or whitespace-only input is ignored.
            if (TextUtils.isEmpty(text.trim())) {
                return;
            }
            // If the text still equals the pending code, nothing was typed beyond it, so the
            // selection is cancelled instead of sending.
            if (messageInput != null && TextUtils.equals(text, pendingRequestCode)) {
                clearSelection();
                return;
            }

            // Sends a message.
            sendText(null, true);

            // After sending, the selection, recording mode and input bar are reset and the
            // keyboard is closed.
            selectedItem = null;
            pendingRequestCode = null;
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
        }else if(id == ViewIds.et_message) {
            // Tapping the input closes the emoji panel so the panel and the keyboard are not shown
            // together.
            if(null != emojiPanel && null != emojiButton && emojiButton.isChecked()){
                emojiButton.setChecked(false);
                emojiPanel.setVisibility(View.GONE);
            }
            if(sendButton.isSelected()) {
                this.inputBar.setVisibility(View.GONE);
            }
            updateRecordButton(false);
        }else if( id == ViewIds.btn_clear_history){
            showClearHistoryDialog();

        }else if( id == ViewIds.btn_close_banner){
            if(bannerLayout != null)
                bannerLayout.setVisibility(View.GONE);
            // Closing the banner also disables input and hides the header.
            presenter.setInputEnabled(false);
            setHeaderVisible(false);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("ChatFragment", "onCreate()");
        super.onCreate(savedInstanceState);

        PingUserAlertsManager.cacheValue = "";
        this.presenter = new ChatPresenterImpl();
        // The binder is read from the arguments and handed to the presenter before anything else
        // uses it.
        this.binder = getUserBinderArgument();
        ((ChatView)this.presenter).initBinder(binder);
        BinderEntity entity = new BinderEntity();
        entity.setObjectId(binder.getBoardId());
        ChatViewModelFactory factory = new ChatViewModelFactory(UnreadViewModel.getInstance(entity));
        // The view model is scoped to the activity and shared through the factory, so the unread
        // count is reset to 0 for every fragment that opens this binder.
        chatViewModel = new ViewModelProvider(requireActivity(), factory).get(UnreadViewModel.class);
        chatViewModel.acquire();
        chatViewModel.getUnreadCountLiveData().setValue(0);

        // After recreation only the option is restored. The initial message is read only on first
        // creation, so it is not sent again.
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

        // The controller can be missing here; onCreateView looks it up again.
        chatController = (ChatController) SharedCache.getInstance().get(getBinderId(), "ChatController");
        if(null != chatController){
            binderPermission = chatController.getConfig();
        }
        // A feed argument takes precedence over a sequence pair. Only when neither is given does
        // the binder's unread count apply.
        if (super.getArguments().containsKey("BinderFeedVO")){
            pendingFeed = ((BinderFeedVO) Parcels.unwrap(super.getArguments().getParcelable("BinderFeedVO"))).toBinderFeed();
            ((ChatView)presenter).updateTimestamp(null, pendingFeed.getFeedSequence());
        }else if ( super.getArguments().containsKey("sequence_type") && super.getArguments().containsKey("entity_sequence")) {
            String sequenceType = super.getArguments().getString("sequence_type");
            long timestamp = super.getArguments().getLong("entity_sequence");
            ((ChatView)presenter).updateTimestamp(sequenceType, timestamp);
        } else {
            unreadCount = getUserBinderArgument().getFeedUnreadCount();
        }
        /* Register EventBus */
        EventBus.getDefault().register(this);

        feedViewModel = new ViewModelProvider(this, SignViewModelFactory.getOrCreateInstance(ApplicationDelegate.getInstance().getApplication())).get(BinderInviteViewModel.class);
        feedViewModel.loadBinder(binder.getBoardId());

        Log.d("ChatFragment", "onCreate() done");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (chatController == null) {
            chatController = (ChatController) SharedCache.getInstance().get(getBinderId(), "ChatController");
            if (chatController != null) {
                binderPermission = chatController.getConfig();
            }
        }
        // After this point getContext returns the branded theme wrapper. The cloned inflater makes
        // the layout pick up that theme.
        themedContext = new ContextThemeWrapper(super.getContext(), OrgBranding.getInstance().getThemeRes(super.getContext()));
        inflater = inflater.cloneInContext(themedContext);

        final int layout = LayoutRes.fragment_chat;

        rootView = inflater.inflate(layout, container, false);

        // Inflated without a parent, so it has no layout params until it is attached somewhere.
        emptyView = inflater.inflate(LayoutRes.layout_chat_empty, null);
        emptyView2 = emptyView.findViewById(ViewIds.empty_hint);
        return rootView;
    }



    @Override
    public void onDestroy() {
        // The adapter's views are released before it is cleaned up and dropped.
        if (messageAdapter != null) {
            ImageRecycler.releaseViews(messageAdapter);
            messageAdapter.cleanup();
            messageAdapter.destroy();
            messageAdapter = null;
        }
        pendingFeed = null;

        ShareManager.getInstance().release();

        if (feedMenuHelper != null) {
            feedMenuHelper.release();
            feedMenuHelper = null;
        }

        // Pending handler messages are dropped so none runs after the fragment is destroyed.
        synchronized (this) {
            if (uiHandler != null) {
                uiHandler.removeCallbacksAndMessages(null);
            }

            if (lastReadTimes != null) {
                lastReadTimes.clear();
            }
        }
        dialogFragment = null;
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);

        if (acdHelper != null) {
            acdHelper.registerListener();
        }

        if (sttHelper != null) {
            sttHelper.destroy();
            sttHelper = null;
        }

        LocalBroadcastManager.getInstance(this.requireContext()).unregisterReceiver(broadcastReceiver);

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The presenter is told whether there were unread feeds before the view goes away.
        if (presenter != null) {
            if (binder != null)
                ((ChatView)presenter).setEmptyViewVisible(binder.getFirstUnreadFeedTimestamp() > 0);
        }

        ApplicationDelegate.getInstance().getState().removeListener(stateCallback);

        if (acdHelper != null) {
            acdHelper.unbind();
        }
        super.onDestroyView();
        if (timerHandler != null) {
            timerHandler.removeMessages(2);
        }
        // The draft is saved after the view hierarchy is torn down.
        saveDraft();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Auto-scroll is off while paused; onResume turns it back on.
        if (presenter != null) {
            ((ChatView)presenter).setAutoScroll(false);
        }

        if (feedMenuHelper != null && feedMenuHelper.isPaused()) {
            hideBusyState();
        }

        // A recording in progress is discarded when the fragment leaves the foreground, together
        // with its pending timer message.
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
            ((ChatView)presenter).setAutoScroll(true);
        }

        Log.d("ChatFragment", "onResume()");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(sendButton != null)
            outState.putBoolean("ToolbarState", sendButton.isSelected());
        // Restored in onCreate with the same default of 2.
        outState.putInt("chat_option", mOption);
        super.onSaveInstanceState(outState);
    }
    @Override
    public void onStart() {
        super.onStart();
        // Observers use the fragment as lifecycle owner, so they stop receiving updates when it is
        // destroyed.
        feedViewModel.getInviteStateLiveData().observe(this, result->onSttStateChanged(result));
        feedViewModel.getCreatedMembersLiveData().observe(this, f->removeItems(f));

    }
}
