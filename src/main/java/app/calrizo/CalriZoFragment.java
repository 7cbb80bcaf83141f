/*
 * Shows one position comment on a page together with its replies, and sends every change through a
 * CalriZoPresenter. Two menus start the actions: buildContextMenu adds group 20 items for the
 * position comment, which onContextItemSelected routes to handleContextAction, while
 * onExtraMenuAction handles the items for each reply. An edit sets feedMode and editingComment and
 * opens the edit bar; later, sendTypedText picks the presenter call from feedMode, and replyFeed
 * carries the reply being edited between those two steps. Deleting the position comment waits for
 * a confirmation dialog whose tag onDialogResult matches.
 */
package app.calrizo;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.Position;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.util2.BinderCommentUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.ToastUtil;

import app.flags.FlagManager;

import app.feed2.AbsFlowDetailsFragment;

import app.pdf.form.DecoratedFeed;

import app.resources.ChatFeature;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;

import java.util.List;

public class CalriZoFragment extends AbsFlowDetailsFragment<CalriZoPresenter, Position, CalriZoViewHolder> implements CalriZoView {
    public static final String TAG = "a";

    /**
     * Reached only for group 20 items from onContextItemSelected. The ids are the ones
     * buildContextMenu adds, and any other id is ignored.
     */
    private void handleContextAction(MenuItem item) {
        switch (item.getItemId()) {
            // copy
            case 1014:
                String text = BinderCommentUtil.getDisplayName(entity);
                ToastUtil.copyToClipboard(getActivity(), text);
                break;
            // edit the position comment
            case 1015:
                // Mode 3 makes sendTypedText submit through submitCalriZo instead of
                // editing a reply. editingComment is set before showEditMode so the edit bar opens
                // on this comment.
                feedMode = 3;
                editingComment = entity;
                showEditMode();
                break;
            // delete the position comment
            case 1016:
                // Nothing is deleted here: deleteCalriZo runs only after the dialog's Delete
                // button reports back through onDialogResult.
                showDeleteConfirmDialog();
                break;
        }
    }

    /**
     * True only for a non-null comment whose actor is the current user; buildContextMenu uses it
     * to gate Edit and Delete.
     */
    private boolean canManageComment(Post comment) {
        return comment != null && comment.getActor().isMyself();
    }

