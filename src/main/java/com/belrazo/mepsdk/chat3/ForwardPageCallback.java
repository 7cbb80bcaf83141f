/*
 * Forwards FileActions share-link results to ChatFragment's chat presenter as pages or file
 * download URL requests, doing nothing when the presenter is null. Afterwards it always clears the
 * fragment's forwardPage field.
 */
package com.belrazo.mepsdk.chat3;

import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.mepsdk.util2.FileActions;

import java.util.List;

class ForwardPageCallback implements FileActions.ShareCallback {
    final ChatFragment chatFragment;
    ForwardPageCallback(ChatFragment fragment){
        chatFragment = fragment;
    }

    @Override
    public void onPagesLinkReady(String binderId, List<Page> shareLink, boolean shareToExternal) {
        if (chatFragment.getChatPresenter() != null) {
            chatFragment.getChatPresenter().requestPagesDownloadUrl(binderId, shareLink, shareToExternal);
        }
        // Cleared after the presenter check rather than inside it, so the field is reset even
        // without a presenter.
        chatFragment.forwardPage = null;
    }

    @Override
    public void onFileLinkReady(String fileId, Resource fileInfo) {
        if (chatFragment.getChatPresenter() != null) {
            chatFragment.getChatPresenter().requestFileDownloadUrl(fileId, fileInfo);
        }
        chatFragment.forwardPage = null;
    }
}
