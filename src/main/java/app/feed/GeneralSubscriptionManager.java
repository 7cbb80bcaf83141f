/*
 * Keeps the user's list of subscription boards through BaseListManager and fetches their general
 * card feeds. fetchFeeds fans out to fetchBinderFeeds for each board. A board that already has a
 * feed subscription is queried directly; otherwise startFeedLoad loads it, and BoardLoadCallback
 * creates the subscription once the board reports. Callbacks only get feeds whose board comment is
 * JSON with card type "general", while live events reach FeedListeners unfiltered. When the
 * current group lacks channel subscription, both fetch paths return an empty list. reset tears
 * down every loader, subscription and listener.
 */
package app.feed;

import android.text.TextUtils;

import app.util.BinderUtil;
import apimodel.ResponseData;
import util.ListenerSet;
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

public final class GeneralSubscriptionManager extends BaseListManager<UserBinder> {

    private static final String TAG = "GeneralSubscriptionManager";
    /**
     * Keyed by board id. An entry lives from the start of a load until that load fails; a fetch
     * that comes while it runs gets a loader of its own, kept in waitingFeedLoaders.
     */
    Map<String, BinderInteractor> feedLoaders = new HashMap<>();
    /**
     * Loaders started for fetches that came while their board's load was running; reset clears
     * them with the others.
     */
    private final List<BinderInteractor> waitingFeedLoaders = new ArrayList<>();
    /**
     * Keyed by board id, with one feed interactor per board. BoardLoadCallback adds entries, and
     * only reset cleans them up.
     */
    Map<String, BinderItemInteractor> feedSubscriptions = new HashMap<>();
    /**
     * Receives live events from every board's subscription through FeedForwarder. reset empties
     * it, so listeners must be added again afterwards.
     */
    final Set<FeedListener> listeners = new ListenerSet<>();

    public GeneralSubscriptionManager(BinderService service) {
        super(service, service.getUserId(), "subscription_boards");
    }

    /**
     * Keeps input order and returns a new list that is empty for null input; for example, 5 feeds
     * of which 2 are general give a list of those 2.
     */
    final List<BinderFeed> filterGeneralFeeds(Collection<BinderFeed> feeds) {
        List<BinderFeed> general = new ArrayList<>(3);
        if (feeds != null) {
            Iterator<BinderFeed> iterator = feeds.iterator();

            while (iterator.hasNext()) {
                BinderFeed feed = iterator.next();
                if (isGeneralFeed(feed)) {
                    general.add(feed);
                }
            }
        }

        return general;
    }

    /**
     * When a loader for the board already exists, its load is still running (it holds one
     * listener, for its own caller), so this callback gets a loader of its own.
     */
    private void startFeedLoad(BinderEntity binderEntity, Callback<List<BinderFeed>> callback) {
        String boardId = binderEntity.getObjectId();
        BinderInteractor interactor = this.feedLoaders.get(boardId);
        if (interactor == null) {
            interactor = new BinderInteractorImpl();
            interactor.addBinderListener(new BoardLoadCallback(this, binderEntity, callback, boardId));
            // The entry stays until this load fails or reset runs, so after a successful load
            // later fetches take the feedSubscriptions path in fetchBinderFeeds instead.
            interactor.loadAccount(boardId, null);
            this.feedLoaders.put(boardId, interactor);
        } else {
            BinderInteractor waiting = new BinderInteractorImpl();
            waiting.addBinderListener(new BoardLoadCallback(this, binderEntity, callback, boardId));
            waiting.loadAccount(boardId, null);
            this.waitingFeedLoaders.add(waiting);
        }

    }

    /**
     * True only when the board comment's rich text is a JSON object whose "card" object has type
     * exactly "general": {"card":{"type":"general"}} gives true, while {"card":{}} gives false
     * because optString returns an empty string. Empty text or malformed JSON also gives false.
     */
    private boolean isGeneralFeed(BinderFeed feed) {
        boolean isGeneral = false;
        if (feed != null && feed.getBoardComment() != null) {
            Post comment = feed.getBoardComment();
            if (comment != null) {
                String richText = comment.getRichText();
                Log.d(TAG, "isGeneralFeed: richText={}", richText);
                if (TextUtils.isEmpty(richText)) {
                    return false;
                }

                try {
                    // The constructor throws JSONException for text that is not a JSON object,
                    // such as plain prose; the catch below logs it and leaves the result false.
                    JSONObject json = (new JSONObject(richText)).optJSONObject("card");
                    Log.d(TAG, "parseGeneralFeed: card={}", json);
                    if (json != null) {
                        String type = json.optString("type");
                        if ("general".equals(type)) {
                            isGeneral = true;
                        }
                    }
                } catch (JSONException e) {
                    Log.w(TAG, "", e);
                }
            }

            return isGeneral;
        } else {
            return false;
        }
    }

    /**
     * Delivers one board's general feeds to a callback that may be null; each path reports through
     * that callback exactly once or not at all.
     */
    public void fetchBinderFeeds(UserBinder binder, Callback<List<BinderFeed>> callback) {
        GroupObject group = CoreManager.getInstance().getUserManager().getCurrentGroup();
        if (group != null && group.isChannelSubscriptionEnabled()) {
            // An existing subscription means this board was loaded before, so querying it avoids
            // another account load.
            BinderItemInteractor interactor = this.feedSubscriptions.get(binder.getBoardId());
            if (interactor != null) {
                interactor.queryItems(0L, 2147483647, null, new Callback<Collection<BinderFeed>>() {
                    public void onError(int errCode, String errMessage) {
                        if (callback != null) {
                            callback.onError(errCode, errMessage);
                        }

                    }

                    public void onSuccess(Collection<BinderFeed> feeds) {
                        if (callback != null) {
                            callback.onSuccess(GeneralSubscriptionManager.this.filterGeneralFeeds(feeds));
                        }

                    }
                });
            } else {
                // Only the object id is set, which is all that startFeedLoad and BoardLoadCallback
                // read from the entity.
                BinderEntity binderEntity = new BinderEntity();
                binderEntity.setObjectId(binder.getBoardId());
                this.startFeedLoad(binderEntity, callback);
            }

        } else {
            // A missing group or disabled subscription counts as success with an empty list, not
            // as an error.
            if (callback != null) {
                callback.onSuccess(Collections.emptyList());
            }

        }
    }

