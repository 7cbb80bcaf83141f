package com.belrazo.mepsdk.chat3;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.belrazo.binder.model.entity.BaseTask;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.FileItem;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.WorkflowStep;
import com.belrazo.binder.ui.action.NewActionActivity;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.binder.ui.pageview.EditableByActivity;
import com.belrazo.binder.ui.pageview.NoteAutoSaveSettingsActivity;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.EmojiconAutoMentionedTextView;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.alerts.PingUserAlertsManager;
import com.belrazo.mepsdk.datetime.DateTimePickerHelper;
import com.belrazo.mepsdk.util2.BinderActionUtil;
import com.belrazo.mepsdk.util2.BinderCommentUtil;
import com.belrazo.mepsdk.util2.ItemStatusText;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.mepsdk.util2.ToastUtil;
import com.belrazo.mepsdk.widget.MXActionBanner;
import com.belrazo.util.Log;
import app.feed2.AudioPlaybackController;
import app.feed.CoreManager;
import dialog.AlertDialogBuilder;
import emoji.EmojiGridFragment;
import emoji.EmojiPagerFragment;
import app.pdf.form.DecoratedFeed;
import app.flags.FlagManager;
import app.binder.list2.ForwardBinderFragment;
import com.belrazo.mepsdk.chat3.BinderInviteViewModel;
import meet.MeetLinkBuilder;
import app.ui.BaseFragment3;
import app.resources.ChatFeature;
import app.resources.ResourceIdsMain;
import resources.StringRes;
import app.share.TextShare;
import com.belrazo.mepsdk.chat3.UnreadViewModel;
import app.util.CollectionUtils;
import java.util.ArrayList;
import java.util.List;

