/*
 * Declares operations on one binder: its items and members, invitations and removals, waiting-room
 * users, signature files, tags, transactions, bots and feed state. Callers register listeners
 * through the add methods, then start work through subscribe, load, fetch or update calls. Pushed
 * changes arrive on BinderListener, ItemListener, TransactionListener, PageListener or
 * CommentListener, while each call's own result comes back on its Callback. The getters read state
 * the implementation holds for its current binder. BinderListenerAdapter and EmptyBinderListener
 * are no-op bases, and cleanup is the teardown entry, ending in clearListeners.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.ApprovalStatus;
import com.belrazo.binder.model.SyncState;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Resource;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.KeyValue;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.Workflow;
import com.belrazo.binder.model.vo.InviteesVO;

import app.feed.RepositoryListener;

import java.util.List;
import java.util.Map;

/**
 * Most operations report through a Callback instead of returning a value. Only getters such
 * as getItems, getCachedItems, getMembers, getMemberById, getBinderInfo, getUserBinder,
 * getBinderId and hasPendingUpdates answer synchronously.
 */
public interface BinderInteractor {
    /**
     * A single setter, unlike the add methods used for the other listener types.
     */
    void setLoadListener(LoadListener listener);

    /**
     * Plain mutable holder with public fields and no constructor. An unset instance has a null
     * user, timestamp 0 and isExactTime false, so receivers of onItemChanged or fetchFeedStatus
     * should check user before use.
     */
    class ItemUpdate {
        public BoardUser user;
        public long timestamp;
        public boolean isExactTime;
    }

    /**
     * Binder-wide events: open and close, sync start and finish, connection and offline changes,
     * item list changes and request outcomes. Failure, warning and cancellation each carry an int
     * code and a message.
     */
    interface BinderListener {
        void onItemsLoaded(final List<BoardUser> items);

        void onBinderOpened();

        void onBinderClosed();

        void onSyncStarted();

        void onSyncFinished();

        void onOfflineChanged(boolean offline);

        void onItemsUpdated(List<BoardUser> items);

        void onConnected();

        void onRequestFailed(int code, String msg);

        void onItemProgress(BoardUser item, long progress);

        void onRefresh();

        void onRequestWarning(int code, String msg);

        void onStatusChanged(int status);

        void onItemChanged(ItemUpdate update);

        void onRequestCanceled(int code, String msg);

        void onItemsDeleted(List<BoardUser> items);

        void onCompleted2();
    }

    /**
     * Added, removed and changed batches as lists; TransactionListener, PageListener and
     * CommentListener follow the same three-way shape over their own element types.
     */
    interface ItemListener {
        void onItemsAdded(List<BoardUser> items);

        void onItemsRemoved(List<BoardUser> items);

        void onItemsChanged(List<BoardUser> items);
    }

    interface TransactionListener {
        void onTransactionsCreated(List<BinderTransaction> transactions);

        void onTransactionsDeleted(List<BinderTransaction> transactions);

        void onTransactionsUpdated(List<BinderTransaction> transactions);
    }

    /**
     * Batches of SessionRoster entries added, deleted or updated; registered through
     * addPageListener.
     */
    interface PageListener {
        void onUsersAdded(List<SessionRoster> items);

        void onUsersDeleted(List<SessionRoster> items);

        void onUsersUpdated(List<SessionRoster> items);
    }

    /**
     * Batches of KeyValue entries; addListeners is the only declared way to register one, together
     * with a BinderListener.
     */
    interface CommentListener {
        void onCommentsAdded(List<KeyValue> items);

        void onCommentsRemoved(List<KeyValue> items);

        void onCommentsChanged(List<KeyValue> items);
    }

    /**
     * No-op bodies for all 17 BinderListener callbacks, so a listener can subclass it and override
     * only the events it handles; unlike EmptyBinderListener it is concrete and can be
     * instantiated as is.
     */
    class BinderListenerAdapter implements BinderListener {
        @Override
        public void onItemsLoaded(final List<BoardUser> items) {
        }

        @Override
        public void onBinderOpened() {
        }

        @Override
        public void onBinderClosed() {
        }

        @Override
        public void onSyncStarted() {
        }

        @Override
        public void onSyncFinished() {
        }

        @Override
        public void onOfflineChanged(boolean offline) {
        }

        @Override
        public void onItemChanged(ItemUpdate update) {

        }

        @Override
        public void onConnected() {

        }

        @Override
        public void onItemsUpdated(List<BoardUser> items) {

        }

        @Override
        public void onRequestFailed(int code, String msg) {
        }

        @Override
        public void onItemProgress(BoardUser item, long progress) {

        }

        @Override
        public void onRequestWarning(int code, String msg) {

        }

        @Override
        public void onRequestCanceled(int code, String msg) {

        }

        @Override
        public void onStatusChanged(int status) {

        }

        @Override
        public void onRefresh() {

        }

        @Override
        public void onItemsDeleted(List<BoardUser> items) {

        }

        @Override
        public void onCompleted2() {

        }
    }

