/*
 * Passes share links from FileActions to the fragment's presenter, page links to shareFile and
 * file links to fetchPublicViewUrlForShare, and does nothing once the presenter is null.
 */
package app.binder.file;

import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.mepsdk.util2.FileActions;

import java.util.List;

class FileOperationCallback implements FileActions.ShareCallback {
    /**
     * The presenter is read from the fragment at each callback, not stored here.
     */
    final BinderFileFragment fragment;

    FileOperationCallback(BinderFileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPagesLinkReady(String pageUrl, List<Page> pages, boolean isDownloadable) {
        if(fragment.presenter != null) {
            fragment.presenter.shareFile(pageUrl, pages, isDownloadable);
        }
    }

    @Override
    public void onFileLinkReady(String fileUrl, Resource fileItem) {
        if(fragment.presenter != null) {
            fragment.presenter.fetchPublicViewUrlForShare(fileUrl, fileItem);
        }
    }
}
