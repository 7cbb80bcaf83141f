/*
 * Hosts the file detail screen for one binder page. It builds the page header and the context
 * menu, and turns menu choices into share, delete, copy, public view and copy location actions.
 * Comment edits and deletions go to BinderFileCommentPresenter. Menu entries depend on ACL checks
 * from CoreManager's binder manager, feature flags, the chat config the presenter exposes, and a
 * purge time window. Results come back through BinderFileView callbacks and onDialogResult. The
 * presenter is detached in onDestroyView and cleaned up and dropped in onDestroy, so most callers
 * check it for null.
 */
package app.binder.file;

import app.dialog.PermissionHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.util2.BinderCommentUtil;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.FileActions;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.mepsdk.util2.PostActivityUtil;
import com.belrazo.mepsdk.util2.ToastUtil;

import java.util.List;

import org.parceler.Parcels;

import app.ApplicationDelegate;
import app.feed.AclManager;
import app.feed.CoreManager;
import app.feed2.AbsFlowDetailsFragment;
import app.feed2.FileSharePresenter;
import app.feature.MeetFeatureConfig;
import app.flags.FlagManager;
import app.pdf.form.DecoratedFeed;
import app.share.ShareManager;
import app.binder.list.SelectFolderFragment;
import app.binder.list2.SelectBinderFragment;
import app.resources.ChatFeature;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;

import binder.file.BinderFileView;
import binder.file.FileDetailFragment;

public class BinderFileFragment extends AbsFlowDetailsFragment<BinderFileCommentPresenter, Page, BinderPageViewHolder> implements BinderFileView, BinderPageViewHolder.OnPageActionListener {
    /**
     * Logs under FileDetailFragment's simple name.
     */
    public static final String TAG = FileDetailFragment.class.getSimpleName();
    /**
     * The dialog carries only the file's item and object ids, and onDeleteConfirmed rebuilds a
     * bare Document2 from them.
     */
    private void showDeleteFileDialog() {
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
        String title = ApplicationDelegate.getStringById(StringRes.delete_file_title);
        String message = ApplicationDelegate.getStringById(StringRes.delete_file_message);
        builder.setTitle(title);
        builder.setMessage(message);
        int rid = StringRes.delete;
        // Both buttons report back to this fragment, where onDialogResult picks the dialog out by
        // the "delete_file_dlg" tag.
        builder.setPositiveButton(rid, this);
        builder.setNegativeButton(StringRes.cancel, this);
        EntityBase file = entity.getFile();
        // Without a file no "entity" extra is attached, and onDialogResult deletes only when it
        // can unwrap a BinderFileVO.
        if(file != null) {
            Bundle arg = new Bundle();
            BinderFileVO binderFileVoFile = new BinderFileVO();
            binderFileVoFile.setItemId(file.getId());
            binderFileVoFile.setObjectId(file.getObjectId());
            arg.putParcelable("entity", Parcels.wrap(binderFileVoFile));
            builder.setExtras(arg);
        }
        super.showDialogFragment(builder.build(), "delete_file_dlg");
    }

    private void requestStoragePermission() {
        FragmentActivity activity = getActivity();
        if(activity == null)
            return;
        // When PermissionHelper runs the callback, saveFile shares the document; the request code
        // is passed along, but saveFile does not use it.
        PermissionHelper.requestPermission(
                activity,
                20160,
                requestCode -> saveFile(requestCode));
    }

    private void saveFile(int requestCode) {
        if(entity == null) {
            return;
        }
        // The share links that result come back through FileOperationCallback, which passes them
        // to the presenter.
        FileActions.shareDocument(getActivity(), presenter, entity, new FileOperationCallback(this));
    }

    private void addFileToBinder() {
        if(presenter != null) {
            // bindItem opens the page's public view.
            presenter.bindItem(entity);
        }
    }

