/*
 * Contract ChatFragment uses to drive its presenter: sending text and attachments, the
 * send-allowed check, and share results relayed by ChatFragmentCallback.
 */
package chat;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Resource;

import files.FileInfo;

import java.util.List;

/**
 * The String type argument matches the binder id passed to initialize.
 */
public interface ChatPresenter extends Presenter<ChatView, String> {

    boolean isSendEnabled();
    void sendText(String msg);

    void sendAttachment(FileInfo fileInfo);

    void onFileResult(String toBinderId, Resource item, Document2 entity);
    void onMembersSelected(String toBinderId, List<Page> pages, boolean isShareLink);

}