    // Leaves onOfflineChanged to subclasses.
    abstract class EmptyBinderListener implements BinderListener {
        /**
         * Same empty bodies as BinderListenerAdapter, but because onOfflineChanged has no body
         * here, a concrete subclass does not compile until it handles offline changes.
         */
        @Override
        public void onItemsLoaded(final List<BoardUser> items) {
        }

        @Override
        public void onBinderOpened() {
        }

        @Override
        public void onBinderClosed() {
        }

        @Override
        public void onSyncStarted() {
        }

        @Override
        public void onSyncFinished() {
        }

        @Override
        public void onItemChanged(ItemUpdate update) {

        }

        @Override
        public void onItemsUpdated(List<BoardUser> items) {

        }

        @Override
        public void onConnected() {

        }

        @Override
        public void onRequestFailed(int code, String msg) {

        }

        @Override
        public void onItemProgress(BoardUser item, long progress) {

        }

        @Override
        public void onRequestWarning(int code, String msg) {

        }

        @Override
        public void onRequestCanceled(int code, String msg) {

        }

        @Override
        public void onStatusChanged(int status) {

        }

        @Override
        public void onRefresh() {

        }

        @Override
        public void onItemsDeleted(List<BoardUser> items) {
        }

        @Override
        public void onCompleted2() {

        }
    }

    /**
     * Phase signals only, with no payload and no error detail, so a receiver learns the phase but
     * not the data or the cause of a failure.
     */
    interface LoadListener {
        void onSuccess();

        void onLoading();

        void onError();
    }

    boolean hasPendingUpdates();

    /**
     * The created SignatureFile comes back through resultCallback; isSync and message go along
     * with the Document2.
     */
    void createSignatureFile(Document2 Document2, boolean isSync, String message, Callback<SignatureFile> resultCallback);

    /**
     * Completion reports a SyncState, as loadUserBinder does, rather than the loaded data.
     */
    void loadAccount(String userId, Callback<SyncState> resultCallback);

    /**
     * One ApprovalStatus goes with the whole list of SessionRoster entries; the callback signals
     * only success or failure.
     */
    void setWaitingRoomUserStatus(List<SessionRoster> items, ApprovalStatus approvalStatus, final Callback<Void> callback);

    /**
     * One role and one message go with the whole InviteesVO. resendInvite and inviteGuests take
     * the same invitees, role and message with fewer flags: resendInvite lacks sort, inviteGuests
     * also lacks isTodo.
     */
    void inviteMembers3(InviteesVO invitees, int role, String message, boolean addMember, boolean isTodo, boolean sort, final Callback<Void> callback);

    /**
     * Members are given as four separate lists of user ids, emails, group ids and session ids,
     * plus a list of metadata maps, with one role and message for the batch; addMember, sort and
     * chat are flags.
     */
    void updateBinderMembers(List<String> userIds,List<String> emails,List<String> groupIds,List<String> sessionIds,List<Map<String,Object>>metaDatas,int role, String message,
                             boolean addMember, boolean sort,boolean chat, Callback<Void> callback);

    void resendInvite(InviteesVO invitees, int role, String message, boolean addMember, boolean isTodo, final Callback<Void> callback);

    void fetchItemInfo(EntityBase item, Callback<BoardItem> resultCallback);

    void inviteRequestingUser(BoardUser item, boolean sync, Callback<BizGroupMember> resultCallback);

    void setOffline(boolean offline);

    /**
     * Takes plain email strings instead of an InviteesVO, and no role or message.
     */
    void inviteMembers(List<String> emailAddressList, boolean isTodo, boolean addMember, boolean sort, Callback<Void> callback);

    void inviteGuests(InviteesVO invitees, int role, String message, boolean addMember, Callback<Void> callback);

    void renewWorkspaceId(String permissions, Callback<String> callback);

    void createUniqueTags(Map<String, String> paramMap, Callback<Void> callback);

    List<BoardUser> getCachedItems();

    /**
     * The result is an untyped Map from String to Object, so callers cast each value they read.
     */
    void fetchOwnerCap(Callback<Map<String, Object>> callback);

    void createTags(Map<String, String> paramMap, Callback<Void> callback);

    /**
     * The new value comes back as a String through the callback.
     */
    void resetInviteCode(Callback<String> callback);

    void updateRequestingUserStatus(BoardUser entry, int index, boolean animation, Callback<Void> callback);

    void updateBinderTitle(String binderId, String title, Callback<Void> callback);

    /**
     * Takes the binder id explicitly, unlike subscribeRoomUsers, which has no binder parameter;
     * both deliver SessionRoster lists.
     */
    void subscribeWaitingRoomUsers(String binderId, final Callback<List<SessionRoster>> callback);

    /**
     * Reports through a RecordingUrlRequest instead of a Callback, so its result shape is that
     * type's.
     */
    void fetchPublicViewUrl(Resource item, RecordingUrlRequest callback);

    void deleteBinder(Callback<Void> resultCallback);