public class ChatFragment extends BaseFragment3<ChatView> implements ChatListView, View.OnClickListener, View.OnFocusChangeListener,
        ChatListViewAdapter.ItemActionListener, View.OnTouchListener, AudioPlaybackController.PlaybackListener,
        EmojiGridFragment.OnEmojiSelectedListener, EmojiPagerFragment.OnBackspaceListener,
        ChatStatusHolder.ActionListener, ChatStatusPanel.StatusListener {

    DecoratedFeed forwardFeed = null;
    Document2 binderInfo = null;
    BinderPage forwardPage = null;
    private ContextThemeWrapper themedContext;
    private int viewMode = 2;

    private MXActionBanner actionBanner;
    private TextView bannerText;
    private ImageView arrowIcon;
    private MaterialCardView cardView;
    private ListView messageList;
    private EmojiconAutoMentionedTextView messageInput;
    private LinearLayout inputBar;
    private LinearLayout emojiPanel;
    private ViewGroup rootContainer;

    private View bannerView;
    private LinearLayout bannerLayout;
    private RelativeLayout inputLayout;
    private RelativeLayout bannerLayout2;
    private MaterialButton sendButton2;
    private Button actionButton2;
    private TextView subtitleView2;
    private LinearLayout actionContainer;
    private View bottomPanel;
    private View dividerView;
    private View emptyNotice;
    private EmojiPagerFragment attachmentBar;
    private SwipeRefreshLayout refreshLayout;
    private View emptyView3;

    private LinearLayout attachmentPanel;

    private TextView newMessageText;
    private ImageView avatarImage;

    private View coverView;

    private FlexibleRichTextView richTextView;
    private FlexibleRichTextView bodyText;

    private UserBinder binder;
    private ChatConfig binderPermission;
    private ChatController chatController;

    private UnreadViewModel chatViewModel;
    private BinderInviteViewModel feedViewModel;

    private PingUserAlertsManager actionMenu;
    private AlphaAnimation fadeAnimation;

    private String initMessage;
    private DecoratedFeed audioController;

    // State flags
    private boolean inputEnabled = true;
    private boolean attachmentHidden = false;
    private boolean acdVisible = false;
    private float touchStartY;
    private AudioPlaybackController feedMenuHelper;
    private long recordStartTime = 0L;
    private int[] locationOnScreen = new int[2];
    private int currentPadding = 0;
    private AlertDialogFragment dialogFragment;

    /**
     * Reports false while there is no presenter, so the chat counts as writable until one is
     * attached.
     */
    private boolean isChatReadOnly() {
        return this.presenter != null && this.presenter.isReadOnly();
    }

    /**
     * Returns without action, after a warning, when feed is null. Otherwise each branch picks its
     * menu id's action from the wrapped BinderFeed; several branches return early instead of
     * breaking.
     */
    private void handleChatMenu(MenuItem menuItem, DecoratedFeed feed) {
        if (feed == null) {
            Log.w("ChatFragment", "chatMenuHandler: invalid feed!");
            return;
        }

        BinderFeed item = feed.getFeed();
        switch (menuItem.getItemId()) {
            case 100:
                if (feed.getType() == 7) {
                    String title = ItemStatusText.getFileName(item);
                    // Type 7 shows the file name. Every other type shows the fallback name derived
                    // from the item's expiry comment.
                    ToastUtil.showToast(getActivity(), title);
                } else {
                    String content = BinderCommentUtil.getFallbackName(ItemStatusText.getExpiryFor(item));
                    ToastUtil.showToast(getActivity(), content);
                }
                break;
            case 101:
                // The configuration-flag check comes first. Without that flag, a feed with pages
                // is confirmed before deletion, and one with no pages is passed straight to
                // setItemLocked.
                if (FlagManager.getInstance().isEnabled(ChatFeature.CONFIRM_DELETE)) {
                    confirmDeleteComment(item);
                } else if (ItemStatusText.getPageCount(item) > 0) {
                    confirmDeleteMessage(item);
                } else if (this.presenter != null) {
                    this.presenter.setItemLocked(item, false);
                }
                break;
            case 102:
                openFeedFile(feed, true);
                break;
            case 103:
                Post boardComment = item.getBoardComment();
                if (boardComment == null) {
                    return;
                }

                // Rich text wins over plain text when it is non-empty.
                String data = !TextUtils.isEmpty(boardComment.getRichText()) ? boardComment.getRichText() : boardComment.getText();
                Bundle oldCustomInfo = new Bundle();
                oldCustomInfo.putBoolean("show_create_binder", FlagManager.getInstance().isEnabled(ChatFeature.CREATE_BINDER));
                oldCustomInfo.putBoolean("show_current_binder", false);
                oldCustomInfo.putString("data", data);
                // The URL preview is only forwarded when the org config enables previews.
                if (CoreManager.getInstance().getUserManager().getOrgConfig().isUrlPreviewEnabled()) {
                    oldCustomInfo.putString("url_preview", boardComment.getUrlPreview());
                }
                oldCustomInfo.putInt("action_id", 114);
                oldCustomInfo.putString("old_custom_info", boardComment.getCustomInfo());
                String fragmentClass = ForwardBinderFragment.class.getName();
                UiUtils.startStackActivityWithArg(this.getActivity(), Navigator.getActivityClass(8), fragmentClass, oldCustomInfo, "forward_binder_fragment");
                break;
            case 104:
            // Ids 104 and 139 share the same action, opening the new-action screen with 79.
            case 139:
                startActivity(NewActionActivity.createFeedIntent(requireContext(), binder.getBoardId(), 79, item));
                break;
            case 105:
                if (FlagManager.getInstance().isEnabled(ChatFeature.CONFIRM_DELETE)) {
                    confirmDeleteComment(item);
                } else {
                    if (item != null && this.presenter != null) {
                        this.presenter.setItemLocked(item, false);
                    }
                    // When the item is removed without confirmation and it is the one the playback
                    // controller has active, the busy state is cleared as well.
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
                ToastUtil.showToast(getActivity(), rank);
                break;
            case 107:
                if (item == null) return;
                Task todo = item.getTodo();
                if (todo == null) return;
                forwardTodo(todo);
                break;
            case 108:
                final Task task = item.getTodo();
                // A missing or already deleted to-do is logged and ignored. Otherwise the delete
                // runs only after the titled confirm alert, which shows the task name.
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
                applyEditDraft(feed, item.getBoardComment());
                break;
            case 112:
                if (this.presenter != null) {
                    this.presenter.setSelectedItem(item.getFlow(), true);
                }
                break;
            case 113:
                if (feed.getType() != 9) {
                    if (feed.hasUnsupportedFormat()) {
                        onItemUpdated(item, item.getResource());
                    } else {
                        openFeedDetail(item.getFile());
                    }
                } else {
                    UserBinder meet = item.getMeet();
                    // A feed of type 804 is moved through the presenter and returns before any
                    // share link is built.
                    if (feed.getFeed().getType() == 804) {
                        this.presenter.moveItemToBinder(feed.getFeed(), meet, item.getSessionRecordingSequence());
                        return;
                    }

                    if (meet != null) {
                        boolean flags = CoreManager.getInstance().getUserManager().getMeetLinkSettings().isEnabled();
                        String link = MeetLinkBuilder.buildLink(meet.getMeetSessionKey(), flags);
                        // Nothing is shared when the built link is empty.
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
                // The new forward source replaces the old one. binderInfo and forwardPage are
                // cleared so a choice left from an earlier forward does not mix with the file
                // picker's result.
                forwardFeed = feed;
                binderInfo = null;
                forwardPage = null;
                openFilePicker();
                break;
            case 116:
                if (this.presenter != null) {
                    this.presenter.setSelectedItem(item.getFlow(), false);
                }
                break;
            case 117:
                // Order of preference: the first page's file when pages exist, otherwise the
                // resource file, otherwise every file on the item. When there are pages, only the
                // first page's file is added, however many pages there are.
                List<Document2> documents = new ArrayList<>();
                List<BinderPage> pages = item.getPages();
                if (CollectionUtils.isEmpty(pages)) {
                    FileItem fileItem = item.getResource();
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
                // External meets get their own editor. A meet counts as recurring if either the
                // recurring flag is set or a recurring rule is present, and only meets with
                // neither open directly.
                if (meetBinder.isExternalMeet()) {
                    showEditExternalMeetDialog(item);
                } else if (!meetBinder.isRecurring() && TextUtils.isEmpty(meetBinder.getRecurringRule())) {
                    openFeedAt(item, 10);
                } else {
                    showEditRecurringDialog(item);
                }
                break;
            case 119:
                if (FlagManager.getInstance().isEnabled(ChatFeature.CONFIRM_DELETE)) {
                    showConfirmDialog(item, "delete_chat_reply_dlg");
                } else {
                    if (item != null && this.presenter != null) {
                        this.presenter.previewItem(item);
                    }
                }
                break;
            case 121:
                applyEditDraft(feed, ItemStatusText.getExpiryFor(item));
                break;
            case 122:
                applyEditDraft(feed, item.getPageCalriZo());
                break;
            case 123:
                applyEditDraft(feed, item.getPageComment());
                break;
            case 124:
                if (FlagManager.getInstance().isEnabled(ChatFeature.CONFIRM_DELETE)) {
                    showConfirmDialog(item, "delete_page_reply_dlg");
                } else {
                    if (item != null && this.presenter != null) {
                        this.presenter.deleteItem(item);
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
                        this.presenter.pinItem(item);
                    }
                }
                break;
            case 127:
                showActionDialog(item, "delete_todo_attachment_dlg");
                break;
            case 128:
                prepareShareList(item, item.getTodoReference());
                break;
            case 130:
                openFirstItem(item.getTodoReference());
                break;
            case 132:
                handleBinderItems(item.getTodoReference());
                break;
            case 134:
                confirmDeleteFeed(item);
                break;
            case 135:
                final SignatureFile esign = item.getFeedOriginalSignatureFile();
                if (esign == null || esign.isDeleted()) {
                    Log.d("ChatFragment", "chatMenuHandler: MENU_ID_SIGNATURE_FILE_DELETE, invalid e-sign object!");
                    return;
                }

                // A signature file that is not in progress cannot be deleted here. An error alert
                // titled with the transaction title is shown instead of the confirm prompt.
                if (!esign.isInProgress()) {
                    BinderActionUtil.showErrorAlert(requireContext(), ItemStatusText.getTransactionTitle(item));
                    return;
                }

                BinderActionUtil.showTitledConfirmAlert(requireContext(), esign.getName(), (dialog, which) -> onConfirmDeleteSignature(item, esign, dialog, which));
                break;
            case 136:
                showActionDialog(item, "delete_pages_dlg");
                break;
            case 138:
                notifyItemSelected(item.getTodo());
                break;
            case 140:
                // Same order of preference as the copy branch, but a single file. When there are
                // neither pages nor a resource, the first entry of getFiles() is used.
                Document2 binderFile;
                List<BinderPage> pages2 = item.getPages();
                if (CollectionUtils.isEmpty(pages2)) {
                    FileItem fileItem = item.getResource();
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

                // The panel is hidden, and attachmentHidden recorded, before the presenter opens
                // the item. When the panel is null the flag stays unchanged.
                if (attachmentPanel != null) {
                    attachmentPanel.setVisibility(View.GONE);
                    attachmentHidden = true;
                }

                if (this.presenter != null) {
                    this.presenter.openItem(item);
                }
                break;
            case 142:
                if (item != null) {
                    // As with auto-save, a missing first page only logs a warning.
                    BinderPage firstPage = item.getFirstPage();
                    if (firstPage != null) {
                        Log.d("ChatFragment", "MENU_ID_EDITABLE_BY: open editable by page");
                        startActivity(EditableByActivity.createIntentForPage(this.getContext(), firstPage));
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
                    // notSet is true when the pin string is empty, so the presenter receives
                    // whether the item currently has no pin.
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
                this.presenter.showConfirm(title2, id, notSet);
                break;
            case 144:
                this.presenter.showFolder(item.getBoardComment());
                break;
            case 146:
                BinderTransaction transaction = item.getTransaction();
                // A missing or deleted transaction falls through to the warning. A transaction
                // that is not open gets an error alert, and only an open one reaches the confirm
                // prompt.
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
                // Ids 147 and 149 open the new-action screen with 10, while 148 and 150 use 20.
                startActivity(NewActionActivity.createFeedIntent(
                        requireContext(), binder.getBoardId(),
                        menuItem.getItemId() != 147 && menuItem.getItemId() != 149
                                ? 20
                                : 10, item));
                break;
            case 151:
                // The confirm prompt only appears when the item has a to-do attached.
                if (item != null && item.getTodo() != null) showOpenItemConfirm(151, item);
                break;
            case 152:
                if (item == null) return;
                final Task todo2 = item.getTodo();
                // Only incomplete to-dos offer a reminder. The picker starts at the user's current
                // reminder time, and its two callbacks handle the picked text and the picked time
                // in milliseconds.
                if (todo2 != null && !todo2.isCompleted()) {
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
                // Only shown for a transaction that has not started. Any other state does nothing.
                if (transaction2 != null && !transaction2.isStarted()) {
                    showOpenItemConfirm(162, item);
                }
                break;
            case 163:
                SignatureFile signatureFile = item.getFeedOriginalSignatureFile();
                // Only shown for a signature file that is not finished.
                if (signatureFile != null && !signatureFile.isFinished()) {
                    showOpenItemConfirm(163, item);
                }
                break;
            case 164:
                if (item != null) {
                    // With no first page the settings screen is not opened and only a warning is
                    // logged. A null item does nothing.
                    BinderPage note = item.getFirstPage();
                    if (note != null) {
                        startActivity(NoteAutoSaveSettingsActivity.createIntent(this.getContext(), note));
                    } else {
                        Log.w("ChatFragment", "MENU_ID_AUTO_SAVE: invalid page!");
                    }
                }
                break;
            case 166:
                BinderTransaction easign = item.getTransaction();
                // Only a completed transaction gets the delete confirmation.
                if (easign != null && easign.isCompleted()) {
                    showDeleteConfirm(166, item);
                }
                break;
            case 168:
                SignatureFile signature = item.getFeedOriginalSignatureFile();
                // Only a pending signature file gets the delete confirmation.
                if (signature != null && signature.isPending()) {
                    showDeleteConfirm(168, item);
                }
                break;
            case 165:
                if (item == null) return;
                final BinderTransaction transaction3 = item.getTransaction();
                // Transactions with status 30 get no reminder picker. Others start from the user's
                // current reminder time.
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
                // Only a completed to-do gets the delete confirmation.
                if (complete != null && complete.isCompleted()) {
                    showDeleteConfirm(167, item);
                }
                break;
        }
    }

    /**
     * The dialog and button index are ignored. Confirming always opens the item with the third
     * flag set to true.
     */
    private void onItemActionConfirmed(int menuId, BinderFeed feed, DialogInterface dialog, int which) {
        openItem(menuId, feed, true);
    }

    private void updateButtonIcon(int feedType) {
        // Returns without change before the button view exists. Feed types other than 101 to 104
        // leave the icon as it is.
        if (sendButton2 == null) return;

        switch (feedType) {
            case 101:
            case 102:
                // Types 101 and 102 also clear the background, while 103 keeps it and only swaps
                // the icon.
                sendButton2.setBackgroundResource(0);
                sendButton2.setIconResource(ResourceIdsMain.ic_action_default);
                break;
            case 103:
                sendButton2.setIconResource(ResourceIdsMain.ic_action_default);
                break;
            case 104:
                sendButton2.setIconResource(ResourceIdsMain.ic_action_alternate);
                break;
        }

    }

    // Adds side padding to the message list on wide layouts (wider than 600dp).
    private void adjustListPadding(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // For example, if 1200px is above the 600dp threshold, each side gets 1200 * 10 / 100 =
        // 120px. Integer division truncates, so 1205px also gives 120px. At or below the threshold
        // the padding goes back to 0.
        int width = right - left;

        int newPadding = 0;
        if (width > UiUtils.dpToPx(getActivity(), 600.0F)) {
            newPadding = width * 10 / 100;
        }
        // Padding and the posted refresh happen only when the computed value differs from the last
        // one applied, so repeated calls at the same width do nothing. Because currentPadding
        // starts at 0, narrow widths never trigger an update.
        if (currentPadding != newPadding) {
            messageList.setPadding(newPadding, messageList.getPaddingTop(), newPadding, messageList.getPaddingBottom());
            // Posted rather than run inline, so the adapter refresh runs on a later pass of the UI
            // thread, after this padding change.
            messageList.post(() -> refreshFeedAdapter());
            currentPadding = newPadding;
        }
    }

    private void showDeleteOrSaveDialog(int feedId, boolean isFromHistory, String feed) {
        AlertDialogBuilder alertDialog = new AlertDialogBuilder(requireContext());

        // Only feedId 3000 uses the primary title and message. Every other id gets the alternate
        // pair.
        int titleRes = (feedId == 3000) ? StringRes.confirm_title : StringRes.confirm_title_alt;
        int contentRes = (feedId == 3000) ? StringRes.confirm_message : StringRes.confirm_message_alt;

        alertDialog.titleRes(titleRes).messageRes(contentRes);
        // Dismiss has no listener, so only the confirm button calls onDeleteOrSaveConfirmed.
        alertDialog.setNegativeButton(StringRes.dismiss, null)
                .setPositiveButton(StringRes.confirm, (dialog, which) -> onDeleteOrSaveConfirmed(isFromHistory, feed, dialog, which))
                .showDialog();
    }

    private void showPageInfoDialog(BinderFeed feed) {
        WorkflowStep step = feed.getWorkflowStep();
        // A feed without a workflow step shows no dialog.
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

}
