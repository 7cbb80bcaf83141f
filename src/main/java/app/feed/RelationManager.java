/*
 * Looks up the user relation behind a conversation and forwards relation changes from
 * RelationCache to listeners registered per relation. The constructor subscribes relationListener
 * to the store. Updates fan out to the listeners of each changed relation, and deletions notify
 * them and then drop that relation's entry. Static helpers decide whether a board is a relation
 * conversation for the current user and find its primary member. findRelation and findRelationOf
 * choose the contact (the primary member for internal users, the owner or board item otherwise)
 * and resolve it by user id through the store. reset clears registrations and unsubscribes.
 */
package app.feed;

import app.util.CollectionUtils;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public final class RelationManager {
    private static final String TAG = "RelationManager";

    private final ConversationManager session;
    private final RelationCache relationStore;

    /**
     * Lookups depend on UserRelation's equals and hashCode: a store item reaches listeners only if
     * it equals the key they registered under. Insertion order is kept.
     */
    private final LinkedHashMap<UserRelation, LinkedHashSet<RelationListener>> listenersByRelation =
            new LinkedHashMap<>();

    private final RepositoryListener<UserRelation> relationListener =
            new RepositoryListener<UserRelation>() {
        @Override
        public void onItemsLoaded(Collection<UserRelation> items) {
        }

        @Override
        public void onCreated(Collection<UserRelation> items) {
            Log.d(TAG, "onRelationsCreated, " + CollectionUtils.toLogString(items));
        }

        @Override
        public void onUpdated(Collection<UserRelation> items) {
            Log.d(TAG, "onRelationsUpdated, " + CollectionUtils.toLogString(items));
            for (UserRelation r : items) {
                // Relations that have no registered listeners are skipped.
                LinkedHashSet<RelationListener> set = listenersByRelation.get(r);
                if (set == null) {
                    continue;
                }

                for (RelationListener l : set) {
                    l.onRelationUpdated(r);
                }
            }
        }

        @Override
        public void onDeleted(Collection<UserRelation> items) {
            Log.d(TAG, "onRelationsDeleted, " + CollectionUtils.toLogString(items));
            for (UserRelation r : items) {
                final LinkedHashSet<RelationListener> set = listenersByRelation.get(r);
                if (set == null) {
                    continue;
                }

                for (RelationListener l : set) {
                    l.onRelationDeleted(r);
                }
                // The entry is dropped after notifying, so each listener of a deleted relation
                // gets onRelationDeleted once and must register again to hear about that relation.
                listenersByRelation.remove(r);
            }
        }
    };

    RelationManager(ConversationManager session, RelationCache relationStore) {
        this.session = session;
        this.relationStore = relationStore;
        this.relationStore.addListener(relationListener);
    }

    /**
     * A non-relation board is rejected at once. A primary member must appear among the board's
     * members; any other user must be the board's owner. For example, a non-primary user who is
     * only a member gets false.
     */
    public static boolean isRelatedToCurrentUser(BinderEntity board) {
        boolean isRelatedBoard = board.isRelation();
        if (!isRelatedBoard) {
            return false;
        }

        User2 self = MyProfileInteractorImpl.getInstance().getSettings();
        if (self.isPrimaryMember()) {
            return containsUser(board, self);
        }

        BoardUser owner = board.getOwner();
        return (owner != null) && owner.isMyself2();
    }

    /**
     * Compares user ids with equals and stops at the first match; an empty member list gives
     * false.
     */
    private static boolean containsUser(BinderEntity board, User2 user) {
        Collection<BoardUser> members = board.getMembers();
        for (BoardUser member : members) {
            if (member.getUserId().equals(user.getUserId())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Formal members are searched before users, and the first primary member found wins. The
     * result is null when neither list has one.
     */
    public static BoardUser findPrimaryMember(BinderEntity board) {
        // Find primary member from formal member list
        Collection<BoardUser> members = board.getMembers();
        for (BoardUser member : members) {
            if (member.isPrimaryMember()) {
                return member;
            }
        }

        members = board.getUsers();
        for (BoardUser member : members) {
            if (member.isPrimaryMember()) {
                return member;
            }
        }

        return null;
    }

    public static boolean isRelatedBinder(UserBinder binder) {
        return ConversationManager.isDirectBinder(binder);
    }

    public static BoardUser findPrimaryMemberOf(UserBinder binder) {
        BinderEntity board = binder.getInnerBoard();
        return findPrimaryMember(board);
    }

    void reset() {
        listenersByRelation.clear();
        relationStore.removeListener(relationListener);
    }

    /**
     * Returns null when the board isn't related to the current user or no contact is found.
     * Otherwise it resolves the chosen contact's user id through the store.
     */
    public UserRelation findRelation(BinderEntity board) {
        if (!isRelatedToCurrentUser(board)) {
            return null;
        }

        BoardUser contact;
        if (MyProfileInteractorImpl.getInstance().getSettings().isInternal()) {
            contact = findPrimaryMember(board);
        } else {
            contact = board.getOwner();
        }
        if (contact == null) {
            return null;
        }

        return getRelation(contact.getUserId());
    }

    public UserRelation findRelationOf(UserBinder binder) {
        // Same choice as findRelation, but starting from a UserBinder: binders that are not direct
        // are rejected, and non-internal users take the binder's board item as the contact.
        if (!isRelatedBinder(binder)) {
            return null;
        }

        User2 contact;
        if (MyProfileInteractorImpl.getInstance().getSettings().isInternal()) {
            contact = findPrimaryMemberOf(binder);
        } else {
            contact = binder.getBoardItem();
        }
        if (contact == null) {
            return null;
        }

        return getRelation(contact.getUserId());
    }

    @Deprecated
    public UserRelation getRelation(String userId) {
        // Every lookup by user id in this class ends here, in the store's findByUserId.
        return relationStore.findByUserId(userId);
    }

    /**
     * A null relation is accepted as a key and logged as "null". The set is created lazily with
     * room for four listeners, and a repeated listener is ignored.
     */
    public void addRelationListener(UserRelation r, RelationListener listener) {
        Log.d(TAG, "subscribeRelationUpdated(), userRelation: {}",
                (r == null) ? "null" : r.toString());
        LinkedHashSet<RelationListener> set = listenersByRelation.get(r);
        if (set == null) {
            set = new LinkedHashSet<>(4);
            listenersByRelation.put(r, set);
        }
        set.add(listener);
    }


    public void removeRelationListener(UserRelation r, RelationListener listener) {
        LinkedHashSet<RelationListener> set = listenersByRelation.get(r);
        if (set != null) {
            // The map entry is removed along with the last listener, so no empty sets remain;
            // removing from an unknown relation does nothing.
            set.remove(listener);

            if (set.isEmpty()) {
                listenersByRelation.remove(r);
            }
        }
    }

    public interface RelationListener {
        void onRelationUpdated(UserRelation r);

        void onRelationDeleted(UserRelation r);
    }

    /**
     * Alias of findRelationOf, as the next two methods are of getRelation(String).
     */
    public UserRelation getRelation(UserBinder binder) {
        return findRelationOf(binder);
    }

    public UserRelation findRelation(String userId) {
        return getRelation(userId);
    }

    public UserRelation findRelationByUserId(String userId) {
        return getRelation(userId);
    }

    /*
     * The relation checks and primary-member lookups under the names BinderUtil, CoverViews and
     * the chat screens use.
     */

    public static boolean isRelationBinder(UserBinder binder) {
        return isRelatedBinder(binder);
    }

    public static boolean isRelation(UserBinder binder) {
        return isRelatedBinder(binder);
    }

    public static boolean isRelationEntity(BinderEntity board) {
        return isRelatedToCurrentUser(board);
    }

    public static BoardUser getClientMember(UserBinder binder) {
        return findPrimaryMemberOf(binder);
    }

    public static BoardUser findRelationMember(UserBinder binder) {
        return findPrimaryMemberOf(binder);
    }

    public static BoardUser getClientMemberOfEntity(BinderEntity board) {
        return findPrimaryMember(board);
    }
}
