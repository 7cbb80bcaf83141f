/*
 * Loads one binder and then fetches a single entity from it by id and sequence, reporting the
 * entity or any error through one callback. loadBinder starts the chain by asking the session
 * manager for the user's binder. A missing binder ends it with a null success; otherwise this
 * object registers as the binder listener and calls loadAccount. The listener events that follow
 * either forward an error, or auto-join the binder's user board chat and then fetch the entity.
 * cleanup clears the interactor's listeners.
 */
package app.search2;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.util.Log;

import app.feed.CoreManager;

public class BinderLoadPresenter extends BinderInteractor.EmptyBinderListener {
    private static final String TAG = "a";
    /**
     * Receives the fetched entity, a null success when no user binder exists, or the error code
     * and message from whichever stage failed.
     */
    private final Callback<EntityBase> entityCallback;
    private final String binderId;
    private final String entityId;
    private final long entityVersion;
    /**
     * Private interactor: loadBinder registers this object on it as binder listener, and
     * fetchEntity uses it for the entity request.
     */
    private final BinderInteractor interactor = new BinderInteractor2();

    public BinderLoadPresenter(String binderId, String entityId, long entityVersion, Callback<EntityBase> callback) {
        this.binderId = binderId;
        this.entityId = entityId;
        this.entityVersion = entityVersion;
        this.entityCallback = callback;
    }

    /**
     * Last step of the chain, reached only after autoJoinChat succeeds; the result or error passes
     * to entityCallback unchanged.
     */
    private void fetchEntity() {
        Log.d(TAG, "fetch...");
        this.interactor.fetchEntityBySequence(this.entityId, this.entityVersion, new Callback<EntityBase>() {
            @Override
            public void onSuccess(EntityBase entityBase) {
                Log.d(BinderLoadPresenter.TAG, "fetch entity={}", entityBase);
                BinderLoadPresenter.this.entityCallback.onSuccess(entityBase);
            }

            @Override
            public void onError3(int errorCode, String errorMsg) {
                Log.d(BinderLoadPresenter.TAG, "fetch error, code={}, msg={}", errorCode, errorMsg);
                BinderLoadPresenter.this.entityCallback.onError3(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void onSyncStarted() {
        Log.d(TAG, "onBinderUpToDate");
        // Joins the user board chat first and fetches only if the join succeeds; a join failure is
        // reported instead of any fetch.
        BinderUtil.autoJoinChat(new BinderEntity(this.binderId).getUserBoard(), new Callback<Void>() {
            @Override
            public void onSuccess(Void r) {
                BinderLoadPresenter.this.fetchEntity();
            }

            @Override
            public void onError3(int errorCode, String errorMsg) {
                Log.e(BinderLoadPresenter.TAG, "acceptWorkspace errCode={},message={}", errorCode, errorMsg);
                BinderLoadPresenter.this.entityCallback.onError3(errorCode, errorMsg);
            }
        });
    }

    @Override
    public void onRequestFailed(int errorCode, String errorMsg) {
        Log.d(TAG, "onBinderUpToDateFailed, code={}, msg={}", errorCode, errorMsg);
        this.entityCallback.onError3(errorCode, errorMsg);
    }

    @Override
    public void onOfflineChanged(final boolean offline) {
        Log.d(TAG, "onBinderLoadSuccess, upToData={}", offline);
        // The chat join runs whatever offline is, but its result reaches entityCallback only when
        // offline is true.
        BinderUtil.autoJoinChat(new BinderEntity(this.binderId).getUserBoard(), new Callback<Void>() {
            @Override
            public void onSuccess(Void r) {
                // Only fetch once the binder is up to date; otherwise wait for onSyncStarted
                if (offline) {
                    BinderLoadPresenter.this.fetchEntity();
                }
            }

            @Override
            public void onError3(int errorCode, String errorMsg) {
                Log.e(BinderLoadPresenter.TAG, "acceptWorkspace errCode={},message={}", errorCode, errorMsg);
                // Otherwise onSyncStarted reports the outcome
                if (offline) {
                    BinderLoadPresenter.this.entityCallback.onError3(errorCode, errorMsg);
                }
            }
        });
    }

    @Override
    public void onRequestCanceled(int errorCode, String errorMsg) {
        Log.d(TAG, "onBinderLoadFailed, code={}, msg={}", errorCode, errorMsg);
        this.entityCallback.onError3(errorCode, errorMsg);
    }

    @Override
    public void onRequestWarning(int errorCode, String errorMsg) {
        Log.d(TAG, "onBinderLoadError, code={}, msg={}", errorCode, errorMsg);
        this.entityCallback.onError3(errorCode, errorMsg);
    }

    /**
     * Clears every listener on the interactor, including this object once loadBinder has
     * registered it.
     */
    public void cleanup() {
        Log.d(TAG, "cleanup");
        this.interactor.clearListeners();
    }

    public void loadBinder() {
        CoreManager.getInstance().getSessionManager().queryUserBinder(this.binderId, new Callback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder userBinder) {
                // A null binder means there is nothing to load: success with null is reported and
                // no listener is registered, so no fetch follows.
                if (userBinder == null) {
                    Log.d(BinderLoadPresenter.TAG, "Conversation(id={}) not exists", BinderLoadPresenter.this.binderId);
                    BinderLoadPresenter.this.entityCallback.onSuccess(null);
                    return;
                }
                Log.d(BinderLoadPresenter.TAG, "load binder({})...", BinderLoadPresenter.this.binderId);
                // Registering before loadAccount lets the events of that load reach this object.
                BinderLoadPresenter.this.interactor.addBinderListener(BinderLoadPresenter.this);
                BinderLoadPresenter.this.interactor.loadAccount(BinderLoadPresenter.this.binderId, null);
            }

            @Override
            public void onError3(int errorCode, String errorMsg) {
                BinderLoadPresenter.this.entityCallback.onError3(errorCode, errorMsg);
            }
        });
    }
}
