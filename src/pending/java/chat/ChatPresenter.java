package chat;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.FileItem;

import files.FileInfo;

import java.util.List;

/**
 * Actions the chat view calls. It is initialized with the binder id string.
 */
public interface ChatPresenter extends Presenter<ChatView, String> {

    boolean isSendEnabled();
    void sendText(String msg);

    void sendAttachment(FileInfo fileInfo);

    void onFileResult(String toBinderId, FileItem item, Document2 entity);
    void onMembersSelected(String toBinderId, List<BinderPage> pages, boolean isShareLink);

}
