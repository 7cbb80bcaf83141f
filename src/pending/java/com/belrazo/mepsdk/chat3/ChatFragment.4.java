package com.belrazo.mepsdk.chat3;

import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderResource;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.AccountInteractor;
import com.belrazo.binder.ui.bbcode.FlexibleRichTextView;
import com.belrazo.mepsdk.addfile.FileImportFragment;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.common.ChatSession;
import com.belrazo.mepsdk.util2.AttachmentNameHelper;
import com.belrazo.mepsdk.util2.BinderActionUtil;
import com.belrazo.mepsdk.util2.BinderCommentUtil;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.ChatPermissions;
import com.belrazo.mepsdk.util2.ItemStatusText;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.mepsdk.util2.WorkflowUtil;
import com.belrazo.util.Log;
import java.util.List;

import app.feed2.AudioPlaybackController;

import app.feed.CoreManager;

import emoji.EmojiGridFragment;
import emoji.EmojiPagerFragment;

import app.pdf.form.DecoratedFeed;
import app.flags.FlagManager;
import media.MediaPicker;
import permission.BinderPermission;
import app.resources.ChatFeature;
import app.resources.StringRes;
import app.ui.BaseFragment3;
import widget.ChatInputBar;

/**
 * Chat fragment that, among its many listener roles, builds the long-press context menu for feed
 * items in buildContextMenu.
 */
