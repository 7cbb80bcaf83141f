package com.belrazo.mepsdk.chat3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import app.ApplicationDelegate;
import app.BroadcastActions;
import app.binder.controller.ChatController;
import app.feed.AclManager;
import app.feed.CoreManager;
import app.feed.model.FeedAction;
import app.feed2.AudioPlaybackController;
import app.mention.MentionSuggestionAdapter;
import app.pdf.form.DecoratedFeed;
import app.resources.LayoutRes;
import app.resources.PluralRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment3;
import app.ui2.TimerDialog;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.chat.STTViewHelper;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.meetflow.RadioListAdapter;
import com.belrazo.mepsdk.util2.BinderMemberListHelper;
import com.belrazo.mepsdk.util2.SnackbarUtils;
import com.belrazo.util.Log;
import emoji.EmojiGridFragment;
import emoji.EmojiPagerFragment;
import org.greenrobot.eventbus.Subscribe;
import java.util.ArrayList;
import java.util.List;

/**
 * A chat fragment to see all the posts and chat messages in the current binder
 */
public class ChatFragment extends BaseFragment3<ChatView>
        implements ChatListView,
        View.OnClickListener,
        View.OnFocusChangeListener,
        ChatListViewAdapter.ItemActionListener, View.OnTouchListener,
        AudioPlaybackController.PlaybackListener, EmojiGridFragment.OnEmojiSelectedListener,
        EmojiPagerFragment.OnBackspaceListener,
        ChatStatusHolder.ActionListener, ChatStatusPanel.StatusListener {

    private static final String TAG = "ChatFragment";

    private enum PageType {
        NORMAL_PAGE,
        COMMENT_PAGE,
        ANNOTATE_PAGE,
        RECORDING_PAGE,
        EDIT_PAGE
    }

    private View headerView;
    private View contentView;
    private Button actionButton;
    private Button joinButton;

    private View coverView;
    private TextView titleText;
    private TextView emptyText;
    private ListView messageList;
    private Button sendButton;
    private Button secondaryButton;
    private LinearLayout inputBar;

    // input components
    private LinearLayout countLayout;
    private RelativeLayout inputLayout;
    private FlexibleRichTextView richTextView;

    // status components
    private View bottomPanel;

    // status panel components
    private View dividerView;

    // status actions components
    private ViewGroup actionContainer;
    private ChatStatusHolder actionHandler;
    private TextView bannerText;
    private View bannerContainer;

    // recording components
    private STTViewHelper sttHelper;

    private AlertDialogFragment dialogFragment;
    private RadioListAdapter sessionHelper;

    private DecoratedFeed audioController;
    private ChatFeedAdapter messageAdapter;

    private UnreadViewModel chatViewModel;

    private MentionSuggestionAdapter autoCompleteAdapter;

    private ChatController chatController;

    private TimerDialog timerDialog;

    private SwipeRefreshLayout refreshLayout;

    private UserBinder binder;

    private Handler uiHandler;

    private int viewMode = 2;
    private float inputStartX = 0.0f;
    private int currentPadding = 0;

    private int unreadCount = 0;
    private boolean hasHeader = false;

    private BinderFeed pendingFeed = null;
    private int pendingRequestCode = 0;
    private boolean closeRequested = false;

    /**
     * Runs only when bannerText exists. Showing adds size to a running total rather than replacing
     * it, so calls with 2 and then 3 display the plural text for 5. Hiding resets the total to 0,
     * so the next count starts fresh.
     */
    @Override
    public void setMode(boolean shown, int size) {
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

    @Override
    public void onSendInvitation(View root) {
        // When the presenter intercepts the request, the action panel stays open and no invitation
        // is sent from here.
        if (presenter != null && presenter.interceptSendInvitation()) {
            Log.i(TAG, "onSendInvitation: notify callback");
            return;
        }
        if (actionHandler != null) {
            actionHandler.dismiss();
        }
        if (presenter != null) {
            presenter.sendInvitation(root);
        }
    }

    /**
     * The branches are checked in order. A board of type 100 that is an SR with ACD status 40 or
     * 30 wins over the inactive and pending states. Only the last branch can show the cover view.
     */
    @Override
    public void setControlsEnabled(boolean canWrite, boolean inactive, boolean isPending, boolean hideJoin) {
        Log.d(TAG, "refreshSendChatUI: canWrite={}, inactive={}, isPending={}", canWrite, inactive, isPending);
        // The status is read again below to choose between the status-40 text and the shared text
        // used for status 30.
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
            // Inactive takes precedence over pending when both are set. An inactive chat never
            // shows the join button, while a pending one shows it unless hideJoin is set.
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
                // The cover appears only for writers who may also read history or edit members.
                boolean canReadHistory = aclManager.canReadHistory() || aclManager.canEditMembers();
                coverView.setVisibility((canWrite && canReadHistory) ? View.VISIBLE : View.GONE);
            }
        }

        // update send button
        boolean sendVisible = false;
        // This step can only hide the input bar. A bar that is already hidden stays hidden even
        // when canWrite is true. sendVisible keeps the visibility from before this call.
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

    @Subscribe
    public void processEvents(FeedAction event) {
        onBinderUpdated(event.getBinder());
    }

    @Override
    public void showTabs(List<Bot> items) {
        BinderMemberListHelper.refreshBots(autoCompleteAdapter, items);
    }

    public void resetFeed() {
        // Restores the starting mode set on the field, then refreshes the hint and icon to match.
        viewMode = 2;
        updateHintAndIcon();
    }

    @Override
    public void showBinder(UserBinder item) {
        UiUtils.showShortToast(ApplicationDelegate.getContext(), StringRes.binder_toast_text);
    }

    @Override
    public View createRecurringDialogView(AlertDialogFragment alertDialog) {
        View view = null;
        // Any other dialog tag gets null. The first of the two options starts selected. Picking an
        // option makes the dialog cancelable.
        if ("edit_recurring_meet_confirm_dlg".equals(alertDialog.getTag())) {
            view = LayoutInflater.from(requireContext()).inflate(LayoutRes.recurring_options_dialog, null);

            ArrayList<String> itemList = new ArrayList<>();
            itemList.add(getString(StringRes.recurring_option_first));
            itemList.add(getString(StringRes.recurring_option_second));

            RecyclerView vRecycler = (RecyclerView) view.findViewById(ViewIds.options_list);
            vRecycler.setLayoutManager(new LinearLayoutManager(requireContext()));

            sessionHelper = new RadioListAdapter();
            sessionHelper.setItems(itemList);
            sessionHelper.setSelectedIndex(0);
            sessionHelper.setListener(() -> makeDialogCancelable(alertDialog));
            vRecycler.setAdapter(sessionHelper);
        }
        return view;
    }

    @Override
    public void showFilter(EntityBase target, boolean manual) {
        if (target == null) {
            return;
        }

        // id stays empty for targets that are not BinderFeed, so they fail the binder check below
        // and return.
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

        // -1 means the feed is not among the loaded items. A manual request stores it and asks the
        // presenter to load from its sequence. setListItems retries with manual false, so a feed
        // that is still missing stays pending and is not requested again.
        if (position != -1) {
            if (messageAdapter != null) {
                messageAdapter.setBinder(target);
            }
            scrollToPositionCentered(position);
            pendingFeed = null;

            Intent intent = new Intent("action_open_binder_file");
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        } else if (manual) {
            // The cast holds because non-feed targets have already returned at the board-id check.
            pendingFeed = (BinderFeed) target;
            presenter.updateTimestamp(null, pendingFeed.getFeedSequence());
            presenter.dismissDialog();
        }
    }

    @Override
    public void setListItems(final List<BinderFeed> feeds) {
        refreshLayout.setRefreshing(false);
        if (messageAdapter != null) {
            messageAdapter.refreshLatestItem();

            UserBinder binder = getUserBinderArgument();
            if (binder != null) {
                // Falls back to the accessed time when there is no first-unread timestamp. When
                // neither is positive, the unread count is zeroed and the non-positive value is
                // still passed on.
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

        // The scroll check waits one second so the list can lay out the new items first.
        messageList.postDelayed(this::onScrollChanged, 1000);

        // set focus for pending feed
        if (pendingFeed != null) {
            showFilter(pendingFeed, false);
        } else if (closeRequested) {
            showPermissionRequest();
            closeRequested = false;
        }

        checkOpenIn();
    }

    @Override
    public void scrollToTime(long time) {
        if (messageAdapter != null) {
            messageAdapter.updateNewMessageLine(time);
        }
    }

    protected boolean canEditTodo2(final Task todo) {
        if (todo == null) {
            return false;
        }
        Log.d(TAG, "canEditTodo() binderTodo={}, isCompleted={}", todo, todo.isCompleted());
        boolean pub = MyProfileInteractorImpl.getInstance().getSettings().isTodoEditRestricted() &&
                (todo.getEditableEditorType() == 10);
        boolean canEdit = !todo.isCompleted() && isPresenterReady() && !pub;
        return canEdit;
    }

    @Override
    public void finishLoading() {
        SnackbarUtils.showSnackbarFromResId(rootView, StringRes.finish_loading_text, 0);
    }

    @Override
    public void showWarning(int type, String msg) {
        Log.e(TAG, "onRequestDownloadUrlFailed");
    }

    @Override
    public void showSnackbar(String message) {

    }

    @Override
    public void setHighlight(boolean show) {
        // show the banner bar
        if (bannerContainer != null) {
            // The banner needs both the show request and selection mode.
            boolean canShow = presenter.isSelectionMode();
            Log.i(TAG, "onUserRelationPending: canShow={}", canShow);
            bannerContainer.setVisibility((show && canShow) ? View.VISIBLE : View.GONE);
        }

        // show the header view
        if (show) {
            if (!presenter.hasPendingUpload()) {
                if (headerView == null) {
                    headerView = LayoutInflater.from(requireContext()).inflate(LayoutRes.pending_header, null);
                }
                // hasHeader keeps the header from being added to the list twice across repeated
                // show calls.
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
            if (!presenter.hasPendingUpload()) {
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
            chatViewModel.getUnreadCountLiveData().p(0);
        }
    }

    @Override
    public void insertItems(List<BinderFeed> items, boolean change) {
        Log.i(TAG, "notifyItemsAdded {}", items);
        if (messageAdapter == null) {
            return;
        }

        if (items == null || items.isEmpty()) {
            return;
        }

        // check the current playback status
        for (BinderFeed feed : items) {
            // If a feed that is currently playing arrives again, the playback reference is dropped
            // and a refresh is posted.
            if (audioController != null && audioController.getFeed() == feed) {
                if (timerHandler != null) {
                    timerHandler.post(() -> refreshIfNeeded());
                }

                audioController = null;
            }
        }

        // Without permission, the presenter path adds all feeds. Otherwise they are appended. When
        // change is false, nothing here updates the adapter.
        if (change) {
            if (presenter != null && !presenter.hasPermission()) {
                messageAdapter.addAllFeeds(items);
            } else {
                messageAdapter.appendFeeds(items);
            }
            messageAdapter.notifyDataSetChanged();
        }

        List<Object> users = new ArrayList<>();
        // One actor is collected per feed, and repeats are kept.
        for (BinderFeed feed : items) {
            users.add(feed.getActor2());
        }

        // The message carries what 1, arg1 1 and the actor list as obj. It is sent when there is
        // no presenter or the presenter is not read-only.
        if (!users.isEmpty() && ((presenter == null) || !presenter.isReadOnly3())) {
            Message msg = uiHandler.obtainMessage(1, 1, 0, users);
            msg.setData(new Bundle());
            uiHandler.sendMessage(msg);
        }
    }

    public void toggleSendEnabled() {
        if (sendButton != null) {
            // Passes the opposite of the button's current selected state.
            updateRecordButton(!sendButton.isSelected());
        }
    }

    @Override
    public void showMembers(List<BoardUser> users) {
        BinderMemberListHelper.refreshBinderMembers(autoCompleteAdapter, users);
    }

    class ChatActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: ");
            String action = intent.getAction();
            // Only STT actions are handled, and only while the recording helper exists. Other
            // broadcasts are ignored.
            if (sttHelper != null) {
                if (BroadcastActions.STT_ACTION.equals(action)) {
                    sttHelper.handleSttAction();
                }
            }
        }
    }
}
