package com.belrazo.mepsdk.chat3;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.belrazo.binder.model.entity.Base;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.WorkflowStep;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.model.ChatImpl;
import com.belrazo.mepsdk.chat2.ChatWrapper;
import com.belrazo.mepsdk.user.UserContactAdapter;
import com.belrazo.mepsdk.page.ContactDetailFragment;
import com.belrazo.mepsdk.meet.MeetItem;
import com.belrazo.mepsdk.util2.BinderActionUtil;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.ContactVCardUtils;
import com.belrazo.util.Log;

import ezvcard.VCard;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.parceler.Parcels;

import app.ApplicationDelegate;
import app.feed2.AudioPlaybackController;
import app.meet.start.CallStarter;
import app.livechat.MEPClientDelegate;
import app.binder.controller.ChatController;
import app.feed.CoreManager;
import emoji.EmojiGridFragment;
import emoji.EmojiPagerFragment;
import extension.ChatExtension;
import app.pdf.form.DecoratedFeed;
import app.flags.FlagManager;
import app.binder.list2.ForwardBinderFragment;
import members.MemberActionListener;
import app.ui.BaseFragment3;
import app.resources.ChatCallbacks;
import app.resources.ChatFeature;
import app.resources.LayoutRes;
import app.resources.MepClient;
import app.resources.StringRes;
import app.resources.ViewIds;
import session.BinderSession;
import app.share.ShareManager;

