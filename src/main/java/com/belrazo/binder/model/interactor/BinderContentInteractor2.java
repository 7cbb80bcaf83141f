/*
 * Declares the content operations on a binder, which initialize or initializeWithDefaults supplies
 * together with the listeners for file, folder, page and signature changes. Single operations
 * answer through a Callback, or through a RecordingUrlRequest for public URLs. Every listener
 * method has an empty default, so callers override only the events they need.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

import chat.ChatInfo;
import app.chat.settings.ActionDispatcher;

/**
 * A binder's files, folders, pages and signature files: listing and watching them, and creating,
 * copying, moving, renaming, deleting and sharing them.
 */
public interface BinderContentInteractor2 {

    /**
     * Told of changes to a binder's files, folders and pages. Every method does nothing unless
     * implemented; a "Deleted" change also reaches the "Removed" method of the same items.
     */
    interface BinderFilesListener {
        default void onFilesAdded(List<Document2> files) {
        }

        default void onFilesUpdated(List<Document2> files) {
        }

        /**
         * Overriding onFilesRemoved alone catches both deletions and removals; an override of
         * onFilesDeleted replaces this hand-off unless it calls the default.
         */
        default void onFilesDeleted(List<Document2> files) {
            onFilesRemoved(files);
        }

        default void onFilesRemoved(List<Document2> files) {
        }

        default void onFilesCleared() {
        }

        default void onFoldersAdded(List<Folder> folders) {
        }

        default void onFoldersUpdated(List<Folder> folders) {
        }

        default void onFoldersDeleted(List<Folder> folders) {
            onFoldersRemoved(folders);
        }

        default void onFoldersRemoved(List<Folder> folders) {
        }

        default void onPagesAdded(List<Page> pages) {
        }

        default void onPagesUpdated(List<Page> pages) {
        }

        default void onPagesDeleted(List<Page> pages) {
            onPagesRemoved(pages);
        }

        default void onPagesRemoved(List<Page> pages) {
        }

        /**
         * Carries the folder whose files were reordered; onPageOrderUpdated takes no argument.
         */
        default void onFileOrderUpdated(Folder folder) {
        }

        default void onPageOrderUpdated() {
        }
    }

    /** The files listener under the name the screens use. */
    interface BinderListener extends BinderFilesListener {
    }

    /** Told of changes to a binder's signature files. */
    interface SignatureFilesListener {
        /**
         * No method here hands on to another, so each event reaches only its own override.
         */
        default void onSignatureFilesRetrieved(List<SignatureFile> files) {
        }

        default void onSignatureFilesAdded(List<SignatureFile> files) {
        }

        default void onSignatureFilesUpdated(List<SignatureFile> files) {
        }

        default void onSignatureFilesDeleted(List<SignatureFile> files) {
        }
    }

    /**
     * Has no showTransactions flag, unlike initialize, so the implementation chooses that setting.
     */
    void initializeWithDefaults(BinderEntity binder, BinderFilesListener fileListener, SignatureFilesListener signatureFilesListener);

    void initialize(BinderEntity binder, boolean showTransactions, BinderFilesListener listener, SignatureFilesListener signatureFilesListener);

    void setCopier(ActionDispatcher copier);

    void clearState();

    /** The teardown name the presenters call; hands on to clearState(). */
    default void cleanup() {
        clearState();
    }

    void createFile(List<Page> pages, String fileName, Folder folder, Callback<Void> callback);

    /**
     * copyFiles is the wider form: it names the destination binder by id and adds target file
     * names, an email flag, a send-message flag and chat info, where this one takes a UserBinder.
     */
    void copyFilesToBinder(List<Document2> files, UserBinder binder, Folder destFolder, Callback<List<Document2>> callback);

    void copyFiles(List<Document2> files, String destBinderId, Folder destFolder, List<String> fileNames, boolean isEmail, boolean sendMsg, List<ChatInfo> customInfo, Callback<List<Document2>> callback);

    void subscribeFiles(Folder folder, Callback<List<Document2>> callback);

    void deleteFiles(List<Document2> files, Callback<Void> callback);

    /**
     * Takes fileNames like copyFiles, but reports only completion, not the moved files.
     */
    void moveFiles(List<Document2> files, UserBinder destBinder, Folder destFolder, List<String> fileNames, Callback<Void> callback);

    void createFolder(String folderName, Folder parentFolder, Callback<Folder> callback);

    void deleteFolder(Folder folder, boolean permanently, Callback<Void> callback);

    /**
     * The answer comes through the Boolean callback, not a return value.
     */
    void checkFileExists(String fileName, Folder parentFolder, Callback<Boolean> callback);

    void subscribeFolders(Folder folder, Callback<List<Folder>> callback);

    void renameFolder(Folder folder, String name, Callback<Void> callback);

    void retrieveSignatureFiles(Callback<List<SignatureFile>> callback);

    void renameFile(Document2 file, String newName, Callback<Void> callback);

    void subscribeSignatureFiles(Callback<List<SignatureFile>> callback);

    /**
     * Results arrive as the three URLs of a RecordingUrlRequest rather than through a Callback.
     */
    void getPublicViewUrl(List<Document2> files, List<Page> pages, RecordingUrlRequest callback);

    /**
     * Also takes folders and recipient addresses, and reports only completion.
     */
    void emailPublicViewUrl(List<Folder> folders, List<Document2> files, List<Page> pages, List<String> emails, String message, Callback<Void> callback);

    void requestFilePublicUrl(Document2 file, RecordingUrlRequest callback);

    void requestFolderPublicUrl(Folder folder, RecordingUrlRequest callback);

    /**
     * The callback carries no value, only success or the error code and message.
     */
    void cancelUpload(Document2 file, Callback<Void> callback);
}