    private void openCopyFeedResourceSelector() {
        // The presenter's onSubscribeEvent copies only on result code 119 with action_module 3,
        // the values set here, so both sides must change together.
        Bundle bundle = new Bundle();
        bundle.putString("sourceBoardId", binder.getUserBoard().getBoardId());
        bundle.putString("action_type", "action_copy_feed_resource");
        bundle.putInt("action_id", 119);
        bundle.putInt("action_module", 3);
        bundle.putBoolean("only_show_folders", true);
        bundle.putBoolean("show_create_binder", FlagManager.getInstance().isEnabled(ChatFeature.SHOW_CREATE_BINDER));
        bundle.putBoolean("show_current_binder", isTodoEditable());
        Parcelable arg = super.getArguments().getParcelable("UserBinderVO");
        // Forwards this fragment's own UserBinderVO argument to the selector.
        bundle.putParcelable("UserBinderVO", arg);
        // When the presenter allows copying to another binder, the binder picker opens. Otherwise
        // the folder picker opens directly, flagged with arg_jump_to_select_folder_fragment.
        if ((presenter!=null) &&  presenter.canCopyMoveToOtherBinder()) {
            UiUtils.startStackActivityWithArg(getActivity(), Navigator.getActivityClass(8), SelectBinderFragment.class.getName(), bundle, "select_binder_fragment");
        } else {
            bundle.putBoolean("arg_jump_to_select_folder_fragment", true);
            UiUtils.startStackActivityWithArg(getActivity(), Navigator.getActivityClass(8), SelectFolderFragment.class.getName(), bundle, "SelectFolderFragment");
        }
    }

    private void handleContextMenuItem(MenuItem item) {
        // The ids match those added in buildContextMenu; any other id is ignored.
        switch(item.getItemId()) {
            case 1006:
                requestStoragePermission();
                break;
            case 1002:
                showDeleteFileDialog();
                break;
            case 1005:
                addFileToBinder();
                break;
            case 1004:
                openCopyFeedResourceSelector();
                break;
            case 1007:
                PageHelper.copyLocation(entity);
                break;
        }
    }

    private boolean isWithinTimeLimit(long purge) {
        // -1 means no purge limit.
        if(purge == -1) {
            return true;
        }
        long current = System.currentTimeMillis();
        // The page's age must be at most purge, in the unit of getCreatedTime. Example: now 10000
        // and created 4000 give an age of 6000, so purge 5000 returns false and purge 6000 returns
        // true.
        return current - entity.getCreatedTime() <= purge;
    }

    private void onBackClicked(View v) {
        if(getActivity()!=null) {
            getActivity().onBackPressed();
        }
    }

    private boolean canManageFile() {
        // Nothing can be managed unless the screen is in its editable state.
        boolean isManageState = isTodoEditable();
        if (!isManageState) {
            return false;
        }

        // A chat config, when present, decides on its own. Otherwise only the creator of the
        // page's file, when that is the current user, may manage it, and a page without a file
        // can't be managed.
        if(presenter!=null && presenter.usesCustomDeletePolicy()) {
            return presenter.canDeleteFile();
        }
        else {
            Document2 file = entity.getFile();
            if(file == null) {
                return false;
            }
            BoardUser currentUser = file.getCreator();
            if (currentUser != null && currentUser.isMyself()) {
                return true;
            }
            return false;
        }
    }

    @Override
    public void showPublicPageUrl(Page binderPage, String pageUrl, String orgId, String orgHostName) {
        if(presenter != null) {
            // When the presenter handles the link itself (onLinkAction returns true), nothing else
            // happens.
            if(!presenter.onLinkAction(pageUrl, orgId, orgHostName)) {
                // ShareManager is a shared singleton, so it is released and refilled with this
                // session, activity and page before each share.
                ShareManager.getInstance().release();
                ShareManager.getInstance().setSession(presenter);
                ShareManager.getInstance().setActivity(getActivity());
                ShareManager.getInstance().setItem(binderPage);
                boolean hasReplies = !presenter.getAttachments( binderPage).isEmpty();
                // Share type 1 is used for pages; replies count as present when the page has
                // attachments.
                ShareManager.getInstance().showShareOptions(true, hasReplies, pageUrl, 1);
            }
        }
    }

    @Override
    public void showPublicFileUrl(String url, String fileName, Document2 file) {
        Uri fileId = Uri.parse(url);
        // The URL is downloaded under the given name and the download is logged for the file.
        FileActions.download2(getActivity(), fileId, fileName);
        PostActivityUtil.logFileDownloaded(file);
    }

    /**
     * Read-only while the chat controller's config says so.
     */
    private boolean isReadOnlyMode() {
        return chatPermission != null && chatPermission.isReadOnly();
    }

    @Override
    protected void initExtras() {
        toolbar = (MaterialToolbar) findViewById2(ViewIds.toolbar);
        // The toolbar starts visible; showLoading and onResume may hide it later.
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
    }

