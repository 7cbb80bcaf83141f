/*
 * Shows one file from a binder flow and offers per-file actions through a long-press context menu.
 * buildContextMenu adds items to group 20 based on the file's first page, binder permissions,
 * feature flags and purge time. onContextItemSelected routes those items through onContextMenuItem
 * to the delete, copy, save, share and copy-location handlers. The presenter reports results back
 * through the view callbacks, which hand off to ShareManager, the downloader or a toast. The
 * presenter is made by createPresenter, detached in onDestroyView, then cleaned up and set to null
 * in onDestroy.
 */
package binder.file;

import app.ApplicationDelegate;
import app.binder.list.SelectFolderFragment;
import app.binder.list2.SelectBinderFragment;
import app.feature.MeetFeatureConfig;
import app.feed.AclManager;
import app.feed.CoreManager;
import app.feed2.AbsFlowDetailsFragment;
import app.feed2.FileSharePresenter;
import app.files.AttachmentProvider;
import app.flags.FlagManager;
import app.resources.ChatFeature;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.share.ShareManager;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.FileActions;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.mepsdk.util2.PostActivityUtil;

import org.parceler.Parcels;

import java.util.List;
import app.dialog.PermissionHelper;

/**
 * 包含Binder中文件的常用操作
 */
public class FileDetailFragment extends AbsFlowDetailsFragment<FileSharePresenter, Document2, BinderFileViewHolder> implements BinderFileView, BinderFileViewHolder.FileClickListener {

    public static final String TAG = "a";

