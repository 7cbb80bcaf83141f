/*
 * Runs a paged global search and shows its results through an attached view, and opens the item
 * behind a picked transaction. onSearch builds the shared search criteria, or reuses it for
 * load-more, and passes it to the search interactor. The callback routes to onSearchResult or
 * finishLoading, which touch the view only while one is attached. initialize must run before
 * onSearch because the interactor is used there without a null check. attachView and detachView
 * bracket the view's lifetime, and cleanup closes the interactor.
 */
package search;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.model.interactor.GlobalSearchInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

import java.util.List;
import java.util.UUID;

public class GlobalSearchPresenterImpl implements SearchFormView {
    private static final String TAG = "g";
    /**
     * Created only in initialize, so it is null until then and onSearch would fail on it.
     */
    private GlobalSearchInteractor interactor;
    /**
     * Identifies the current search; it is replaced on each new search and passed to clearCache by
     * the next one.
     */
    private String requestId;
    /**
     * Sent as the page number of the next request and reset to zero by every search that is not
     * load-more.
     */
    private int offset = 0;
    /**
     * Package-private and shared by successive calls, so a load-more request keeps the category
     * and filters of the search before it.
     */
    GlobalSearchInteractor.SearchCriteria searchRequest;
    /**
     * Null while detached; every callback checks it, so results that arrive after detachView are
     * dropped.
     */
    private SearchResultsView view;

    private void putBoardIds(List<String> boards) {
        if (boards == null || boards.isEmpty()) {
            return;
        }
        // Joins the ids with a trailing comma after each one, so ["a","b"] becomes "a,b,".
        StringBuilder stringBuilder = new StringBuilder();
        for (String item : boards) {
            stringBuilder.append(item + ",");
        }
        searchRequest.addFilter("board_id", stringBuilder.toString());
    }

    private void onSearchResult(GlobalSearchInteractor.SearchResult result, String query, boolean loadMore) {
        if (view != null) {
            view.hideProgress();
            if (result != null) {
                int count = result.getItems().size();
                // Only a non-empty page advances the paging offset
                offset += count == 0 ? count : result.getTotalCount();
                view.showQuery(query);
                // Load-more pages go to showUserResults and first pages to showBinderResults, and
                // the callback keeps the loadMore flag of its own request.
                if (loadMore) {
                    view.showUserResults(result.getItems());
                } else {
                    view.showBinderResults(result.getItems());
                }
            }
        }
    }