    /**
     * Merges the general feeds of every retrieved board into one list and calls the callback once,
     * after the last board reports. A failing board is logged and counted as done; with 3 boards
     * where 1 fails, the callback still gets success with the other 2 boards' feeds.
     */
    public void fetchFeeds(Callback<List<BinderFeed>> callback) {
        GroupObject group = CoreManager.getInstance().getUserManager().getCurrentGroup();
        if (group != null && group.isChannelSubscriptionEnabled()) {
            List<UserBinder> binders = this.retrieve();
            if (binders != null && !binders.isEmpty()) {
                // Counts binders still to report; it is only counted down and read, never awaited.
                // With 3 binders the latch starts at 3, and the third report brings it to 0 and
                // fires the single callback.
                final CountDownLatch latch = new CountDownLatch(binders.size());
                // The callback receives this call's own list itself, not a copy; the next
                // fetchFeeds call starts a new one.
                final List<BinderFeed> feeds = new ArrayList<>(3);
                Iterator iterator = binders.iterator();

                while (iterator.hasNext()) {
                    UserBinder binder = (UserBinder) iterator.next();
                    this.fetchBinderFeeds(binder, new Callback<List<BinderFeed>>() {
                        public void onSuccess(List<BinderFeed> binderFeeds) {
                            feeds.addAll(binderFeeds);
                            latch.countDown();
                            if (latch.getCount() == 0L && callback != null) {
                                callback.onSuccess(feeds);
                            }

                        }

                        public void onError(int errCode, String errMessage) {
                            Log.e(GeneralSubscriptionManager.TAG, "fetchFeeds: count={}, errorCode={}, message={}", latch.getCount(), errCode, errMessage);
                            // Counting down on errors too keeps one failed board from holding back
                            // the combined result.
                            latch.countDown();
                            if (latch.getCount() == 0L && callback != null) {
                                callback.onSuccess(feeds);
                            }

                        }
                    });
                }
            } else if (callback != null) {
                // A null or empty board list completes at once with an empty result.
                callback.onSuccess(Collections.emptyList());
            }

        } else {
            if (callback != null) {
                callback.onSuccess(Collections.emptyList());
            }

        }
    }

    public void addListener(FeedListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(FeedListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Detaches the listeners of every main and waiting loader, so late load results reach no
     * callback. It then cleans up each feed subscription and clears the maps and FeedListeners, so
     * later fetches start fresh loads.
     */
    @Override
    protected void reset() {
        super.reset();
        for (Map.Entry<String, BinderInteractor> entry : this.feedLoaders.entrySet()) {
            entry.getValue().clearListeners();
        }

        this.feedLoaders.clear();
        for (BinderInteractor waiting : this.waitingFeedLoaders) {
            waiting.clearListeners();
        }

        this.waitingFeedLoaders.clear();

        for (Map.Entry<String, BinderItemInteractor> entry : this.feedSubscriptions.entrySet()) {
            entry.getValue().cleanup();
        }

        this.feedSubscriptions.clear();
        this.listeners.clear();
    }

    @Override
    protected Collection<UserBinder> parseEntities(Collection<ResponseData> data) {
        Collection<UserBinder> binders = new ArrayList<>();
        Iterator iterator = data.iterator();

        while (iterator.hasNext()) {
            ResponseData response = (ResponseData) iterator.next();
            String id = response.getString("id");
            UserBinder binder = new UserBinder(this.binderId, id);
            if (BinderUtil.isValidBinder(binder)) {
                binders.add(binder);
            }
        }

        return binders;
    }

    @Override
    protected void classifyChanges(Collection<ResponseData> data, Collection<UserBinder> added, Collection<UserBinder> modified, Collection<UserBinder> removed) {
        Iterator iterator = data.iterator();

        while (true) {
            while (true) {
                while (iterator.hasNext()) {
                    ResponseData response = (ResponseData) iterator.next();
                    String id = response.getString("id");
                    UserBinder binder = new UserBinder(this.binderId, id);
                    if (BinderUtil.isValidBinder(binder)) {
                        String op = response.getString("operation");
                        if ("ADD".equals(op) || "UPDATE".equals(op)) {
                            if (this.items.contains(binder)) {
                                modified.add(binder);
                            } else {
                                this.items.add(binder);
                                added.add(binder);
                            }
                        } else if ("DELETE".equals(op)) {
                            Iterator it = this.items.iterator();

                            while (it.hasNext()) {
                                UserBinder binder1 = (UserBinder) it.next();
                                if (binder.equals(binder1)) {
                                    it.remove();
                                    removed.add(binder1);
                                }
                            }
                        }
                    }
                }

                return;
            }
        }
    }

    /**
     * The callbacks carry only the feed lists and no board id, so a listener cannot tell which
     * board an event came from.
     */
    public interface FeedListener {
        void onFeedsChanged(List<BinderFeed> feeds);

        void onFeedsRemoved(List<BinderFeed> feeds);

        void onFeedsReset(List<BinderFeed> feeds);
    }
}
