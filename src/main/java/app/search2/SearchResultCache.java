/*
 * Caches paged results of one aggregated search, returning what is cached at once while refreshing
 * it and appending pages on request. retrieve hands back the cached items, filtered when an
 * EventAwareFilter is set, and starts a refresh; loadMore requests the next 50-item page from the
 * cached offset. A request for one while the other is running sets a pending flag and starts when
 * the other finishes. Each queues its callbacks and completes them all when it ends. A refresh
 * builds a separate CacheState and replaces the cache once it reaches the old offset or runs out
 * of pages.
 */
package app.search2;

import android.text.TextUtils;

import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SearchResultCache {
    /**
     * Published results: offset is the next start index, and items and hasMore are what retrieve
     * and the callbacks deliver.
     */
    private final CacheState cache;
    private final BinderSource binderSource;
    /**
     * Optional; when set, it filters what retrieve returns, is registered after each completed
     * refresh and is unregistered by cleanup.
     */
    private final EventAwareFilter listener;
    private final GlobalSearchInteractor interactor;
    private final String tag;
    /**
     * Callbacks waiting for the running or pending load-more; the refresh queue below works the
     * same way.
     */
    private final ArrayList<Callback<SearchPage>> loadMoreCallbacks;
    private final ArrayList<Callback<SearchPage>> refreshCallbacks;
    private GlobalSearchInteractor.AggregatedCriteria searchBinder;
    /**
     * Set when a refresh or load-more is requested while the other runs, and consumed when that
     * one ends.
     */
    private boolean refreshPending;
    private boolean loadMorePending;
    /**
     * True while a request is in flight; the response handlers check these and drop results once
     * cleanup has cleared them.
     */
    private boolean refreshing;
    private boolean loadingMore;
    /**
     * Identifies the current refresh run so that responses from an older run, such as one still in
     * flight across cleanup and a new retrieve, are ignored.
     */
    private CacheState refreshState;

    /**
     * Supplies the search criteria, read at construction and again at the start of every refresh.
     */
    interface BinderSource {
        GlobalSearchInteractor.AggregatedCriteria getBinder();
    }

    SearchResultCache(GlobalSearchInteractor interactor, BinderSource binderSource,
                      EventAwareFilter filter, String tag) {
        this.refreshPending = false;
        this.loadMorePending = false;
        this.refreshing = false;
        this.loadingMore = false;
        this.cache = new CacheState();
        this.loadMoreCallbacks = new ArrayList<>();
        this.refreshCallbacks = new ArrayList<>();
        this.interactor = interactor;
        this.binderSource = binderSource;
        this.listener = filter;
        // Initial criteria, so cleanup and a loadMore before any refresh have one to work on.
        this.searchBinder = binderSource.getBinder();
        this.tag = TextUtils.isEmpty(tag) ? SearchResultCache.class.getSimpleName() : tag;
    }

    // Currently pending callbacks are cleared and callback'ed
    private void failCallbacks(ArrayList<Callback<SearchPage>> pendingCallbacks, int errorCode, String errorMsg) {
        // Copying and clearing before calling out means a callback that queues a new request lands
        // in the emptied list and is not completed by this pass.
        List<Callback<SearchPage>> toFail = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        for (Iterator<Callback<SearchPage>> it = toFail.iterator(); it.hasNext(); ) {
            it.next().onError3(errorCode, errorMsg);
        }
    }

    private void succeedCallbacks(ArrayList<Callback<SearchPage>> pendingCallbacks, List<GlobalSearchInteractor.SearchItem> data, boolean hasMore) {
        List<Callback<SearchPage>> toSucceed = new ArrayList<>(pendingCallbacks);
        pendingCallbacks.clear();
        for (Iterator<Callback<SearchPage>> it = toSucceed.iterator(); it.hasNext(); ) {
            // Each callback receives its own copy of the items, unaffected by later changes to the
            // cache.
            it.next().onSuccess(new SearchPage(new ArrayList<>(data), hasMore));
        }
    }

    private void startLoadMore() {
        this.loadingMore = true;
        this.loadMorePending = false;
        // Continues from the published offset, reusing the criteria and page size of the latest
        // refresh.
        this.searchBinder.setStartIndex(this.cache.offset);
        Log.d(this.tag, "loadMore, start={}, count={}...", this.cache.offset, Integer.valueOf(50));
        this.interactor.searchAggregated(this.searchBinder, new Callback<GlobalSearchInteractor.SearchResult>() {
            @Override
            public void onSuccess(GlobalSearchInteractor.SearchResult result) {
                if (SearchResultCache.this.loadingMore) {
                    // The offset advances by the reported count; e.g. offset 50 plus a count of 20
                    // gives 70, and since 20 < 50 hasMore becomes false.
                    SearchResultCache.this.cache.offset = SearchResultCache.this.cache.offset + result.getTotalCount();
                    SearchResultCache.this.cache.items.addAll(result.getItems());
                    SearchResultCache.this.cache.hasMore = result.getTotalCount() >= 50;
                    Log.d(SearchResultCache.this.tag, "loadMore completed, totalCount={}, hasMore={}", Integer.valueOf(SearchResultCache.this.cache.items.size()), Boolean.valueOf(SearchResultCache.this.cache.hasMore));
                    // Cleared before the callbacks so a loadMore issued from inside one starts a
                    // new request instead of waiting on this finished one.
                    SearchResultCache.this.loadingMore = false;
                    SearchResultCache.this.succeedCallbacks(SearchResultCache.this.loadMoreCallbacks, SearchResultCache.this.cache.items, SearchResultCache.this.cache.hasMore);
                    // A retrieve that arrived during this load-more now gets its refresh, after
                    // success or failure alike.
                    if (SearchResultCache.this.refreshPending) {
                        SearchResultCache.this.startRefresh();
                        return;
                    }
                    return;
                }
                Log.d(SearchResultCache.this.tag, "loadMore aborted!");
            }

            @Override
            public void onError3(int errorCode, String errorMsg) {
                if (SearchResultCache.this.loadingMore) {
                    Log.d(SearchResultCache.this.tag, "loadMore failed: code={}, msg={}", Integer.valueOf(errorCode), errorMsg);
                    SearchResultCache.this.loadingMore = false;
                    SearchResultCache.this.failCallbacks(SearchResultCache.this.loadMoreCallbacks, errorCode, errorMsg);
                    if (SearchResultCache.this.refreshPending) {
                        SearchResultCache.this.startRefresh();
                        return;
                    }
                    return;
                }
                Log.d(SearchResultCache.this.tag, "loadMore aborted!");
            }
        });
    }

    private void startRefresh() {
        this.refreshing = true;
        this.refreshPending = false;
        // Results collect here and replace the cache only at the end, so retrieve keeps serving
        // the old items during the refresh.
        final CacheState recacheState = new CacheState();
        this.refreshState = recacheState;
        // Fresh criteria from binderSource, starting at 0 with 50 per page; load-more reuses this
        // object.
        this.searchBinder = this.binderSource.getBinder().setStartIndex(recacheState.offset).setPageSize(50);
        final Callback<GlobalSearchInteractor.SearchResult> callback = new Callback<GlobalSearchInteractor.SearchResult>() {
            @Override
            public void onSuccess(GlobalSearchInteractor.SearchResult result) {
                if (SearchResultCache.this.refreshing && SearchResultCache.this.refreshState == recacheState) {
                    recacheState.offset = recacheState.offset + result.getTotalCount();
                    recacheState.items.addAll(result.getItems());
                    recacheState.hasMore = result.getTotalCount() >= 50;
                    // Keep paging until the refreshed results cover everything cached before
                    if (!recacheState.hasMore || recacheState.offset >= SearchResultCache.this.cache.offset) {
                        // E.g. with 100 items cached, two full pages of 50 bring the offset to 100
                        // and end the loop; a short second page of 30 ends it at 80 with hasMore
                        // false.
                        SearchResultCache.this.cache.offset = recacheState.offset;
                        SearchResultCache.this.cache.hasMore = recacheState.hasMore;
                        SearchResultCache.this.cache.items.clear();
                        SearchResultCache.this.cache.items.addAll(recacheState.items);
                        Log.d(SearchResultCache.this.tag, "refresh completed, totalCount={}, hasMore={}", Integer.valueOf(SearchResultCache.this.cache.items.size()), Boolean.valueOf(SearchResultCache.this.cache.hasMore));
                        SearchResultCache.this.refreshing = false;
                        SearchResultCache.this.succeedCallbacks(SearchResultCache.this.refreshCallbacks, SearchResultCache.this.cache.items, SearchResultCache.this.cache.hasMore);
                        // The filter is registered only once a refresh has completed.
                        if (SearchResultCache.this.listener != null) {
                            SearchResultCache.this.listener.register();
                        }
                        if (SearchResultCache.this.loadMorePending) {
                            SearchResultCache.this.startLoadMore();
                            return;
                        }
                        return;
                    }
                    // Requests the next page with this same callback, so the loop continues until
                    // the condition above holds.
                    SearchResultCache.this.searchBinder.setStartIndex(recacheState.offset);
                    Log.d(SearchResultCache.this.tag, "refresh, start={}, count={}...", recacheState.offset, Integer.valueOf(50));
                    SearchResultCache.this.interactor.searchAggregated(SearchResultCache.this.searchBinder, this);
                    return;
                }
                Log.d(SearchResultCache.this.tag, "refresh aborted!");
            }

            @Override
            public void onError3(int errorCode, String errorMsg) {
                if (SearchResultCache.this.refreshing && SearchResultCache.this.refreshState == recacheState) {
                    Log.d(SearchResultCache.this.tag, "refresh failed: code={}, msg={}", Integer.valueOf(errorCode), errorMsg);
                    // A failure discards the partial results and leaves the old cache as it was.
                    SearchResultCache.this.refreshing = false;
                    SearchResultCache.this.failCallbacks(SearchResultCache.this.refreshCallbacks, errorCode, errorMsg);
                    if (SearchResultCache.this.loadMorePending) {
                        SearchResultCache.this.startLoadMore();
                        return;
                    }
                    return;
                }
                Log.d(SearchResultCache.this.tag, "refresh aborted!");
            }
        };
        Log.d(this.tag, "refresh, start={}, count={}...", Integer.valueOf(recacheState.offset), Integer.valueOf(50));
        this.interactor.searchAggregated(this.searchBinder, callback);
    }

    /**
     * Queued callbacks are dropped without being called, and responses still in flight for the
     * cleared operations are dropped while their flag stays false.
     */
    public void cleanup() {
        Log.d(this.tag, "cleanup...");
        this.loadMorePending = false;
        this.refreshPending = false;
        this.loadingMore = false;
        this.refreshing = false;
        this.loadMoreCallbacks.clear();
        this.refreshCallbacks.clear();
        this.cache.reset();
        this.searchBinder.setStartIndex(0);
        if (this.listener != null) {
            this.listener.unregister();
        }
    }

    /**
     * A null callback is allowed and only triggers the request.
     */
    public void loadMore(Callback<SearchPage> callback) {
        if (callback != null) {
            this.loadMoreCallbacks.add(callback);
        }
        if (this.loadingMore) {
            Log.d(this.tag, "loadMore, already in-progress, wait for results");
        } else if (this.refreshing) {
            Log.d(this.tag, "loadMore, refresh in-progress, mark pending");
            this.loadMorePending = true;
        } else {
            startLoadMore();
        }
    }

    /**
     * Returns the cached page at once and also starts or joins a refresh whose result goes to
     * callback; without a filter the page wraps the cache's own list, not a copy.
     */
    public SearchPage retrieve(Callback<SearchPage> callback) {
        List list = this.cache.items;
        List filtered = this.listener != null ? this.listener.filter(list) : list;
        SearchPage result = new SearchPage(filtered, this.cache.hasMore);
        Log.d(this.tag, "retrieve: cache count={}, hasMore={}", Integer.valueOf(this.cache.items.size()), Boolean.valueOf(this.cache.hasMore));
        if (callback != null) {
            this.refreshCallbacks.add(callback);
        }
        if (this.refreshing) {
            Log.d(this.tag, "retrieve, already in-progress, wait for results");
        } else if (this.loadingMore) {
            Log.d(this.tag, "retrieve, loadMore in-progress, mark pending");
            this.refreshPending = true;
        } else {
            startRefresh();
        }
        return result;
    }

    /**
     * Paging state: offset is the start index for the next request, the sum of the counts received
     * so far.
     */
    private static class CacheState {
        int offset = 0;
        boolean hasMore = false;

        final ArrayList<GlobalSearchInteractor.SearchItem> items;

        private CacheState() {
            this.items = new ArrayList<>();
        }

        void reset() {
            this.offset = 0;
            this.hasMore = false;
            this.items.clear();
        }
    }

    /**
     * Page handed to callers; the constructor keeps the given list without copying.
     */
    public static final class SearchPage {
        public final List<GlobalSearchInteractor.SearchItem> items;
        public final boolean hasMore;

        SearchPage(List<GlobalSearchInteractor.SearchItem> data, boolean hasMore) {
            this.items = data;
            this.hasMore = hasMore;
        }
    }
}
