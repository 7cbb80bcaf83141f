/*
 * Answers the screens' questions about the user's conversations from three sources.
 * UserBinderCache holds the cached binders, SrBoardSync the peer binders, and AcdManager the
 * channel binders, which are read only for the unread count. Lookups by user walk the cached
 * binders, keep the relation binders that include the user id, and filter them with FLAG_* bits,
 * any one of which is enough. Most queries answer synchronously through the callback from the
 * cache. Only the board-id query falls back to a server fetch through an interactor that is
 * created lazily. release drops that interactor and the archived loader, and both are rebuilt on
 * their next use. Many public methods are aliases that delegate to one implementation.
 */
package app.feed;

import android.content.Context;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBinderInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The user's conversations: binders cached by UserBinderCache, service-request boards from
 * SrBoardSync (the peer binders) and ACD boards from AcdManager. Lookups of a user's direct
 * conversation take a set of FLAG_* bits telling which binders qualify.
 */
public final class ConversationManager {
    private static final String TAG = "ConversationManager";

    /** A binder that is not inactive. */
    public static final int FLAG_ACTIVE = 1;
    /** A binder the current user owns. */
    public static final int FLAG_OWNED = 2;
    /** An inactive binder. */
    public static final int FLAG_INACTIVE = 4;

    /**
     * Supplies getItems for the user lookups, the direct list and the unread count, and it backs
     * most of the listener aliases.
     */
    private final UserBinderCache binderCache;
    /**
     * Read only by getPeerBinders and the peer listener pair.
     */
    private final SrBoardSync peerRepository;
    /**
     * Read only when getUnreadCount is asked to include channels.
     */
    private final AcdManager acdRepository;
    private final Context context;
    /**
     * Null until interactor() is first called, and null again after release.
     */
    private UserBinderInteractor binderInteractor;
    /**
     * Null until archived() is first called; release frees it, and a later archived() call builds
     * a new one.
     */
    private ArchivedBinderLoader archivedLoader;

    ConversationManager(UserBinderCache binderCache, SrBoardSync peerRepository, AcdManager acdRepository,
                        Context context) {
        this.binderCache = binderCache;
        this.peerRepository = peerRepository;
        this.acdRepository = acdRepository;
        this.context = context;
    }

    /**
     * Both fields are set to null, so calling release again does nothing, and later calls rebuild
     * them lazily.
     */
    void release() {
        if (archivedLoader != null) {
            archivedLoader.release();
            archivedLoader = null;
        }
        if (binderInteractor != null) {
            binderInteractor.reset();
            binderInteractor = null;
        }
    }

    private UserBinderInteractor interactor() {
        if (binderInteractor == null) {
            binderInteractor = new UserBindersInteractorImpl();
        }
        return binderInteractor;
    }

    // ---- static chat-type tests ----

    /** Internal users look for any of their binders with the contact; others only active ones. */
    public static int getPermissionLevel(User2 contact) {
        // A null profile, for instance before settings are read, is treated as not internal.
        User2 me = MyProfileInteractorImpl.getInstance().getSettings();
        if (me != null && me.isInternal()) {
            // This is 3, so matches accepts an active binder or one the user owns.
            return FLAG_ACTIVE | FLAG_OWNED;
        }
        return FLAG_ACTIVE;
    }

    public static int getQueryOptions(User2 user) {
        // The user argument is not read; the result depends only on the current user's settings.
        return getPermissionLevel(user);
    }

    public static boolean isDirectBinder(UserBinder binder) {
        return binder != null && binder.isRelation();
    }

    /** For a client only relation binders it does not own are direct. */
    public static boolean isDirectBinder(UserBinder binder, boolean isClient) {
        if (!isDirectBinder(binder)) {
            return false;
        }
        // A non-client always passes. A client passes only when it does not own the binder.
        return !isClient || !binder.isOwner();
    }