public class ChatFragment extends BaseFragment3<ChatView>
		implements ChatListView, View.OnClickListener, View.OnFocusChangeListener, ChatListViewAdapter.ItemActionListener, View.OnTouchListener, AudioPlaybackController.PlaybackListener, EmojiGridFragment.OnEmojiSelectedListener, EmojiPagerFragment.OnBackspaceListener, ChatStatusHolder.ActionListener, ChatStatusPanel.StatusListener {
    private AlertDialogFragment dialogFragment;

    /**
     * Selects how openFeedPage and the related open methods present a feed.
     */
    private enum PageType {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE
    };

	private BinderFeed selectedItem = null;
    private UnreadViewModel chatViewModel;
    private SwipeRefreshLayout refreshLayout;
	private ListView messageList;
	private EmojiconAutoMentionedTextView messageInput;
	private TextView recordingTimeView;
    private LinearLayout bannerLayout;
    private TextView newMessageText;
    private View footerView;
    private View headerView;
    private View bottomPanel;
    private View loadingView;
    private View emptyView;

    private ChatStatusHolder actionHandler;
    private ChatStatusPanel acdHelper;
    private ChatController chatController;
    private ChatFeedAdapter messageAdapter;
    private UserBinder binder;
    private MemberActionListener memberListener;
    private ChatExtension chatExtension;

    private boolean acdVisible = false;
    private Map<BoardUser, Long> lastReadTimes = new HashMap<>();
    private boolean initialized = false;
    private BinderFeed pendingFeed = null;
    private boolean pendingScroll = false;

    @Override
    public void hideLoading() {
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setRefreshEnabled(boolean enabled){
        if(chatViewModel != null) {
            chatViewModel.setEnabled(enabled);
        }
    }

    public void checkOpenIn() {
        if (isDetached()) {
            return;
        }
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Shared text takes precedence over a shared binder. Each extra is removed once used, so a
        // later call does not apply it twice. Arguments must be present.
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
                // The binder is opened only from the permission callback, with the permission
                // result passed along.
                PermissionHelper.requestPermissions(activity, 20150, permission -> ChatFragment.this.openBinder(binderFinal, permission));
            }
        } else {
            messageInput.setText(text);
            getArguments().remove("extra_open_in_share_text");
        }
    }

    @Override
    public void showSearchResults(List<BinderFeed> results, boolean isTopSearch, boolean canBottomLoad) {
        // An empty or null result still has to stop the pull-to-refresh spinner, or it would keep
        // spinning.
        if(results == null || results.isEmpty()){
            refreshLayout.setRefreshing(false);
            return;
        }
        // With prevCount taken before the prepend, the selection below lands on the row that was
        // first before the load. For example, 20 rows plus 15 prepended gives 35, so selection 15
        // keeps the same message in view.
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
                        // Posted so the scroll runs after the list has laid out the prepended
                        // rows. If no new-message line is found yet, pendingScroll stays set so a
                        // later top load can try again.
                        messageList.post(()->scrollToPosition(pos));
                    } else {
                        presenter.setToolbarState(true, null, false);
                    }
                } else {
                    messageList.setSelection(messageList.getCount() - prevCount);
                }
            } else {
                // The list is nudged up one pixel before appending only when no further bottom
                // loads are possible.
                if(!canBottomLoad) {
                    messageList.scrollListBy(-1);
                }
                messageAdapter.appendFeeds(results);
                messageAdapter.notifyDataSetChanged();
            }
        }
    }

    protected boolean canEditTodo3(Task binderTodo) {
        if (binderTodo == null) {
            return false;
        }
        Log.d("ChatFragment", "canEditTodo() binderTodo={}, isCompleted={}", binderTodo, binderTodo.isCompleted());
        // Status 10 counts as the user's own payment task only while ACD is blocked. Such a task
        // is never editable.
        boolean isMyPaymentTask = MyProfileInteractorImpl.getInstance().getSettings().isAcdBlocked() && binderTodo.getCompletionStatus() == 10;
        // True only for a completed task, with the presenter ready and the task not excluded
        // above.
        return binderTodo.isCompleted() && isPresenterReady() && !isMyPaymentTask;
    }

    public void openMeetFromFeed(BinderFeed feed, int action) {
        if (feed == null) {
            return;
        }
        BinderObject binderObject = feed.getBinderObject();
        if (binderObject == null) {
            return;
        }
        Base baseObject = binderObject.getBaseObject();
        // Only feeds whose base object is a UserBinder open meeting details. A null view is passed
        // to the listener.
        if (baseObject instanceof UserBinder) {
            if (chatController != null && chatController.getMeetDetailsListener() != null) {
                MeetItem item = new MeetItem((UserBinder) baseObject);
                item.setAction(action);
                chatController.getMeetDetailsListener().onClick(null, item);
            }
        }
    }

    public void forwardTodo(Task todo) {
        if (todo == null || presenter == null) {
            return;
        }
        ((ChatView) presenter).showPage(todo);
        Bundle bundle = new Bundle();
        // Options for the forward picker. The current binder and flow conversations are hidden,
        // and creating a binder depends on the CREATE_BINDER flag.
        boolean flag = FlagManager.getInstance().isEnabled(ChatFeature.CREATE_BINDER);
        bundle.putInt("page_choice_mode", 1);
        bundle.putBoolean("show_create_binder", flag);
        bundle.putBoolean("show_flow_conversation", false);
        bundle.putBoolean("show_current_binder", false);
        bundle.putInt("action_id", 115);

        UiUtils.startStackActivityWithArg(getActivity(), Navigator.getActivityClass(8), ForwardBinderFragment.class.getName(), bundle, "forward_binder_fragment");
    }

    @Override
    public void showAttachmentPreview(Document2 file, List<BinderPage> pages, String originalEmail, String to, String cc) {
        // Sharing goes ahead only when canShareWith returns false. The share manager is released
        // before it is given this session and activity.
        if(presenter != null && !((ChatView)presenter).canShareWith(originalEmail, to, cc)){
            ShareManager.getInstance().release();
            ShareManager.getInstance().setSession((BinderSession) presenter);
            ShareManager.getInstance().setActivity(getActivity());
            BinderFileUtil.shareEntity((BinderSession) presenter, file, originalEmail);
        }
    }

    @Override
    public void onTimeSelected(long result) {
        if(presenter != null) {
            ((ChatView) presenter).onTimeSelected(result);
        }
    }

    @Override
    public void setPendingFeed(BinderFeed feed) {
        pendingFeed = feed;
    }

    @Override
    public void setMemberOnline(BinderEntity entity, boolean online) {
        if(entity != null) {
            if(footerView != null) {
                footerView.setVisibility(entity.isAcd() ? View.VISIBLE : View.GONE);
            }
            if(!entity.isAcd()) {
                return;
            }
            if (!presenter.hasPendingUpload()) {
                // The header is added at most once, and the inflated view is kept for reuse. An
                // entity that is not ACD returns early and skips the status panel and progress
                // update.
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
        // Reached with a null entity too, so the status panel receives null in that case.
        if(acdHelper != null) {
            acdHelper.updateStatus(entity, online);
        }

        if(presenter != null) {
            ((ChatView) presenter).showProgress();
        }
    }

    @Override
    public void onBackspace(android.view.View view) {
        if(messageInput != null){
            EmojiPagerFragment.deleteBackward(messageInput);
        }
    }

    /**
     * feed must not be null; its id is read before any check.
     */
    public void updateFeedProgress(BinderFeed feed) {
        ProgressBar progressBar = null;
        if (messageList != null && messageAdapter != null) {
            int pos;
            pos = messageAdapter.findPositionById(feed.getId());
            if (pos >= messageList.getFirstVisiblePosition()
                    && pos <= messageList.getLastVisiblePosition()) {
                // Child views are indexed from the first visible row, not from the adapter start.
                // For example, feed position 12 with row 10 first visible gives child 2. Feeds
                // outside the visible range get no update.
                int i = pos - messageList.getFirstVisiblePosition();
                ChatListViewAdapter.ViewHolder holder = (ChatListViewAdapter.ViewHolder) messageList.getChildAt(i).getTag(ViewIds.tag_data);
                if (holder != null) {
                    progressBar = holder.downloadProgress;
                }
            }
        }

        if(progressBar != null){
            // Rows are recycled, so the progress bar is updated only if its tag still holds this
            // exact feed instance.
            if(((DecoratedFeed)progressBar.getTag()).getFeed() == feed){
                progressBar.setProgress((int)feed.getProgressPercent());
            }
        }
    }

    @Override
    public void showItems(List<BinderFeed> feeds) {
        Log.i("ChatFragment", "notifyItemsUpdated {}", feeds);
        if(messageAdapter == null){
            return;
        }

        boolean updated = false;

        for(BinderFeed feed:feeds){
            // A dialog opened for an item is dismissed once a server copy of that same object and
            // item arrives. The loop keeps going, so the remaining feeds are still classified.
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

        // The adapter is reset only when at least one feed needs more than a progress update. This
        // avoids a full redraw for every upload tick.
        if(updated) {
            messageAdapter.resetDecoratedFeeds(feeds);
            if(messageAdapter.hadOfflineFeeds){
                messageAdapter.removeHiddenFeeds();
            }
            messageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void clearInput() {
        setBusy(false);
        updateInputPanel();
    }

    @Override
    public void setSendEnabled(boolean acdVisible) {
        if(bannerLayout != null) {
            bannerLayout.setVisibility(binder.isAcd() && acdVisible ? View.VISIBLE : View.GONE);
            updateRecordButton(binder.isAcd() && acdVisible);
        }
        if (acdVisible) {
            // When blocked, the title is the default string and the subtitle is the "enabled" one.
            // Otherwise the title carries the current display name.
            boolean acdIsBlocked = MyProfileInteractorImpl.getInstance().getSettings().isAcdBlocked();
            if (recordingTimeView != null) {
                String title;
                if (!acdIsBlocked) {
                    title = ApplicationDelegate.getStringWithArgs(StringRes.subtitleWithName,
                            CoreManager.getInstance().getUserManager().getSyncManager().getDisplayName());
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

    @Override
    public boolean isMenuOpen() {
        // Returns true when the list has no children, when the adapter or list is missing, or when
        // the last visible child is the empty view.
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

    public void showDescriptionEditor(String defaultText) {
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        Fragment prev = getParentFragmentManager().findFragmentByTag("descriptionEditor");
        // Any editor already shown under the same tag is removed first, so only one is open. It
        // goes on the back stack so Back closes it.
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        DescriptionDialogFragment editor = DescriptionDialogFragment.newInstance(defaultText);
        editor.setListener(presenter);
        editor.show(ft, "descriptionEditor");
    }

    @Override
    public void showNoNetwork() {
        if(messageAdapter != null){
            if(presenter.isReadOnly3()){
                messageAdapter.removeHiddenFeeds();
            }
            messageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showBinderDetails(UserBinder binder, boolean voice) {
        if(actionHandler != null){
            // The progress value is 200 for voice and 0 otherwise. The views are refreshed after
            // it is set.
            actionHandler.setProgress(voice ? 200 : 0);
            actionHandler.updateViews();
        }
    }

    @Override
    public void showRenameDialog(BinderFeed feed, String originalEmail, String toStr, String ccStr) {
        if(presenter != null && !((ChatView)presenter).canShareWith(originalEmail, toStr, ccStr)){
            ShareManager.getInstance().release();
            ShareManager.getInstance().setSession((BinderSession) presenter);
            ShareManager.getInstance().setActivity(getActivity());
            ShareManager.getInstance().setItem(feed.getResource());
            ShareManager.getInstance().showShareOptions(!feed.isMeetFeed(), false, originalEmail, 2);
        }
    }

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
                showContainerMenu(feedItem, view);
                break;
            case EDIT_PAGE:
                openFeedPage(feedItem.getFeed(), PageType.EDIT_PAGE);
                break;
            case EMAIL_RESOURCE:
                // For the email resource actions, param must be an Integer index.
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
                    // Relies on the arguments holding a wrapped "UserBinderVO".
                    UserBinderVO binderVO = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
                    memberListener.onAddMembers(binderVO.toUserBinder().getMembers());
                }
                break;
            case BEGINNING_EMAIL_TO_BINDER:
                if (presenter != null) {
                    ((ChatView) presenter).emailToBinder();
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
                        // With a meet listener set, the listener handles the join. The early
                        // return also skips hiding the soft keyboard at the end.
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
                // Button data travels in view tags. Only account-link and postback buttons are
                // acted on; other types are ignored.
                String buttonType = (String) view.getTag(ViewIds.tag_button_type);
                String resValue = (String) view.getTag(ViewIds.tag_data);
                String postBackName = (String) view.getTag(ViewIds.tag_postback_name);
                String url = (String) view.getTag(ViewIds.tag_url);
                if ("bot_account_link".equals(buttonType)) {
                    if(presenter != null){
                        ((ChatView)presenter).linkBotAccount(feedItem.getFeed());
                    }
                } else if ("bot_postback".equals(buttonType)) {
                    if(presenter != null) {
                        ((ChatView) presenter).sendBotPostback(feedItem.getFeed(), postBackName, resValue, url, ApplicationDelegate.getInstance().getCurrentUser());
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
                // Guest owners get no call action. Otherwise the first available handler wins, in
                // this order: user-add listener, chat action listener, user-binder listener, then
                // the missed-call dialog if meetings are enabled.
                if(feedItem.getFeed().getOwner().isGuest()){
                    return;
                }
                // Assumes a missed-call feed always carries a meet.
                BoardUser user = feedItem.getFeed().getMeet().getBoardItem();
                if(chatController != null && chatController.getUserAddListener() != null){
                    chatController.getUserAddListener().onClick(view, new UserContactAdapter(user));
                    break;
                }
                ChatCallbacks.UserRemovedListener listener = ((MEPClientDelegate)MepClient.getClientDelegate()).getChatActionListener();
                if (listener != null) {
                    Log.d("ChatFragment", "notify call button listener from missed call feed");
                    ChatWrapper wrapper = new ChatWrapper(new ChatImpl(binder));
                    listener.onAction(wrapper, null);
                    return;
                }
                ChatCallbacks.UserAddedListener tapMeetNowListener = ((MEPClientDelegate)MepClient.getClientDelegate()).getUserBinderListener();
                if(tapMeetNowListener != null){
                    Log.d("ChatFragment", "notify tap meet now listener from missed call feed");
                    tapMeetNowListener.onAction(new ChatWrapper(new ChatImpl(binder)), null);
                    return;
                }
                if (CoreManager.getInstance().getBinderManager().isMeetEnabled()) {
                    showMissedCallDialog(user);
                }
                break;
            case WORKFLOW_STEP:
                BinderFeed feed = feedItem.getFeed();
                WorkflowStep step = feed.getWorkflowStep();
                // A visible step only shows its info dialog. A hidden step that is deleted does
                // nothing.
                if(step.isVisible()) {
                    showPageInfoDialog(feed);
                } else {
                    Base baseObject = step.getBaseObject();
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
        // Every action that does not return early ends by hiding the soft keyboard.
        UiUtils.hideSoftInputView(getActivity(), messageInput);
    }

    @Override
    public void onPlaybackFinished(DecoratedFeed feed) {
        Log.i("ChatFragment", "onPlayCompleted: feed={}");
        handleSelectedItem(feed);
    }
}
