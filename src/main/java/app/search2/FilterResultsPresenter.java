/*
 * Presents search results for a filter screen where filter 0 and filter 1 each have a dedicated
 * cache and every other index, including the starting -1, uses a fallback cache. loadMore(int)
 * switches filters, cleaning the previous dedicated cache and refreshing. refresh and onLoaded
 * show a page the cache returns at once and may later show a callback page. reset pages further
 * through the cache's loadMore, guarded by a loading flag. initialize registers with the default
 * EventBus and cleanup unregisters, so the two must be paired.
 */
package app.search2;

import app.files.AttachmentProvider;

import app.feed.model.ActionResult;

import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Element2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.util.Log;

import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

final class FilterResultsPresenter implements SearchPresenter, AttachmentProvider {
    private static final String TAG = "f";
    private final SearchResultCache firstRepo;
    private final SearchResultCache secondRepo;
    private final SearchResultCache fallbackRepo;
    private SearchListener view;
    /**
     * Current filter; -1 until loadMore switches it, and -1 counts as a custom filter, so it maps
     * to the fallback cache.
     */
    private int filterIndex = -1;
    private boolean loading = false;

    FilterResultsPresenter(SearchResultCache fallbackRepo, SearchResultCache firstRepo, SearchResultCache secondRepo) {
        this.fallbackRepo = fallbackRepo;
        this.firstRepo = firstRepo;
        this.secondRepo = secondRepo;
    }

    // Filter 0 and 1 have their own repos; every other filter uses the fallback repo.
    private SearchResultCache repoForFilter(int filterIndex) {
        // Selection follows the filterIndex field; each caller here passes that same field, so the
        // result matches the argument.
        int current = this.filterIndex;
        if (current != 0) {
            if (current != 1) {
                return this.fallbackRepo;
            }
            return this.secondRepo;
        }
        return this.firstRepo;
    }

    private static boolean isCustomFilter(int filterIndex) {
        return filterIndex != 0 && filterIndex != 1;
    }

    @Override
    public void attachView(SearchListener view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void onLoaded() {
        if (this.view != null) {
            // The cache returns a page right away, shown at the end of this method, and also
            // reports through the callback, whose page replaces it once signed originals are
            // removed.
            SearchResultCache.SearchPage page = this.repoForFilter(this.filterIndex).retrieve(new Callback<SearchResultCache.SearchPage>() {
                @Override
                public void onError(int code, String message) {
                    Log.e(FilterResultsPresenter.TAG, "refresh errorCode={}, message={}", code, message);
                }

                @Override
                public void onSuccess(SearchResultCache.SearchPage response) {
                    if (FilterResultsPresenter.this.view != null) {
                        List<GlobalSearchInteractor.SearchItem> newItems = response.items;
                        Iterator<GlobalSearchInteractor.SearchItem> it = newItems.iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                break;
                            }
                            GlobalSearchInteractor.SearchItem item = it.next();
                            EntityBase entity = item.getEntity();
                            // Removal goes through the iterator on the response's own list, so
                            // that list is filtered in place; five items with two signed Document2
                            // entries show as three.
                            if (entity instanceof Document2 && ((Document2)entity).hasOriginalSignature()) {
                                it.remove();
                            }
                        }
                        FilterResultsPresenter.this.view.showPage(newItems, response.hasMore);
                    }
                }
            });

            this.view.showPage(page.items, page.hasMore);
        }
    }

    @Override
    public void reset() {
        // Blocks a second request while one is outstanding; both callbacks clear it, so a failed
        // load does not lock paging.
        if (!this.loading) {
            this.loading = true;
            this.repoForFilter(this.filterIndex).loadMore(new Callback<SearchResultCache.SearchPage>() {
                @Override
                public void onError(int errorCode, String errorMessage) {
                    loading = false;
                    if (view != null) {
                        view.showNoResults();
                    }
                }

                @Override
                public void onSuccess(SearchResultCache.SearchPage loadedPage) {
                    loading = false;
                    if (view != null) {
                        view.showPage(loadedPage.items, loadedPage.hasMore);
                    }
                }
            });
        }
    }

    @Override
    public void cleanup() {
        this.firstRepo.cleanup();
        this.secondRepo.cleanup();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    /**
     * Calling with the current index does nothing. Switching from 0 to 2 cleans the first cache
     * and refreshes from the fallback cache; leaving a custom filter cleans nothing.
     */
    @Override
    public void loadMore(int filterIndex) {
        if (this.filterIndex != filterIndex) {
            if (!isCustomFilter(this.filterIndex)) {
                this.repoForFilter(this.filterIndex).cleanup();
            }

            this.filterIndex = filterIndex;
            if (this.view != null) {
                this.refresh();
            }
        }
    }

    @Override
    public void refresh() {
        // Captured before the request so the callbacks act on the filter current when refresh
        // started, even if loadMore changes it meanwhile.
        final boolean custom = isCustomFilter(this.filterIndex);
        SearchResultCache.SearchPage page = this.repoForFilter(this.filterIndex).retrieve(new Callback<SearchResultCache.SearchPage>() {
            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view == null) {
                    return;
                }
                if (!custom) {
                    view.showResults();
                    view.showLoadingState(errorCode);
                }

            }

            @Override
            public void onSuccess(SearchResultCache.SearchPage loadedPage) {
                if (view != null) {
                    if (!custom) {
                        view.showResults();
                    }

                    view.showPage(loadedPage.items, loadedPage.hasMore);
                }
            }
        });
        // Custom filters show the cached page at once and ignore errors. Filters 0 and 1 show a
        // loading state until the callback switches to results, or on error calls showLoadingState
        // with the code.
        if (custom) {
            this.view.showPage(page.items, page.hasMore);
        } else {
            this.view.showLoading();
        }

    }

    @Override
    public int getItemCount() {
        return this.filterIndex;
    }

    @Override
    public List<Element2> getAttachments(Page binderPage) {
        return null;
    }

    @Override
    public void initialize(Void unused) {
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onSubscribeEvent(ActionResult event) {
        // Only events with code 233 end the loading indicator; other codes are ignored.
        if (event.getCode() == 233 && this.view != null) {
            this.view.hideLoading();
        }

    }
}