    @Override
    protected BinderFileCommentPresenter createPresenter() {
        return new BinderFileCommentPresenter();
    }

    @Override
    protected BinderPageViewHolder createListAdapter() {
        // The header is inflated without a parent.
        View view = LayoutInflater.from(getActivity()).inflate(LayoutRes.file_page_header, null, false);
        BinderPageViewHolder simpleDataBinder = new BinderPageViewHolder(getContext(), view, this);
        // Read-only mode is checked once here, so later changes to chatPermission do not reach
        // this holder.
        simpleDataBinder.setReadOnlyMode(isReadOnlyMode());
        simpleDataBinder.setActionListener(this);
        return simpleDataBinder;
    }
    @Override
    protected void sendTypedText() {
        if(inputField == null) {
            return;
        }
        // Without a comment under edit, or when the feed has type 102, the base class sends the
        // text as new input. Otherwise the text replaces the comment set up by onExtraMenuAction.
        if(replyFeed == null || replyFeed.getType() == 102) {
            super.sendTypedText();
        }
        else {
            String text = inputField.getText().toString();
            submitEditedComment(text);
        }
    }
    @Override
    protected void buildContextMenu(ContextMenu menu, View anchor, ContextMenu.ContextMenuInfo menuInfo) {
        Page binderPage = entity;
        // Every item is added in group 20, the group onContextItemSelected routes to
        // handleContextMenuItem.
        boolean isSupportedType = PageHelper.isSupportedType(binderPage);
        String address = PageHelper.getGeoAddress(binderPage);
        // A page with a geo address gets "copy location" and never gets "share file".
        boolean isValidAddress = !TextUtils.isEmpty(address);
        if (isValidAddress) {
            menu.add(20, 1007, 0, getString(StringRes.copy_location));
        }
        AclManager binderManager = CoreManager.getInstance().getBinderManager();
        // Without a binder manager, copying and sharing are both allowed.
        boolean canCopy = binderManager != null ? CoreManager.getInstance().getBinderManager().canCopyFiles() : true;
        if (canCopy) {
            menu.add(20, 1004, 0, getString(StringRes.copy_to));
        }
        binderManager = CoreManager.getInstance().getBinderManager();
        boolean canShare = binderManager != null ? CoreManager.getInstance().getBinderManager().canShareFiles() : true;
        // A public view needs the presenter's config to allow it and the share ACL.
        boolean canOpenPublicView = presenter != null && presenter.isPublicViewEnabled() && canShare;
        if (canOpenPublicView) {
            menu.add(20, 1005, 0, getString(StringRes.open_public_view));
        }
        if (isSupportedType && MeetFeatureConfig.isFileShareAllowed() && !isValidAddress && canShare) {
            menu.add(20, 1006, 0, getString(StringRes.share_file));
        }
        // Delete is offered only with manage rights and while the page is still inside the purge
        // window.
        long purge = BinderUtil.getEarliestPurgeTime(chatPermission);
        boolean canManage = canManageFile();
        if(canManage && isWithinTimeLimit(purge)) {
            menu.add(20, 1002, 0, getString(StringRes.delete));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        // Other groups are left to the base class; super is called in every case and its result
        // returned.
        if (groupId == 20) {
            handleContextMenuItem(item);
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onDialogResult(AlertDialogFragment dialog) {
        String tag = dialog.getTag();
        if("delete_file_dlg".equals(tag)){
            Bundle arg = dialog.getArguments();
            if(arg != null) {
                Object object = Parcels.unwrap(arg.getParcelable("entity"));
                if(object instanceof BinderFileVO) {
                    // Builds a Document2 holding only the item id and object id stored in the
                    // dialog, and hands it to the presenter for deletion.
                    Document2 file = new Document2();
                    BinderFileVO binderFileVO = (BinderFileVO) object;
                    file.setId(binderFileVO.getItemId());
                    file.setObjectId(binderFileVO.getObjectId());
                    if(presenter != null) {
                        presenter.deleteFile(file);
                    }
                }
            }
        }
        else {
            super.onDialogResult(dialog);
        }
    }

    public void submitEditedComment(String comment) {
        // Edited comments are always sent with null mention names.
        List<String> mentionedUserIds = null;
        BinderFileCommentPresenter p = (BinderFileCommentPresenter) presenter;
        p.updateCommentText(replyFeed, comment, mentionedUserIds);
        // Clearing replyFeed makes the next send a new comment again.
        replyFeed = null;
    }

    @Override
    public void showFileUrl(Document2 file,  String fileUrl, String orgId, String orgName) {
        if(presenter != null) {
            if(!presenter.onLinkAction(fileUrl, orgId, orgName)) {
                ShareManager.getInstance().release();
                ShareManager.getInstance().setSession(presenter);
                ShareManager.getInstance().setActivity(getActivity());
                ShareManager.getInstance().setItem(file);
                // Ordinary files share with type 3; a SignatureFile uses type 2 and never counts
                // replies.
                int type = 3;
                if(file instanceof SignatureFile) {
                    type = 2;
                    boolean hasReplies = false;
                    ShareManager.getInstance().showShareOptions(true, hasReplies, fileUrl, type);
                }
                else {
                    boolean hasReplies = BinderFileUtil.hasReplies(presenter, file);
                    ShareManager.getInstance().showShareOptions(true, hasReplies, fileUrl, type);
                }
            }
        }
    }

    @Override
    public void showError2(int code, String message) {
        if(presenter != null) {
            // The presenter gets the first chance at the error; if it doesn't handle it, a generic
            // request-failed toast is shown.
            if(!presenter.handleError(code, message)) {
                UiUtils.showLongToast(ApplicationDelegate.getContext(), StringRes.request_failed);
            }
        }
    }

    @Override
    public void showDownloadError(int code, String message) {
    }

    @Override
    protected void pendingDeleteFeed(BinderFeed feed) {
        // Type 102 feeds go through the base deletion; every other feed is a page comment deleted
        // through the presenter.
        if(feed.getType() == 102) {
            super.pendingDeleteFeed(feed);
        }
        else {
            BinderFileCommentPresenter p = (BinderFileCommentPresenter) presenter;
            p.deleteComment(feed);
        }
    }

    @Override
    public void showLoading() {
        super.showLoading();
        // In read-only mode the toolbar is left as it is. Otherwise it shows only when the screen
        // is editable and SHOW_TOOLBAR is enabled.
        if(toolbar != null && !isReadOnlyMode()) {
            toolbar.setVisibility(isTodoEditable() && FlagManager.getInstance().isEnabled(ChatFeature.SHOW_TOOLBAR) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onExtraMenuAction(MenuItem item, DecoratedFeed decoratedFeed) {
        BinderFeed feed = decoratedFeed.getFeed();
        Post comment = feed.getPageComment();
        // 1017 copies the comment's display text. 1018 stores the feed and comment and sets
        // feedMode 4, so sendTypedText then edits that comment. 1019 deletes, asking first when
        // CONFIRM_DELETE_REPLY is enabled.
        switch (item.getItemId()) {
            case 1017:
                String output = BinderCommentUtil.getDisplayName(comment);
                ToastUtil.copyToClipboard(getActivity(),output);
                break;
            case 1018:
                replyFeed = feed;
                editingComment = comment;
                feedMode = 4;
                showEditMode();
                break;
            case 1019:
                if (FlagManager.getInstance().isEnabled(ChatFeature.CONFIRM_DELETE_REPLY)) {
                    confirmDeleteReply(feed);
                } else {
                    pendingDeleteFeed(feed);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same toolbar rule as showLoading, applied again each time the screen resumes.
        if(toolbar != null && !isReadOnlyMode()) {
            toolbar.setVisibility(isTodoEditable() && FlagManager.getInstance().isEnabled(ChatFeature.SHOW_TOOLBAR) ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPageAction(View view, BoardItem item, Page page) {
        // A null item is ignored. Navigation gets a BinderEntity that carries only the flow's
        // object id, plus the page.
        if(item != null) {
            BinderEntity boardEntity = new BinderEntity();
            boardEntity.setObjectId(binderFlow.getObjectId());
            Navigator.navigateToPageViewSimple(getContext(), boardEntity, page);
        }
    }

    @Override
    public void showCopyError(int code, String message) {
        if(presenter != null) {
            // Same fallback as showError2, but with the copy-failed message.
            if(!presenter.handleError(code, message)) {
                UiUtils.showLongToast(ApplicationDelegate.getContext(), StringRes.copy_failed);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cleanup releases the presenter's comment interactor, and the reference is dropped so
        // later callbacks skip it.
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            // The presenter is only detached here and kept for a view created again.
            presenter.detachView();
        }
    }

}
