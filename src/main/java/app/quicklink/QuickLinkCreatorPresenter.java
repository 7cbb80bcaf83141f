/*
 * Creates quick link document records in a binder and toggles pins for a view. initialize may fix
 * the binder id; createQuickLink then either imports straight into that binder, or first loads the
 * given UserBinder and imports once it reports an offline-state change. Each import uses a fresh
 * FileImportInteractor whose file checks run through checkPermissions, and import success and
 * failure both hide the progress that createQuickLink showed. The view is optional: attachView and
 * detachView set and clear it, and every callback checks it for null before use.
 */
package app.quicklink;

import android.text.TextUtils;

import app.feed.PinManager;
import app.resources.MepClient;
import app.chat.settings.ToggleListener;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.FileImportInteractor;
import com.belrazo.binder.model.interactor.FileImportInteractorImpl;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.util.Log;

import app.callback.ResultCallback;

import chat.ChatInfo;

public class QuickLinkCreatorPresenter implements QuickLinkCreatorView {

    /**
     * When non-empty, createQuickLink imports into this binder directly and ignores its userBinder
     * argument, and onBinderCreated then receives null.
     */
    private String binderId;
    private QuickLinkView view;
    /**
     * Created on the first updatePin with that call's binderId and kept for every later call.
     */
    private PinManager pinService;

    /**
     * Content size is checked before content type. Each failure sends false to the listener and
     * shows its own refusal on the view. Success returns true without touching the listener;
     * continueIfPermitted sends the true.
     */
    private boolean checkPermissions(ChatInfo chatInfo, ToggleListener callback) {
        // 1. check content size
        if (!AndroidUtils.isContentSizeAccepted(chatInfo)) {
            invokeCallback(callback, false);
            if (view != null) {
                view.showPermissionDenied();
            }
            return false;
        }

        // 2. check content type
        if (!AndroidUtils.isContentTypeAccepted(chatInfo)) {
            invokeCallback(callback, false);
            if (view != null) {
                view.showLinkUnavailable();
            }
            return false;
        }

        return true;
    }

    /**
     * Imports the file details as a document into the given folder of the binder, through a
     * FileImportInteractor owned by this call and cleaned up on both success and failure.
     */
    private void createLinkRecord(final BinderEntity binder, final Folder folder,
                                  final String linkId, final String linkTitle,
                                  final long linkLength, final long linkLastTime,
                                  final String linkMime, final String linkOriName) {
        final FileImportInteractor interactor = new FileImportInteractorImpl();
        interactor.setBinder(binder);
        // Each file check goes through continueIfPermitted, which answers the interactor's
        // listener with the permission result.
        interactor.setFileAllowedChecker(((info, callback) -> continueIfPermitted(info, callback)));
        interactor.createImageFile2(null, folder, linkId, linkTitle, linkLength, linkLastTime, linkMime, linkOriName, false, null, new Callback<Document2>() {
            @Override
            public void onSuccess(Document2 quickLink) {
                if (view != null) {
                    // Only a binder loaded by loadBinderAndCreate is reported; with a preset
                    // binderId the view gets null.
                    view.onBinderCreated(TextUtils.isEmpty(binderId) ? binder : null);
                    view.hideProgress();
                }
                releaseInteractor(interactor);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e("QuickLink", "createImageFile errorCode = {}, message = {}", errorCode, errorMsg);
                if (view != null) {
                    view.hideProgress();
                }
                releaseInteractor(interactor);
            }
        });
    }

