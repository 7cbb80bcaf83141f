/*
 * Process-wide singleton that owns the client from SdkManager and the managers built on it, and
 * keeps them in step with the client's sync and connection callbacks. start stores the context and
 * user id, registers both listeners, tears down earlier managers and builds new ones. A sync
 * change into NONE releases everything, and a change out of NONE rebuilds the managers. Only moves
 * into or out of CONNECTED reach connection listeners. Getters return whatever the last
 * initServices created, or null before the first start.
 */
package app.feed;

import android.content.Context;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.interactor.BinderSettingsInteractor;
import com.belrazo.binder.model.interactor.BizGroupInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import util.ListenerSet;
import rpc.BinderService;

public final class CoreManager {
    private static final String TAG = "MEPCoreManager";

    private final ListenerSet<ConnectionListener> connectionListeners = new ListenerSet<>();
    private final ListenerSet<BinderService.SyncListener> userStateListeners = new ListenerSet<>();

    // pointer to core
    private BinderService client;
    private BinderService.SyncState userState;
    private BinderService.ConnectionState connectionState;
    private String userId;
    private Context context;

    // Cores
    private GroupManager userManager;
    // Repositories
    private SrBoardSync roomRepository;
    private SubscriptionManager noteRepository;
    private GeneralSubscriptionManager notificationManager;
    private AcdManager chatRepository;
    private TransactionManager fileManager;
    private TeamMemberManager teamMemberManager;
    private UserNotificationManager presenceManager;
    private ActionItemSync reminderManager;
    // Cache
    private UserBinderCache contactManager;
    private PresenceManager teamManager;
    private ConversationManager sessionManager;

    // Individual Actions
    private MemberManager syncManager;
    private AclManager binderManager;

    /**
     * The first callback after start or stop only records the state because userState is null, so
     * it causes no teardown, rebuild or notification. Example: NONE is recorded, then a different
     * state arrives; initServices runs, userState is updated, and listeners get the new state with
     * its progress.
     */
    private final BinderService.SyncListener userStateListener = new BinderService.SyncListener() {
        @Override
        public void onSyncProgress(BinderService.SyncState state, int progress) {
            Log.d(TAG, "onUserStateChanged: " + state + ", " + progress);
            boolean needNotify = false;
            if (userState != null && userState != state) {
                needNotify = true;

                if (BinderService.SyncState.NONE == state) {
                    releaseSyncedData();
                } else if (BinderService.SyncState.NONE == userState) {
                    initServices();
                }
            }

            userState = state;
            if (needNotify) {
                notifyUserStateChanged(userState, progress);
            }
        }
    };

    /**
     * A move between two states other than CONNECTED only updates connectionState. Example:
     * CONNECTED to any other state sets teamManager's network flag to false and notifies false.
     */
    private final BinderService.StatusListener connectionStateListener = new BinderService.StatusListener() {
        @Override
        public void onStatusChanged(BinderService.ConnectionState state, BinderService.ProxyError error, BinderService.ErrorType errorType) {
            Log.d(TAG, "onConnectionStateChanged: " + state);
            boolean needNotify = false;

            if (connectionState != state) {
                if (BinderService.ConnectionState.CONNECTED == state) {
                    if (teamManager != null) {
                        teamManager.setNetworkConnected(true);
                    }
                    needNotify = true;
                } else if (connectionState == BinderService.ConnectionState.CONNECTED) {
                    if (teamManager != null) {
                        teamManager.setNetworkConnected(false);
                    }
                    needNotify = true;
                }
            }
            connectionState = state;

            if (needNotify) {
                notifyConnectionChanged(connectionState == BinderService.ConnectionState.CONNECTED);
            }
        }
    };



    private CoreManager() {
    }

    // Initialization-on-demand holder
    private static final class InstanceHolder {
        static final CoreManager instance = new CoreManager();
    }

    public static CoreManager getInstance() {
        return CoreManager.InstanceHolder.instance;
    }

    public interface ConnectionListener {
        void onConnectionChanged(boolean connected);
    }

    public SrBoardSync getRoomRepository() {
        return roomRepository;
    }

    public SubscriptionManager getNoteRepository() {
        return noteRepository;
    }

    public TeamMemberManager getTeamMemberManager() {
        return teamMemberManager;
    }

    public TransactionManager getFileManager() {
        return fileManager;
    }

    /**
     * Returns the same object as getFileManager.
     */
    public TransactionManager getTransactionManager() {
        return fileManager;
    }

    public UserNotificationManager getPresenceManager() { return  presenceManager; }

    /**
     * Listeners are set on the client before the managers are built. When the client is not
     * connected, the fresh service managers are reset or disposed at once, though their references
     * are kept and userManager stays live.
     */
    public void start(Context context, String userId) {
        this.context = context;
        this.userId = userId;

        client = SdkManager.getSdk();
        client.setSyncListener(userStateListener);
        client.setStatusListener(connectionStateListener);

        releaseSyncedData();
        initServices();
        if (!client.isConnected())
            releaseServices();
    }


    /**
     * False while connectionState is null, that is before the first status callback and after
     * stop.
     */
    public boolean isConnected() {
        return connectionState == BinderService.ConnectionState.CONNECTED;
    }

