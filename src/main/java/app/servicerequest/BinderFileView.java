/*
 * Declares the presenter contract for a binder's file screen, extending Presenter with
 * FileUploadView and UserBinder as its type arguments. Implementations take folder uploads from
 * Uris, attachment names, image and video messages, item updates and error codes; no behaviour is
 * defined here.
 */
package app.servicerequest;

import app.contact.vcard.AsyncMessageTask;
import app.ui.Presenter;

import android.net.Uri;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

public interface BinderFileView extends Presenter<FileUploadView, UserBinder> {

    void uploadFiles(Folder folder, List<Uri> uris);

    void sendMessage(AsyncMessageTask.ImageInfo item, Folder folder);

    void showErrorCode(int errorCode);

    void addAttachments(Folder folder, List<String> filenames);

    void showItem(BinderFeed item);

    void updateItem(BinderFeed item, String content);

    void addItems(List<AsyncMessageTask.ImageInfo> items, Folder folder);

    void addMessage(AsyncMessageTask.VideoInfo message, Folder folder);

    void showMessage(String message);

}
