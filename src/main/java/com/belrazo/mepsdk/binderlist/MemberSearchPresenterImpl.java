/*
 * Keeps a cache of standard binders, filtered to either archived or non-archived ones. The cache
 * is loaded when a view attaches and kept current through binder interactor callbacks. Member
 * searches combine a local title filter with paged server results. The required order of calls is
 * initialize, then setLoading for the archive mode, then attachView for the initial load; cleanup
 * releases the interactor. Results reach the view as two lists: cached binders whose title
 * contains the keyword, and server hits outside that set, gathered in pendingBinders across pages
 * and retries.
 */
package com.belrazo.mepsdk.binderlist;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.model.interactor.GlobalSearchInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBinderInteractor;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.util.Log;

import app.feed.CoreManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class MemberSearchPresenterImpl implements GuideMessageView, UserBinderInteractor.BinderObserver {
    private static final String TAG = "C";

    private MemberSearchView view;
    private UserBinderInteractor interactor;
    /**
     * Cache of standard binders that pass matchesArchiveFilter. The local filter reads it, and
     * toBinders maps server hits back to these same objects.
     */
    private List<UserBinder> binders = new ArrayList<>();
    private GlobalSearchInteractor.SearchCriteria searchBuilder;
    /**
     * searchId names the current server search and its cache entry, offset is the page number sent
     * next, and retrying marks a call from onSuccess that continues the current search.
     */
    private String searchId = "";
    private int offset = 0;
    private Boolean retrying = false;
    private GlobalSearchInteractorImpl searchInteractor = new GlobalSearchInteractorImpl();
    /**
     * Server-only hits for the current query; cleared only when a fresh search starts, not on
     * retries or next pages.
     */
    private List<UserBinder> pendingBinders = new ArrayList<>();
    private boolean archived = false;

    private boolean matchesArchiveFilter(UserBinder item) {
        return archived ? item.isArchive() : !item.isArchive();
    }

    /**
     * Case-insensitive substring match on each cached binder's title, where an empty keyword keeps
     * every binder. For example, "Sales" matches a binder titled "Q3 sales review". The keyword
     * must be non-null.
     */
    private List<UserBinder> filterByQuery(String keyword) {
        List<UserBinder> results = new ArrayList<>(binders);
        Iterator<UserBinder> it = results.iterator();
        while (it.hasNext()) {
            UserBinder item = it.next();
            String label = BinderUtil.getBinderTitle(item).toLowerCase();
            String keywordLower = keyword.toLowerCase();
            if (!label.contains(keywordLower)) {
                it.remove();
            }
        }
        return results;
    }

    /**
     * Each search item is mapped to the first cached binder with the same board id, which is
     * stamped with the current SDK user's object id. Items without a cached match are dropped, and
     * the output follows item order.
     */
    private List<UserBinder> toBinders(List<GlobalSearchInteractor.SearchItem> items) {
        List<UserBinder> result = new ArrayList<>();
        if (items == null || items.isEmpty()) {
            return result;
        }
        List<UserBinder> binders = new ArrayList<>(this.binders);
        for (GlobalSearchInteractor.SearchItem item : items) {
            for (UserBinder element : binders) {
                if (item.getBoardId().equals(element.getBoardId())) {
                    new UserBinder().setId(item.getUserBoardId());
                    element.setObjectId(SdkManager.getSdk().getUserObjectId());
                    result.add(element);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * A null or empty load is ignored, which keeps the previous cache and sends nothing to the
     * view. Otherwise the cache is rebuilt from the qualifying binders, and showBinders receives
     * the cache list itself.
     */
    private void setBinders(List<UserBinder> binders) {
        if (binders == null || binders.isEmpty()) {
            return;
        }
        this.binders.clear();
        for (UserBinder element : binders) {
            if (element.isStandard() && matchesArchiveFilter(element)) {
                this.binders.add(element);
            }
        }
        if (view != null) {
            view.showBinders(this.binders);
        }
    }

    @Override
    public void detachView() {
        view = null;
    }

    /**
     * Appends the qualifying binders to the cache and forwards just those to the view.
     */
    @Override
    public void onBindersLoaded(List<UserBinder> list) {
        List<UserBinder> updateBinders = new ArrayList<>();
        for (UserBinder item : list) {
            if (item.isStandard() && matchesArchiveFilter(item)) {
                updateBinders.add(item);
                binders.add(item);
            }
        }
        if (view != null) {
            view.addBinders(updateBinders);
        }
    }

    /**
     * Each changed standard binder is checked against the cache by equals. A cached one that no
     * longer passes the archive filter is removed; for example, archiving a binder in normal mode.
     * An uncached one that now passes is added. The view gets addBinders if anything was added,
     * otherwise refreshBinders, and then removeBinders if anything was removed.
     */
    @Override
    public void onBindersChanged(List<UserBinder> list) {
        List<UserBinder> updateBinders = new ArrayList<>();
        List<UserBinder> removeBinders = new ArrayList<>();
        for (UserBinder element : list) {
            if (!element.isStandard()) {
                continue;
            }
            if (binders.contains(element)) {
                if (!matchesArchiveFilter(element)) {
                    binders.remove(element);
                    removeBinders.add(element);
                }
            } else if (matchesArchiveFilter(element)) {
                binders.add(element);
                updateBinders.add(element);
            }
        }
        if (view != null) {
            if (!updateBinders.isEmpty()) {
                view.addBinders(updateBinders);
            } else {
                view.refreshBinders(list);
            }
            if (!removeBinders.isEmpty()) {
                view.removeBinders(removeBinders);
            }
        }
    }

    /**
     * Runs one server page of a member search. A fresh search, meaning neither loadMore nor
     * retrying, resets pendingBinders and offset and clears the old searchId's cache before making
     * a new id. The local matches are computed up front and captured by the callback.
     */
    @Override
    public void showMessage(String keyword, Boolean loadMore) {
        if (searchInteractor == null) {
            return;
        }
        if (!retrying && !loadMore) {
            pendingBinders.clear();
        }
        List<UserBinder> result = filterByQuery(keyword);
        if (!loadMore && !retrying) {
            offset = 0;
            searchInteractor.clearCache(searchId);
            searchId = UUID.randomUUID().toString();
            searchBuilder = new GlobalSearchInteractor.SearchCriteria(searchId).setCategory("member");
        }
        // Resetting the flag here means that only the recursive call from onSuccess continues the
        // current search.
        retrying = false;
        // Covers a next-page request that arrives before any fresh search has built the criteria.
        if (searchBuilder == null) {
            searchBuilder = new GlobalSearchInteractor.SearchCriteria(searchId).setCategory("member");
        }
        searchBuilder.setKeyword(keyword).setPageNumber(offset).setPageSize(20);
        if (archived) {
            searchBuilder.setDataSource("archived_boards");
        }
        // On failure the view is asked to schedule a delayed search again.
        searchInteractor.search(searchBuilder, new Callback<GlobalSearchInteractor.SearchResult>() {
            @Override
            public void onError3(int errorCode, String errorMsg) {
                if (view != null) {
                    view.scheduleSearch();
                }
            }

            @Override
            public void onSuccess(GlobalSearchInteractor.SearchResult data) {
                if (data == null) {
                    return;
                }
                offset += data.getTotalCount();
                List<GlobalSearchInteractor.SearchItem> items = data.getItems();
                // Items are removed through the iterator when their session binder is not standard
                // or is already among the local matches. Items with no session binder are kept
                // here, and toBinders drops them if they are not in the cache.
                Iterator<GlobalSearchInteractor.SearchItem> it = data.getItems().iterator();
                while (it.hasNext()) {
                    GlobalSearchInteractor.SearchItem item = it.next();
                    UserBinder binder = CoreManager.getInstance().getSessionManager().getUserBinder(item.getBoardId());
                    if (binder != null) {
                        if (!binder.isStandard()) {
                            it.remove();
                            continue;
                        }
                        // drop results that already match locally
                        if (result != null) {
                            for (UserBinder element : result) {
                                if (item.getBoardId().equals(element.getBoardId())) {
                                    it.remove();
                                }
                            }
                        }
                    }
                }
                pendingBinders.addAll(toBinders(items));
                // keep fetching pages until a full page of results is collected or the server has no more
                if ((pendingBinders.isEmpty() || pendingBinders.size() < 20 || items.isEmpty()) && data.getTotalCount() > 0) {
                    retrying = true;
                    showMessage(keyword, loadMore);
                    return;
                }
                if (view != null) {
                    view.showSearchResults(result, pendingBinders);
                }
            }
        });
    }

    /**
     * Sets the view, then asks the interactor for the binder list; a successful result rebuilds
     * the cache and shows it. initialize must run first because it creates the interactor. Errors
     * are only logged.
     */
    @Override
    public void attachView(MemberSearchView view) {
        this.view = view;
        interactor.listBinders(true, new Callback<Collection<UserBinder>>() {
            @Override
            public void onError3(int errorCode, String errorMsg) {
                Log.e(TAG, "subscribe errorCode={}, message={}", errorCode, errorMsg);
            }

            @Override
            public void onSuccess(Collection<UserBinder> data) {
                ArrayList<UserBinder> filterList = new ArrayList<>(data);
                setBinders(filterList);
            }
        });
    }

    /**
     * Drops the standard binders in the list from the cache, but passes the whole list to
     * view.removeBinders.
     */
    @Override
    public void onBindersAdded(List<UserBinder> list) {
        for (UserBinder item : list) {
            if (item.isStandard()) {
                binders.remove(item);
            }
        }
        if (view != null) {
            view.removeBinders(list);
        }
    }

    /**
     * After this, attachView needs initialize again, since interactor is null.
     */
    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.reset();
            interactor = null;
        }
    }

    /**
     * Rebuilds the search results for keyword without a server call. It takes local title matches
     * from the current cache, plus the pending server hits minus any whose board id is now among
     * those matches.
     */
    @Override
    public void showTitle(String keyword) {
        List<UserBinder> filteredBinders = filterByQuery(keyword);
        List<UserBinder> finalBinders = new ArrayList<>(pendingBinders);
        Iterator<UserBinder> it = finalBinders.iterator();
        while (it.hasNext()) {
            UserBinder binder = it.next();
            for (UserBinder element : filteredBinders) {
                if (binder.getBoardId().equals(element.getBoardId())) {
                    it.remove();
                }
            }
        }
        if (view != null) {
            view.showSearchResults(filteredBinders, finalBinders);
        }
    }

    /**
     * The parameter is ignored. Registering as listener here lets change callbacks arrive even
     * before a view is attached.
     */
    @Override
    public void initialize(Void parameter) {
        interactor = new UserBindersInteractorImpl();
        interactor.addListener(this);
    }

    /**
     * Sets archived mode, which governs cache filtering and the server data source; it must be set
     * before attachView loads the cache.
     */
    @Override
    public void setLoading(boolean archived) {
        this.archived = archived;
    }
}
