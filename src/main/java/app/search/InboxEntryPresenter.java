/*
 * Keeps a map, keyed by user id, of accepted relations that have no live one-to-one conversation,
 * and shows it to an attached SearchContract sorted by newest update, with its size sent to a
 * PositionListener. The inner relation listener builds or extends the map from relation events. It
 * asks the ConversationManager for each user id's binders and drops users who still have an active
 * one. The presenter's own binder listener drops a user once a channel conversation with that peer
 * is created. Selecting an entry first looks for an existing conversation and otherwise creates
 * and opens a board.
 */
package app.search;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.util.Log;

import app.util.LocalBoardUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.feed.ConversationManager;
import app.feed.CoreManager;
import app.feed.MemberManager;
import app.feed.RelationManager;
import app.feed.RepositoryListener;

/**
 * A search item listing accepted relations that have no active conversation yet.
 */
public class InboxEntryPresenter implements SearchItemPresenter, RepositoryListener<UserBinder> {
    /**
     * Package-visible so the nested callbacks can read it; it is null after detachView, so every
     * use is guarded.
     */
    SearchContract view;

    private final ConversationManager binderInteractor = CoreManager.getInstance().getSessionManager();

    private final MemberManager eventManager = CoreManager.getInstance().getSyncManager();

    /**
     * Replaced as a whole on a full load and changed in place by the other events; several
     * relations with one user id collapse to the last one seen.
     */
    private Map<String, UserRelation> entries = new HashMap<>();

    private PositionListener badgeView;

    /**
     * Registered on the MemberManager in attachView and removed in detachView.
     */
    private final RepositoryListener<UserRelation> entryListener = new RepositoryListener<UserRelation>() {

        // Removes through the iterator, so the collection returned by queryBindersById is changed
        // in place and must support removal.
        private void removeInactiveBinders(final Collection<UserBinder> binders) {
            final Iterator<UserBinder> iterator = binders.iterator();
            while (iterator.hasNext()) {
                final UserBinder binder = iterator.next();
                if (binder.isInactive()) {
                    // If user leave the conversation, then remove it from the list.
                    iterator.remove();
                }
            }
        }

        // Keeps only relations whose status is 0 and that are not disabled, changing the caller's
        // collection in place.
        private void removeInvalidRelations(final Collection<UserRelation> entries) {
            final Iterator<UserRelation> iterator = entries.iterator();
            while (iterator.hasNext()) {
                final UserRelation entry = iterator.next();
                if (entry.getRelationStatus() != 0) {
                    iterator.remove();
                } else if (entry.isDisabled()) {
                    // ignore disabled relations
                    iterator.remove();
                }
            }
        }

        @Override
        public void onItemsLoaded(final Collection<UserRelation> items) {
            // Filtering first means invalid relations never reach the conversation query.
            removeInvalidRelations(items);
            // Convert it to a map.
            final Map<String, UserRelation> map = new HashMap<>(items.size());
            for (final UserRelation entry : items) {
                map.put(entry.getUserId(), entry);
            }

            // The query is skipped when nothing is left, but the empty map still replaces entries
            // below, so the list clears.
            if (!map.isEmpty()) {
                // For 1:1 conversations, we can just search member by id without
                // taking date into account.
                final Map<String, Collection<UserBinder>> results = binderInteractor.queryBindersById(map.keySet());

                // Look for non-empty ones and remove it from the map data set.
                for (final String id : results.keySet()) {
                    final Collection<UserBinder> binders = results.get(id);

                    removeInactiveBinders(binders);
                    if (!binders.isEmpty()) {
                        map.remove(id);
                    }
                }
            }

            // Replace entries
            entries = map;
            refresh();
        }

        @Override
        public void onCreated(final Collection<UserRelation> items) {
            removeInvalidRelations(items);

            // An empty batch after filtering leaves entries alone and skips the refresh.
            if (items.isEmpty()) {
                return;
            }

            // Convert it to a map.
            final Map<String, UserRelation> map = new HashMap<>(items.size());
            for (final UserRelation entry : items) {
                map.put(entry.getUserId(), entry);
            }

            final Map<String, Collection<UserBinder>> results = binderInteractor.queryBindersById(map.keySet());

            // Look for non-empty ones and remove it from the map data set.
            for (final String id : results.keySet()) {
                final Collection<UserBinder> binders = results.get(id);

                removeInactiveBinders(binders);
                if (!binders.isEmpty()) {
                    map.remove(id);
                }
            }

            // Add to existing entries.
            entries.putAll(map);
            refresh();
        }

        @Override
        public void onUpdated(final Collection<UserRelation> items) {
            // Update new ones
            for (final UserRelation item : items) {
                // Same validity rule as removeInvalidRelations, applied per item; unlike load and
                // create, no conversation lookup is made here.
                if (item.getRelationStatus() != 0) {
                    // Invalid relation, remove it.
                    entries.remove(item.getUserId());
                } else if (item.isDisabled()) {
                    // ignore disabled relations
                    entries.remove(item.getUserId());
                } else {
                    entries.put(item.getUserId(), item);
                }
            }
            refresh();
        }

        @Override
        public void onDeleted(final Collection<UserRelation> items) {
            // Counts real removals so the view is refreshed only when the map changed.
            int count = 0;
            for (final UserRelation entry : items) {
                final UserRelation removed = entries.remove(entry.getUserId());
                if (removed != null) {
                    count++;
                }
            }

            if (count > 0) {
                refresh();
            }
        }

    };

