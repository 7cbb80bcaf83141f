/*
 * Presenter contract for one binder's file screen, typed on BinderView and BinderEntity. It mixes
 * result callbacks (search results, signing, renames, deletions, sent messages), permission
 * queries the screen checks before offering an action, and commands such as sharing, deleting and
 * showing the picker. Elsewhere in this package both FileActions.ShareCallback implementations
 * forward their results to onSearchResults and onDocumentSigned.
 */
package app.files;

import android.content.Context;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.SignatureFile;

import java.util.List;

public interface BinderActionView extends Presenter<BinderView, BinderEntity> {

    /**
     * PendingResultCallback and SearchResultCallback pass the keyword or link, the pages and the
     * doSearch flag straight through from onPagesLinkReady.
     */
    void onSearchResults(String keyword, List<Page> results, boolean doSearch);

    void onSignatureSaved(SignatureFile file, String hash);

    void onBinderRemoved(Folder removedBinder);

    void setPendingMoveFiles(List<Document2> docList);

    void onBinderRenamed(Folder entity, String title);

    void onFileRenamed(Document2 entity, String title);

    /**
     * srcDoc is the fragment's pendingFile at the moment the link arrives, so it can be null if
     * nothing was pending.
     */
    void onDocumentSigned(String token, Resource fileItem, Document2 srcDoc);

    void onFileSelected(Document2 entity);

    void onBinderSelected(Folder binder);

    void deleteFolder(Folder folder);

    boolean isReadOnly();

    /** The current user has only limited access to the binder. */
    boolean isRestricted();

    boolean isEditable();

    boolean canDelete();

    void shareFiles(List<Document2> files, Context context);

    void showPicker();

    void hidePicker();

    void deleteFiles(List<Document2> files);


    void onEntitiesDeleted(List<Document2> deletedDocs);


    void onError2(String errorMsg);


    void onMessageSent(String message, String mention, boolean confirmation);

    boolean isLoading();

    boolean canCopyMove();

    void onFileDeleted(Document2 doc);


}