    /**
     * Asks PermissionHelper for a permission and continues in onPickerResult once the callback
     * fires. It returns early when the fragment is not attached to an activity.
     */
    private void openImagePicker() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        PermissionHelper.requestPermission(activity, 20160, (resultCode) -> {
            onPickerResult(resultCode);
        });
    }

    /**
     * Does nothing until an entity is loaded. FileActions.shareFile prepares the link and reports
     * it through CallbackAdapter, which forwards it to the presenter.
     */
    private void onPickerResult(int resultCode) {
        if (entity == null) {
            return;
        }
        FileActions.shareFile(getActivity(), presenter, entity, new CallbackAdapter(this));
    }

    /**
     * Builds the arguments for the copy-destination picker. binder must already be set, because
     * the source board id is read from it.
     */
    private void openCopyToBinder() {
        Bundle args = new Bundle();
        args.putString("sourceBoardId", binder.getUserBoard().getBoardId());
        args.putString("action_type", "action_copy_feed_resource");
        args.putInt("action_id", 119);
        args.putInt("action_module", 4);
        args.putBoolean("only_show_folders", true);
        args.putBoolean("show_create_binder", FlagManager.getInstance().isEnabled(ChatFeature.enable_create_binder));
        args.putBoolean("show_current_binder", isTodoEditable());
        // Forwards the UserBinderVO from this fragment's own arguments unchanged.
        args.putParcelable("UserBinderVO", super.getArguments().getParcelable("UserBinderVO"));

        // Opens binder selection only when a presenter exists and allows copying to other binders.
        // Otherwise, including when there is no presenter, it opens the folder picker directly
        // with the jump flag set.
        if (presenter != null && presenter.canCopyMoveToOtherBinder()) {
            UiUtils.startStackActivityWithArg(getActivity(), Navigator.getActivityClass(8), SelectBinderFragment.class.getName(), args, "select_binder_fragment");
        } else {
            args.putBoolean("arg_jump_to_select_folder_fragment", true);
            UiUtils.startStackActivityWithArg(getActivity(), Navigator.getActivityClass(8), SelectFolderFragment.class.getName(), args, "SelectFolderFragment");
        }
    }

    /**
     * Hands the current entity to the presenter's bindItem. Without a presenter this does nothing.
     */
    private void onSaveToBinder() {
        if (presenter != null) {
            ((FileSharePresenter) presenter).bindItem(entity);
        }
    }

    /**
     * Dispatches the item ids added in buildContextMenu; any other id falls through and is
     * ignored.
     */
    private void onContextMenuItem(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case 1002:
                showDeleteDialog();
                break;
            case 1004:
                openCopyToBinder();
                break;
            case 1005:
                onSaveToBinder();
                break;
            case 1006:
                openImagePicker();
                break;
            case 1007:
                // Assumes entity is a Document2. Only the first page is used, and null is passed
                // when the file has no pages.
                List<Page> pages = ((Document2) entity).getPages();
                PageHelper.copyLocation(pages != null && !pages.isEmpty() ? pages.get(0) : null);
                break;
        }
    }

    /**
     * Gates the delete item: true when BinderFileUtil treats the entity as recent relative to
     * purgeTime.
     */
    private boolean isFileAccessible(long purgeTime) {
        return BinderFileUtil.isRecentEntity(entity, purgeTime);
    }

    private void onBackClick(View view) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Bridges FileActions share callbacks to the presenter. It checks for a presenter on every
     * call because onDestroy sets it to null.
     */
    static class CallbackAdapter implements FileActions.ShareCallback {
        final FileDetailFragment fragment;

        CallbackAdapter(FileDetailFragment fragment1) {
            fragment = fragment1;
        }

        @Override
        public void onPagesLinkReady(String url, List<Page> pages, boolean isCopyLinkAction) {
            if (fragment.presenter != null) {
                ((FileSharePresenter) fragment.presenter).shareFile(url, pages, isCopyLinkAction);
            }
        }

        @Override
        public void onFileLinkReady(String url, Resource file) {
            if (fragment.presenter != null) {
                ((FileSharePresenter) fragment.presenter).fetchPublicViewUrlForShare(url, file);
            }
        }
    }

    /**
     * Builds the delete confirmation, with this fragment handling both buttons; the result arrives
     * in onDialogResult.
     */
    private void showDeleteDialog() {
        AlertDialogFragment.Builder confirmDlg = new AlertDialogFragment.Builder(getActivity());
        String title = ApplicationDelegate.getStringById(StringRes.delete_file_title);
        String message = ApplicationDelegate.getStringById(StringRes.delete_file_message);
        confirmDlg.setTitle(title);
        confirmDlg.setMessage(message);
        confirmDlg.setPositiveButton(StringRes.delete, this);
        confirmDlg.setNegativeButton(StringRes.cancel, this);
        // Stores only the id and object id, wrapped as a BinderFileVO, in the dialog extras. With
        // no entity there are no extras, and confirming deletes nothing.
        if (entity != null) {
            Bundle confirmArgs = new Bundle();
            BinderFileVO data = new BinderFileVO();
            data.setItemId(entity.getId());
            data.setObjectId(entity.getObjectId());
            confirmArgs.putParcelable("entity", Parcels.wrap(data));
            confirmDlg.setExtras(confirmArgs);
        }
        super.showDialog(confirmDlg.build(), "delete_file_dlg");
    }

    @Override
    public void onDialogResult(AlertDialogFragment dialogFragment) {
        // Reads back the extras set in showDeleteDialog and deletes a Document2 rebuilt from just
        // the id and object id.
        if ("delete_file_dlg".equals(dialogFragment.getTag())) {
            Bundle args = dialogFragment.getArguments();
            if (args != null) {
                Object object = Parcels.unwrap(args.getParcelable("entity"));
                if (object instanceof BinderFileVO) {
                    Document2 binderFile = new Document2();
                    binderFile.setId(((BinderFileVO) object).getItemId());
                    binderFile.setObjectId(((BinderFileVO) object).getObjectId());
                    if (this.presenter != null) {
                        ((FileSharePresenter) this.presenter).deleteFile(binderFile);
                    }
                }
            }
        } else {
            // Dialogs with other tags go to the base class.
            super.onDialogResult(dialogFragment);
        }
    }

    @Override
    public void showPublicFileUrl(String dstUrl, String filePath, Document2 file) {
        // Downloads the parsed dstUrl to filePath, then records the download for file.
        FileActions.download2(getActivity(), Uri.parse(dstUrl), filePath);
        PostActivityUtil.logFileDownloaded(file);
    }

    @Override
    public void showDownloadError(int errCode, String errMsg) {
    }

    @Override
    protected FileSharePresenter createPresenter() {
        return new BinderFilePresenter();
    }


    @Override
    public void showPublicPageUrl(Page page, String dstUrl, String nickName, String info) {
        if (presenter == null) {
            return;
        }
        // The presenter gets first say over the link; if onLinkAction returns true, no share sheet
        // is shown.
        if (((FileSharePresenter) presenter).onLinkAction(dstUrl, nickName, info)) {
            return;
        }
        // ShareManager is a shared singleton, so it is released first to drop state from an
        // earlier share before the new session, activity and item are set.
        ShareManager.getInstance().release();
        ShareManager.getInstance().setSession(presenter);
        ShareManager.getInstance().setActivity(getActivity());
        ShareManager.getInstance().setItem(page);
        // Replies count only when the presenter, which must also be an AttachmentProvider, returns
        // attachments for this page.
        boolean hasReplies = !((AttachmentProvider) presenter).getAttachments(page).isEmpty();
        ShareManager.getInstance().showShareOptions(true, hasReplies, dstUrl, 1);
    }

    @Override
    public void showFileUrl(Document2 file, String dstUrl, String nickName, String info) {
        if (presenter == null) {
            return;
        }
        if (((FileSharePresenter) presenter).onLinkAction(dstUrl, nickName, info)) {
            return;
        }
        ShareManager.getInstance().release();
        ShareManager.getInstance().setSession(presenter);
        ShareManager.getInstance().setActivity(getActivity());
        ShareManager.getInstance().setItem(file);
        // Signature files never offer replies and pass a different final mode argument from other
        // files.
        if (file instanceof SignatureFile) {
            ShareManager.getInstance().showShareOptions(true, false, dstUrl, 2);
        } else {
            ShareManager.getInstance().showShareOptions(true, BinderFileUtil.hasReplies(presenter, file), dstUrl, 3);
        }
    }

    @Override
    public void onFileClick(View view, BoardItem cardNote, Document2 note) {
        // Navigates only when a card is given; the BinderEntity carries just the flow's binder id
        // as its object id.
        if (cardNote != null) {
            BinderEntity item = new BinderEntity();
            item.setObjectId(binderFlow.getBinderId());
            Navigator.navigateToPageViewSimple(getContext(), item, note);
        }
    }

    @Override
    public void showError2(int error, String msg) {
        // presenter.handleError gets the first chance to handle the error; the toast appears only
        // when it declines. With no presenter, nothing is shown.
        if (presenter != null && !presenter.handleError(error, msg)) {
            UiUtils.showLongToast(ApplicationDelegate.getContext(), StringRes.operation_failed);
        }
    }

    @Override
    protected void initExtras() {
        // The toolbar starts visible with back navigation; showLoading and onResume may hide it
        // later.
        toolbar = (MaterialToolbar) findViewById2(ViewIds.toolbar);
        toolbar.setVisibility(View.VISIBLE);
        toolbar.setNavigationOnClickListener(this::onBackClick);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Only group 20, the group buildContextMenu uses, is handled here; the return value always
        // comes from super.
        if (menuItem.getGroupId() == 20) {
            onContextMenuItem(menuItem);
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onDestroy() {
        // Clearing the presenter after cleanup makes late callbacks, such as CallbackAdapter or
        // the error handlers, skip their work.
        super.onDestroy();
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only the view is detached here; the presenter lives on until onDestroy.
        if (presenter != null) {
            presenter.detachView();
        }
    }

    @Override
    public void showLoading() {
        super.showLoading();
        if (toolbar == null || showBaseInfo()) {
            return;
        }
        final boolean showInfo = isTodoEditable() && FlagManager.getInstance().isEnabled(ChatFeature.enable_toolbar);
        toolbar.setVisibility(showInfo ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showCopyError(int error, String msg) {
        if (presenter != null && !presenter.handleError(error, msg)) {
            UiUtils.showLongToast(ApplicationDelegate.getContext(), StringRes.copy_failed);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (toolbar == null || showBaseInfo()) {
            return;
        }
        // Reapplies the same toolbar rule as showLoading on return, since the flag or editability
        // may have changed.
        final boolean showInfo = isTodoEditable() && FlagManager.getInstance().isEnabled(ChatFeature.enable_toolbar);
        toolbar.setVisibility(showInfo ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void buildContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // 复制地理位置信息
        List<Page> pages = ((Document2) entity).getPages();
        // The geo address comes from the first page. A non-empty address enables copy-location and
        // suppresses the import-image item.
        String geoAddr = PageHelper.getGeoAddress(pages != null && !pages.isEmpty() ? pages.get(0) : null);
        if (!TextUtils.isEmpty(geoAddr)) {
            menu.add(20, 1007, 0, getString(StringRes.copy_location));
        }
        // copy to binder
        AclManager binderAcl = CoreManager.getInstance().getBinderManager();
        // With no binder manager, copy-to-binder is offered by default.
        boolean visibleInGroup = binderAcl != null ? CoreManager.getInstance().getBinderManager().isVisibleInGroup() : true;
        if (visibleInGroup) {
            menu.add(20, 1004, 0, getString(StringRes.copy_to_binder));
        }
        // The save item appears only when a presenter exists and reports isShareShown.
        boolean isSavedInTodo = presenter != null && presenter.isShareShown();
        if (isSavedInTodo) {
            menu.add(20, 1005, 0, getString(StringRes.save_to_binder));
        }
        // 导入图片
        boolean canPickImage = CoreManager.getInstance().getBinderManager() != null ? CoreManager.getInstance().getBinderManager().isAddFileAllowed() : true;
        // Example: a file whose first page has an address never gets import-image, even when
        // adding files is allowed.
        if (MeetFeatureConfig.canAddFile() && TextUtils.isEmpty(geoAddr) && canPickImage) {
            menu.add(20, 1006, 0, getString(StringRes.import_image));
        }
        // delete file
        final long purgeTime = BinderUtil.getEarliestPurgeTime(chatPermission);
        if (isTodoEditable() && isFileAccessible(purgeTime)) {
            menu.add(20, 1002, 0, getString(StringRes.delete));
        }
    }

    @Override
    protected BinderFileViewHolder createListAdapter() {
        // Inflates the detail layout without a parent. Base-info visibility is set once, when the
        // holder is created.
        View v = LayoutInflater.from(getActivity()).inflate(LayoutRes.layout_binder_file_detail, null, false);
        BinderFileViewHolder viewHolder = new BinderFileViewHolder(getContext(), v, this);
        viewHolder.setVisible2(showBaseInfo());
        viewHolder.setListener(this);
        return viewHolder;
    }


}
