package com.belrazo.mepsdk.chat3;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.FileItem;
import com.belrazo.mepsdk.util2.FileActions;

import java.util.List;

/**
 * Passes share results to the fragment's delegate when one exists. Both callbacks then clear
 * forwardPage, whether or not a delegate was present.
 */
class ForwardPageCallback implements FileActions.ShareCallback {
    final ChatFragment chatFragment;
    ForwardPageCallback(ChatFragment fragment){
        chatFragment = fragment;
    }

    @Override
    public void onPagesLinkReady(String binderId, List<BinderPage> shareLink, boolean shareToExternal) {
        if (chatFragment.getChatPresenter() != null) {
            chatFragment.getChatPresenter().requestPagesDownloadUrl(binderId, shareLink, shareToExternal);
        }
        chatFragment.forwardPage = null;
    }

    @Override
    public void onFileLinkReady(String fileId, FileItem fileInfo) {
        if (chatFragment.getChatPresenter() != null) {
            chatFragment.getChatPresenter().requestFileDownloadUrl(fileId, fileInfo);
        }
        chatFragment.forwardPage = null;
    }
}
