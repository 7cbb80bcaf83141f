/*
 * Contract of the pager presenter, initialized with a BinderEntity and driving a PagerView. It
 * groups binder creation and copying, file and page event handlers, the signature flow from
 * creating a signature file through confirming it, permission and state queries, and loading
 * indicators. The shown callback classes call into its implementation; for example,
 * UserBinderCallback calls createBinder after a binder fetch succeeds.
 */
package app.pager;

import app.ui.Presenter;

import android.os.Bundle;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Position;
import com.belrazo.binder.model.entity.SignatureElement;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.Callback;

import java.util.List;

import app.common.SelectionState;

public interface PagerPresenter extends Presenter<PagerView, BinderEntity> {

    /**
     * Receives the fetched binder id, the target folder and the file from the binder query chain.
     */
    void createBinder(String binderId, Folder folder, Document2 binderFile);

    void finishSigning();

    int getPageCount();
    String getCurrentName();
    boolean isEditable();
    boolean isReadOnly();
    String getOwnerName();
    String getDisplayName();
    boolean isOffline();

    boolean onError(int errorCode, String errorMsg);
    void onBinderCreated(Document2 binder, String binderId);
    void onBinderRemoved(Document2 binder);
    void onBinderSelected(Document2 binder);
    /**
     * Takes a binder id alongside the signature file, as PagerView.showSignatureFile does.
     */
    void showSignature(SignatureFile signatureFile, String binderId);

    void showFileList(String binderId, List<Page> pages, boolean isCopy);
    boolean checkName(String name, String extension, String filePath);
    void onBinderOpened(Document2 binder);
    void onBinderRenamed(Document2 binder, String name);
    void onFileOpened(EntityBase file, boolean deleted, boolean selectMode);
    void onFileDeleted(EntityBase file);
    void onFileUpdated(EntityBase file);

    void onPageAdded(Page page);
    void onPageCreated(Page page, int localId, int syncState, String thumbnailPath, String binderId, long binderPageId, List<String> ownedBy);
    void onPageDeleted(Page page);
    void onPageMoved(Page page);
    void onPageRenamed(Page page);
    void onPageNamed(Page page, String name);
    void onPageRotated(Page page, String rotation);
    void onPageUpdated(Page page, String thumbnailPath, boolean invalidate, String imagePath);

    void onTemplateSelected(String name, Resource fileItem, EntityBase file);

    void onSignatureSaved(SignatureFile signatureFile, String[] oldNames, String[] newNames);
    boolean canSign(EntityBase file);
    boolean canEdit(EntityBase file);
    void closeView();
    void onBinderAdded(Document2 added, String name);
    void onBinderUpdated(Document2 updated, String name);
    void onFilesMoved(String[] sourceIds, String[] destinationIds);
    void onSignatureCreated(SignatureFile signatureFile);
    boolean isSigning();
    void onPageZoomed(Page page, Position position, float startScale, float endScale);
    void setLoading(boolean show);
    SignatureElement findNextSignatureElement(String elementId);
    void onNameChanged(String binderId, String name, boolean notify);

    boolean shouldOpenAfterCreate();
    Page findPage(SignatureElement signatureElement);
    void onPagesImported(String binderId, List<String> names, Document2 binder);
    void openFile(EntityBase file, Bundle bundle, boolean animate);
    void showProgress();
    void addPages(String binderId, List<String> pages, Page page);
    boolean isNameTaken(String name);
    SignatureFile getSignatureFile();
    boolean isSaving();
    boolean isPageSelected(Page page);
    /**
     * PagerView.updatePermissions is documented as the signal for the view to call this again.
     */
    SelectionState getPermissions();
    /**
     * Reports completion through a Callback whose onSuccess receives no value.
     */
    void saveSignature(SignatureFile signatureFile, Callback<Void> callback);
    boolean isLoading();

    void confirmSign(Document2 file, String email);
    void subscribePageFlow(EntityBase page);
    void deleteFile(Document2 file);
    String getMySignaturePath();
    int getSignedCount();
    boolean isAllSigned(String elementId);
    boolean canAnnotate(EntityBase input);
    void resetSignedElements();
    boolean hasBoardOwnerDelegate();

    /** Sets or clears the bookmark flag of the page's item. */
    void toggleFlag(String type, String itemId, boolean flagged);

    void startSigning(SignatureFile file);

    void setSignatureFile(SignatureFile signatureFile);

    void copyFile(String name, com.belrazo.binder.model.entity.UserBinder target, Document2 file);
}
