/*
 * Creates files in a chat binder and announces each created file on the default EventBus.
 * initialize turns the given UserBinder into a BinderEntity holding only its board id and builds a
 * FileImportInteractor for it. Until that happens, and again after cleanup, addBookmark and
 * saveWebClip only log and return. addBookmark creates a URL file directly, while saveWebClip
 * first lists the binder's files to pick a non-clashing name and only then creates the image file.
 * Successful creations from either path go through postFileEvent; failures are only logged.
 */
package com.belrazo.mepsdk.files;

import app.ui.BasePresenter;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.interactor.BinderContentInteractor2;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.FileImportInteractor;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.util.Log;

import java.io.File;
import java.util.List;

import app.livechat.MEPClientDelegate;

import app.binder.controller.ChatController;

import app.feed.model.ActionResult;

import app.binder.support.SharedCache;

import org.greenrobot.eventbus.EventBus;

/**
 * Provide API to interact with files.
 */
public class FilePresenter extends BasePresenter<Object, UserBinder> implements WebClipPresenter {
    private static final String TAG = "d";
    /**
     * Null before initialize and after cleanup; both public operations check it first.
     */
    private FileImportInteractor fileInteractor = null;
    private BinderEntity binder;
    private ChatController chatController;

    /**
     * Puts the created document in the tag of an ActionResult with code 122, so subscribers can
     * read the new Document2 from the posted event.
     */
    private void postFileEvent(Document2 document2) {
        ActionResult actionResult = new ActionResult(122);
        actionResult.setTag(document2);
        EventBus.getDefault().post(actionResult);
    }

    @Override
    public void addBookmark(String url, Folder dirFolder, String urlName) {
        if (fileInteractor == null) {
            Log.e(TAG, "createUrlFile mInteractor is null");
            return;
        }
        // A null or empty URL is rejected here with a warning, so no request is made.
        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "createUrlFile(), <url> must not be empty!");
            return;
        }
        // The result arrives through the callback; on success the new document is posted, and on
        // failure only a log line is written, so the caller is not told.
        fileInteractor.createUrlFile2(null, dirFolder, url, null, false, null, new Callback<Document2>() {
            @Override
            public void onSuccess(Document2 file) {
                postFileEvent(file);
            }

            @Override
            public void onError3(int errorCode, final String errorMessage) {
                Log.e(TAG, "createUrlFile errorCode = {}, message = {}", errorCode, errorMessage);
            }
        });
    }

    @Override
    public void saveWebClip(Folder parentFolder, final String fromAbsPath, final String fileName,
                               long width, long height, final String mimeType, final String base64Data) {
        if (fileInteractor == null) {
            Log.e(TAG, "createImageFile mInteractor is null");
            return;
        }
        // Determine the unique image file name under folders to be saved
        BinderContentInteractor2 binderFileFolderInteractor = new BinderFileFolderInteractor();
        // A separate interactor is made per call and bound to the BinderEntity built in
        // initialize; it is used only to list existing files.
        binderFileFolderInteractor.initializeWithDefaults(binder, null, null);
        binderFileFolderInteractor.subscribeFiles(null, new Callback<List<Document2>>() {
            @Override
            public void onSuccess(List<Document2> files) {
                String realName = null;
                // With no name given, the last path segment is used, e.g. fromAbsPath
                // "/tmp/clip.png" gives "clip.png".
                if (TextUtils.isEmpty(fileName)) {
                    File file = new File(fromAbsPath);
                    realName = file.getName();
                } else {
                    realName = fileName;
                }
                // The listed files are passed along so the new name avoids a clash; this local
                // shadows the fileName parameter and is the name actually sent.
                final String fileName = BinderFileUtil.makeUniqueNameAmong(realName, files);

                // This runs inside the listing callback, so the image is created only after
                // listing succeeds; a listing error stops the save.
                fileInteractor.createImageFile2(null, parentFolder, fromAbsPath, fileName, width, height,
                        mimeType, base64Data, false, null, new Callback<Document2>() {
                            @Override
                            public void onSuccess(Document2 file) {
                                postFileEvent(file);
                            }

                            @Override
                            public void onError3(int errorCode, final String errorMessage) {
                                Log.e(TAG, "createImageFile errorCode = {}, message = {}", errorCode, errorMessage);
                            }
                        });
            }

            @Override
            public void onError3(int errorCode, final String errorMessage) {
                Log.e(TAG, "subscribeSubFiles errorCode = {}, message = {}", errorCode, errorMessage);
            }
        });
    }

    @Override
    public void cleanup() {
        super.cleanup();
        // Releasing and nulling the interactor makes later addBookmark and saveWebClip calls stop
        // at their null guard.
        if (fileInteractor != null) {
            fileInteractor.release();
            fileInteractor = null;
        }
    }

    @Override
    public void initialize(UserBinder binder) {
        // A null binder leaves any earlier binder and interactor in place.
        if (binder == null) {
            return;
        }

        this.binder = new BinderEntity();
        this.binder.setObjectId(binder.getBoardId());

        // On a repeated initialize, the old interactor is released before it is replaced.
        if (fileInteractor != null) {
            fileInteractor.release();
        }
        fileInteractor = new FileImportInteractorImpl();
        fileInteractor.setBinder(this.binder);
        // Set ChatController
        chatController = (ChatController) SharedCache.getInstance().get(binder.getBoardId(), "ChatController");
        if (chatController != null) {
            fileInteractor.setFileAllowedChecker(chatController.getHost());
        }
        fileInteractor.setDestination(null, MEPClientDelegate.getChatContentHandler());
    }
}
