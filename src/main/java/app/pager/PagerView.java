/*
 * Screen contract the pager presenter drives: file and page list updates, binder create, rename
 * and remove results, the signing flow, loading and progress states, and several kinds of error
 * display. The shown callback classes use only a few of its methods: onBinderLoadFailed for failed
 * binder queries and copies, and showSignatureFile, dismissDialog and the inherited hideProgress
 * for signature-file creation.
 */
package app.pager;

import app.ui.BaseView;

import android.os.Bundle;

import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

public interface PagerView extends BaseView {
    void setEditable(boolean editable);
    /**
     * Called after hideProgress whenever a step of signature-file creation fails.
     */
    void dismissDialog();
    void showFiles(List<EntityBase> files);
    void showFileUpdated(EntityBase entity);
    void showFileRemoved(EntityBase file);
    void showPageCount(int pageCount);

    void showPageList(List<BoardUser> users);
    void showPage(BoardItem page, Bundle bundle, boolean isFirst);

    void showEmptyState();
    void showContent();

    void showPageRemoved(Page page);
    void showPageRenamed(Page page, String fileName, String oldName);
    void showRename(Page page, String oldName, String newName);
    /**
     * The page count arrives as a String, not an int.
     */
    void showPageDetails(Page page, String ownerName, String pageCount, String resolution);
    void showPageMoved(Page page);

    void showTemplates(List<Bot> templates);
    void showProgress();
    void showSignatureResult(SignatureFile signatureFile, boolean success);

    void setSigningEnabled(boolean enabled);
    void showSigning();
    void showSignatureCreated(SignatureFile signatureFile);
    /**
     * SignatureCreateCallback passes the document's name, not an id, in the second argument.
     */
    void showSignatureFile(SignatureFile signatureFile, String binderId);

    void showSignatureSaved(SignatureFile signatureFile);
    void onSignatureFileUpdated(SignatureFile signatureFile);
    void showSignatureSaving(SignatureFile signatureFile);

    void showErrorCode(int errorCode, String errorMsg);

    void showBinders(List<Document2> binders);

    void restoreState(Bundle savedInstanceState);
    void showBinder(Document2 binder);
    void showBinderDetails(Document2 binder);
    void showBinderRenamed(Document2 binder, String fileName, String oldName);
    void showBinderCreated(Document2 binder, String binderId, String binderName, String errorMsg);
    void showBinderInfo(String binderId, String name, Document2 binder);
    void showBinderRemoved(Document2 binder);

    void showMenu();
    void hideMenu();

    void showBusy();
    void showNoPermission();
    void showLoading();
    void hideLoading();
    void showNoBinder();
    void showInvalidRequestDialog();

    /**
     * In the shown callers isForbidden is true exactly when the error code is 3000.
     */
    void onBinderLoadFailed(String binderId, Folder folder, Document2 binder, boolean isForbidden);

    void showSignDialog();
    void showSaveError(int errorCode, String errorMsg);

    void showUserBinder(UserBinder userBinder);
    void showUserBinderUpdated(UserBinder userBinder);

    void showRetry();

    /**
     * Each of these error methods takes the raw code and message; none receives a forbidden flag.
     */
    void showWarning(int errorCode, String errorMsg);
    void showError(int errorCode, String errorMsg);
    void showNetworkError(int errorCode, String errorMsg);
    void showOffline();
    void setRefreshing(boolean show);
    void showSelection(List<String> items, List<BoardUser> users);
    void showPermissionDenied();
    void showFailure(int errorCode, String errorMsg);

    void showSigningDone();

    /**
     * The binder's privilege masks changed: the view re-reads getPermissions.
     */
    void updatePermissions();

}
