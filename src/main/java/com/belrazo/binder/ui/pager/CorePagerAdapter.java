/*
 * A FragmentStatePagerAdapter over its own list of EntityBase that setPages replaces as a whole,
 * creating a PageFragment for each position. getItemPosition makes the pager rebuild any fragment
 * whose entity has moved or gone, and setPrimaryItem records the shown fragment and hands it the
 * PageControl. Position lookups compare entries with equals, and runAfterLoad defers work until a
 * non-empty list arrives.
 */
package com.belrazo.binder.ui.pager;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.ObjectRef;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.util.Log;

import pagecontrol.PageControl;

import java.util.ArrayList;
import java.util.List;

public class CorePagerAdapter extends FragmentStatePagerAdapter {
    private static final String TAG = CorePagerAdapter.class.getSimpleName();
    /**
     * Owned by the adapter; getAllPages returns this same list rather than a copy.
     */
    protected final List<EntityBase> pages = new ArrayList<>();
    /**
     * Handed to each fragment in getItem and in setPrimaryItem. setPrimaryItem calls it without a
     * null check when a web or location page becomes primary, so it must be set before that
     * happens.
     */
    protected PageControl pageEventListener;
    private Fragment currentFragment;
    private OnPageChangeListener pageChangeListener;

    public CorePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    public void setPages(List<EntityBase> pages) {
        Log.d(TAG, "reload allPages=" + pages);
        // A null list is ignored and the previous pages stay shown.
        if (pages == null) {
            Log.e(TAG, "reload(), no pages");
            return;
        }
        this.pages.clear();
        // Entries are copied into the owned list, so later changes to the caller's list do not
        // reach the adapter. notifyDataSetChanged then re-checks fragments through getItemPosition
        // and wakes observers such as the one in runAfterLoad.
        this.pages.addAll(pages);
        super.notifyDataSetChanged();
    }

    public void setPageChangeListener(OnPageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }

    public void setPageEventListener(PageControl pageControl) {
        this.pageEventListener = pageControl;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public int getItemPosition(Object object) {
        if (!(object instanceof PageFragment)) {
            return POSITION_NONE;
        }
        PageFragment fragment = (PageFragment) object;
        ObjectRef page = fragment.getEntity();
        if (page == null) {
            return POSITION_NONE;
        }

        // A fragment is kept only if its entity is still at the index it was created for. For
        // example, a fragment built for index 2 whose entity is now at index 3 returns
        // POSITION_NONE and is rebuilt.
        int position = pages.indexOf(page);
        int pos = fragment.getPosition();
        if (position == -1 || pos != position) {
            return POSITION_NONE;
        }
        return POSITION_UNCHANGED;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (object == null) {
            return;
        }
        Fragment fragment = (Fragment) object;
        // The pager calls this repeatedly for the same fragment; the work below runs only when the
        // primary fragment actually changes, and the old one loses its user-visible hint.
        if (!fragment.equals(currentFragment)) {
            if (currentFragment != null) {
                currentFragment.setUserVisibleHint(false);
            }
            fragment.setUserVisibleHint(true);
            currentFragment = fragment;
            if (fragment instanceof PageFragment) {
                PageFragment pageFragment = (PageFragment) fragment;
                pageFragment.attachPageControl(pageEventListener);
                if (pageFragment.isWebPage() || pageFragment.isLocationPage()) {
                    pageEventListener.onWebOrLocationPageShown();
                }
                ((PageFragment) currentFragment).setPrimaryPage(true);
            }
            if (pageChangeListener != null) {
                pageChangeListener.onPageChanged();
            }
        }
    }

    @Override
    public Fragment getItem(int position) {
        EntityBase page = getPage(position);
        if (page == null) {
            Log.e(TAG, "getItem(), no page at {}", position);
            // A position with no page gets an empty plain Fragment, so a caller that casts the
            // current fragment to PageFragment must not land on it.
            return new Fragment();
        }
        PageFragment fragment = PageFragment.newInstance(page, position);
        fragment.attachPageControl(this.pageEventListener);
        return fragment;
    }

    public EntityBase getPage(int position) {
        if (pages.size() > position && position >= 0) {
            return pages.get(position);
        }
        return null;
    }

    /**
     * Gives a 1-based index of a Page within its file, counted from the file's first page in the
     * list. For example, first page at index 4 and target at 6 gives i = 4, 5, 6, so the result is
     * 3. It returns -1 only for null, and 1 for a non-Page, a Page with no file, or a first page
     * missing from the list.
     */
    public int getRelativePagePosition(EntityBase p) {
        int position = 0;
        EntityBase page = p;

        if (page == null) {
            return -1;
        }

        if (page instanceof Page) {
            Document2 file = ((Page) page).getFile();
            if (file != null) {
                Page pp = file.getFirstPage();
                int idx = 0;
                synchronized (pages) {
                    idx = getPagePosition(pp);
                    if (idx != -1) {
                        for (int i = idx; i < pages.size(); i++) {
                            position++;
                            p = pages.get(i);
                            if (p != null && p.equals(page)) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        return position > 1 ? position : 1;
    }

    /**
     * Linear scan using equals, so the first equal entry wins; null or an absent page gives -1.
     */
    public int getPagePosition(EntityBase p) {
        Log.d(TAG, "getPagePosition page=" + p);
        EntityBase page = p;
        if (page == null) {
            return -1;
        }
        synchronized (pages) {
            for (int i = 0; i < pages.size(); ++i) {
                p = pages.get(i);
                if (p != null && p.equals(page)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public List<EntityBase> getAllPages() {
        return pages;
    }

    public interface OnPageChangeListener {
        void onPageChanged();
    }

    /**
     * Runs action at once when pages are loaded; otherwise the first time setPages brings some.
     */
    public void runAfterLoad(final Runnable action) {
        if (!pages.isEmpty()) {
            action.run();
            return;
        }
        registerDataSetObserver(new android.database.DataSetObserver() {
            @Override
            public void onChanged() {
                if (!pages.isEmpty()) {
                    // The observer removes itself before running the action, so the action runs at
                    // most once.
                    unregisterDataSetObserver(this);
                    action.run();
                }
            }
        });
    }
}