    /**
     * Reuses the context and user id from the last start; before any start both are null.
     */
    public void restart() {
        start(context, userId);
    }

    public void addConnectionListener(ConnectionListener listener) {
        if (listener != null) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(ConnectionListener listener) {
        if (listener != null) {
            connectionListeners.remove(listener);
        }
    }

    /**
     * Forgetting both states makes the next callbacks after a later start count as first ones.
     * Managers are released, but their references are kept.
     */
    public void stop() {
        if (client != null) {
            client.removeStatusListener(connectionStateListener);
            client.removeSyncListener(userStateListener);
        }
        connectionListeners.clear();
        userStateListeners.clear();
        connectionState = null;
        userState = null;

        // Cores
        releaseSyncedData();
    }


    private void notifyUserStateChanged(BinderService.SyncState state, int progress) {
        // Copies the set first so listeners can unregister while being notified.
        List<BinderService.SyncListener> listeners = new ArrayList<>(userStateListeners);
        for (BinderService.SyncListener listener : listeners) {
            listener.onSyncProgress(state, progress);
        }
    }

    private void notifyConnectionChanged(boolean connected) {
        List<ConnectionListener> listeners = new ArrayList<>(connectionListeners);
        for (ConnectionListener listener : listeners) {
            listener.onConnectionChanged(connected);
        }
    }

    /**
     * userManager is released only here, not in releaseServices.
     */
    private void releaseSyncedData() {
        if (userManager != null) {
            userManager.release();
        }
        releaseServices();
    }

    /**
     * Each existing manager is reset, closed, disposed or cleaned up. The fields are not cleared,
     * so getters return the released instances until initServices replaces them; teamMemberManager
     * is not touched.
     */
    private void releaseServices() {
        if (fileManager != null) {
            fileManager.reset();
        }

        if (syncManager != null) {
            syncManager.close();
        }

        if (sessionManager != null) {
            sessionManager.release();
        }

        if (teamManager != null) {
            teamManager.dispose();
        }

        if (binderManager != null) {
            binderManager.reset();
        }

        if (contactManager != null) {
            contactManager.dispose();
        }

        if (chatRepository != null) {
            chatRepository.reset();
        }

        if (roomRepository != null) {
            roomRepository.reset();
        }

        if (noteRepository != null) {
            noteRepository.reset();
        }

        if (notificationManager != null) {
            notificationManager.reset();
        }

        if (reminderManager != null) {
            reminderManager.reset();
        }

        if (presenceManager != null) {
            presenceManager.cleanup();
        }
    }



    /**
     * Order matters: AclManager needs userManager, ConversationManager needs contactManager,
     * roomRepository and chatRepository, and MemberManager needs sessionManager. Every call
     * replaces all references without releasing the previous instances itself.
     */
    private void initServices() {
        BinderSettingsInteractor settingsInteractor = MyProfileInteractorImpl.getInstance();
        // User Manager
        userManager = new GroupManager(client, userId, settingsInteractor.getSettings().getUserGroupId());

        // Repositories
        contactManager = new UserBinderCache(client, settingsInteractor.getSettings());
        binderManager = new AclManager(userManager, settingsInteractor);
        teamManager = new PresenceManager(client, settingsInteractor);
        fileManager = new TransactionManager(client);
        chatRepository = new AcdManager(client);
        roomRepository = new SrBoardSync(client);
        noteRepository = new SubscriptionManager(client);
        notificationManager = new GeneralSubscriptionManager(client);

        sessionManager = new ConversationManager(contactManager, roomRepository, chatRepository, context);
        syncManager = new MemberManager(client, sessionManager);
        reminderManager = new ActionItemSync(client);
        teamMemberManager = new TeamMemberManager(new BizGroupInteractorImpl());
        presenceManager = new UserNotificationManager(client, settingsInteractor.getSettings());
    }

    public ConversationManager getSessionManager() {
        return sessionManager;
    }

    public GeneralSubscriptionManager getNotificationManager() { return notificationManager; }

    public GroupManager getUserManager() {
        return userManager;
    }

    public MemberManager getSyncManager() {
        return syncManager;
    }

    public PresenceManager getTeamManager() {
        return teamManager;
    }

    public AclManager getBinderManager() {
        return binderManager;
    }

    public AcdManager getChatRepository() {
        return chatRepository;
    }

    public ActionItemSync getReminderManager() { return reminderManager; }

    /**
     * For sync status
     */
    public RelationManager getSyncStatus() {
        // Dereferences syncManager, so a call before the first initServices throws
        // NullPointerException.
        return syncManager.getGroupSync();
    }

    public AclManager getAclManager() {
        return binderManager;
    }

    /**
     * The org's group, its settings and config are kept by userManager.
     */
    public GroupManager getOrgManager() {
        return userManager;
    }

    public RelationManager getRelationManager() {
        // Same result as getSyncStatus.
        return getSyncStatus();
    }

    public com.belrazo.binder.model.entity.Member getCurrentUser() {
        return getUserManager().getCurrentUser();
    }

    /**
     * The meet settings of the app (meets enabled and the like).
     */
    public app.settings.AppSettings getMeetConfig() {
        // Not held by this class; returns the AppSettings singleton.
        return app.settings.AppSettings.getInstance();
    }
}
