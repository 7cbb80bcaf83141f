/*
 * Builds the invite QR bitmap for a PhotoView. attachView reads the stored QR token from the
 * profile settings and passes it to fetchWebAppConfig; when the token is empty it first loads it
 * through a callback. That method makes sure the QR module is present. If the module is missing,
 * it requests installation and re-enters through onModuleStateUpdated. It then calls isM0App2 and
 * turns t and that flag into an invite URL for the generator. Failures end in hidePhoto on the
 * view, and detachView and cleanup null the view so that later error callbacks skip it.
 */
package com.belrazo.mepsdk.clientgroup;

import com.belrazo.binder.model.interactor.AppConfigInteractorImpl;
import com.belrazo.binder.model.interactor.BinderSettingsInteractor;
import com.belrazo.binder.model.interactor.ProfileInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.mepsdk.helpers.InviteLinks;
import com.belrazo.util.Log;

import app.feed.CoreManager;
import app.factory.ItemFactory;
import app.util2.StringUtils;

import app.lookup.ModuleLookup;

import app.module.ModuleManager;

final class QrScannerPresenterImpl implements PhotoPresenter {
    private static final String TAG = "w";
    private PhotoView view;
    /**
     * One shared profile singleton serves both for the cached token and for loading it when it is
     * missing.
     */
    private final BinderSettingsInteractor tokenStore = MyProfileInteractorImpl.getInstance();
    private ProfileInteractor webAppConfigInteractor;

    QrScannerPresenterImpl() {
        this.webAppConfigInteractor = new AppConfigInteractorImpl();
    }

    @Override
    public void attachView(PhotoView view) {
        this.view = view;
        String t = tokenStore.getSettings().getQrToken();
        if (StringUtils.isNullOrEmpty(t)) {
            tokenStore.loadDescription(new Callback<String>() {
                @Override
                public void onSuccess(String t) {
                    fetchWebAppConfig(t);
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    Log.d(TAG, "retrieve t failed: code={}, msg={}", errorCode, errorMessage);
                    // The view may have been detached while the load was in flight.
                    if (QrScannerPresenterImpl.this.view != null) {
                        QrScannerPresenterImpl.this.view.hidePhoto();
                    }
                }
            });
        } else {
            fetchWebAppConfig(t);
        }
    }

    private void fetchWebAppConfig(String t) {
        ModuleLookup qrCodeGenerator = (ModuleLookup) ModuleManager.getModule(ItemFactory.class);
        // The QR scanner module is installed on demand before the code can be generated.
        if (ModuleManager.getInstaller() != null && qrCodeGenerator == null) {
            // The lambda keeps t, so the same request resumes once the INSTALLED state arrives.
            ModuleManager.getInstaller().installModule("QRScanner", state -> onModuleStateUpdated(t, state));
            return;
        }
        webAppConfigInteractor.isM0App2(webAppConfigInteractor.getWebAppId2(), new Callback<Boolean>() {
            @Override
            public void onSuccess(Boolean v2) {
                // Group readiness is checked again when the answer arrives, so no image is shown
                // if the group stopped being ready meanwhile. Any exception from building the URL
                // or generating the code falls through to hidePhoto.
                if (hasPhoto()) {
                    try {
                        view.showPhoto(qrCodeGenerator.generateQrCode(InviteLinks.getQrInviteUrl(t, v2), 600));
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (view != null) {
                            view.hidePhoto();
                        }
                    }
                }
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                Log.w(TAG, "fetchWebAppConfig failed: code={}, msg={}", errorCode, errorMessage);
                if (view != null) {
                    view.hidePhoto();
                }
            }
        });
    }

    private void onModuleStateUpdated(String t, ModuleManager.InstallState state) {
        Log.i(TAG, "onInstallStateUpdated: module={}, state={}", "QRScanner", state);
        // Each state update other than INSTALLED shows the empty state, so a module that reports
        // several states before INSTALLED shows it once for each of them.
        if (state == ModuleManager.InstallState.INSTALLED) {
            fetchWebAppConfig(t);
        } else if (view != null) {
            view.showEmptyState();
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
        view = null;
    }

    @Override
    public boolean hasPhoto() {
        return CoreManager.getInstance().getUserManager().getCurrentGroup().isReady();
    }
}
