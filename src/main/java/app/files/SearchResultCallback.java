/*
 * Forwards FileActions share results to the fragment's presenter, skipping the call when it is
 * null. Both callbacks clear the fragment's pendingFile afterwards. onFileLinkReady passes that
 * file as the signed document's source, so it must be set before the request starts.
 */
package app.files;

import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.mepsdk.util2.FileActions;

import java.util.List;

class SearchResultCallback implements FileActions.ShareCallback {

    final FilesFragment fragment;

    SearchResultCallback(FilesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPagesLinkReady(String kw, List<Page> pages, boolean doSearch) {
        if (fragment.presenter != null) {
            fragment.presenter.onSearchResults(kw, pages, doSearch);
        }
        fragment.pendingFile = null;
    }

    @Override
    public void onFileLinkReady(String link, Resource fileItem) {
        if (fragment.presenter != null) {
            fragment.presenter.onDocumentSigned(link, fileItem, fragment.pendingFile);
        }
        // Cleared whether or not the presenter was present, so the pending file is used at most
        // once.
        fragment.pendingFile = null;
    }
}