    /**
     * The badge gets the count even without a view; the list is a sorted copy, so the view never
     * holds the map's own values.
     */
    private void refresh() {
        if (badgeView != null) {
            badgeView.onPositionChanged(entries.size());
        }
        if (view != null) {
            final List<UserRelation> list = new ArrayList<>(entries.values());
            Collections.sort(list, entryComparator);
            view.showItems(list);
        }
    }

    /**
     * Only channel-type binders with a known peer can match an entry, whose key is the peer's user
     * id.
     */
    @Override
    public void onCreated(final Collection<UserBinder> items) {
        int count = 0;
        for (final UserBinder binder : items) {
            if (!BinderUtil.hasChannelType(binder)) {
                continue;
            }

            final User2 contact = BinderUtil.getPeerEntity(binder);
            if (contact == null) {
                continue;
            }

            final UserRelation entry = entries.remove(contact.getUserId());
            if (entry != null) {
                // Conversation for the same entry was created. Refresh to remove the entry.
                count++;
            }
        }

        if (count > 0) {
            refresh();
        }
    }

    /**
     * Binder updates, deletions and loads leave entries untouched; only creation can retire an
     * entry.
     */
    @Override
    public void onUpdated(final Collection<UserBinder> items) {
    }

    @Override
    public void onDeleted(final Collection<UserBinder> items) {
    }

    @Override
    public void onItemsLoaded(Collection<UserBinder> items) {

    }

    /**
     * The view is set before the listeners are registered, so a callback that arrives during
     * registration can already show items.
     */
    @Override
    public void attachView(final SearchContract view) {
        this.view = view;
        eventManager.addMemberListener(entryListener);
        binderInteractor.addDirectListener(this);
    }

    @Override
    public void detachView() {
        view = null;
        eventManager.removeMemberListener(entryListener);
        binderInteractor.removeDirectListener(this);
    }

    @Override
    public void cleanup() {
    }

    /**
     * Only stores the badge listener; the next refresh reports the count to it.
     */
    @Override
    public void initialize(PositionListener badgeView) {
        this.badgeView = badgeView;
    }

    /**
     * The fallback captures the entry, so the creation path still has it after the asynchronous
     * lookup; the type value 2 is passed through unchanged.
     */
    @Override
    public void onItemSelected(final UserRelation entry) {
        final Runnable fallback = () -> openConversation(entry);

        // Check if a conversation with the relation exists.
        final int type = 2;
        final CoreManager client = CoreManager.getInstance();
        final ConversationManager interactor = client.getSessionManager();
        interactor.loadFirstBinder(entry.getUserId(), type, new ConversationCallback(fallback));
    }

    /**
     * On success InboxEntryCallback opens the new conversation id; on error it shows the message.
     */
    private void openConversation(final UserRelation entry) {
        LocalBoardUtils.createBoardForBinder(entry, new InboxEntryCallback(this));
    }

    /**
     * Puts the binder whose primary member has the later invited time first, and returns 0 when
     * either side has no primary member.
     */
    Comparator<UserBinder> binderComparator = (lhs, rhs) -> {
        final BoardUser user1 = RelationManager.findPrimaryMemberOf(lhs);
        final BoardUser user2 = RelationManager.findPrimaryMemberOf(rhs);
        if (user1 == null || user2 == null) {
            return 0;
        }
        return user1.getInvitedTime() < user2.getInvitedTime() ? 1 : -1;
    };

    /**
     * Descending by updated time: an entry updated at 200 sorts before one updated at 100.
     */
    Comparator<UserRelation> entryComparator = (lhs, rhs) -> Long.compare(rhs.getUpdatedTime(), lhs.getUpdatedTime());

    /**
     * Reads presenter.view when the result arrives, so a detach in the meantime suppresses both
     * the open and the toast.
     */
    private static class InboxEntryCallback implements Callback<String> {

        final InboxEntryPresenter presenter;

        InboxEntryCallback(final InboxEntryPresenter presenter) {
            this.presenter = presenter;
        }

        @Override
        public void onSuccess(final String conversationId) {
            if (presenter.view != null) {
                presenter.view.openSearchResult(conversationId);
            }
        }

        @Override
        public void onError3(final int errorCode, final String message) {
            if (presenter.view != null) {
                presenter.view.showToast(message);
            }
        }
    }

    /**
     * Callback to handle query result of my relation conversation.
     * If the conversation exists, try to open it. Otherwise, create a new conversation and open it.
     */
    private class ConversationCallback implements Callback<UserBinder> {

        private final Runnable fallback;

        ConversationCallback(final Runnable fallback) {
            this.fallback = fallback;
        }

        /**
         * A null binder means no conversation exists, so the fallback creates one.
         */
        @Override
        public void onSuccess(final UserBinder binder) {
            if (binder != null) {
                if (view != null) {
                    view.openSearchResult(binder.getBoardId());
                }
            } else {
                fallback.run();
            }
        }

        /**
         * A failed lookup is logged and then handled like a missing conversation.
         */
        @Override
        public void onError3(final int errorCode, final String message) {
            Log.d("InboxEntryPresenter", "queryMyRelationConversation: errorCode={}, message={}", errorCode, message);
            fallback.run();
        }
    }
}