    void setFeedUnread(BinderFeed item, Callback<Void> callback);

    /**
     * Keys and values come as two separate lists, not a map; removeMember takes a single BoardUser
     * instead.
     */
    void removeMembers(List<String> keys, List<String> values, Callback<Void> callback);

    /**
     * The result is a Map from String to Integer for the given UserBinder.
     */
    void retrieveMembersRSVPStatus(UserBinder item, List<String> types, boolean sort, Callback<Map<String, Integer>> callback);

    void copyResource(Resource item, UserBinder userBinder, Folder folder, String message, final Callback<Void> callback);

    void reassignActions(String firstName, String lastName, String pin, String message, final Callback<Void> callback);

    void fetchFlow(EntityBase adHocPage, int index, Callback<BoardItem> callback);

    /**
     * Pass the same RepositoryListener that was given to subscribeItems, so the registration can
     * be matched and removed.
     */
    void unsubscribeItems(RepositoryListener<BoardUser> listener);

    void syncBinder(Callback<Void> callback);

    void sendTypingIndication(Callback<Void> callback);

    void addBotToACD(Callback<Void> callback);

    /**
     * Delivers a transaction list through the callback; addTransactionListener is the separate
     * route for created, deleted and updated batches.
     */
    void subscribeTransactions(Callback<List<BinderTransaction>> callback);

    void updateSignatureFile(Document2 Document2, String title, String flag, boolean sort, Callback<Void> callback);

    void createWorkflow(String binderId, String token, Callback<Workflow> resultCallback);

    void createWaitingRoomUserWithSessionCode(String binderId, String token, String userId, Callback<Void> callback);

    void joinBinder(String binderId, Callback<Void> callback);

    void deleteTodo(BoardItem item, Callback<Void> callback);

    void subscribeTeams(Callback<List<BoardUser>> callback);

    void setMemberAsOwner(BoardUser entry, Callback<Void> callback);

    void renameBinder(String binderId, Callback<Void> callback);

    void subscribeTags(Callback<List<KeyValue>> callback);

    void addItemListener(ItemListener listener);

    /**
     * Looks an entity up by chat id and a long uid; the callback receives the general EntityBase,
     * so callers test the concrete type before casting.
     */
    void fetchEntityBySequence(String chatId, long uid, Callback<EntityBase> callback);

    void removeMember(BoardUser entry, Callback<Void> callback);

    void fetchFeedStatus(BinderFeed entry, Callback<List<ItemUpdate>> callback);

    void leaveWaitingRoom(final String binderId, Callback<Void> callback);

    void resendInvitation(String binderId, String name, Callback<Void> callback);

    /**
     * Same parameters as retrieveMembers; both deliver BoardUser lists through the callback.
     */
    void subscribeMembers(boolean isTodo, Callback<List<BoardUser>> callback);

    void subscribeRoomUsers(Callback<List<SessionRoster>> callback);

    void retrieveTeams(Callback<List<BoardUser>> callback);

    void deleteSignatureFile(Document2 Document2, Callback<Void> callback);

    void submitSignatureFile(Document2 Document2, String binderId, Callback<Void> callback);

    void declineSignatureFile(Document2 Document2, String binderId, Callback<Void> callback);

    /**
     * Takes no callback and returns nothing, so this call gives the caller no completion signal of
     * its own.
     */
    void subscribeWorkflows();

    void addPageListener(PageListener listener);

    void retrieveMembers(boolean isTodo, Callback<List<BoardUser>> callback);

    void loadPendingItems(Callback<List<BoardUser>> callback);

    void loadUserBinder(UserBinder binder, Callback<SyncState> callback);

    void addBinderListener(BinderListener listener);

    /**
     * Members come back as Resource objects, and getMemberById finds one by a long id rather than
     * the String ids used elsewhere.
     */
    List<Resource> getMembers();

    void createWaitingRoomUser(String title, String body, String summary, Callback<Void> callback);

    String getBinderId();

    void loadBinderItems(Callback<List<BoardUser>> callback);

    BinderEntity getBinderInfo();

    List<BoardUser> getItems();

    void addTransactionListener(TransactionListener listener);

    void updateACDRequest(int type, String binderId, String token, boolean isEmpty, Callback<Void> resultCallback);

    void emailPublicViewUrl(Resource item, List<String> userIds, String message, Callback<Void> callback);

    void subscribeItems(RepositoryListener<BoardUser> listener);

    Resource getMemberById(long userId);

    /**
     * Registers both listeners in one call.
     */
    void addListeners(BinderListener listener, CommentListener commentListener);

    void fetchBots(Callback<List<Bot>> callback);

    /**
     * No per-listener remove is declared for the add methods, so this is the declared way to drop
     * those registrations.
     */
    void clearListeners();

    /** The teardown name the presenters call; hands on to clearListeners(). */
    default void cleanup() {
        // An implementation that overrides clearListeners changes cleanup too, since this default
        // only forwards.
        clearListeners();
    }

    UserBinder getUserBinder();
}
