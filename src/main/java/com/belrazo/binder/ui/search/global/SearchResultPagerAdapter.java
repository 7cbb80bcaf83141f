/*
 * Serves the prebuilt fragment list from setFragments as ViewPager pages; getItem returns the
 * stored instance instead of creating a new one. setFragments must be called before the adapter is
 * attached, because getCount reads the list. destroyItem and instantiateItem only delegate to
 * FragmentStatePagerAdapter.
 */
package com.belrazo.binder.ui.search.global;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.List;

class SearchResultPagerAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> fragments = null;

    public SearchResultPagerAdapter(@NonNull FragmentManager fm) {
        super(fm);
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        return super.instantiateItem(container, position);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * Keeps the caller's list instance and does not notify the pager.
     */
    public void setFragments(List<Fragment> newFragments) {
        fragments = newFragments;
    }
}
