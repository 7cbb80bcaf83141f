/*
 * Presents one signature file: it uploads the user's signature image for the file's current
 * signee, tracks signee changes in the file list, and edits the profile name. initialize caches
 * the file, the creator's display name in filePath and the current signee in binder, and adds an
 * offline listener that refreshes those caches and the shown name. Uploads run uploadSignature,
 * then optionally an avatar update, then saveSignature, which finds the image value and calls
 * uploadPng to attach it to the cached signee. loadFile subscribes to the binder's signature files
 * so the retrieved and updated callbacks can compare entries against the cached file.
 */
package app.signature;

import core.AppContext;
import app.feed.model.ActionResult;
import app.ui.BasePresenter;
import app.util2.StringUtils;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureElement;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.BinderInteractor5;
import com.belrazo.binder.model.interactor.BinderSettingsInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.model.interactor.BinderContentInteractor2;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.SignHelper;
import com.belrazo.mepsdk.util2.StringHelper;
import com.belrazo.util.Log;

import java.util.List;
import java.util.Objects;

/**
 * Presenter for one signature file. initialize must run before any other call, because it creates
 * settings, fileInteractor and the file fields that the other methods read without null checks.
 * cleanup's EventBus unregister pairs with the register made in initialize.
 */
public class SignatureFilePresenter extends BasePresenter<SignatureFileView, SignatureFile> implements SignatureFileActions, BinderContentInteractor2.SignatureFilesListener {
    public static final String TAG = "n";
    private BinderFileFolderInteractor fileLoader;
    /**
     * Set in initialize and compared by equals against each listed file.
     */
    private SignatureFile signatureFile; // 签名文件
    BinderSettingsInteractor settings;
    private BinderInteractor2 fileInteractor;
    /**
     * Holds the creator's display name rather than a file location; onSignatureFilesUpdated passes
     * it to the view.
     */
    private String filePath;
    /**
     * Cached current signee, refreshed by the offline listener; uploadPng signs for it and
     * onSignatureFilesRetrieved compares against it.
     */
    private Signature binder; // 当前签名人

    /**
     * 获取签名者名称
     *
     * @return 签名者名称
     */
    @Override
    public String getSignerName() {
        // settings is assigned in initialize, so this needs initialize to have run.
        return settings.getLocalId();
    }

    private void saveSignature(String path, int position, boolean isCurrentUser) {
        // Recorded before any branch, so it is set even when the upload later fails.
        AppContext.getInstance().setPendingSignature(path);
        // When not the current user, the image value comes from settings, or from a property
        // listener if none is stored locally; otherwise it is the app's signature image path.
        if (!isCurrentUser) {
            String oid = settings.getUpgradeMessage();
            if (StringUtils.isNullOrEmpty(oid)) {
                // 本地没有时向服务器请求
                settings.removeEntityListener(new EntityBase.PropertyListener() {
                    @Override
                    public void onLongProperty(String propertyName, long oldValue, long newValue) {

                    }

                    @Override
                    public void onStringProperty(String propertyName, String newValue) {
                        // uploadPng takes the image value first and the signature path second, so
                        // the caller's path arrives as its oid argument.
                        uploadPng(newValue, path, position);
                    }

                    @Override
                    public void onIntProperty(String propertyName, int oldValue, String newValue) {
                        if (view != null) {
                            view.showError();
                        }
                    }
                });
            } else {
                uploadPng(oid, path, position);
            }
        } else {
            uploadPng(AppContext.getInstance().getSignatureImagePath(), path, position);
        }
    }

    @Override
    public void detachView() {
        // Only drops the view reference; every callback checks view for null, so results arriving
        // later are discarded.
        view = null;
    }

    /**
     * 监听签名文件列表变化
     *
     * @param signatureFiles 新的签名文件列表
     */
    @Override
    public void onSignatureFilesRetrieved(List<SignatureFile> signatureFiles) {
        if (signatureFiles != null && view != null) {
            for (SignatureFile file : signatureFiles) {
                // Stops at the first entry equal to the cached file. Example: a cached signee id a
                // and the file now reporting signee b notify the view; a null current signee never
                // does. The cached signee itself is not updated here.
                if (file.equals(signatureFile)) {
                    // 当前签名人变更时通知视图
                    EntityBase owner = signatureFile.getCurrentSignee();
                    if (owner != null && (binder == null || !owner.getId().equals(binder.getId()))) {
                        view.onSignatureBinderChanged();
                    }
                    return;
                }
            }
        }
    }

