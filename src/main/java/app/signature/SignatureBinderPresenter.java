/*
 * Drives the signee list of one signature file for a view: it loads the account for either a
 * shared binder or a temporary user binder, syncs the view's contact list back to the file's
 * signees, and deletes or toggles the file. initialize must run first, since it sets binder,
 * creates fileInteractor and registers on EventBus; attachView then adds this presenter as a
 * binder listener and starts loading. In user-binder mode, loading requests a temporary binder
 * and, on an offline change, copies templateFile into it, resets its status and maps
 * pendingBinders onto the copy. Saving runs showSignatureList, then optional page-element and
 * signee-element requests, then a reorder for ordered files, and finally opens the file and
 * redraws the list.
 */
package app.signature;

import android.text.TextUtils;

import app.binder.support.InteractorFactory;
import app.feed.model.ActionResult;
import app.ui.BasePresenter;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.Element2;
import com.belrazo.binder.model.entity.PageElementData;
import com.belrazo.binder.model.entity.SignatureElement;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.entity.SigneeElements;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.BizGroupInteractorImpl;
import com.belrazo.binder.model.interactor.BizGroupMemberInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.SignatureInteractorImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SignatureBinderPresenter extends BasePresenter<SignatureBinderView, BinderEntity> implements SignatureBinderActions, BinderInteractor.BinderListener {
    private static final String TAG = "f";
    /**
     * Used for the account load and for getBinderId when useUserBinder is false; set only by
     * initialize.
     */
    private BinderEntity binder; // 当前签名文件所在binder
    /**
     * Set by onSignatureFileLoaded and replaced by the copy in loadSignatureFile;
     * showSignatureList and the save helpers read it without a null check, so it must be set
     * before they run.
     */
    private SignatureFile signatureFile; // 签名文件
    /**
     * Source of the copy made in loadSignatureFile and the sequence reference in
     * updateSignatureFields; set through onSignatureFileUpdated.
     */
    private SignatureFile templateFile; // 原始签名文件(用于更新)
    private BinderInteractor2 fileInteractor;
    private BizGroupMemberInteractor sharingInteractor;
    /**
     * Temporary binder stored by loadUserBinder; startSigning, loadSignatureFile and getBinderId
     * in user-binder mode dereference it, so they need that request to have succeeded first.
     */
    private UserBinder userBinder;
    /**
     * Chooses the path taken in attachView, onOfflineChanged, reloadBinder and getBinderId; set it
     * before attachView so the first load takes the intended path.
     */
    private boolean useUserBinder = false; // 区分是使用UserBinder还是公共Binder进行操作
    /**
     * Signees whose actors are carried onto the copied file once loadSignatureFile has reset it;
     * null or empty means the copy is shown as is.
     */
    private List<Signature> pendingBinders; // 待处理的签名人
    /**
     * Created lazily by loadSignatureFile and reused by updateSignatureFields, which only runs
     * from inside that load.
     */
    private SignatureInteractorImpl signatureInteractor;

    /**
     * 绑定视图
     *
     * @param view 签名列表视图
     */
    @Override
    public void attachView(SignatureBinderView view) {
        super.attachView(view);
        // fileInteractor comes from initialize, so initialize must precede attachView; registering
        // before the load below lets any listener callback from it reach this presenter.
        fileInteractor.addBinderListener(this);
        // In user-binder mode the temporary binder has to exist before its account can be loaded,
        // which reloadBinder arranges; otherwise the shared binder's account loads directly.
        if (useUserBinder) {
            reloadBinder();
        } else {
            fileInteractor.loadAccount(binder.getObjectId(), null);
        }
    }

    @Override
    public void dismissView() {
        // Outside user-binder mode this only shows and then hides the progress indicator.
        reloadBinder();
    }

    /**
     * 开始签名
     */
    @Override
    public void startSigning() {
        if (view != null) {
            view.showProgress();
        }
        // Updates the temporary binder by id, so userBinder must already be set by a successful
        // loadUserBinder; failures go to handleError, which also hides the progress shown above.
        InteractorFactory.getInstance().getBinderInteractor().updateUserBinder(userBinder.getId(), new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {

                if (view != null) {
                    view.hideProgress();
                    view.onUpdateSuccess();
                }
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                handleError(errorCode);
            }
        });
    }

    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeEvent(ActionResult result) {
        // Only result code 213 is handled, asking the view to refresh; every other code is
        // ignored.
        switch (result.getCode()) {
            case 213:
                if (view != null) {
                    view.refreshBinder();
                }
                break;
            default:
        }
    }

    /**
     * 初始化签名列表视图
     *
     * @param binder 实体对象
     */
    @Override
    public void initialize(BinderEntity binder) {
        this.binder = binder;
        this.fileInteractor = new BinderInteractor2();
        sharingInteractor = new BizGroupInteractorImpl();
        // Registered here and unregistered in cleanup; onSubscribeEvent is the receiving method.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    /**
     * 显示签名列表
     *
     * @param contacts
     */
    @Override
    public void showSignatureList(List<User2> contacts) {
        // A copy, because extractEmptyIds removes entries from the list it is given; the original
        // contacts go on to saveNewSignatures, which may set their orderKey.
        List<User2> signers = new ArrayList<User2>(contacts);

        // 找到无orderKey的联系人
        final List<User2> emptyContacts = extractEmptyIds(signers);

        // 找到联系人未引用的签名人
        final List<Signature> excluded = excludeUsedBinders(signers);

        // 回调接口
        Callback<Void> callback = new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                saveNewSignatures(contacts);
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                onSaveError();
            }
        };

        // Worked case: contacts [A with orderKey s1, B without] and signees [s1, s2] give
        // emptyContacts [B], signers [A] and excluded [s2]; s2's page elements are submitted
        // first, then B is added and s2 is sent as an existing signee, then saveNewSignatures
        // runs.
        if (excluded.size() > 0) {
            // Page elements of the unreferenced signees are submitted before the signee-element
            // update; a failure here stops the chain and reports a save error.
            addSignatureMembers(excluded, new Callback<List<PageElementData>>() {
                @Override
                public void onSuccess(List<PageElementData> result) {
                    if (emptyContacts.size() > 0 || excluded.size() > 0) {
                        saveBindersAndMembers(emptyContacts, excluded, callback);
                    } else {
                        saveNewSignatures(contacts);
                    }
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    onSaveError();
                }
            });
        } else if (emptyContacts.size() > 0) {
            // Only new contacts to add; null tells saveBindersAndMembers there are no existing
            // signees to send.
            saveBindersAndMembers(emptyContacts, null, callback);
        } else {
            // Every contact already maps to a signee and none is unreferenced, so only the
            // ordering step remains.
            saveNewSignatures(contacts);
        }
    }

    /**
     * 删除签名文件
     */
    @Override
    public void hideProgress() {
        // Shows progress, then asks fileInteractor to delete signatureFile; nothing is sent once
        // cleanup has nulled the interactor.
        if (fileInteractor != null) {
            if (view != null) {
                view.showProgress();
            }
            fileInteractor.deleteSignatureFile(signatureFile, new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        view.hideProgress();
                        view.onUpdateSuccess();
                    }
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    handleError(errorCode);
                }
            });
        }
    }

    /**
     * 设置签名是否生效
     *
     * @param enabled 是否生效
     */
    @Override
    public void setSignNowEnabled(boolean enabled) {
        if (fileInteractor != null) {
            // Passes the file's current name and order number unchanged alongside the new flag.
            fileInteractor.updateSignatureFile(signatureFile, signatureFile.getName(), signatureFile.getOrderNumber(), enabled, new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    if (view != null) {
                        // The view gets the request outcome, not the requested value: successfully
                        // disabling still passes true.
                        view.setSignatureEnabled(true);
                    }
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                    if (view != null) {
                        view.setSignatureEnabled(false);
                    }
                }
            });
        }
    }

    /**
     * 设置待处理的签名人列表
     *
     * @param pendingBinders 签名人列表
     */
    @Override
    public void setPendingBinders(List<Signature> pendingBinders) {
        // Stored by reference and read only when loadSignatureFile finishes resetting the copied
        // file, so it must be set before that load completes.
        this.pendingBinders = pendingBinders;
    }

    @Override
    public void onOfflineChanged(boolean offline) {
        // In user-binder mode an offline change triggers the copy of templateFile into the
        // temporary binder; otherwise it re-runs reloadBinder.
        if (useUserBinder) {
            loadSignatureFile();
        } else {
            reloadBinder();
        }
    }

    @Override
    public void onItemsDeleted(List<BoardUser> list) {
        // Member deletions, updates and loads all re-run reloadBinder, which in user-binder mode
        // requests a temporary binder again each time.
        reloadBinder();
    }

    @Override
    public void onItemsUpdated(List<BoardUser> list) {
        reloadBinder();
    }

    @Override
    public void onItemsLoaded(List<BoardUser> list) {
        reloadBinder();
    }

    @Override
    public void onItemProgress(BoardUser user2, long l) {
        // This and the remaining listener callbacks only log; none of them changes state.
        Log.d(TAG, "onBinderMemberTyping");
    }

    @Override
    public void onRefresh() {
        Log.d(TAG, "onBinderSessionsUpdated");
    }

    /**
     * 更新签名文件设置
     *
     * @param isConfirmDelete 设置值
     * @param callback        Callback
     */
    @Override
    public void confirmSignatureDeletion(boolean isConfirmDelete, Callback<Void> callback) {
        if (fileInteractor != null) {
            // Same update as setSignNowEnabled but with the caller's callback; when fileInteractor
            // is null nothing is sent and the callback is never called.
            fileInteractor.updateSignatureFile(signatureFile, signatureFile.getName(), signatureFile.getOrderNumber(), isConfirmDelete, callback);
        }
    }

    @Override
    public void onRequestFailed(int errorCode, String message) {
        Log.d(TAG, "onBinderLoadFailed");
    }

    @Override
    public void onRequestWarning(int errorCode, String message) {
        Log.d(TAG, "onBinderLoadError");
    }

    @Override
    public void onRequestCanceled(int errorCode, String message) {
        Log.d(TAG, "onBinderUpToDateFailed");
    }

    @Override
    public void onBinderOpened() {
        Log.d(TAG, "onBinderUpdated");
    }

    @Override
    public void onBinderClosed() {
        Log.d(TAG, "onBinderRSVPUpdated");
    }

    @Override
    public void onCompleted2() {
        Log.d(TAG, "onBinderRoutingStatusUpdated");
    }

    @Override
    public void onSyncStarted() {
        Log.d(TAG, "onBinderUpToDate");
    }

    @Override
    public void onSyncFinished() {
        Log.d(TAG, "onBinderThumbnailUpdated");
    }

    @Override
    public void onConnected() {
        Log.d(TAG, "onBinderDeleted");
    }

    @Override
    public void onStatusChanged(int status) {
        Log.d(TAG, "onBaseObjectContentEdited");
    }

    @Override
    public void onItemChanged(BinderInteractor.ItemUpdate update) {
        Log.d(TAG, "onUserEnterBinder");
    }

    @Override
    public void cleanup() {
        // super.cleanup runs before the unregister call. Both interactors are released and nulled, so later
        // calls that check fileInteractor do nothing.
        super.cleanup();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        if (fileInteractor != null) {
            fileInteractor.cleanup();
            fileInteractor = null;
        }

        if (sharingInteractor != null) {
            sharingInteractor.cleanup();
            sharingInteractor = null;
        }
    }

    /**
     * 设置签名文件
     *
     * @param file 签名文件
     */
    @Override
    public void onSignatureFileLoaded(SignatureFile file) {
        // Overwritten later by loadSignatureFile with the copied file.
        this.signatureFile = file;
    }

    /**
     * 设置原始签名文件
     *
     * @param file 签名文件
     */
    @Override
    public void onSignatureFileUpdated(SignatureFile file) {
        this.templateFile = file;
    }

    /**
     * 设置是否使用UserBinder
     *
     * @param useUserBinder 是否使用UserBinder
     */
    @Override
    public void setUseUserBinder(boolean useUserBinder) {
        this.useUserBinder = useUserBinder;
    }

    /**
     * 获取binder
     *
     * @return binder对象
     */
    public String getBinderId() {
        // In user-binder mode this needs userBinder set; the id is passed to openSignature and
        // becomes the object id of signees built in buildNewBinders.
        return useUserBinder ? userBinder.getId() : binder.getObjectId();
    }

    /**
     * 保存所有签名人员
     *
     * @param contacts 签名联系人列表
     */
    private void saveNewSignatures(List<User2> contacts) {
        // Only files signed in order need the signee order sent; for others the save is already
        // complete.
        if (signatureFile.isSignByOrder()) {
            final List<Signature> newbinders = buildNewBinders(contacts);
            // If cleanup has nulled fileInteractor, neither onSaveSuccess nor onSaveError runs.
            if (fileInteractor != null) {
                fileInteractor.reorderSignees(newbinders, signatureFile, new Callback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        onSaveSuccess();
                    }

                    @Override
                    public void onError3(int errorCode, String errorMessage) {
                        onSaveError();
                    }
                });
            }
        } else {
            onSaveSuccess();
        }
    }

    /**
     * 加载签名文件
     */
    private void loadSignatureFile() {
        // Kept in the field because updateSignatureFields later uses the same instance.
        if (signatureInteractor == null) {
            signatureInteractor = new SignatureInteractorImpl();
        }

        // Copies templateFile into the temporary binder; the copy then has its signature status
        // reset before any signee data is mapped onto it.
        signatureInteractor.copySignatureFile(templateFile.getObjectId(), userBinder.getId(), templateFile.getId(), true,
                new Callback<SignatureFile>() {
                    @Override
                    public void onSuccess(SignatureFile result) {
                        signatureFile = result;
                        signatureInteractor.resetSignatureStatus(signatureFile, new Callback<Void>() {
                            @Override
                            public void onSuccess(Void result) {
                                // Pending signees are carried over only when present; with none,
                                // the freshly reset copy is drawn directly.
                                if (pendingBinders != null && pendingBinders.size() > 0) {
                                    updateSignatureFields();
                                } else {
                                    refreshSignatureView();
                                }
                            }

                            @Override
                            public void onError3(int errorCode, String errorMessage) {
                                handleError(errorCode);
                            }
                        });
                    }

                    @Override
                    public void onError3(int errorCode, String errorMessage) {
                        handleError(errorCode);
                    }
                });
    }

    /**
     * 加载UserBinder对象
     */
    private void loadUserBinder() {
        InteractorFactory.getInstance().getBinderInteractor().createTempBinder(new Callback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder result) {
                // Stored before the account load so getBinderId, startSigning and
                // loadSignatureFile can use the new binder; the load is skipped if cleanup ran
                // while the request was pending.
                SignatureBinderPresenter.this.userBinder = result;
                if (fileInteractor != null) {
                    fileInteractor.loadAccount(userBinder.getId(), null);
                }
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                handleError(errorCode);
            }
        });
    }

    /**
     * 更新签名文件
     */
    private void updateSignatureFields() {
        // Old and new signees are matched by list index, so the copy must keep the template's
        // signee order and hold at least as many signees as the template.
        List<Signature> newSignees = signatureFile.fetchSignees();
        List<Signature> oldSignees = templateFile.fetchSignees();
        List<SigneeElements> elements = new ArrayList<>();
        for (int i = 0; i < oldSignees.size(); i++) {
            // For each template slot, every pending signee with the same sequence adds one entry
            // aimed at the copy's signee at that index. Example: template sequences [1, 2] and a
            // pending signee with sequence 2 and actor user u5 give one entry with the copy's
            // second signee id, user u5, its order number and its element ids.
            for (Signature signee : pendingBinders) {
                Signature oldSignee = oldSignees.get(i);
                Signature newSignee = newSignees.get(i);
                if (oldSignee.getSequence() == signee.getSequence()) {
                    SigneeElements signeeElement = new SigneeElements();
                    signeeElement.setSigneeId(newSignee.getId());
                    // A pending signee without an actor adds no entry; blank user or team ids are
                    // left unset.
                    if (signee.getActor() != null) {
                        String userId = signee.getActor().getUserId();
                        if (!TextUtils.isEmpty(userId)) {
                            signeeElement.setUserId(userId);
                        }
                        String teamId = signee.getActor().getGroupId();
                        if (!TextUtils.isEmpty(teamId)) {
                            signeeElement.setTeamId(teamId);
                        }

                        signeeElement.setOrderNumber(newSignee.getOrderNumber());
                        List<String> eleIds = new ArrayList<>();
                        for (Element2 element : newSignee.getElements()) {
                            eleIds.add(element.getId());
                        }

                        signeeElement.setElements(eleIds);
                        elements.add(signeeElement);
                    }
                }
            }
        }

        // Entries go in the third argument; success and failure both redraw the list, so a failed
        // update still shows the copied signees.
        signatureInteractor.updateSigneeElements(signatureFile, null, elements, null,
                new Callback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        refreshSignatureView();
                    }

                    @Override
                    public void onError3(int errorCode, String errorMessage) {
                        refreshSignatureView();
                    }
                });
    }

    /**
     * 刷新签名文件
     */
    private void refreshSignatureView() {
        // Each signee becomes its actor with orderKey set to the signee id, which
        // showSignatureList later uses to tell existing signees from new contacts. A signee
        // without an actor still adds a null entry, keeping positions aligned with the signee
        // list.
        if (signatureFile != null) {
            List<Signature> signees = signatureFile.fetchSignees();
            List<User2> contacts = new ArrayList<>();
            for (Signature binder : signees) {
                User2 contact = binder.getActor();
                if (contact != null) {
                    contact.setOrderKey(binder.getId());
                }
                contacts.add(contact);
            }
            if (view != null) {
                view.showSignatures(contacts);
                // Editing is enabled only for files signed in order.
                view.setCanEdit(signatureFile.isSignByOrder());
                view.hideProgress();
            }
        }
    }

    /**
     * 保存签名文件列表成功
     */
    private void onSaveSuccess() {
        if (view != null) {
            view.hideProgress();
            // getBinderId picks the temporary or shared binder; the list is redrawn only while a
            // view is attached.
            view.openSignature(getBinderId(), signatureFile);
            refreshSignatureView();
        }
    }

    /**
     * 保存签名文件列表失败
     */
    private void onSaveError() {
        if (view != null) {
            view.hideProgress();
            view.showUpdateError();
        }
    }

    /**
     * 重新加载文件
     */
    private void reloadBinder() {
        if (view != null) {
            view.showProgress();
        }

        // Outside user-binder mode no request is made, so the progress shown above is hidden at
        // once.
        if (useUserBinder) {
            loadUserBinder();
        } else {
            if (view != null) {
                view.hideProgress();
            }
        }
    }

    /**
     * 为新成员和已有签名人提交签名人元素
     *
     * @param members   成员列表
     * @param binders   签名人列表
     * @param callback  Callback
     */
    private void saveBindersAndMembers(List<User2> members, List<Signature> binders, Callback<Void> callback) {
        List<SigneeElements> signeeElements = new ArrayList<>();
        if (members != null) {
            for (User2 member : members) {
                SigneeElements ele = new SigneeElements();
                // A board user flagged as a board member is added by group id as a team; any other
                // contact is added by user id.
                if (member instanceof BoardUser && ((BoardUser) member).isBoardMemberType()) {
                    ele.setTeamId(member.getGroupId());
                } else {
                    ele.setUserId(member.getUserId());
                }
                signeeElements.add(ele);
            }
        }

        // Existing signees carry only their id and go in the fourth argument; new members go in
        // the second.
        List<SigneeElements> existingSignees = new ArrayList<>();
        if (binders != null) {
            for (Signature binder : binders) {
                SigneeElements ele = new SigneeElements();
                ele.setSigneeId(binder.getId());
                existingSignees.add(ele);
            }
        }

        // A fresh interactor per call, separate from the signatureInteractor field.
        SignatureInteractorImpl signatureInteractor = new SignatureInteractorImpl();
        signatureInteractor.updateSigneeElements(signatureFile, signeeElements, null, existingSignees, callback);
    }

    /**
     * 错误处理
     * @param errorCode 错误代码
     */
    private void handleError(int errorCode) {
        if (view != null) {
            view.hideProgress();
            // The view only learns whether the code equals 3000, not the code itself.
            view.showPermissionDenied(errorCode == 3000);
        }
    }

    /**
     * 提交签名人的页面元素
     * @param binders 签名人列表
     */
    private void addSignatureMembers(List<Signature> binders, Callback<List<PageElementData>> callback) {
        List<SignatureElement> elements = new ArrayList<>();
        // Flattens every element of every given signee into page id and element id pairs, sent as
        // the fourth argument of updatePageElements.
        for (Signature binder : binders) {
            elements.addAll(binder.getElements());
        }

        List<PageElementData> datas = new ArrayList<>();
        for (SignatureElement element : elements) {
            PageElementData data = new PageElementData();
            data.setPageId(element.getCurrentSignaturePage());
            data.setElementId(element.getId());
            datas.add(data);
        }
        SignatureInteractorImpl interactor = new SignatureInteractorImpl();
        interactor.updatePageElements(signatureFile, null, null, datas, callback);
    }

    /**
     * 取出无orderKey的联系人
     *
     * @param signers 待签名的联系人列表
     * @return 无orderKey的联系人列表
     */
    private static List<User2> extractEmptyIds(List<User2> signers) {
        List<User2> contacts = new ArrayList<>();
        // Removal goes through the iterator so the list can shrink during the loop; a null
        // orderKey counts as empty. Afterwards signers holds only keyed contacts.
        for (Iterator<User2> iterator = signers.iterator(); iterator.hasNext(); ) {
            User2 contact = iterator.next();
            if (TextUtils.isEmpty(contact.getOrderKey())) {
                contacts.add(contact);
                iterator.remove();
            }
        }
        return contacts;
    }

    /**
     * 寻找联系人未引用的签名人
     *
     * @param contacts 联系人列表
     * @return 未被引用的签名人列表
     */
    private List<Signature> excludeUsedBinders(List<User2> contacts) {
        // Drops each signee whose id equals some contact's orderKey, leaving only signees that no
        // contact references; with no signees the list is returned as fetched.
        List<Signature> existed = signatureFile.fetchSignees();
        if (existed.size() > 0) {
            for (Iterator<Signature> it = existed.iterator(); it.hasNext(); ) {
                Signature bean = it.next();
                for (User2 contact : contacts) {
                    if (bean.getId().equals(contact.getOrderKey())) {
                        it.remove();
                    }
                }
            }
        }
        return existed;
    }

    /**
     * 构建签名人列表
     *
     * @param contacts 联系人列表
     * @return 签名人列表
     */
    private List<Signature> buildNewBinders(List<User2> contacts) {
        // A contact with an orderKey becomes a new Signature holding only the binder id and that key.
        // A contact without one reuses the existing signee with the same user id, at most once per
        // user, and takes that signee's id as its orderKey. A contact with neither is left out.
        // Example: signee s1 for user u1 and contacts [key s2, u1 without key, u1 without key]
        // give [s2, s1].
        List<Signature> binders = new ArrayList<>();
        List<Signature> exists = signatureFile.fetchSignees();
        // Keyed by each signee's actor user id, so every signee needs an actor, and a later signee
        // with the same user id replaces an earlier one.
        Map<String, Signature> mapping = new HashMap<>();
        for (Signature exist : exists) {
            mapping.put(exist.getActor().getUserId(), exist);
        }

        String oid = getBinderId();
        for (User2 contact : contacts) {
            String id = contact.getOrderKey();
            if (!TextUtils.isEmpty(id)) {
                Signature binder = new Signature();
                // Built from the orderKey alone; the object id comes from getBinderId.
                binder.setObjectId(oid);
                binder.setId(id);
                binders.add(binder);
            } else {
                Signature exist = mapping.get(contact.getUserId());
                // The contains check and the map removal below both keep one signee from being
                // used twice; setting orderKey changes the caller's contact object itself.
                if (exist != null && !binders.contains(exist)) {
                    // 复用同一用户已有的签名人
                    contact.setOrderKey(exist.getId());
                    binders.add(exist);
                    mapping.remove(contact.getUserId());
                }
            }
        }
        return binders;
    }
}