public class ChatFragment extends BaseFragment3<ChatView> implements ChatListView, View.OnClickListener, View.OnFocusChangeListener, ChatListViewAdapter.ItemActionListener,
        View.OnTouchListener, AudioPlaybackController.PlaybackListener, EmojiGridFragment.OnEmojiSelectedListener, EmojiPagerFragment.OnBackspaceListener, ChatStatusHolder.ActionListener, ChatStatusPanel.StatusListener {
    private ViewGroup rootContainer;
    private Button primaryButton;
    private EmojiPagerFragment emojiPagerFragment;
    private MaterialButton actionButton;
    private LinearLayout bottomLayout;
    private FileImportFragment fileImportFragment;
    private View dividerView;
    private ImageView avatarView;
    private ChatStatusHolder statusHolder;
    private ChatToolbarHelper toolbarHelper;
    private View emptyView;
    private UserBinder userBinder;
    private View headerView;
    private LinearLayout headerLayout;
    private FlexibleRichTextView descriptionView;
    private ChatActionHandler actionHandler;
    private ChatSession chatSession;
    private ContextThemeWrapper themeContext;
    private float downX;
    private float downY;
    private boolean dragging;
    private AlphaAnimation fadeAnimation;
    private TextView bannerText;
    private AlertDialogFragment alertDialogFragment;
    private TextView titleView;
    private ImageView arrowView;
    private LinearLayout bannerLayout;
    private TextView subtitleView;
    private ImageView iconView;
    private TextView statusText;
    private RelativeLayout toolbarLayout;
    private View overlayView;
    private Button secondaryButton;
    private View loadingView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View contentView;
    private MaterialCardView cardView;
    private ChatInputBar inputBar;
    private MediaPicker mediaPicker;
    private FlexibleRichTextView messageView;
    private BinderPermission binderPermission;
    private View footerView;
    private View maskView;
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
        // While a drag is in progress, no popup is created at all and the current selection is
        // left untouched.
        if (dragging) {
            return;
        }
        // Every item below is added with group 1 and order 0, so the menu lists items in the order
        // the add calls run. Moving an add call moves its entry in the menu.
        PopupMenu popupMenu = new PopupMenu(requireContext(), view);
        // The selected item's id is handed to onMenuItemSelected together with this feed. The ids
        // are what it dispatches on, so an id must keep its meaning when labels or conditions
        // change.
        popupMenu.setOnMenuItemClickListener(item -> onMenuItemSelected(decoratedFeed, item));
        Menu menu = popupMenu.getMenu();
        // The selection is cleared before any early return below. A press that ends with no menu
        // shown still clears it.
        clearSelection();

        int feedtype = decoratedFeed.getFeedType();
        BinderFeed feed = decoratedFeed.getFeed();
        int subType = feed.getSubType();
        BoardItem boardItem = feed.getBoardItem();
        // diffPost is the star state of the board item, while isStared is the star state of the
        // feed. They drive different items (112/116 versus 110) and can differ.
        boolean diffPost = boardItem != null && boardItem.isStarred();
        boolean isStared = feed.isStarred();
        ChatPermissions permissions = new ChatPermissions(feed.getBinderObject(), AccessHelper.getAccess());
        // The three limits come from binderPermission separately. Retention gates archive, the
        // delete limit gates most deletes, and the purge limit gates document delete and the
        // per-resource retention checks.
        boolean isRetentionDate = ItemStatusText.isWithinLimit(feed, BinderUtil.getArchiveTime(binderPermission));
        boolean isDeletedDate = ItemStatusText.isWithinLimit(feed, BinderUtil.getDeleteTime(binderPermission));
        boolean isPurgedDate = ItemStatusText.isWithinLimit(feed, BinderUtil.getPurgeTime(binderPermission));
        // The feature flag is only a fallback. When binderPermission is present, its
        // isActionEnabled() replaces the flag's value entirely.
        boolean enabledAction = FlagManager.getInstance().isEnabled(ChatFeature.MESSAGE_ACTIONS);
        if (null != binderPermission)
            enabledAction = binderPermission.isActionEnabled();
        boolean isPresenter = isPresenterReady();

        // Each feed type builds its own item set, and the same action can carry different ids per
        // type. For example, delete is 101 for type 1, 105 for type 0 and 136 for documents. A
        // feed type not listed here gets no items but still reaches show().
        if (feedtype == 1) {
            // With actions disabled this returns before show(), so not even reply is offered for
            // these two feed types. enabledAction is checked nowhere else.
            if (!enabledAction) {
                return;
            }
            if (boardItem != null) {
                if (permissions.canFollowPost()) {
                    menu.add(1, 102, 0,
                            getString(StringRes.follow));
                }
                if (permissions.canStarBoardItem()) {
                    if (diffPost) {
                        menu.add(1, 116, 0,
                                getString(StringRes.unstar));
                    } else {
                        menu.add(1, 112, 0,
                                getString(StringRes.star));
                    }
                }
            }
            if (permissions.canStar()) {
                menu.add(1, 110, 0,
                        isStared ? getString(StringRes.unstar) : getString(StringRes.star));
            }
            if (permissions.canRenameFile()) {
                menu.add(1, 103, 0,
                        getString(StringRes.rename));
            }
            if (permissions.canDownload()) {
                menu.add(1, 100, 0,
                        getString(StringRes.download));
            }
            if (isRetentionDate && ItemStatusText.canArchive(feed) && permissions.canArchive()) {
                menu.add(1, 111, 0,
                        getString(StringRes.archive));
            }
            if (permissions.canMoveToChat()) {
                menu.add(1, 104, 0,
                        getString(StringRes.move_to_chat));
            }
            if (permissions.canSendToFiles()) {
                menu.add(1, 147, 0,
                        getString(StringRes.send_to_files));
            }
            if (permissions.canCopyToFiles()) {
                menu.add(1, 148, 0,
                        getString(StringRes.copy_to_files));
            }
            // The pin entry reuses the star and unstar labels. It shows unstar when the target has
            // a pin id; a null or empty id counts as not pinned.
            if (permissions.canPin()) {
                menu.add(1, 143, 0,
                        getString(!TextUtils.isEmpty(feed.getTargetObject().getPinId()) ? StringRes.unstar : StringRes.star));
            }
            if (permissions.canMarkAsDone(feed.getTargetObject())) {
                menu.add(1, 144, 0,
                        getString(StringRes.mark_as_done));
            }
            if (isDeletedDate && ItemStatusText.canDelete(feed) && permissions.canDelete()) {
                // Only the label follows the REMOVE_LABEL flag. The item id stays 101 either way.
                menu.add(1, 101, 0,
                        getString(FlagManager.getInstance().isEnabled(ChatFeature.REMOVE_LABEL) ? StringRes.remove : StringRes.delete));
            }
            if (!feed.isReplyDisabled()) {
                menu.add(1, 141, 0,
                        getString(StringRes.reply));
            }
        } else if (feedtype == 0) {
            if (!enabledAction) {
                return;
            }
            if (boardItem != null) {
                if (permissions.canFollowPost()) {
                    menu.add(1, 102, 0,
                            getString(StringRes.follow));
                }
                if (permissions.canStarBoardItem()) {
                    if (diffPost) {
                        menu.add(1, 116, 0,
                                getString(StringRes.unstar));
                    } else {
                        menu.add(1, 112, 0,
                                getString(StringRes.star));
                    }
                }
            }
            if (permissions.canStar()) {
                menu.add(1, 110, 0,
                        isStared ? getString(StringRes.unstar) : getString(StringRes.star));
            }
            if (isDeletedDate && ItemStatusText.canDelete(feed) && permissions.canDelete()) {
                menu.add(1, 105, 0,
                        getString(FlagManager.getInstance().isEnabled(ChatFeature.REMOVE_LABEL) ? StringRes.remove : StringRes.delete));
            }
            if (!feed.isReplyDisabled()) {
                menu.add(1, 141, 0,
                        getString(StringRes.reply));
            }
        } else if (feedtype == 24) {
            // isHidden is read once for every type-24 subtype, but only subtypes 102 and 260 use
            // it. Hidden items lose download and archive but can still be deleted.
            boolean isHidden = BinderCommentUtil.isHidden(ItemStatusText.getTargetEntity(feed));
            if (subType == 102) {
                // Starring is left out for board items with card type 80.
                if (permissions.canStar() && boardItem.getCardType() != 80) {
                    menu.add(1, 110, 0,
                            isStared ? getString(StringRes.unstar) : getString(StringRes.star));
                }
                if (!isHidden && permissions.canDownload()) {
                    menu.add(1, 100, 0,
                            getString(StringRes.download));
                }
                if (!isHidden && isRetentionDate && ItemStatusText.canArchive(feed) && permissions.canArchive()) {
                    menu.add(1, 121, 0,
                            getString(StringRes.archive));
                }
                if (isDeletedDate && ItemStatusText.canDelete(feed) && permissions.canDelete()) {
                    menu.add(1, 119, 0,
                            getString(StringRes.delete));
                }

            } else if (subType == 260) {
                // Pending items of this subtype get no entries of their own. Reply is still added
                // below unless it is disabled.
                if (!decoratedFeed.isPending()) {
                    if (permissions.canStar()) {
                        menu.add(1, 110, 0,
                                isStared ? getString(StringRes.unstar) : getString(StringRes.star));
                    }
                    if (!isHidden && permissions.canDownload()) {
                        menu.add(1, 100, 0,
                                getString(StringRes.download));
                    }

                    if (!isHidden && isRetentionDate && ItemStatusText.canArchive(feed) && permissions.canArchive()) {
                        menu.add(1, 121, 0,
                                getString(StringRes.archive));
                    }
                    if (isDeletedDate && ItemStatusText.canDelete(feed) && permissions.canDelete()) {
                        menu.add(1, 124, 0,
                                getString(StringRes.delete));
                    }
                }
            } else if (subType == 1206) {
                BinderFile binderFile = feed.getFormFile();
                // A deleted form file ends here with no menu shown, including no reply.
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
                if (AttachmentNameHelper.canCopy(binderFile) && permissions.canCopy()) {
                    menu.add(1, 156, 0,
                            getString(StringRes.copy));
                }
                // Deleting is offered only while every resource is still retained
                List<EntityBase> pages = binderFile.getResources();
                boolean hasPurgedFile = false;
                long purgedDate = BinderUtil.getPurgeTime(binderPermission);
                // A null resource list counts as nothing purged, so delete remains possible.
                if (pages != null) {
                    for (EntityBase resource : pages) {
                        // A resource is either a BinderResource or a page wrapping one. Anything
                        // else becomes null and is passed to isRetained as null.
                        BinderResource file = resource instanceof BinderResource ? (BinderResource) resource
                                : resource instanceof BinderPage ? ((BinderPage) resource).getResource() : null;
                        if (!BinderFileUtil.isRetained(file, purgedDate)) {
                            hasPurgedFile = true;
                            // One resource past the purge limit is enough to withhold delete, so
                            // the scan stops there.
                            break;
                        }
                    }
                }
                if (!hasPurgedFile
                        && AttachmentNameHelper.canDelete(binderFile)
                        && permissions.canDelete()) {
                    menu.add(1, 157, 0,
                            getString(StringRes.delete));
                }
            } else if (subType == 1231) {
                BinderFile binderFile = feed.getFormReportFile();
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
                if (AttachmentNameHelper.canCopy(binderFile) && permissions.canCopy()) {
                    menu.add(1, 160, 0,
                            getString(StringRes.copy));
                }
                // Same retention scan as for the form file. The copy for attached files is also
                // repeated, so a change to the rule must be made in all three places.
                List<EntityBase> pages = binderFile.getResources();
                boolean hasPurgedFile = false;
                long purgedDate = BinderUtil.getPurgeTime(binderPermission);
                if (pages != null) {
                    for (EntityBase resource : pages) {
                        BinderResource file = resource instanceof BinderResource ? (BinderResource) resource
                                : resource instanceof BinderPage ? ((BinderPage) resource).getResource() : null;
                        if (!BinderFileUtil.isRetained(file, purgedDate)) {
                            hasPurgedFile = true;
                            break;
                        }
                    }
                }
                if (!hasPurgedFile
                        && AttachmentNameHelper.canDelete(binderFile)
                        && permissions.canDelete()) {
                    menu.add(1, 161, 0,
                            getString(StringRes.delete));
                }
            }
            // This reply entry is outside the subtype branches. It applies to every type-24
            // subtype that did not return early.
            if (!feed.isReplyDisabled()) {
                menu.add(1, 141, 0,
                        getString(StringRes.reply));
            }
        } else if (feedtype == 11) {
            if (!decoratedFeed.isPending()) {
                Task todo = feed.getTask();
                if (todo != null) {
                    if (permissions.canFollow()) {
                        menu.add(1, 138, 0,
                                getString(StringRes.follow));
                    }
                    // Tasks that belong to a workflow get no cancel, edit or due-date entries.
                    boolean isChatWorkflow = todo.getWorkflow() != null;
                    if (canEditTodo3(todo) && !isChatWorkflow) {
                        // The int-title overload of Menu.add takes a string resource id and
                        // resolves it itself, so no getString call is needed here.
                        menu.add(1, 167, 0,
                                StringRes.cancel);
                    }
                    // edited ensures a task never shows both the full edit entry and the separate
                    // due-date entry.
                    boolean edited = false;
                    if (canEditTodo2(todo) && !isChatWorkflow) {
                        menu.add(1, 151, 0,
                                StringRes.edit);
                        edited = true;
                    }
                    if (canEditTodoRemind2(todo) && !isChatWorkflow && !edited) {
                        // A due time above zero counts as set. Zero or less shows "set due date",
                        // and both labels share id 152.
                        if (todo.getDueTime() > 0L) {
                            menu.add(1, 152, 0,
                                    StringRes.edit_due_date);
                        } else {
                            menu.add(1, 152, 0,
                                    StringRes.set_due_date);
                        }
                    }
                    if ((subType == 600 || subType == 601 || subType == 604)
                            && permissions.canStar()) {
                        menu.add(1, 110, 0,
                                isStared ? getString(StringRes.unstar) : getString(StringRes.star));
                    }
                    if (!todo.isCompleted() && permissions.canRename()) {
                        menu.add(1, 107, 0,
                                getString(StringRes.rename));
                    }
                    if (permissions.canPin()
                            && (subType == 600 || subType == 604)) {
                        menu.add(1, 143, 0,
                                getString(!TextUtils.isEmpty(todo.getPinId()) ? StringRes.unstar : StringRes.star));
                    }
                    // A completed task can be deleted only with canDelete. The DELETE_TODO flag
                    // and canDeleteTask must hold in every case.
                    if ((!todo.isCompleted() || permissions.canDelete()) && FlagManager.getInstance().isEnabled(ChatFeature.DELETE_TODO)
                            && permissions.canDeleteTask(todo)) {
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
            // Page-based feeds without pages end here with no menu.
            if (!feed.hasPages()) {
                return;
            }
            boolean isPdfDoc = PageHelper.isPdf(feed.getPage());
            boolean isImageDoc = PageHelper.isImage(feed.getPage());
            // Embedded feeds skip print, page edit, follow and board-item starring. The entries
            // after this block still apply to them.
            if (!decoratedFeed.isEmbedded()) {
                BinderPage page = feed.getPage();
                if (isPresenter && isPdfDoc && PageHelper.isPrintable(page)) {
                    menu.add(1, 164, 0,
                            getString(StringRes.print));
                }
                if (isPresenter && isPdfDoc && AccountInteractor.getInstance().getFeatureConfig().isPageEditEnabled()) {
                    menu.add(1, 142,
                            0, getString(StringRes.edit_page));
                }
                if (boardItem != null) {
                    // A feed with no preview page only offers follow when the
                    // FOLLOW_NON_PREVIEW_FILE flag is on.
                    boolean isNonPreviewDoc = feed.getPage() == null;
                    Log.d("ChatFragment", "onCreateContextMenu: feedType={}, isNonPreviewFile={}", feedtype, (isNonPreviewDoc));
                    if ((FlagManager.getInstance().isEnabled(ChatFeature.FOLLOW_NON_PREVIEW_FILE) || !isNonPreviewDoc)
                            && permissions.canFollow()) {
                        menu.add(1, 102, 0,
                                getString(StringRes.follow));
                    }
                    if (permissions.canStarBoardItem()) {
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

            if (permissions.canStar()) {
                menu.add(1, 110, 0,
                        isStared ? getString(StringRes.unstar) : getString(StringRes.star));
            }
            // Only the first page decides the whiteboard checks, and hasPages was checked above.
            // Whiteboards offer screenshot and never copy.
            BinderPage page = feed.getPages().size() > 0 ? (BinderPage) feed.getPages().get(0) : null;
            if (PageHelper.isWhiteboard(page) && permissions.canScreenshot()) {
                menu.add(1, 115, 0,
                        getString(StringRes.screenshot));
            }
            // Within this group, only feed type 7 offers download.
            if (feedtype == 7 && permissions.canDownload()) {
                menu.add(1, 100, 0,
                        getString(StringRes.download));
            }

            if (permissions.canSendSample()) {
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
            // PDF and image documents never offer move-to-chat, send-to-files or copy-to-files.
            if (permissions.canMoveToChat() && !isPdfDoc && !isImageDoc) {
                menu.add(1, 139, 0,
                        getString(StringRes.move_to_chat));
            }
            if (permissions.canSendToFiles() && !isPdfDoc && !isImageDoc) {
                menu.add(1, 149, 0,
                        getString(StringRes.send_to_files));
            }
            if (permissions.canCopyToFiles() && !isPdfDoc && !isImageDoc) {
                menu.add(1, 150, 0,
                        getString(StringRes.copy_to_files));
            }
            if (!PageHelper.isWhiteboard(page) && permissions.canCopy()) {
                menu.add(1, 114, 0,
                        getString(StringRes.copy));
            }
            if (permissions.canPin()) {
                menu.add(1, 143, 0,
                        getString(!TextUtils.isEmpty(feed.getDocument().getPinId()) ? StringRes.unstar : StringRes.star));
            }

            // Document delete is gated by the purge limit, unlike other deletes, which use the
            // delete limit.
            if (isPurgedDate && BinderFileUtil.canDeleteFile(feed.getDocument()) && permissions.canDeleteDocument()) {
                menu.add(1, 136, 0,
                        getString(StringRes.delete));
            }

            if (!feed.isReplyDisabled()) {
                menu.add(1, 141, 0,
                        getString(StringRes.reply));
            }
        } else if (feedtype == 9) {
            // Expired feeds of this type end here with no menu.
            if (feed.isExpired()) {
                return;
            }
            if (boardItem != null && permissions.canFollow()) {
                menu.add(1, 102, 0,
                        getString(StringRes.follow));
            }
            // Subtype 804 never offers move, yet it is the only subtype here that can offer reply.
            if (feed.getSubType() == 804) {
                Log.w("ChatFragment", "onCreateContextMenu: ignore to share meet record resource!");
            } else if (permissions.canMoveRecording()) {
                menu.add(1, 113, 0,
                        getString(StringRes.move));
            }
            UserBinder binder = feed.getUserBinder();
            boolean archiveAllowed = BinderUtil.isArchiveAllowed(binder);
            // Archiving needs the binder-level check, the binder permission and the org-wide
            // archive setting all at once.
            boolean orgArchiveEnabled = CoreManager.getInstance().getOrgManager().getOrg().isArchiveEnabled();
            if (BinderUtil.canArchive(binder) && permissions.canArchive() && archiveAllowed && orgArchiveEnabled) {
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
            final int status = signature.getStatus();
            // Status 40 and the statuses in the next block never overlap, so follow is added at
            // most once.
            if (status == 40 && boardItem != null && permissions.canFollowSignature()) {
                menu.add(1, 102, 0,
                        getString(StringRes.follow));
            }
            if (status == 0
                    || status == 20
                    || (status == 30 && feed.isFinished())) {
                if (boardItem != null) {
                    if (permissions.canFollowSignature()) {
                        menu.add(1, 102, 0,
                                getString(StringRes.follow));
                    }
                    if (permissions.canStarBoardItem()) {
                        if (diffPost) {
                            menu.add(1, 116, 0,
                                    getString(StringRes.unstar));
                        } else {
                            menu.add(1, 112, 0,
                                    getString(StringRes.star));
                        }
                    }
                }
                // Status 0 gets follow and board-item star but no feed star.
                if (status != 0) {
                    if (permissions.canStar()) {
                        menu.add(1, 110, 0,
                                isStared ? getString(StringRes.unstar) : getString(StringRes.star));
                    }
                }

                SignatureFile document = feed.getRelatedSignatureFile();
                // userBinder must be set before a type-22 or type-29/32 menu is built, because it
                // is dereferenced without a check.
                boolean isInternalUser = userBinder.getSelfMember().isInternalUser();
                // Cancelling needs the presenter to be ready and the current user to be an admin
                // or the binder owner.
                if (WorkflowUtil.canCancelSignature(document)
                        && isPresenterReady()
                        && (CoreManager.getInstance().getCurrentUser().isAdmin() || userBinder.isOwner())) {
                    menu.add(1, 168, 0,
                            StringRes.cancel);
                }
                if (!userBinder.isReadOnly()
                        && isPresenterReady()
                        && !document.isLocked()
                        && BinderActionUtil.canModify(isInternalUser, document)
                        && (userBinder.isOwner() || CoreManager.getInstance().getCurrentUser().isAdmin())) {
                    menu.add(1, 163,
                            0, StringRes.edit);
                }
                if (permissions.canPin()
                        && (feed.isFinished() || status == 20)) {
                    menu.add(1, 143, 0,
                            getString(!TextUtils.isEmpty(document.getPinId()) ? StringRes.unstar : StringRes.star));
                }
                // Outside status 20, deleting also needs the presenter to be ready.
                if (!userBinder.isReadOnly()
                        && BinderFileUtil.canDeleteSignatureFile(document)
                        && permissions.canDeleteSignature()
                        && (status == 20 || isPresenter)) {
                    menu.add(1, 135, 0,
                            getString(StringRes.delete));
                }
            }
            // Reply depends only on status 20 or 30 and is added even when the block above was
            // skipped. For example, status 30 without isFinished still gets reply.
            if ((status == 20
                    || status == 30)
                    && !feed.isReplyDisabled()) {
                menu.add(1, 141, 0,
                        getString(StringRes.reply));
            }
        } else if (feedtype == 15) {
            if (permissions.canFollow()) {
                menu.add(1, 102, 0,
                        getString(StringRes.follow));
            }
            if (permissions.canStar()) {
                menu.add(1, 110, 0,
                        isStared ? getString(StringRes.unstar) : getString(StringRes.star));
            }
            if (boardItem != null && !BinderCommentUtil.isHidden((BinderEntity) boardItem.getReferencedObject())
                    && ItemStatusText.canArchive(feed)
                    && permissions.canArchive()
                    && isRetentionDate) {
                menu.add(1, 122, 0,
                        getString(StringRes.archive));
            }
            if (ItemStatusText.canDelete(feed)
                    && permissions.canDelete()
                    && isDeletedDate) {
                menu.add(1, 134, 0,
                        getString(StringRes.delete));
            }
            if (!feed.isReplyDisabled()) {
                menu.add(1, 141, 0,
                        getString(StringRes.reply));
            }
        } else if (feedtype == 29 || feedtype == 32) {
            BinderTransaction transaction = feed.getTransaction();
            if (permissions.canFollow()) {
                menu.add(1, 102, 0,
                        StringRes.follow);
            }
            if (permissions.canEditDueDate(transaction)) {
                menu.add(1, 165, 0,
                        transaction.getDueTime() > 0 ? StringRes.edit_due_date : StringRes.set_due_date);
            }
            // A status of 0, or a null transaction, takes the else branch, which offers only reply
            // and pin. Those two are added in the opposite order from this branch, so their menu
            // order differs between the two cases.
            if (transaction != null && transaction.getStatus() != 0) {
                boolean isInternalUser = userBinder.getSelfMember().isInternalUser();
                if (isPresenterReady() && WorkflowUtil.canCancelTransaction(transaction)) {
                    menu.add(1, 166, 0,
                            StringRes.cancel);
                }
                if (isPresenterReady() && WorkflowUtil.canEditTransaction(transaction)) {
                    menu.add(1, 162,
                            0, StringRes.edit);
                }
                if (permissions.canPin()) {
                    menu.add(1, 143, 0,
                            !TextUtils.isEmpty(feed.getTransaction().getPinId()) ? StringRes.unstar : StringRes.star);
                }
                // Delete is offered only for transactions without a reference. A locked
                // transaction additionally needs the presenter to be ready.
                if (transaction.getReference() == null
                        && ((!transaction.isLocked()) || isPresenter)
                        && BinderActionUtil.canModifyTransaction(isInternalUser, transaction)
                        && transaction.isDeletable()) {
                    menu.add(1, 146, 0, StringRes.delete);
                }
                if (feed.getSubType() == 1220
                        && !feed.isReplyDisabled()) {
                    menu.add(1, 141, 0, StringRes.reply);
                }
            } else {
                if (feed.getSubType() == 1220
                        && !feed.isReplyDisabled()) {
                    menu.add(1, 141, 0, StringRes.reply);
                }
                if (permissions.canPin()) {
                    menu.add(1, 143, 0,
                            !TextUtils.isEmpty(feed.getTransaction().getPinId()) ? StringRes.unstar : StringRes.star);
                }
            }
        } else if (feedtype == 2) {
            // Pending items of this type get no entries, not even reply.
            if (!decoratedFeed.isPending()) {
                boolean isHidden = BinderCommentUtil.isHidden(ItemStatusText.getTargetEntity(feed));
                if (permissions.canStar()) {
                    menu.add(1, 110, 0,
                            isStared ? getString(StringRes.unstar) : getString(StringRes.star));
                }

                if (!isHidden && permissions.canDownload()) {
                    menu.add(1, 100, 0,
                            getString(StringRes.download));
                }
                if (!isHidden && ItemStatusText.canArchive(feed)
                        && permissions.canArchive()
                        && isRetentionDate) {
                    menu.add(1, 123, 0,
                            getString(StringRes.archive));
                }
                if (ItemStatusText.canDelete(feed)
                        && permissions.canDelete()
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
            if (!decoratedFeed.isPending()) {
                if (permissions.canStar()) {
                    menu.add(1, 110, 0,
                            decoratedFeed.getFeed().isStarred() ? getString(StringRes.unstar) : getString(StringRes.star));
                }
                // Subtype 605 is handled like a plain file item. Every other subtype works on the
                // attached file and returns early when that file is deleted.
                if (feed.getSubType() == 605) {
                    boolean isHidden = BinderCommentUtil.isHidden(ItemStatusText.getTargetEntity(feed));
                    if (!isHidden && permissions.canDownload()) {
                        menu.add(1, 100, 0,
                                getString(StringRes.download));
                    }
                    if (!isHidden && ItemStatusText.canArchive(feed)
                            && permissions.canArchive()
                            && isRetentionDate) {
                        menu.add(1, 125, 0,
                                getString(StringRes.archive));
                    }
                    if (ItemStatusText.canDelete(feed)
                            && permissions.canDelete()
                            && isDeletedDate) {
                        menu.add(1, 126, 0,
                                getString(StringRes.delete));
                    }
                    if (!feed.isReplyDisabled()) {
                        menu.add(1, 141, 0,
                                getString(StringRes.reply));
                    }
                } else {
                    BinderFile binderFile = feed.getAttachedFile();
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
                    if (AttachmentNameHelper.canCopy(binderFile) && permissions.canCopy()) {
                        menu.add(1, 132, 0,
                                getString(StringRes.copy));
                    }
                    List<EntityBase> pages = binderFile.getResources();
                    boolean hasPurgedFile = false;
                    long purgedDate = BinderUtil.getPurgeTime(binderPermission);
                    if (pages != null) {
                        for (EntityBase resource : pages) {
                            BinderResource file = resource instanceof BinderResource ? (BinderResource) resource
                                    : resource instanceof BinderPage ? ((BinderPage) resource).getResource() : null;
                            if (!BinderFileUtil.isRetained(file, purgedDate)) {
                                hasPurgedFile = true;
                                break;
                            }
                        }
                    }
                    // On top of the retention scan, an attached file can only be deleted while its
                    // task is not completed.
                    if (!feed.getTask().isCompleted() && !hasPurgedFile
                            && AttachmentNameHelper.canDelete(binderFile)
                            && permissions.canDelete()) {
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
            // This feed type only ever offers reply.
            if (!feed.isReplyDisabled()) {
                menu.add(1, 141, 0,
                        getString(StringRes.reply));
            }
        }
        // Reached only when no branch returned early. It is called even when no item was added.
        popupMenu.show();
    }
}