    /**
     * Builds a binder from the board id and loads it. The link record is created from the
     * first offline-state callback. A failed, warned or cancelled load only hides the progress
     * indicator.
     */
    private void loadBinderAndCreate(final UserBinder userBinder, final Folder folder,
                                            final String quickLinkId, final String quickLinkTitle,
                                            final long quickLinkSize, final long quickLinkLastModified,
                                            final String quickLinkContentType, final String quickLinkFileName) {
        // The entity carries only the board id of the given UserBinder.
        BinderEntity binder = new BinderEntity();
        binder.setObjectId(userBinder.getBoardId());
        final BinderInteractor interactor = new BinderInteractorImpl(binder);
        interactor.addBinderListener(new BinderInteractor.EmptyBinderListener() {
            @Override
            public void onOfflineChanged(boolean available) {
                // Removing the listeners first keeps later offline-state changes from creating a
                // second record.
                interactor.clearListeners();
                createLinkRecord(binder, folder, quickLinkId, quickLinkTitle, quickLinkSize,
                        quickLinkLastModified, quickLinkContentType, quickLinkFileName);
            }

            @Override
            public void onRequestFailed(int errorCode, String errorMessage) {
                // No record is created on failure, warning or cancel, and the listeners stay
                // registered.
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onRequestWarning(int requestCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onRequestCanceled(int cancelCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
        // Results are observed only through the listener registered above.
        interactor.loadUserBinder(userBinder, null);
    }

    /**
     * Null-safe; a null listener simply gets no answer.
     */
    private static void invokeCallback(ToggleListener callback, final boolean value) {
        if (callback != null) {
            callback.onToggled(value);
        }
    }

    /**
     * Null-safe wrapper around cleanup, called from both import outcomes.
     */
    private static void releaseInteractor(FileImportInteractor interactor) {
        if (interactor != null) {
            interactor.cleanup();
        }
    }

    /**
     * Sends true only when both checks pass; on failure checkPermissions has already sent false.
     */
    private void continueIfPermitted(ChatInfo info, ToggleListener callback) {
        if (!checkPermissions(info, callback)) {
            return;
        }
        invokeCallback(callback, true);
    }

    /**
     * Holds no work; the view is released by detachView instead.
     */
    @Override
    public void cleanup() {

    }

    @Override
    public void attachView(QuickLinkView quickLinkView) {
        this.view = quickLinkView;
    }

    /**
     * Shows progress first, then picks the binder: the preset binderId wins over userBinder, and
     * with neither it only logs and starts no import.
     */
    @Override
    public void createQuickLink(UserBinder userBinder, Folder folder, String linkId,
                                   String linkTitle, long linkSize, long linkLastModified,
                                   String linkContentType, String linkFileName) {
        if (view != null) {
            view.showProgress();
        }
        if (!TextUtils.isEmpty(binderId)) {
            BinderEntity binder = new BinderEntity();
            binder.setObjectId(binderId);
            createLinkRecord(binder, folder, linkId, linkTitle, linkSize, linkLastModified, linkContentType, linkFileName);
        } else if (userBinder != null) {
            loadBinderAndCreate(userBinder, folder, linkId, linkTitle, linkSize, linkLastModified, linkContentType, linkFileName);
        } else {
            Log.i("QuickLink", "createImageFile: no binder object!");
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    /**
     * Null or empty leaves createQuickLink on the UserBinder loading path.
     */
    @Override
    public void initialize(String binderId) {
        this.binderId = binderId;
    }

    @Override
    public void deleteQuickLink(String quickLinkId) {
        if (!TextUtils.isEmpty(quickLinkId)) {
            MepClient.openChat(quickLinkId, 0L, new ResultCallback<Void>() {
                @Override
                public void onError(int errorCode, String errorMsg) {

                }

                @Override
                public void onCompleted(Void result) {

                }
            });
        }
    }

    /**
     * Creates the pin when enabled is true and deletes it otherwise; the view hears the new state
     * only on success, and errors are only logged.
     */
    @Override
    public void updatePin(String pinType, String pinId, boolean enabled, String binderId) {
        if (pinService == null) {
            pinService = new PinManager(SdkManager.getSdk(), binderId);
        }

        if (enabled) {
            pinService.createPin(pinType, pinId, new Callback<Void>() {
                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e("QuickLink", "create pin errorCode=" + errorCode + " ,message=" + errorMsg);
                }

                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.onPinStateChanged(true);
                    }
                }
            });
        } else {
            pinService.deletePin(pinType, pinId, new Callback<Void>() {
                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e("QuickLink", "delete pin errorCode=" + errorCode + " ,message=" + errorMsg);
                }

                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.onPinStateChanged(false);
                    }
                }
            });
        }
    }
}
