package com.belrazo.binder.ui.search.global;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.c0_2;

import java.util.List;

/**
 * Pages come from the list passed to setFragments. That list starts null, so set it before the
 * pager asks for any page or count.
 */
class SearchResultPagerAdapter extends c0_2 {

    private List<Fragment> fragments = null;

    public SearchResultPagerAdapter(@NonNull FragmentManager fm) {
        super(fm);
    }

    @Override
    public void a(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.a(container, position, object);
    }

    @Override
    public int d() {
        return fragments.size();
    }

    @NonNull
    @Override
    public Object i(@NonNull ViewGroup container, int position) {
        return super.i(container, position);
    }

    @NonNull
    @Override
    public Fragment v(int position) {
        return fragments.get(position);
    }

    public void setFragments(List<Fragment> newFragments) {
        fragments = newFragments;
    }
}
