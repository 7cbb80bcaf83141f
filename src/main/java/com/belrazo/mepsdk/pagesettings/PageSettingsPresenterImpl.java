/*
 * Implements the page settings presenter for one binder: initialize builds interactors tied to the
 * binder's board id, and the public methods pass page changes on to them. createPage chains three
 * asynchronous steps (list the folder, create a uniquely named web note, set its auto-save flag)
 * and calls cleanup at every end of that chain. Note-creation, auto-save and editor-type failures
 * reach the attached view when one is present; other outcomes are only logged or dropped.
 */
package com.belrazo.mepsdk.pagesettings;

import app.binder.controller.ChatController;
import app.binder.support.SharedCache;
import app.livechat.MEPClientDelegate;
import app.ui.BasePresenter;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Element2;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Position;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderContentInteractor2;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.FileImportInteractor;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.util.Log;

import java.util.List;

public class PageSettingsPresenterImpl extends BasePresenter<PageSettingsView, UserBinder> implements PageSettingsPresenter {

    private final static String TAG = "c";

    /**
     * Creates the web note in createPage; set only when initialize gets a non-null binder, and
     * released and nulled by cleanup.
     */
    private FileImportInteractor pageManager;
    /**
     * Lists the target folder's documents so createPage can pick a unique name; it has the same
     * lifetime as pageManager.
     */
    private BinderContentInteractor2 pageLoader;
    /**
     * Carries the board id and is handed to both pageManager and pageLoader, so both work on the
     * same board.
     */
    private BinderEntity binderSession;
    /**
     * Created on every initialize, even with a null binder, and never nulled, so it stays usable
     * for the single-page methods after cleanup.
     */
    private PageProfileInteractor noteEditor;
    /**
     * Looked up from SharedCache by board id; it may be null.
     */
    private ChatController chatController;

