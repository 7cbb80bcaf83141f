/*
 * Declares the operations that create or upload files into a Folder, each taking a ChatInfo and
 * reporting the created Document2 through its Callback. Five of them (createImageFile2,
 * createLocationFile2, createUrlFile2, uploadResourceFile2 and uploadResourceFileFromUri) also
 * return an ApiResponse, so a caller gets both a returned response and a callback result; the
 * others return nothing. The setters setBinder, setDestination and setFileAllowedChecker configure
 * an implementation, and release ends its use.
 */
package com.belrazo.binder.model.interactor;

import android.net.Uri;

import com.belrazo.binder.model.DeferredFileUploading;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Folder;

import java.util.Map;

import chat.ChatInfo;
import app.chat.settings.ChatActionHandler;
import app.chat.settings.ActionDispatcher;
import apimodel.ApiResponse;

public interface FileImportInteractor {

    /**
     * The ids generateUploadFileFeed2 fills in: the upload's feed id and file id. Neither field is
     * checked or defaulted here.
     */
    public static class UploadFeed {
        public String uploadId;
        public String uploadFileId;
    }

    /**
     * Cancelling reports only completion, since its Callback carries Void.
     */
    void cancelUploadFile(com.belrazo.binder.model.entity.Document2 file, Callback<Void> callback);

    void createClipFile2(Folder folder, String fileAction, String refId, long whenTS, long endTs, String clipType, String title, long duration, boolean isShareWithExternalContacts, ChatInfo chatInfo, Callback<com.belrazo.binder.model.entity.Document2> callback);

    ApiResponse createImageFile2(String name, Folder folder, String imageName, String imagePath, long width, long height, String mimeType, String key, boolean forEvent, ChatInfo chatInfo, Callback<com.belrazo.binder.model.entity.Document2> callback);

    ApiResponse createLocationFile2(String name, Folder folder, String key, String title, long width, long height, String url, Map<String, String> map, boolean isShareWithExternalContacts, ChatInfo chatInfo, Callback<com.belrazo.binder.model.entity.Document2> callback);

    ApiResponse createUrlFile2(String path, Folder folder, String imageName, String imagePath, boolean forEvent, ChatInfo chatInfo, Callback<com.belrazo.binder.model.entity.Document2> callback);

    /**
     * The only creator with a total count argument; it also takes width and height as int where
     * the image creator takes long.
     */
    void createWebNote2(Folder folder, String url, String mimeType, int width, int height, String title, boolean isShareWithExternalContacts, ChatInfo chatInfo, int total, Callback<com.belrazo.binder.model.entity.Document2> callback);

    void createWhiteboardFile2(Folder folder, int width, int height, String key, boolean isShareWithExternalContacts, ChatInfo chatInfo, Callback<com.belrazo.binder.model.entity.Document2> callback);

    void generateUploadFileFeed2(UploadFeed uploadFeed);

    /**
     * Stores a DeferredFileUploading keyed by a request id, the same kind of id the image-creation
     * flow carries.
     */
    void putDeferredRequest(String requestId, DeferredFileUploading request);

    void release();

    /** The teardown name the presenters call; hands on to release(). */
    default void cleanup() {
        release();
    }

    void setBinder(BinderEntity binder);

    /**
     * Takes a binder alongside the ActionDispatcher, so the binder can be given here as well as
     * through setBinder.
     */
    void setDestination(BinderEntity binder, ActionDispatcher destination);

    void setFileAllowedChecker(ChatActionHandler fileAllowedChecker);

    ApiResponse uploadResourceFile2(String filePath, Folder folder, String fileName, String mimeType, boolean isShareWithExternalContacts, ChatInfo chatInfo, Callback<com.belrazo.binder.model.entity.Document2> callback);

    /**
     * Same shape as uploadResourceFile2 except that the file comes from a Uri instead of a path
     * and the file name comes first.
     */
    ApiResponse uploadResourceFileFromUri(String fileName, Folder folder, Uri fileUri, String mimeType, boolean isShareWithExternalContacts, ChatInfo chatInfo, Callback<com.belrazo.binder.model.entity.Document2> callback);
}