    public static boolean isDirectEntity(BinderEntity entity, boolean isClient) {
        if (entity == null || !entity.isRelation()) {
            return false;
        }
        if (!isClient) {
            return true;
        }
        BoardUser owner = entity.getOwner();
        // For a client, a board with no owner recorded still counts as direct.
        return owner == null || !owner.isMyself();
    }

    public static boolean isOwnedBinder(UserBinder binder) {
        // This is a relation binder the current user owns, whether or not the user is a client.
        return isDirectBinder(binder) && binder.isOwner();
    }

    /** A relation board that someone else owns. */
    public static boolean isSharedConversation(BinderEntity entity) {
        // Uses the client rule, so a board the current user owns is not shared.
        return isDirectEntity(entity, true);
    }

    public static boolean isChannelBinder(UserBinder binder) {
        return binder != null && binder.isAcd();
    }

    /** A relation board with more than one other member. */
    public static boolean isGroupChannel(BinderEntity entity) {
        // For example, a relation board with 3 members is a group, one with 2 is not.
        return entity != null && entity.isRelation() && entity.getMembersCount() > 2;
    }

    /** The first member of the board that is not the current user. */
    public static BoardUser getCounterpart(BinderEntity entity) {
        if (entity == null) {
            return null;
        }
        // Members are checked in getMembers order. The result is null when every member is the
        // current user or the list is empty.
        for (BoardUser member : entity.getMembers()) {
            if (!member.isMyself()) {
                return member;
            }
        }
        return null;
    }

    /** The primary member of a relation board, else its other member. */
    public static BoardUser getPeerOfEntity(BinderEntity entity) {
        if (entity == null) {
            return null;
        }
        BoardUser primary = RelationManager.findPrimaryMember(entity);
        // Falls back to the first member who is not the current user when no primary member is
        // found.
        return primary != null ? primary : getCounterpart(entity);
    }

    public static BoardUser getPeerOfBinder(UserBinder binder) {
        // Null when the binder is null; a missing inner board is handled by getPeerOfEntity.
        return binder == null ? null : getPeerOfEntity(binder.getInnerBoard());
    }

    // ---- cached binders ----

    public UserBinder getRecord(String boardId) {
        // Reads only the cache and never fetches.
        return binderCache.getBinder(boardId);
    }

    public UserBinder getUserBinder(String boardId) {
        return getRecord(boardId);
    }

    /** Per user id, the cached relation binders with that user. */
    public Map<String, Collection<UserBinder>> queryBindersById(Collection<String> userIds) {
        return binderCache.findRelationBinders(userIds);
    }

    public UserBinder getBinder(String boardId) {
        return getRecord(boardId);
    }

    /** Whether more archived binders remain to be read. */
    public boolean hasMoreBinders() {
        // Pages through the archived loader, unlike hasArchived, which asks the binder cache.
        return archived().hasMorePages();
    }

    /** Reads the next page of archived binders. */
    public void refresh(Callback<Void> callback) {
        archived().loadNextPage(callback);
    }

    /** Reads the next page of binders into the cache. */
    public void loadUserBinder(Callback<Void> callback) {
        binderCache.refresh(callback);
    }

    /** The user's archived binders, read from the server page by page once asked for. */
    private ArchivedBinderLoader archived() {
        if (archivedLoader == null) {
            // The loader is built over the same binder cache.
            archivedLoader = new ArchivedBinderLoader(binderCache);
        }
        return archivedLoader;
    }

    /** Cached binders first, then those fetched from the server. */
    public void loadBinders(Collection<String> boardIds, Callback<Collection<UserBinder>> callback) {
        binderCache.fetchBinders(boardIds, callback);
    }

    public boolean isConnected() {
        return SdkManager.getSdk().isConnected();
    }

    /**
     * Gives a new list on each call, filtered to relation binders in cache order.
     */
    public List<UserBinder> getDirectBinders() {
        List<UserBinder> result = new ArrayList<>();
        for (UserBinder binder : binderCache.getItems()) {
            if (isDirectBinder(binder)) {
                result.add(binder);
            }
        }
        return result;
    }