    @Override
    public void createPage(final Folder folder,
                           String orgName,
                           String newName,
                           int width,
                           int height,
                           final String fid,
                           int pid,
                           final boolean status) {
        final String name = newName;
        // orgName goes straight to createWebNote2; only newName is made unique.
        final String url = orgName;
        // Create the web note under a name unique within the folder, then apply the auto-save setting to its first page
        pageLoader.subscribeFiles(folder, new Callback<List<Document2>>() {
            @Override
            public void onCompleted(List<Document2> list) {
                String unique = BinderFileUtil.makeUniqueNameAmong(name, list);
                // The caller's status is not used at creation, where false is passed; it is
                // applied afterwards to the note's first page through updateNoteAutoSaveSettings.
                pageManager.createWebNote2(folder, url, unique, width, height, fid, false, null, pid, new Callback<Document2>() {
                    @Override
                    public void onCompleted(Document2 binderFile) {
                        // Success and failure of the auto-save update both end in cleanup without
                        // telling the view.
                        noteEditor.updateNoteAutoSaveSettings(binderFile.getFirstPage(), status, new Callback<Void>() {
                            @Override
                            public void onCompleted(Void obj) {
                                // Every branch of createPage ends in cleanup, which releases
                                // pageLoader and pageManager, so another createPage on this
                                // presenter needs initialize to run again first.
                                cleanup();
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                cleanup();
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                        // view is read once into a local so the null check and the call use the
                        // same reference.
                        PageSettingsView _view = view;
                        if (_view != null) {
                            _view.showError(errorCode, errorMessage);
                        }
                        cleanup();
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                // A failure to list the folder stops the chain before any note is created and is
                // not shown to the view.
                cleanup();
            }
        });
    }

    @Override
    public void observePage(Page page) {
        // Of all the callbacks only onComplete does anything, a debug log; the listener is bound
        // to this page before subscribe is called, and cleanup later calls unsubscribe.
        noteEditor.registerListener(page, new PageProfileInteractor.ActionListener() {
            @Override
            public void onEmpty() {

            }

            @Override
            public void onItemsLoaded(List<Element2> list) {

            }

            @Override
            public void onEventsLoaded(List<Position> list) {

            }

            @Override
            public void onItemsChanged(List<Element2> list) {

            }

            @Override
            public void onEventsChanged(List<Position> list) {

            }

            @Override
            public void onMembersUpdated(List<Element2> list) {

            }

            @Override
            public void onEventsUpdated(List<Position> list) {

            }

            @Override
            public void onLoadStart() {

            }

            @Override
            public void onComplete() {
                Log.d(TAG, "onPageUpdated()");
            }
        });
        noteEditor.subscribe();
    }

    @Override
    public void cleanup() {
        // pageLoader and pageManager are nulled after cleanup so a second call skips them.
        // noteEditor keeps its reference.
        super.cleanup();
        if (pageLoader != null) {
            pageLoader.cleanup();
            pageLoader = null;
        }
        if (pageManager != null) {
            pageManager.release();
            pageManager = null;
        }
        if (noteEditor != null) {
            // Runs on every cleanup, whether or not observePage started a subscription.
            noteEditor.unsubscribe();
        }
    }

    @Override
    public void updateWebNote(Page page, String fid, boolean status) {
        Log.d(TAG, "updateWebNote(), filePath={}", fid);
        // Both outcomes are only logged; the view hears nothing.
        noteEditor.updateVector(fid, status, new Callback<Void>() {
            @Override
            public void onCompleted(Void obj) {
                Log.d(TAG, "updateWebNote() onCompleted");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "updateWebNote() onError, errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    @Override
    public void updateEditorType(Page page, int type) {
        Log.d(TAG, "updateEditorType: ");
        if (page != null) {
            // A fresh interactor per call, bound to this page with no listener, so it depends
            // neither on noteEditor nor on anything cleanup has released.
            PageProfileInteractor binderInteractor = new PageProfileInteractorImpl();
            binderInteractor.registerListener(page, null);
            binderInteractor.updateEditorType(type, new Callback<Void>() {
                @Override
                public void onCompleted(Void obj) {

                }

                @Override
                public void onError(int errorCode, String message) {
                    PageSettingsView _view = view;
                    if (_view != null) {
                        _view.onEditorTypeError();
                    }
                }
            });
        } else {
            // A null page is only logged, and the view gets no callback.
            Log.w(TAG, "updateEditorType: invalid page!");
        }

    }

    @Override
    public void updateAutoSaveSettings(Page page, boolean status) {
        Log.d(TAG, "updateAutoSaveSettings()");
        // Failures reach the view through onAutoSaveError; success is only logged.
        noteEditor.updateNoteAutoSaveSettings(page, status, new Callback<Void>() {
            @Override
            public void onCompleted(Void obj) {
                Log.d(TAG, "updateAutoSaveSettings() onCompleted");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "updateAutoSaveSettings() onError, errorCode={}, message={}", errorCode, errorMessage);
                PageSettingsView _view = view;
                if (_view != null) {
                    _view.onAutoSaveError();
                }
            }
        });
    }

    @Override
    public void initialize(UserBinder binder) {
        // Created before the null check, so noteEditor is non-null even when binder is null;
        // everything below needs the board id.
        this.noteEditor = new PageProfileInteractorImpl();
        if (binder == null) {
            return;
        }
        binderSession = new BinderEntity();
        binderSession.setObjectId(binder.getBoardId());
        pageManager = new FileImportInteractorImpl();
        pageManager.setBinder(binderSession);
        chatController = (ChatController) SharedCache.getInstance().get(binder.getBoardId(), "ChatController");
        if (chatController != null) {
            // Without a cached controller, pageManager gets no file-allowed checker.
            pageManager.setFileAllowedChecker(chatController.getHost());
        }
        pageManager.setDestination(null, MEPClientDelegate.getChatContentHandler());
        pageLoader = new BinderFileFolderInteractor();
        pageLoader.initializeWithDefaults(binderSession, null, null);
    }

    @Override
    public void attachView(PageSettingsView view) {
        // Adds nothing to the base class behaviour.
        super.attachView(view);
    }
}
