/*
 * Uploads a recorded clip for a binder entity. initialize builds a file-import interactor and a
 * file-folder interactor for the entity. attachView binds the view and points the import
 * interactor at the chat content handler. createClip lists the target folder to derive a unique
 * file name, then imports the clip and reports progress, success or error to the view. After
 * cleanup, createClip and pending name callbacks do nothing, and every callback checks the view,
 * which detach clears, before touching the UI.
 */
package clip;

import app.binder.controller.ChatController;
import app.binder.support.SharedCache;
import app.livechat.MEPClientDelegate;
import app.pdf.form.MediaInfo;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.interactor.BinderContentInteractor2;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.FileImportInteractor;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.PostActivityUtil;
import com.belrazo.util.Log;

import java.util.List;

public class ClipPreviewPresenterImpl implements ClipPreviewPresenter {
    private final static String TAG = "d";

    private ClipPreviewView view;
    private BinderEntity entity;
    private BinderContentInteractor2 subFilesInteractor;
    private FileImportInteractor clipInteractor;

    /**
     * Always answers through onSuccess: with the unique name on success, or with null when the
     * interactor is gone or listing fails. The upload therefore goes ahead either way.
     */
    private void subscribeSubFiles2(final Folder folder, final String fileName, final Callback<String> callback) {
        if (subFilesInteractor == null) {
            callback.onSuccess(null);
            return;
        }
        subFilesInteractor.subscribeFiles(folder, new Callback<List<Document2>>() {
            @Override
            public void onSuccess(List<Document2> list) {
                // makeUniqueNameAmong derives the name from fileName, checked against the
                // documents listed in the folder.
                String targetName = BinderFileUtil.makeUniqueNameAmong(fileName, list);
                callback.onSuccess(targetName);
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, errorMessage);
                callback.onSuccess(null);
            }
        });
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void attachView(ClipPreviewView view) {
        // Requires initialize to have run, since entity and clipInteractor are dereferenced here.
        this.view = view;

        // The controller is keyed by the entity's object id. When present, its host becomes the
        // import interactor's file-allowed checker.
        ChatController controller = (ChatController) SharedCache.getInstance().get(entity.getObjectId(), "ChatController");
        if (controller != null) {
            clipInteractor.setFileAllowedChecker(controller.getHost());
        }
        clipInteractor.setDestination(null, MEPClientDelegate.getChatContentHandler());
    }

    @Override
    public void initialize(BinderEntity entity) {
        this.entity = entity;
        clipInteractor = new FileImportInteractorImpl();
        clipInteractor.setBinder(entity);
        // Both interactors are bound to the same entity, and the folder interactor's two null
        // arguments are passed as given.
        subFilesInteractor = new BinderFileFolderInteractorImpl();
        subFilesInteractor.initializeWithDefaults(entity, null, null);
    }

    @Override
    public void cleanup() {
        if (clipInteractor != null) {
            clipInteractor.release();
            clipInteractor = null;
        }
        // No release call is made for the folder interactor; clearing it makes later createClip
        // calls abort.
        subFilesInteractor = null;
    }

    @Override
    public void createClip(final MediaInfo recordInfo, final Folder folder) {
        // A missing interactor means either initialize was never called or cleanup has already
        // run.
        if (clipInteractor == null || subFilesInteractor == null) {
            Log.i(TAG, "createClipFile aborted: illegal internal object state");
            return;
        }
        Log.d(TAG, "createClipFile, clip info: {}", recordInfo);
        // Progress is shown before the asynchronous name lookup, and the outcome callbacks hide it
        // again when a view is attached.
        if (view != null) {
            view.showProgress();
        }
        final Callback<Document2> createCallback = new Callback<Document2>() {
            @Override
            public void onSuccess(Document2 document2) {
                Log.d(TAG, "createClipFile, response = {}", document2);
                // The clip is logged as video/mp4 before the view is told.
                PostActivityUtil.logClipRecorded(document2, "video/mp4");
                if (view != null) {
                    view.hideProgress();
                    // Progress is hidden first, then the document is opened through shareToBinder,
                    // and then the screen is dismissed.
                    view.shareToBinder(document2);
                    view.dismiss();
                }
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                Log.i(TAG, "createClipFile failed, errorCode = {}, message = {}", errorCode, errorMessage);
                if (view != null) {
                    view.hideProgress();
                    view.showError(errorCode, errorMessage);
                }
            }
        };
        subscribeSubFiles2(folder, recordInfo.getName(), new Callback<String>() {
            @Override
            public void onSuccess(String fileName) {
                // cleanup may have run while the folder listing was pending, and in that case
                // nothing is imported.
                if (clipInteractor == null) {
                    return;
                }
                String source = recordInfo.getPath();
                // The unique name, which may be null, is passed together with the source path,
                // size, image paths and length; false and null are passed as given.
                clipInteractor.createClipFile2(folder, source, fileName, recordInfo.getWidth(), recordInfo.getHeight(),
                        recordInfo.getBackgroundPath(), recordInfo.getThumbnailPath(), recordInfo.getLength(),
                        false, null, createCallback);
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                // Hides the progress shown at the start of createClip.
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }
}