    public List<UserBinder> getPeerBinders() {
        // Copied into a new ArrayList, so changes to the result do not touch the repository's
        // list.
        return new ArrayList<>(peerRepository.retrieve());
    }

    public List<UserBinder> getArchivedList() {
        // Holds every cached binder, not only archived ones.
        return new ArrayList<>(binderCache.getItems());
    }

    public Collection<UserBinder> getArchivedBinders() {
        return getArchivedList();
    }

    public boolean hasArchived() {
        return binderCache.hasMorePages();
    }

    public void clearArchive(Callback<Void> callback) {
        // Does the same refresh as loadUserBinder.
        binderCache.refresh(callback);
    }

    public UserBinder findActiveBinder(String userId) {
        return findBinder(userId, FLAG_ACTIVE);
    }

    public UserBinder findOwnedBinder(String userId) {
        return findBinder(userId, FLAG_OWNED);
    }

    /**
     * With includeChannels false, ACD binders in the cache are skipped. With true, they count, and
     * so do all AcdManager binders.
     */
    public int getUnreadCount(boolean includeChannels) {
        int count = 0;
        for (UserBinder binder : binderCache.getItems()) {
            if (!includeChannels && isChannelBinder(binder)) {
                continue;
            }
            count += binder.getFeedUnreadCount();
        }
        if (includeChannels) {
            for (UserBinder binder : acdRepository.retrieve()) {
                count += binder.getFeedUnreadCount();
            }
        }
        return count;
    }

    /**
     * Any one set bit is enough. For example, flags 3 accept every active binder plus inactive
     * ones the user owns; flags 0 accept nothing.
     */
    private static boolean matches(UserBinder binder, int flags) {
        if ((flags & FLAG_ACTIVE) != 0 && !binder.isInactive()) {
            return true;
        }
        if ((flags & FLAG_OWNED) != 0 && binder.isOwner()) {
            return true;
        }
        return (flags & FLAG_INACTIVE) != 0 && binder.isInactive();
    }

