/*
 * A ViewPager that shows a flat list of pages rebuilt from each presenter reload, with every
 * Document2 replaced by its own Pages, and that tries to stay on the same page across reloads.
 * Reload results go through setListItems into the CorePagerAdapter, and then the
 * PagerView.Listener is told the current position or that the list is empty. The presenter is
 * created during construction, initialized and attached in onAttachedToWindow, and released in
 * onDetachedFromWindow. Touch interception decides whether a gesture becomes a page swipe, and
 * EventBus payloads are passed to the PageContainerListener while the view is attached.
 */
package com.belrazo.binder.ui.pager;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.ViewPager;

import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.util.Log;

import app.payload.TaggedPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BinderPager extends ViewPager implements PagerView {
    private static final String TAG = BinderPager.class.getSimpleName();
    protected PagerPresenter presenter;
    private PagerView.Listener pagerListener;
    private PageContainerListener containerListener;
    /**
     * Set to true by setCurrentItem(int) and setCurrentItemImmediately, set to false by
     * markUserChange on each ACTION_DOWN, and set to the caller's flag by setCurrentItem(int,
     * boolean).
     */
    private boolean programmaticChange = true;

    /**
     * Pixel bounds of the two edge strips, set in initTouchEdge: an ACTION_DOWN with x below
     * leftEdge or above rightEdge is intercepted straight away.
     */
    private int leftEdge;
    private int rightEdge = 0;

    /**
     * Position of the last ACTION_DOWN seen by onInterceptTouchEvent, reset to 0,0 on ACTION_UP;
     * the MOVE branch measures horizontal drag from it.
     */
    private Point touchDownPoint = new Point();

    /**
     * When false, onInterceptTouchEvent returns false before any other check, so the pager never
     * takes a touch from its children.
     */
    private boolean pageSwitchEnabled = true;

    public BinderPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init runs inside the constructor, so the edge bounds and a presenter exist before the
        // view is first attached.
        init(context);
    }

    /**
     * True only for a Page of type 20 or 60 at the current position. A touch in the edge
     * strip is then not intercepted.
     */
    private boolean isCurrentPageLoading() {
        CorePagerAdapter adapter = (CorePagerAdapter) this.getAdapter();
        int position = super.getCurrentItem();
        if (adapter != null) {
            EntityBase page = adapter.getPage(position);
            if (page != null && isPageType20Or60(page)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public <T> void showItems(List<T> items) {
        // Only the first item is looked at; it is reported through onFileSelected if it is a
        // Document2, and anything else is ignored.
        if (items == null || items.isEmpty()) {
            return;
        }

        T item = items.get(0);
        if (pagerListener != null) {
            if (item instanceof Document2) {
                pagerListener.onFileSelected((Document2) item);
            }
        }
    }

    @Override
    public void setCurrentItem(int position, boolean setBySystem) {
        Log.d(TAG, "setCurrentItem position=" + position + " changedByCode=" + setBySystem);
        // The flag is stored before the move, which uses ViewPager's default smooth scroll.
        this.programmaticChange = setBySystem;
        super.setCurrentItem(position);
    }

    public void setPrimaryFragmentUserVisible(boolean visible) {
        getPrimaryFragment().setContentAlpha(visible);
    }

    protected int dpToPx(Context ctx, float dp) {
        float density = ctx.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel by adding 0.5 before truncating, e.g. 25dp at density 2.75
        // gives 68.75 + 0.5 = 69.25, which becomes 69px.
        return (int) (dp * density + 0.5f);
    }

    public void refreshPresenter() {
        if (presenter != null) {
            presenter.refresh();
        }
    }

    @Override
    public <T> void setItems(List<T> items) {
        // The given list is ignored; the pages come from a fresh presenter reload that tries to
        // keep the current page.
        reloadPages(true);
    }

    protected int getDensityDpi(Context context) {
        if (null == context) {
            // A null context gives 0 instead of a density.
            return 0;
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.densityDpi;
    }

    protected int getScreenWidthDp(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        // Divides the pixel width by densityDpi/160, e.g. 1080px at 480dpi gives 1080 / 3 = 360dp.
        return (int) (screenWidth / (getDensityDpi(context) / 160f));
    }

    protected PageFragment getPrimaryFragment() {
        Log.v(TAG, "getPrimaryFragment ");
        // Null when there is no adapter or when the adapter has not set a primary fragment yet.
        CorePagerAdapter adapter = (CorePagerAdapter) this.getAdapter();
        if(adapter != null) {
            return (PageFragment) adapter.getCurrentFragment();
        }
        return null;
    }

    public void refreshPages() {
        reloadPages(false);
    }

    protected boolean isReloadBlocked() {
        // Hook for subclasses; with this base version showTodoItems always reloads.
        return false;
    }

    protected void reloadPages(boolean keepPage) {

        if (presenter != null) {
            // Captured before the asynchronous reload so the callback can find the same page in
            // the new list.
            EntityBase currentPage =
                    ((CorePagerAdapter) this.getAdapter()).getPage(this.getCurrentItem());

            presenter.reload(new Callback<List<EntityBase>>() {
                @Override
                public void onError(int errorCode, String message) {
                    if (pagerListener != null) {
                        // Only this exact code and message pair asks the listener; the returned
                        // value is not used here.
                        if (errorCode == 400 && "item object not found".equals(message)) {
                            pagerListener.canLoadMore();
                        }
                    }
                    Log.e(TAG, "reload(), errorCode={}, message={}", errorCode, message);
                }

                @Override
                public void onSuccess(List<EntityBase> items) {
                    // Flattens the result: a Document2 with pages adds all of them in order, a
                    // Document2 with a null or empty page list stays as a single entry, and other
                    // entities pass through unchanged. For example, [DocA with 3 pages, DocB with
                    // none, PageX] gives 5 entries.
                    List<EntityBase> pages = new ArrayList<>();
                    for (EntityBase entityBase : items) {
                        if (entityBase instanceof Document2) {
                            Log.d(TAG, "reload is file : " + entityBase);
                            Document2 file = (Document2) entityBase;
                            List<Page> filePages = file.getPages();
                            if (filePages == null || filePages.isEmpty()) {
                                pages.add(entityBase);
                                continue;
                            }

                            Log.d(TAG, "reload is file : pages = " + filePages);
                            pages.addAll(file.getPages());
                        } else {
                            Log.d(TAG, "reload is page : " + entityBase);
                            pages.add(entityBase);
                        }
                    }
                    Log.d(TAG, "reload 1 is page size : " + pages.size());
                    // The adapter must hold the new list before the position lookups below,
                    // because getPagePosition searches the adapter.
                    setListItems(pages);
                    boolean canLoadMore = false;
                    boolean currentPageMatched = false;
                    // The old page counts as still present if the new list holds the same instance
                    // or the same id. A Page also matches through its file appearing as a
                    // Document2 entry, and a Document2 matches any Page whose file is it by
                    // instance or id.
                    if (keepPage && currentPage != null) {
                        if (currentPage instanceof Page) {
                            for (EntityBase p : pages) {
                                if (p instanceof Page) {
                                    if (p == currentPage || p.getId().equals(currentPage.getId())) {
                                        currentPageMatched = true;
                                        break;
                                    }
                                } else if (p instanceof Document2) {
                                    EntityBase f = ((Page) currentPage).getFile();
                                    if (f != null && (p == f || p.getId().equals(f.getId()))) {
                                        currentPageMatched = true;
                                        break;
                                    }
                                }
                            }
                        } else if (currentPage instanceof Document2) {
                            for (EntityBase p : pages) {
                                if (p instanceof Document2) {
                                    if (p == currentPage || p.getId().equals(currentPage.getId())) {
                                        currentPageMatched = true;
                                        break;
                                    }
                                } else if (p instanceof Page) {
                                    EntityBase f = ((Page) p).getFile();
                                    if (f != null
                                            && (currentPage == f || currentPage.getId().equals(f.getId()))) {
                                        currentPageMatched = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // The previous page is gone; the listener may take over from here.
                    if (keepPage && currentPage != null && !currentPageMatched) {
                        if (pagerListener != null) {
                            // If the listener reports that more can be loaded, the callback stops
                            // here: the position is not restored and neither onPageChanged nor
                            // onEmpty is sent.
                            canLoadMore = pagerListener.canLoadMore();
                        }
                        if (canLoadMore) {
                            return;
                        }
                    }

                    if (currentPage != null) {
                        // A Document2 that had pages is no longer in the list as itself, so the
                        // lookup falls back to its first page.
                        int pos = ((CorePagerAdapter) getAdapter()).getPagePosition(currentPage);
                        if (pos == -1 && currentPage instanceof Document2) {
                            Page fpage = ((Document2) currentPage).getFirstPage();
                            if (fpage != null) {
                                pos =
                                        ((CorePagerAdapter) getAdapter())
                                                .getPagePosition(fpage);
                            }
                        }
                        if (pos != -1) {
                            // Calls ViewPager's two-argument method directly, skipping this
                            // class's override: the jump has no animation and programmaticChange
                            // is left unchanged.
                            BinderPager.super.setCurrentItem(pos, false);
                        }
                    }

                    if (pagerListener != null) {
                        // An empty result sends onEmpty only when the page was not being kept or
                        // when there was a previous page, so an empty keepPage reload with no
                        // previous page sends nothing.
                        if (!pages.isEmpty()) {
                            pagerListener.onPageChanged(getCurrentItem());
                        } else if (!keepPage || currentPage != null) {
                            pagerListener.onEmpty();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void hideProgress() {
        // nothing to do
    }

    protected void init(Context ctx) {
        Log.d(TAG, "init(context) ");
        // Edge strips are computed before the presenter is created; neither step depends on the
        // other.
        initTouchEdge(ctx);
        createPresenter();
    }

    protected void createPresenter() {
        presenter = new CorePagerPresenterImpl();
    }

    protected void initTouchEdge(Context ctx) {
        // The width is converted to dp and then back to px, and each strip is 25dp wide. At
        // density 3 on a 1080px screen this gives leftEdge 75 and rightEdge 1005.
        int screenWidth = dpToPx(ctx, getScreenWidthDp(ctx));
        leftEdge = dpToPx(ctx, 25f);
        rightEdge = screenWidth - leftEdge;
        Log.d(TAG, "initTouchEdge(), mLeftEdge={}px, mRightEdge={}px, screenWidth={}px",
                leftEdge, rightEdge, screenWidth);

    }

    protected boolean isPageType20Or60(EntityBase page) {
        // A null or non-Page entity never matches, because instanceof is false for it.
        if (page instanceof Page) {
            Page bPage = (Page) page;
            int type = bPage.getPageType();
            return type == 20 || type == 60;
        }
        return false;
    }

    protected boolean isPageType90(EntityBase page) {
        if (page instanceof Page) {
            Page bPage = (Page) page;
            int type = bPage.getPageType();
            return type == 90;
        }
        return false;
    }

    @Override
    public <T> void showTodoItems(List<T> items) {
        if (!isReloadBlocked()) {
            reloadPages(false);
        }
    }

    protected boolean canSwipe() {
        // Used only by the MOVE branch of onInterceptTouchEvent. Pages of type 20, 60 or 90 block
        // the swipe; otherwise the result is the inverse of the fragment's isPageSelectable, and
        // it is true when there is no adapter or fragment.
        CorePagerAdapter adapter = (CorePagerAdapter) this.getAdapter();
        int position = super.getCurrentItem();
        if (adapter != null) {
            EntityBase page = adapter.getPage(position);
            if (isPageType20Or60(page)) {
                return false;
            }
            if (isPageType90(page)) {
                return false;
            }

            PageFragment fragment = (PageFragment) adapter.getCurrentFragment();
            if (fragment != null) {
                return !fragment.isPageSelectable();
            }
        }
        return true;
    }

    @Override
    public void refresh() {
        reloadPages(false);
    }

    @Override
    public void selectPage(EntityBase page) {
        Log.d(TAG, "jumpTo page=" + page);
        CorePagerAdapter adapter = (CorePagerAdapter) this.getAdapter();
        if (adapter != null) {
            int position = adapter.getPagePosition(page);
            // A page that is not found falls back to the first position instead of leaving the
            // pager where it is.
            if (position == -1) {
                position = 0;
            }
            setCurrentItem(position, true);

            if (position == 0) {
                // Position 0 is reported to the listener directly.
                if (pagerListener != null) {
                    pagerListener.onPageChanged(0);
                }
            }
        }
    }

    public void attachPresenter() {
        if (presenter != null) {
            Object tag = getTag();
            // initialize runs only when the view's tag is a PagerParams; attachView runs either
            // way.
            if (tag instanceof PagerParams) {
                presenter.initialize((PagerParams) tag);
            }
            presenter.attachView(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A previous detach set the presenter to null, so it is recreated here before being
        // attached again; EventBus registration is undone in onDetachedFromWindow.
        if (presenter == null) {
            createPresenter();
        }
        attachPresenter();
        registerEventBus();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen width changes with orientation, so the right strip bound must be recomputed.
        initTouchEdge(getContext());
    }

    @Override
    protected void onDetachedFromWindow() {
        // The presenter is released here. Until this view is attached again it has no presenter,
        // and reloads do nothing.
        if (presenter != null) {
            presenter.detach();
            presenter.release();
            presenter = null;
        }
        unregisterEventBus();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The checks run in order: no primary fragment, then a disabled, locked or selectable
        // page, each stops interception before any touch position is recorded.
        if (getPrimaryFragment() == null) {
            return false;
        }

        if (!pageSwitchEnabled || getPrimaryFragment().isPageLocked()
                || getPrimaryFragment().isPageSelectable()) {
            return false;
        }

        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            markUserChange();
            touchDownPoint.x = (int) ev.getX();
            touchDownPoint.y = (int) ev.getY();
            // Inside an edge strip the gesture is taken at once unless the current page is of type
            // 20 or 60.
            if (touchDownPoint.x < leftEdge || touchDownPoint.x > rightEdge) {
                return !isCurrentPageLoading();
            }
        }

        if (ev.getAction() == MotionEvent.ACTION_UP) {
            touchDownPoint.x = 0;
            touchDownPoint.y = 0;
        }

        // With one pointer on a swipeable page, the gesture is taken once the horizontal drag
        // reaches the touch slop, e.g. slop 24px, down at x=300 and moved to x=276 gives 24, so it
        // is intercepted.
        if (ev.getAction() == MotionEvent.ACTION_MOVE && canSwipe()
                && ev.getPointerCount() == 1) {
            int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            Point mPoint = new Point();
            mPoint.x = (int) ev.getX();
            mPoint.y = (int) ev.getY();
            int dragedDistance = Math.abs(mPoint.x - touchDownPoint.x);
            return dragedDistance >= touchSlop;
        }

        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException ex) {
            Log.w(TAG, "", ev);
        }
        return false;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeEvent(TaggedPayload tagged) {
        // Tag 501 carries a MotionEvent for a tap, 502 a Map with "url" and "fileName" strings,
        // 503 a String message, and 504 a MotionEvent for a gesture. Other tags are ignored, and
        // nothing is forwarded while no container listener is set. An extra of another type fails
        // its cast with ClassCastException.
        switch (tagged.getTag()) {
            case 501:
                if (containerListener != null) {
                    containerListener.onSingleTapConfirmed((MotionEvent) tagged.extra);
                }
                break;
            case 502:
                if (containerListener != null) {
                    Map o = (Map) tagged.extra;
                    containerListener.onLinkClicked((String) o.get("url"), (String) o.get("fileName"));
                }
                break;
            case 503:
                if (containerListener != null) {
                    containerListener.onPageMessage((String) tagged.extra);
                }
                break;
            case 504:
                if (containerListener != null) {
                    containerListener.onGestureEvent((MotionEvent) tagged.extra);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getAdapter() != null && getAdapter().getCount() == 0) {
            ev.getAction();
        }

        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException ex) {
            Log.w(TAG, "", ev);
        }
        return true;
    }

    public void markUserChange() {
        programmaticChange = false;
    }

    @Override
    public void onViewReady() {

    }

    @Override
    public void setCurrentItem(int position) {
        Log.d(TAG, "setCurrentItem position=" + position);
        super.setCurrentItem(position);

        // The flag is set after the smooth move has started, unlike the two-argument override,
        // which sets it before.
        this.programmaticChange = true;
    }

    public void setCurrentItemImmediately(int position) {
        Log.d(TAG, "setCurrentItem position=" + position);
        // Moves without animation, then marks the change as programmatic.
        super.setCurrentItem(position, false);

        this.programmaticChange = true;
    }

    @Override
    public void setListItems(List<EntityBase> pages) {
        Log.d(TAG, "setListItems pages=" + pages);
        // The listener is told first, so during onPagesLoaded the adapter still holds the previous
        // list.
        if (pagerListener != null) {
            pagerListener.onPagesLoaded(pages);
        }
        CorePagerAdapter adapter = (CorePagerAdapter) this.getAdapter();
        if (adapter != null) {
            adapter.setPages(pages);
        }
    }

    public void setOnCorePagerListener(PagerView.Listener listener) {
        this.pagerListener = listener;
    }

    public void setOnPageContainerListener(PageContainerListener listener) {
        this.containerListener = listener;
    }

    public void setPageSwitchEnabled(boolean pageSwitchEnabled) {
        this.pageSwitchEnabled = pageSwitchEnabled;
    }

    protected void registerEventBus() {
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    protected void unregisterEventBus() {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    public interface PageContainerListener {
        void onSingleTapConfirmed(MotionEvent e);

        void onLinkClicked(String url, String fileName);

        void onPageMessage(String msg);

        void onGestureEvent(MotionEvent e);
    }
}