    private void putCreatorIds(List<String> creators) {
        if (creators == null || creators.isEmpty()) {
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (String item : creators) {
            stringBuilder.append(item + ",");
        }
        searchRequest.addFilter("creator", stringBuilder.toString());
    }

    /**
     * Used on error: progress is always hidden, but the empty state is shown only for a fresh
     * search, so a failed load-more leaves the earlier results visible.
     */
    private void finishLoading(boolean loadMore) {
        if (view != null) {
            view.hideProgress();
            if (!loadMore) {
                view.showEmpty();
            }
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void onTransactionPicked(BinderTransaction transaction) {
        // Each pick creates its own interactor, and the listener below keeps a reference to it.
        final BinderInteractor binderInteractor = new BinderInteractorImpl();
        binderInteractor.addBinderListener(new BinderInteractor.BinderListener() {

            @Override
            public void onItemsLoaded(List<BoardUser> users) {
                Log.d(TAG, "onBinderMembersUpdated");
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
            public void onSyncStarted() {
                Log.d(TAG, "onBinderUpToDate");
            }

            @Override
            public void onSyncFinished() {
                Log.d(TAG, "onBinderThumbnailUpdated");
            }

            @Override
            public void onOfflineChanged(boolean offline) {
                // Of all the listener callbacks, only this one fetches the item and shows it;
                // every other callback just logs.
                binderInteractor.fetchItemInfo(transaction, new Callback<BoardItem>() {
                    @Override
                    public void onSuccess(BoardItem item) {
                        if (item != null && view != null) {
                            view.showItem(item);
                        }
                    }

                    // Errors from the item fetch are ignored, so nothing is shown on failure.
                    @Override
                    public void onError3(int errorCode, String err) {
                    }
                });
            }

            @Override
            public void onItemsUpdated(List<BoardUser> users) {
                Log.d(TAG, "onBinderMembersDeleted");
            }

            @Override
            public void onConnected() {
                Log.d(TAG, "onBinderDeleted");
            }

            @Override
            public void onRequestFailed(int reqId, String reqToken) {
                Log.d(TAG, "onBinderLoadFailed");
            }

            @Override
            public void onItemProgress(BoardUser board, long progress) {
                Log.d(TAG, "onBinderMemberTyping");
            }

            @Override
            public void onRefresh() {
                Log.d(TAG, "onBinderSessionsUpdated");
            }

            @Override
            public void onRequestWarning(int reqId, String reqToken) {
                Log.d(TAG, "onBinderLoadError");
            }

            @Override
            public void onStatusChanged(int progress) {
                Log.d(TAG, "onBaseObjectContentEdited");
            }

            @Override
            public void onItemChanged(BinderInteractor.ItemUpdate itemUpdate) {
                Log.d(TAG, "onUserEnterBinder");
            }

            @Override
            public void onRequestCanceled(int reqId, String reqToken) {
                Log.d(TAG, "onBinderUpToDateFailed");
            }

            @Override
            public void onItemsDeleted(List<BoardUser> users) {
                Log.d(TAG, "onBinderMembersCreated");
            }

            @Override
            public void onCompleted2() {
                Log.d(TAG, "onBinderRoutingStatusUpdated");
            }
        });
        // Starts loading with the transaction's object id; the item is fetched later, from the
        // listener callback above.
        binderInteractor.loadAccount(transaction.getObjectId(), null);
    }

    @Override
    public void initialize(Void v) {
        interactor = new GlobalSearchInteractorImpl();
    }

    @Override
    public void attachView(SearchResultsView view) {
        this.view = view;
    }

    @Override
    public void cleanup() {
        // Safe to call before initialize.
        if (interactor != null) {
            interactor.close();
        }
    }

    @Override
    public void onSearch(final String query, String scope, List<String> binder_ids, List<String> creators, GlobalSearchInteractor.DateRange date, final boolean loadMore) {
        if (!loadMore) {
            // A new search resets paging and starts under a fresh request id
            offset = 0;
            // Receives the previous request id, which is null on the very first search.
            interactor.clearCache(requestId);
            requestId = UUID.randomUUID().toString();
            searchRequest = new GlobalSearchInteractor.SearchCriteria(requestId).setCategory(scope);
            if (view != null) {
                view.showProgress();
            }
        }
        // Covers a load-more call made before any new search, which would otherwise find no
        // criteria to reuse.
        if (searchRequest == null) {
            searchRequest = new GlobalSearchInteractor.SearchCriteria(requestId).setCategory(scope);
        }
        searchRequest.setKeyword(query).setPageNumber(offset);
        // First pages ask for 60 items, load-more pages for 40.
        searchRequest.setPageSize(loadMore ? 40 : 60);

        // The board and creator filters are added again on every call, load-more included.
        putBoardIds(binder_ids);
        putCreatorIds(creators);
        if (date != null) {
            searchRequest.setDateRange(date);
        }
        interactor.search(searchRequest, new Callback<GlobalSearchInteractor.SearchResult>() {
            @Override
            public void onSuccess(GlobalSearchInteractor.SearchResult result) {
                onSearchResult(result, query, loadMore);
            }

            @Override
            public void onError3(int errorCode, String err) {
                finishLoading(loadMore);
                Log.e(TAG, "errorCode==" + errorCode + ",message=" + err);
            }
        });
    }
}