    private static boolean isWithUser(UserBinder binder, String userId) {
        // Only relation binders qualify; a null user id matches none.
        if (!isDirectBinder(binder) || userId == null) {
            return false;
        }
        // The board item is checked first, then every member of the inner board.
        BoardUser item = binder.getBoardItem();
        if (item != null && userId.equals(item.getUserId())) {
            return true;
        }
        BinderEntity board = binder.getInnerBoard();
        if (board == null) {
            return false;
        }
        for (BoardUser member : board.getMembers()) {
            if (userId.equals(member.getUserId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the order of the cache.
     */
    private List<UserBinder> findBinders(String userId, int flags) {
        List<UserBinder> result = new ArrayList<>();
        for (UserBinder binder : binderCache.getItems()) {
            if (isWithUser(binder, userId) && matches(binder, flags)) {
                result.add(binder);
            }
        }
        return result;
    }

    private UserBinder findBinder(String userId, int flags) {
        List<UserBinder> binders = findBinders(userId, flags);
        // The first match in cache order, or null.
        return binders.isEmpty() ? null : binders.get(0);
    }

    // ---- queries ----

    /** The cached binder, else one fetched by id. */
    public void queryUserBinder(String boardId, Callback<UserBinder> callback) {
        UserBinder binder = getRecord(boardId);
        if (binder != null) {
            // A null callback is allowed on a cache hit. On a miss it is passed to fetchBinderById
            // unchanged.
            if (callback != null) {
                callback.onSuccess(binder);
            }
            return;
        }
        interactor().fetchBinderById(boardId, callback);
    }

    public void fetchBinder(String boardId, Callback<UserBinder> callback) {
        queryUserBinder(boardId, callback);
    }

    public void queryBinder(String boardId, Callback<UserBinder> callback) {
        queryUserBinder(boardId, callback);
    }

    /** The first of the user's direct binders that meets flags; null when there is none. */
    public void queryUserBinder(String userId, int flags, Callback<UserBinder> callback) {
        // No match is delivered as onSuccess(null), not as a failure.
        UserBinder binder = findBinder(userId, flags);
        if (callback != null) {
            callback.onSuccess(binder);
        }
    }

    public void loadFirstBinder(String userId, int flags, Callback<UserBinder> callback) {
        queryUserBinder(userId, flags, callback);
    }

    public void findUserBoard(String userId, int flags, Callback<UserBinder> callback) {
        queryUserBinder(userId, flags, callback);
    }

    public void getPeerBinder(String userId, int flags, Callback<UserBinder> callback) {
        queryUserBinder(userId, flags, callback);
    }

    public void findBinderByUser(String userId, int flags, Callback<UserBinder> callback) {
        queryUserBinder(userId, flags, callback);
    }

    public void getBinderForContact(String userId, int flags, Callback<UserBinder> callback) {
        queryUserBinder(userId, flags, callback);
    }

    public void queryMyRelationConversation(String userId, int flags, Callback<UserBinder> callback) {
        queryUserBinder(userId, flags, callback);
    }

    public void queryMyRelationConversations(String userId, int flags, Callback<List<UserBinder>> callback) {
        // An empty list, not null, is delivered when nothing matches.
        List<UserBinder> binders = findBinders(userId, flags);
        if (callback != null) {
            callback.onSuccess(binders);
        }
    }

    public void getRelatedBinders(String userId, int flags, Callback<List<UserBinder>> callback) {
        queryMyRelationConversations(userId, flags, callback);
    }

    // ---- listeners ----

    public void addListener(RepositoryListener<UserBinder> listener) {
        binderCache.addListener(listener);
    }

    public void removeListener(RepositoryListener<UserBinder> listener) {
        binderCache.removeListener(listener);
    }

    /** Listens to the archived binders (the archived list's source, UserBinderSource). */
    public void registerListener(RepositoryListener<UserBinder> listener) {
        // Goes to the archived loader. addArchivedListener instead goes to the binder cache.
        archived().addListener(listener);
    }

    public void unregisterListener(RepositoryListener<UserBinder> listener) {
        archived().removeListener(listener);
    }

    public void addUserBinderListener(RepositoryListener<UserBinder> listener) {
        addListener(listener);
    }

    public void removeUserBinderListener(RepositoryListener<UserBinder> listener) {
        removeListener(listener);
    }

    public void addBinderListener(RepositoryListener<UserBinder> listener) {
        addListener(listener);
    }

    public void removeBinderListener(RepositoryListener<UserBinder> listener) {
        removeListener(listener);
    }

    public void addDirectListener(RepositoryListener<UserBinder> listener) {
        addListener(listener);
    }

    public void removeDirectListener(RepositoryListener<UserBinder> listener) {
        removeListener(listener);
    }

    public void addArchivedListener(RepositoryListener<UserBinder> listener) {
        addListener(listener);
    }

    public void removeArchivedListener(RepositoryListener<UserBinder> listener) {
        removeListener(listener);
    }

    public void addStoreListener(RepositoryListener<UserBinder> listener) {
        addListener(listener);
    }

    public void removeStoreListener(RepositoryListener<UserBinder> listener) {
        removeListener(listener);
    }

    public void addRelationListener(RepositoryListener<UserBinder> listener) {
        addListener(listener);
    }

    public void removeRelationListener(RepositoryListener<UserBinder> listener) {
        removeListener(listener);
    }

    public void addPeerListener(RepositoryListener<UserBinder> listener) {
        // Peer listeners hear from SrBoardSync, not from the binder cache.
        peerRepository.addListener(listener);
    }

    public void removePeerListener(RepositoryListener<UserBinder> listener) {
        peerRepository.removeListener(listener);
    }
}