    /**
     * 上传签名
     *
     * @param path            签名
     * @param position        位置
     * @param publicSignature 是否直接上传
     */
    @Override
    public void uploadSignature(String path, int position, boolean publicSignature) {
        if (view != null) {
            view.showProgress();
        }

        // A public signature uploads straight away; otherwise the avatar is updated with path
        // first and only a successful update continues to saveSignature. Progress stays shown
        // until uploadPng's callback or the error handler below hides it.
        if (publicSignature) {
            saveSignature(path, position, publicSignature);
        } else {
            settings.updateAvatar(path, new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    saveSignature(path, position, publicSignature);
                }

                /**
                 * 请求失败
                 *
                 * @param errorCode    错误码
                 * @param errorMessage ErrorMessage
                 */
                @Override
                public void onError3(int errorCode, String errorMessage) {
                    if (view != null) {
                        view.hideProgress();
                        view.showError();
                    }
                }
            });
        }
    }

    /**
     * 加载签名文件
     *
     * @param page binder实体
     */
    @Override
    public void loadFile(BinderEntity page) {
        // Each call builds a new loader with this presenter as the signature-files listener, which
        // routes the retrieved and updated callbacks here.
        fileLoader = new BinderFileFolderInteractor();
        fileLoader.initializeWithDefaults(page, null, this);
        fileLoader.subscribeSignatureFiles(null);
    }

    /**
     * 监听签名文件更新
     *
     * @param signatureFiles 签名文件列表
     */
    @Override
    public void onSignatureFilesUpdated(List<SignatureFile> signatureFiles) {
        if (signatureFiles != null) {
            for (SignatureFile f : signatureFiles) {
                // signatureFile is read without a null check, so initialize must have run; each
                // matching entry resends filePath to the view.
                if (signatureFile.equals(f)) {
                    if (view != null) {
                        view.updateSignaturePath(filePath);
                    }
                }
            }
        }
    }

    /*
     *获取实例对象
     * @return 实例对象
     */
    BinderSettingsInteractor getSettings() {
        // Package-private hook used by initialize; it returns the shared profile interactor
        // instance.
        return MyProfileInteractorImpl.getInstance();
    }

    @Override
    public void cleanup() {
        // Each interactor is released and nulled, so a second cleanup does not release it again.
        // deleteSignature also skips its request once fileInteractor is null.
        if (this.fileLoader != null) {
            this.fileLoader.clearState();
            this.fileLoader = null;
        }
        if (this.fileInteractor != null) {
            this.fileInteractor.cleanup();
            this.fileInteractor = null;
        }

        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    /**
     * 上传签名图片
     *
     * @param path     签名图片路径
     * @param oid      签名
     * @param position 位置
     */
    public void uploadPng(String path, String oid, int position) {
        // A new page interactor is created for each upload and registered on the file's first page
        // before updateSigneeSignature.
        BinderInteractor5 addPageInteractor = new PageProfileInteractorImpl();
        // Reads signatureFile's first page, so initialize must have run.
        addPageInteractor.registerListener(signatureFile.getFirstPage(), null);
        // Fallback name if the substring step throws. Example: path a/b/sig gives sig.png; a path
        // without a slash keeps its whole text, since lastIndexOf returns -1 and the substring
        // starts at 0. A null path yields null.png, as the thrown exception is caught and logged.
        String filename = path + ".png";
        try {
            filename = path.substring(path.lastIndexOf("/") + 1) + ".png";
        } catch (Exception e) {
            Log.e(TAG, "getName error");
        }

        addPageInteractor.updateSigneeSignature(binder, path, filename, oid, position, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // After the upload, the signee's signable elements are processed before the view
                // is told; a null list skips that step.
                List<SignatureElement> elements = SignHelper.getSignableElements(binder);
                if (elements != null) {
                    SignHelper.processElements(elements);
                }

                if (view != null) {
                    view.hideProgress();
                    view.onSignatureUploaded();
                }
            }

            /**
             * 请求失败
             *
             * @param errorCode    错误码
             * @param errorMessage ErrorMessage
             */
            @Override
            public void onError3(int errorCode, String errorMessage) {
                if (view != null) {
                    view.hideProgress();
                    view.showError();
                }
            }
        });
    }

    /**
     * 绑定视图
     *
     * @param view 签名编辑视图
     */
    @Override
    public void attachView(SignatureFileView view) {
        // The view is assigned directly; the account load below uses the file's object id.
        this.view = view;
        // fileInteractor is created in initialize, so initialize must precede attachView.
        fileInteractor.loadAccount(signatureFile.getObjectId(), null);
    }

    /**
     * 获取签名文件路径
     */
    @Override
    public void getSignaturePath() {
        String oid = settings.getUpgradeMessage();
        // Same lookup as saveSignature: a stored value is shown at once, otherwise the listener's
        // string callback shows the reported value, while its long and int callbacks do nothing.
        if (StringHelper.isBlank(oid)) {
            // 本地没有时向服务器请求
            settings.removeEntityListener(new EntityBase.PropertyListener() {
                /**
                 * 监听属性值以字符串形式更新
                 *
                 * @param propertyName 属性名称
                 * @param newValue     新的字符串值
                 */
                @Override
                public void onStringProperty(String propertyName, String newValue) {
                    if (view != null) {
                        view.showSignaturePath(newValue);
                    }
                }

                @Override
                public void onLongProperty(String propertyName, long oldValue, long newValue) {

                }

                @Override
                public void onIntProperty(String propertyName, int oldValue, String newValue) {

                }
            });
        } else {
            if (view != null) {
                view.showSignaturePath(oid);
            }
        }
    }

    /**
     * 初始化签名文件对象
     *
     * @param signatureFile 签名文件对象
     */
    @Override
    public void initialize(SignatureFile signatureFile) {
        this.signatureFile = signatureFile;
        // filePath holds the creator's display name, later sent by onSignatureFilesUpdated.
        this.filePath = ActorNames.getDisplayName(signatureFile.getCreator());
        this.binder = this.signatureFile.getCurrentSignee();
        this.settings = getSettings();
        this.fileInteractor = new BinderInteractor2();
        // On an offline change the cached name and signee are re-read from the same file object,
        // and the profile name, or the fallback when it is empty, is shown.
        this.fileInteractor.addBinderListener(new BinderInteractor.EmptyBinderListener() {
            @Override
            public void onOfflineChanged(boolean isOffline) {
                filePath = ActorNames.getDisplayName(SignatureFilePresenter.this.signatureFile.getCreator());
                binder = SignatureFilePresenter.this.signatureFile.getCurrentSignee();
                String name = MyProfileInteractorImpl.getInstance().getProfileName();
                if (view != null) {
                    view.showName(StringUtils.isNullOrEmpty(name) ? ActorNames.getFallbackName(MyProfileInteractorImpl.getInstance().getSettings()) : name);
                }
            }
        });

        // Paired with the unregister in cleanup; onSubscribeEvent receives the events.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    /**
     * 获取显示名字
     *
     * @return 显示的名称
     */
    @Override
    public String getDisplayName() {
        String name = MyProfileInteractorImpl.getInstance().getProfileName();
        // A blank profile name falls back to ActorNames.getFallbackName of the profile settings.
        return StringHelper.isBlank(name) ? ActorNames.getFallbackName(MyProfileInteractorImpl.getInstance().getSettings()) : name;
    }

    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeEvent(ActionResult result) {
        // Only code 233 notifies the view; other codes are ignored.
        switch (result.getCode()) {
            case 233:
                if (this.view != null) {
                    this.view.onSignatureChanged();
                }
                break;
            default:
        }
    }

    /**
     * 更改签名名称
     *
     * @param newName 新的签名名称
     */
    @Override
    public void renameSignature(String newName) {
        // An unchanged name skips the request; Objects.equals also treats two nulls as equal.
        if (Objects.equals(newName, MyProfileInteractorImpl.getInstance().getProfileName())) {
            if (view != null) {
                view.onNameChanged();
            }
            return;
        }

        // The view receives onNameChanged on success and on failure alike, so it cannot tell the
        // outcome from this call.
        MyProfileInteractorImpl.getInstance().deleteSetting(newName, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (view != null) {
                    view.onNameChanged();
                }
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                if (view != null) {
                    view.onNameChanged();
                }
            }
        });
    }

    /**
     * 删除签名(请求服务器)
     */
    @Override
    public void deleteSignature() {
        // With no fileInteractor, before initialize or after cleanup, nothing is sent and no progress is
        // shown.
        if (fileInteractor != null) {

            if (view != null) {
                view.showProgress();
            }
            // Success reports onSignatureChanged, the same notification that event code 233
            // triggers.
            fileInteractor.deleteSignatureFile(signatureFile, new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.hideProgress();
                        view.onSignatureChanged();
                    }
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    if (view != null) {
                        view.hideProgress();
                        view.showError();
                    }
                }
            });
        }
    }

    @Override
    public void onSignatureFilesDeleted(List<SignatureFile> signatureFiles) {

    }

}
