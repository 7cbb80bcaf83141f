package com.belrazo.binder.ui.pageview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.parceler.Parcels;

import app.ui.BaseFragment3;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.binder.ui.pager.BinderPager;
import com.belrazo.binder.ui.pager.CorePagerAdapter;
import com.belrazo.binder.ui.pager.PagerParams;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.BinderPageVO;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;

/**
 * Base of the page viewers (PageViewFragment, and PagerActivity's page_view_container): holds the
 * binder being shown, the pager with its adapter, and finds the current page and its fragment.
 * Subclasses override the page, dialog and touch hooks and call up to them.
 */
public abstract class PageViewBase extends BaseFragment3<Object> implements View.OnClickListener {
    /** The binder whose pages are shown; the same object under the names the subclasses use. */
    protected BinderEntity binder;
    protected BinderEntity binderObject;
    protected BinderEntity currentBinder;
    protected BinderEntity binderEntity;
    /** The entity the viewer was opened on. */
    protected EntityBase feedEntity;
    protected boolean isOwnerMode;
    /** The pager of pages, under the names the subclasses use. */
    protected BinderPager pagerView;
    protected BinderPager pageViewPager;
    protected BinderPager pager;
    protected BinderPager viewPager;
    protected CorePagerAdapter pagerAdapter;
    /** Heights of the page container, read before a drag shadow is built. */
    protected int dragHeight;
    protected int dragAreaHeight;

    /** Sets the binder under each of its names. */
    protected void setBinder(BinderEntity entity) {
        binder = entity;
        binderObject = entity;
        currentBinder = entity;
        binderEntity = entity;
    }

    /**
     * The binder comes from the "binderId" argument (PagerActivity hands on its intent's extras),
     * the entity opened from the "entity" argument (a file's or a page's value object).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (binder == null && args != null && args.getString("binderId") != null) {
            setBinder(new BinderEntity(args.getString("binderId")));
        }
        Object entity = args != null && args.getParcelable("entity") != null ? Parcels.unwrap(args.getParcelable("entity")) : null;
        if (feedEntity == null && entity instanceof BinderFileVO) {
            feedEntity = ((BinderFileVO) entity).toBinderFile();
        } else if (feedEntity == null && entity instanceof BinderPageVO) {
            feedEntity = ((BinderPageVO) entity).toBinderPage();
        }
        super.onCreate(savedInstanceState);
        // The page indicator reads the adapter while the view is made, before setupPresenter runs.
        setupPresenter();
    }

    protected BinderEntity getBinderEntity() {
        return binder;
    }

    /** The layout this viewer inflates as its content. */
    protected abstract int getLayoutResId();

    @Override
    protected void initViews(Bundle savedInstanceState) {
        setContentLayout(getLayoutResId());
    }

    /** The pager shows the binder's pages through the adapter, starting at the entity opened, and reports the page on screen. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        BinderPager found = findPager(view);
        setPager(found);
        if (found != null && binder != null) {
            PagerParams params = new PagerParams();
            params.setBinder(binder);
            params.setPage(feedEntity);
            found.setTag(params);
            found.setAdapter(pagerAdapter);
            // The page shown first, and each page the pager moves to, is reported as selected.
            pagerAdapter.setPageChangeListener(() -> onPageSelected(found.getCurrentItem()));
        }
    }

    /** Sets the pager under each of its names. */
    protected void setPager(BinderPager binderPager) {
        pagerView = binderPager;
        pageViewPager = binderPager;
        pager = binderPager;
        viewPager = binderPager;
    }

    /** The first BinderPager in the view tree, or null. */
    private static BinderPager findPager(View view) {
        if (view instanceof BinderPager) {
            return (BinderPager) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                BinderPager found = findPager(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Makes the adapter over this fragment's child fragments; the subclass attaches it to the pager. */
    protected void setupPresenter() {
        if (pagerAdapter == null) {
            pagerAdapter = new CorePagerAdapter(getChildFragmentManager());
        }
    }

    /** Tells the pager that the view is ready. */
    protected void onViewReady() {
        if (pagerView != null) {
            pagerView.onViewReady();
        }
    }

    /** The fragment of the page on screen, or null when it is not a page. */
    protected PageFragment getPrimaryFragment() {
        if (pagerAdapter == null) {
            return null;
        }
        Fragment current = pagerAdapter.getCurrentFragment();
        return current instanceof PageFragment ? (PageFragment) current : null;
    }

    protected PageFragment getPageFragment() {
        return getPrimaryFragment();
    }

    protected PageFragment getPrimaryPage() {
        return getPrimaryFragment();
    }

    /** The entity of the page on screen, or null before the pager has pages. */
    protected EntityBase getCurrentPage() {
        if (pagerAdapter == null || pagerView == null || pagerAdapter.getCount() == 0) {
            return null;
        }
        return pagerAdapter.getPage(pagerView.getCurrentItem());
    }

    protected EntityBase getSelectedEntity() {
        return getCurrentPage();
    }

    protected EntityBase getCurrentPageEntity() {
        return getCurrentPage();
    }

    /** Position of the page among all pages, or -1 when it is not there. */
    protected int getPageIndex(EntityBase entity) {
        return pagerAdapter == null ? -1 : pagerAdapter.getPagePosition(entity);
    }

    protected PagerActivity getMainActivity() {
        return getActivity() instanceof PagerActivity ? (PagerActivity) getActivity() : null;
    }

    /** True when the press was used here; the activity then stays open. */
    public boolean handleBackPressed() {
        return false;
    }

    public void onBackKeyPressed() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    public void onDialogConfirmed(AlertDialogFragment dialog) {
    }

    public void onPageSelected(int position) {
    }

    public void onStateChanged(int state) {
    }

    public void onPageTouchEvent(MotionEvent event) {
    }

    public void onSingleTapConfirmed(MotionEvent e) {
    }

    @Override
    public void onClick(View v) {
    }

    /** Drag shadow of a field view, scaled to the page container's height. */
    protected static class DragShadow extends View.DragShadowBuilder {
        private final int height;
        private final float density;

        public DragShadow(View view, int height, Context context) {
            super(view);
            this.height = height;
            this.density = context.getResources().getDisplayMetrics().density;
        }

        @Override
        public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
            View view = getView();
            int w = Math.max(1, view.getWidth());
            int h = Math.max(1, view.getHeight());
            if (height > 0 && h > height) {
                w = w * height / h;
                h = height;
            }
            outShadowSize.set(w, h);
            outShadowTouchPoint.set(w / 2, h / 2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            View view = getView();
            if (view.getHeight() > 0 && height > 0 && view.getHeight() > height) {
                float scale = (float) height / view.getHeight();
                canvas.scale(scale, scale);
            }
            view.draw(canvas);
        }
    }
}
