/*
 * Tracks the user's subscribed boards as UserBinder entries and fetches the quick-link feeds
 * posted in them. The board list comes from the "subscription_boards" listing through
 * BaseListManager, leaving out boards that BinderUtil.shouldIgnore rejects. A board's feeds come
 * from a feed interactor already stored in feedSubscriptions, or from loading the board first in
 * startFeedFetch, whose SubscriptionFetchListener stores the new interactor. FeedCallbacks and
 * FetchResultListener read feedListeners and filterQuickLinks from here, and reset tears down
 * every interactor and listener held.
 */
package app.feed;

import android.text.TextUtils;

import apimodel.ResponseData;

import app.util.BinderUtil;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderItemInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

import util.ListenerSet;

import rpc.BinderService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public final class SubscriptionManager extends BaseListManager<UserBinder> {
    private static final String LOG_TAG = "SubscriptionManager";

    /**
     * Board-loading interactors keyed by board object id. A repeat fetch for the same id replaces
     * the entry, and the displaced loader moves to replacedFeedFetchers.
     */
    private Map<String, BinderInteractor> feedFetchers = new HashMap<>();
    /**
     * Exists so that reset can still clear listeners on loaders that feedFetchers no longer points
     * to.
     */
    private final List<BinderInteractor> replacedFeedFetchers = new ArrayList<>();
    /**
     * Feed interactors keyed by board id. Package-private because SubscriptionFetchListener looks
     * up and stores entries here, and fetchFeeds reuses them.
     */
    Map<String, BinderItemInteractor> feedSubscriptions = new HashMap<>();

    /**
     * Shared with FeedCallbacks, which iterates it on every feed event.
     */
    final Set<FeedListener> feedListeners = new ListenerSet<>();

    public interface FeedListener {
        void onFeedsAdded(List<BinderFeed> feeds);

        void onFeedsRemoved(List<BinderFeed> feeds);

        void onFeedsLoaded(List<BinderFeed> feeds);
    }

    public void addListener(FeedListener listener) {
        feedListeners.add(listener);
    }

    public void removeListener(FeedListener listener) {
        feedListeners.remove(listener);
    }

    @Override
    protected void reset() {
        // Base state is reset first. Then every board loader, current or replaced, loses its
        // listeners, every feed interactor is cleaned up, and all maps and feed listeners are
        // emptied, so the next fetch has to load boards again.
        super.reset();

        for (Map.Entry<String, BinderInteractor> entry : feedFetchers.entrySet()) {
            entry.getValue().clearListeners();
        }
        feedFetchers.clear();
        for (BinderInteractor replaced : replacedFeedFetchers) {
            replaced.clearListeners();
        }
        replacedFeedFetchers.clear();
        for (Map.Entry<String, BinderItemInteractor> entry : feedSubscriptions.entrySet()) {
            entry.getValue().cleanup();
        }
        feedSubscriptions.clear();
        feedListeners.clear();
    }

    public SubscriptionManager(BinderService client) {
        super(client, client.getUserId(), "subscription_boards");
    }

    @Override
    protected Collection<UserBinder> parseEntities(Collection<ResponseData> data) {
        Collection<UserBinder> result = new ArrayList<>();
        for (ResponseData item : data) {
            String itemId = item.getString("id");
            UserBinder userBinder = new UserBinder(binderId, itemId);
            // Ignored boards never enter the list, and classifyChanges skips them the same way, so
            // a later delta cannot add them either.
            if (!BinderUtil.shouldIgnore(userBinder)) {
                result.add(userBinder);
            }
        }
        return result;
    }

    @Override
    protected void classifyChanges(Collection<ResponseData> data,
                                   Collection<UserBinder> toAdd, Collection<UserBinder> toUpdate, Collection<UserBinder> toDelete) {
        for (ResponseData item : data) {
            String itemId = item.getString("id");
            UserBinder userBinder = new UserBinder(binderId, itemId);
            if (BinderUtil.shouldIgnore(userBinder)) continue;

            String operation = item.getString("operation");
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                // A board already present is reported as updated and not re-added. A new one is
                // appended to items and reported as added.
                if (items.contains(userBinder)) {
                    toUpdate.add(userBinder);
                } else {
                    items.add(userBinder);
                    toAdd.add(userBinder);
                }
            } else if ("DELETE".equals(operation)) {
                // Each matching entry is removed and reported. A DELETE for a board not held is a
                // no-op.
                Iterator<UserBinder> iterator = items.iterator();
                while (iterator.hasNext()) {
                    UserBinder feed = iterator.next();
                    if (userBinder.equals(feed)) {
                        iterator.remove();
                        toDelete.add(feed);
                    }
                }
            }
        }
    }

    public void fetchFeeds(final UserBinder userBinder, final Callback<List<BinderFeed>> callback) {
        Log.d(LOG_TAG, "fetchFeeds(), userBinder={}", userBinder);
        GroupObject syncManager = CoreManager.getInstance().getUserManager().getCurrentGroup();
        // With no current group, or with channel subscriptions disabled for it, the callback gets
        // an empty list at once and no interactor is created.
        if (syncManager == null || !syncManager.isChannelSubscriptionEnabled()) {
            if (callback != null) {
                callback.onSuccess(Collections.<BinderFeed>emptyList());
            }
            return;
        }

        BinderItemInteractor interactor = feedSubscriptions.get(userBinder.getBoardId());
        // A board whose feed interactor already exists is queried directly over the full range,
        // and the result is filtered to quick links the same way FetchResultListener does.
        if (interactor != null) {
            interactor.queryItems(0L, Integer.MAX_VALUE, null, new Callback<Collection<BinderFeed>>() {
                @Override
                public void onSuccess(Collection<BinderFeed> feeds) {
                    if (null != callback) {
                        callback.onSuccess(filterQuickLinks(feeds));
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (null != callback) {
                        callback.onError(errorCode, errorMessage);
                    }
                }
            });
        } else {
            // Otherwise a bare BinderEntity carrying only the board id starts the load. The feed
            // query then runs later, from SubscriptionFetchListener.
            BinderEntity feedBaseEntity = new BinderEntity();
            feedBaseEntity.setObjectId(userBinder.getBoardId());
            startFeedFetch(feedBaseEntity, callback);
        }
    }

    /**
     * Never returns null: a null input gives an empty list, and only feeds for which isQuickLink
     * holds are kept, in input order.
     */
    final List<BinderFeed> filterQuickLinks(Collection<BinderFeed> feeds) {
        List<BinderFeed> items = new ArrayList<>(3);
        if (feeds != null) {
            for (BinderFeed feed : feeds) {
                if (isQuickLink(feed)) {
                    items.add(feed);
                }
            }
        }
        return items;
    }

    public void fetchAllFeeds(final Callback<List<BinderFeed>> callback) {
        GroupObject syncManager = CoreManager.getInstance().getUserManager().getCurrentGroup();
        if (syncManager == null || !syncManager.isChannelSubscriptionEnabled()) {
            if (callback != null) {
                callback.onSuccess(Collections.<BinderFeed>emptyList());
            }
            return;
        }

        final List<UserBinder> subscriptions = retrieve();
        // A null or empty subscription list completes at once with an empty result. A latch
        // starting at zero would launch no fetch, so the callback would never run.
        if (subscriptions == null || subscriptions.isEmpty()) {
            if (callback != null)
                callback.onSuccess(Collections.<BinderFeed>emptyList());
            return;
        }

        // The callback fires once every subscription has answered, failures included.
        final CountDownLatch latch = new CountDownLatch(subscriptions.size());
        // Only successful boards add feeds. For example, three subscriptions where two return one
        // quick link each and one fails end in a single callback carrying two feeds.
        final List<BinderFeed> feeds = new ArrayList<>(3);

        Log.d(LOG_TAG, "fetchFeeds(), subscriptions size={}", subscriptions.size());
        for (UserBinder userBinder : subscriptions) {
            fetchFeeds(userBinder, new Callback<List<BinderFeed>>() {
                @Override
                public void onSuccess(List<BinderFeed> list) {
                    Log.d(LOG_TAG, "fetchFeeds() onCompleted, feed size={}", list.size());
                    feeds.addAll(list);
                    // The latch serves only as a counter and is never awaited. fetchAllFeeds
                    // therefore returns before asynchronous results arrive, and the callback runs
                    // from whichever answer is counted last.
                    latch.countDown();
                    if (latch.getCount() == 0 && null != callback) {
                        callback.onSuccess(feeds);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(LOG_TAG, "fetchFeeds: count={}, errorCode={}, message={}", latch.getCount(), errorCode, errorMessage);
                    latch.countDown();
                    if (latch.getCount() == 0 && null != callback) {
                        // An error still completes the batch with whatever was gathered, so the
                        // caller sees success with partial results.
                        callback.onSuccess(feeds);
                    }
                }
            });
        }
    }

    private void startFeedFetch(BinderEntity feedBaseEntity, Callback<List<BinderFeed>> callback) {
        BinderInteractor interactor = new BinderInteractorImpl();
        // The listener is attached before loadAccount starts, so a result reported during the load
        // still reaches it.
        interactor.addBinderListener(new SubscriptionFetchListener(this, feedBaseEntity, callback));
        interactor.loadAccount(feedBaseEntity.getObjectId(), null);
        // put returns the loader already stored for this board id, if any. That loader is parked
        // rather than dropped, so reset can still clear its listeners.
        BinderInteractor previous = feedFetchers.put(feedBaseEntity.getObjectId(), interactor);
        if (previous != null) {
            replacedFeedFetchers.add(previous);
        }
    }

    private boolean isQuickLink(BinderFeed feed) {
        // A feed counts only when its board comment's rich text is a JSON object whose card.type
        // is exactly "quicklink". {"card":{"type":"quicklink"}} passes, while missing text, no
        // card, another type or a missing type (optString gives "") all return false.
        if (feed != null && feed.getBoardComment() != null) {
            Post post = feed.getBoardComment();
            if (post != null) {
                String richText = post.getRichText();
                Log.d(LOG_TAG, "isQuickLink: richText={}", richText);

                if (TextUtils.isEmpty(richText))
                    return false;

                try {
                    JSONObject obj = new JSONObject(richText);
                    JSONObject card = obj.optJSONObject("card");
                    Log.d(LOG_TAG, "parseQuickLink: card={}", card);

                    if (card != null) {
                        String type = card.optString("type");
                        return "quicklink".equals(type);
                    }
                } catch (JSONException e) {
                    // A parse failure is logged and falls through to false, so one malformed
                    // comment does not stop filtering of the other feeds.
                    Log.w(LOG_TAG, "", e);
                }
            }
        }
        return false;
    }
}
