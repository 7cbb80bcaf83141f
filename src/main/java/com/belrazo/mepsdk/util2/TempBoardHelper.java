/*
 * Creates and deletes the temporary binder used for a whiteboard, and opens the new board's page
 * for annotation. Creation is a chain of asynchronous callbacks: the temp binder is created, a
 * file-folder interactor subscribes to its files, and then an import interactor creates the
 * whiteboard file. The board is opened from the files listener when the new document arrives, not
 * from the import callback. The file interactor is cleared when the board is opened or when
 * subscribing or importing fails, and the import interactor is released when its call finishes
 * either way.
 */
package com.belrazo.mepsdk.util2;

import app.ApplicationDelegate;
import app.binder.support.InteractorFactory;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.BinderContentInteractor2;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.util.Log;

import java.util.List;

public class TempBoardHelper
{
    /**
     * Log tag for every message written by this helper.
     */
    public static final String TAG = "p0";

    /**
     * Asks the binder interactor to delete the temporary binder; success and failure are only
     * logged, and callers get no result.
     */
    public static void deleteTempBoard()
    {
        InteractorFactory.getInstance().getBinderInteractor().deleteTempBinder(new Callback<Void>(){

            @Override
            public void onCompleted(Void object) {
                Log.d(TAG, "delete temp binder success");
            }

            @Override
            public void onError(int errCode, String errMsg) {
                Log.e(TAG, "delete temp binder failed");
            }
        });
    }

    /**
     * Steps: create a temp binder, attach a files listener, subscribe. Only after subscribeFiles
     * completes is the whiteboard file created, so its arrival reaches onFilesAdded. The folder
     * argument is not read.
     */
    public static void createTempBoard(Folder folder, final int width, final int height, final String name){
        InteractorFactory.getInstance().getBinderInteractor().createTempBinder(new Callback<UserBinder>(){

            @Override
            public void onCompleted(UserBinder binder) {
                // A bare entity carrying only the new binder's id is enough for both interactors
                // below.
                final BinderEntity binderEntity = new BinderEntity();
                binderEntity.setObjectId(binder.getId());
                final BinderFileFolderInteractor fileInteractor = new BinderFileFolderInteractor();
                // Of all the listener callbacks, only onFilesAdded acts; the rest are left empty.
                fileInteractor.initializeWithDefaults(binderEntity, new BinderContentInteractor2.BinderFilesListener(){

                    @Override
                    public void onFilesUpdated(List<Document2> image) {

                    }

                    @Override
                    public void onPagesAdded(List<Page> pages) {

                    }

                    @Override
                    public void onFoldersAdded(List<Folder> folder) {

                    }

                    @Override
                    public void onFoldersUpdated(List<Folder> folder) {

                    }

                    @Override
                    public void onFileOrderUpdated(Folder folder) {

                    }

                    @Override
                    public void onFoldersDeleted(List<Folder> removed) {

                    }

                    @Override
                    public void onPagesUpdated(List<Page> pages) {

                    }

                    @Override
                    public void onFilesAdded(List<Document2> documentList) {
                        // Only the first document of each added batch is examined, and only if it
                        // has a first page.
                        Document2 doc = documentList.get(0);
                        if (doc != null && doc.getFirstPage() != null) {
                            // page type 0 is a whiteboard page
                            if (doc.getFirstPage().getPageType() == 0) {
                                // Opens the whiteboard page in the annotation view using the app
                                // context, then clears the file interactor now that the board is
                                // shown.
                                Navigator.navigateToAnnotationAtPageViewWithoutFlag(ApplicationDelegate.getContext(), binderEntity, doc, true);
                                if (fileInteractor != null) {
                                    fileInteractor.clearState();
                                }
                            }
                        }
                    }

                    @Override
                    public void onFilesDeleted(List<Document2> file) {

                    }

                    @Override
                    public void onFilesCleared() {

                    }

                    @Override
                    public void onPagesDeleted(List<Page> pages) {

                    }
                }, null);
                // The documents returned by the subscription are not read; completion only
                // triggers creating the whiteboard.
                fileInteractor.subscribeFiles(null, new Callback<List<Document2>>() {

                    @Override
                    public void onCompleted(List<Document2> object) {
                        // A fresh import interactor bound to the temp binder; it is released in
                        // both of its callbacks.
                        final FileImportInteractorImpl importFileInteractor = new FileImportInteractorImpl();
                        importFileInteractor.setBinder(binderEntity);
                        // The caller's width, height and name are passed through unchanged.
                        importFileInteractor.createWhiteboardFile2(
                                null,
                                width,
                                height,
                                name,
                                false,
                                null,
                                new Callback<Document2>() {
                                    @Override
                                    public void onCompleted(Document2 object) {
                                        // Success only releases the importer; navigation happens
                                        // when onFilesAdded sees the new document.
                                        if (importFileInteractor != null) {
                                            importFileInteractor.release();
                                        }
                                    }

                                    @Override
                                    public void onError(final int code, final String error) {
                                        // An import failure also clears the file interactor, since
                                        // no board will arrive for onFilesAdded to open.
                                        Log.e(TAG, "subscribeSubFiles, errorCode={}, message={}",
                                                code, error);
                                        if (fileInteractor != null) {
                                            fileInteractor.clearState();
                                        }
                                        if (importFileInteractor != null) {
                                            importFileInteractor.release();
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onError(final int code, final String error) {
                        // When subscribing fails, no whiteboard is created and only the file
                        // interactor is cleared.
                        Log.e(TAG, "createWhiteboardFile, errorCode={}, message={}",
                                code, error);
                        if (fileInteractor != null) {
                            fileInteractor.clearState();
                        }
                    }
                });
            }

            @Override
            public void onError(int errCode, String errMsg) {
                // Nothing was created yet, so the failure is only logged.
                Log.e(TAG, "createTempBoard, errorCode={}, message={}",
                        errCode, errMsg);
            }
        });
    }
}