    /**
     * The tag passed to showDialog must equal the string onDialogResult compares, and the positive
     * button reports to this fragment, so changing either one stops the delete from happening.
     */
    private void showDeleteConfirmDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        builder.setTitle(getResources().getString(StringRes.Are_you_sure_you_want_to_delete_this_comment));
        builder.setMessage(getResources().getString(StringRes.This_will_also_delete_all_replies_attached_to_this_comment));
        builder.setPositiveButton(StringRes.Delete, this);
        builder.setNegativeButton(StringRes.Cancel);
        super.showDialog(builder.build(), "tag_delete_position_comment");
    }

    /**
     * With no entity, or an entity without an id, the screen is treated as adding a comment: the
     * title reads Add Comment, the input hint becomes Reply and the input bar is shown. Otherwise
     * the title is the comment's index as text, so index 3 gives "3". Nothing happens until
     * initExtras has found the toolbar.
     */
    private void updateToolbarTitle() {
        if (toolbar != null) {
            if (entity == null || TextUtils.isEmpty(entity.getId())) {
                toolbar.setTitle(StringRes.Add_Comment);
                if (feedController != null) {
                    feedController.setHintRes(StringRes.Reply);
                }
                setInputBarVisible(true);
            } else {
                toolbar.setTitle(String.valueOf(entity.getCommentIndex()));
            }
        }
    }

    /**
     * Sends the text as the new content of the reply that onExtraMenuAction saved in replyFeed.
     * replyFeed is cleared afterwards, so a second send without choosing a reply passes null, and
     * presenter.updateComment then returns early.
     */
    public void submitEditedComment(String content) {
        presenter.updateComment(replyFeed, content, null);
        replyFeed = null;
    }

    public void submitCalriZo(String content) {
        presenter.updateCalriZo(content);
    }

    /**
     * super runs first so the base class still handles its own dialogs; only the delete-position
     * tag leads to deleteCalriZo.
     */
    @Override
    public void onDialogResult(AlertDialogFragment dialog) {
        super.onDialogResult(dialog);
        if ("tag_delete_position_comment".equals(dialog.getTag())) {
            presenter.deleteCalriZo();
        }
    }

    @Override
    protected CalriZoPresenter createPresenter() {
        return new CalriZoPresenter();
    }

    /**
     * Deletes the reply at once, with no confirmation; onExtraMenuAction calls this directly when
     * the confirm-delete flag is off.
     */
    @Override
    protected void pendingDeleteFeed(BinderFeed feed) {
        presenter.deleteComment(feed);
    }

    @Override
    public void updateFeeds(List<BinderFeed> feeds) {
        super.updateFeeds(feeds);
    }

    /**
     * The title is refreshed after super has applied the new info, so it reflects the current
     * entity.
     */
    @Override
    public void showBinderInfo(BoardItem e) {
        super.showBinderInfo(e);
        updateToolbarTitle();
    }

    /**
     * The toolbar is looked up here, and updateToolbarTitle depends on it being set. The back
     * arrow forwards to the activity's back handling and does nothing when the fragment has no
     * activity.
     */
    @Override
    protected void initExtras() {
        toolbar = (MaterialToolbar) findViewById(ViewIds.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        updateToolbarTitle();
    }

    @Override
    protected boolean isInputEnabled() {
        return false;
    }

    /**
     * Only group 20 is handled here; super still runs for every item and decides the returned
     * value.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() == 20) {
            handleContextAction(item);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (feedAdapter != null) {
            feedAdapter.setUseHeaderOffset(false);
        }
    }

    /**
     * feedMode 3 submits to the position comment. Every other value, including the 4 set by a
     * reply edit, submits to the reply held in replyFeed.
     */
    @Override
    protected void sendTypedText() {
        if (feedMode == 3) {
            if (inputField == null) {
                return;
            }
            String commentText = inputField.getText().toString();
            submitCalriZo(commentText);
        } else {
            String content = inputField.getText().toString();
            submitEditedComment(content);
        }
    }

    @Override
    protected void buildContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Copy is offered only when canCopyFeeds() holds.
        if (canCopyFeeds()) {
            menu.add(20, 1014, 0, getString(StringRes.Copy));
        }
        if (canManageComment(entity) && isTodoEditable()) {
            if (!BinderCommentUtil.isFlagged(entity) &&
                    BinderCommentUtil.isRecent(entity, BinderUtil.getEarliestRetention(chatPermission))) {
                menu.add(20, 1015, 0, getString(StringRes.Edit));
            }
            if (BinderCommentUtil.isRecent(entity, BinderUtil.getEarliestDeleteTime(chatPermission))) {
                menu.add(20, 1016, 0, getString(StringRes.Delete));
            }
        }
    }

    /**
     * The holder is inflated with no parent, so its RecyclerView layout params are set by hand:
     * full width, height wrapping content. setArguments must come before setModel, because the
     * holder's setModel reads the arguments to build its page. When an "x" argument is present,
     * the holder gets an empty Position model.
     */
    @Override
    protected CalriZoViewHolder createListAdapter() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View view = inflater.inflate(LayoutRes.item_page_comment, null, false);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        CalriZoViewHolder holder = new CalriZoViewHolder(getContext(), view, this);
        holder.setArguments(getArguments());
        if (getArguments().containsKey("x")) {
            holder.setModel(new Position());
        }
        return holder;
    }

    /**
     * The reply is the page comment inside the clicked feed. Edit stores that feed in replyFeed
     * and sets feedMode 4, so sendTypedText later routes to submitEditedComment. Delete asks for
     * confirmation only when the CONFIRM_DELETE_REPLY flag is on; otherwise it deletes immediately
     * through pendingDeleteFeed.
     */
    @Override
    protected void onExtraMenuAction(MenuItem item, DecoratedFeed feed) {
        Post reply = feed.getFeed().getPageComment();
        switch (item.getItemId()) {
            // copy the reply
            case 1017:
                String text = BinderCommentUtil.getDisplayName(reply);
                ToastUtil.copyToClipboard(getActivity(), text);
                break;
            // edit the reply
            case 1018:
                replyFeed = feed.getFeed();
                feedMode = 4;
                editingComment = reply;
                showEditMode();
                break;
            // delete the reply
            case 1019:
                if (FlagManager.getInstance().isEnabled(ChatFeature.CONFIRM_DELETE_REPLY)) {
                    confirmDeleteReply(feed.getFeed());
                } else {
                    pendingDeleteFeed(feed.getFeed());
                }
                break;
        }
    }
}
