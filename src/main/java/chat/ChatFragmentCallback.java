/*
 * Receives FileActions.shareFile results for one document and forwards them to the fragment's
 * presenter, passing the document along with file links.
 */
package chat;

import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.mepsdk.util2.FileActions;

import java.util.List;

class ChatFragmentCallback implements FileActions.ShareCallback {
    final ChatFragment chatFragment;
    final Document2 entity;
    ChatFragmentCallback(ChatFragment chatFragment, Document2 entity) {
        this.chatFragment = chatFragment;
        this.entity = entity;
    }

    @Override
    public void onPagesLinkReady(String toBinderId, List<Page> pages, boolean single) {
        // The presenter may already be null if the result arrives after the fragment's onDestroy.
        if (chatFragment.presenter != null)
            chatFragment.presenter.onMembersSelected(toBinderId, pages, single);
    }

    @Override
    public void onFileLinkReady(String toBinderId, Resource fileItem) {
        if (chatFragment.presenter != null)
            chatFragment.presenter.onFileResult(toBinderId, fileItem, entity);
    }

}
