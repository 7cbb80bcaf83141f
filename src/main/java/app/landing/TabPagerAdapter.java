/*
 * Feeds a ViewPager its pages from a TabConfig built in the constructor, handing count, titles and
 * fragment creation to it. FragmentStatePagerAdapter calls getItem only when no saved fragment
 * exists for a position. instantiateItem passes whichever fragment it settles on to the TabConfig
 * hook. getItemPosition returns POSITION_NONE, so notifyDataSetChanged makes the pager rebuild
 * every page.
 */
package app.landing;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.belrazo.mepsdk.internal.landing.HomeFabHelper;

import java.util.List;

public class TabPagerAdapter extends FragmentStatePagerAdapter {
    private final FragmentManager fragmentManager;
    private final Context context;
    private TabConfig tabs;

    /**
     * The tab layout is built here, before the pager first asks for the count.
     */
    public TabPagerAdapter(
            FragmentManager fm, Context context, boolean isLite, HomeFabHelper homeFabHelper) {
        super(fm);
        this.fragmentManager = fm;
        this.context = context;
        this.tabs = new TabConfig();
        this.tabs.setup(isLite, homeFabHelper);
    }

    @Override
    public int getCount() {
        return tabs.getCount();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.getPageTitle(context, position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);

        tabs.onFragmentInstantiated(fragment);

        return fragment;
    }

    @Override
    public Fragment getItem(int position) {
        return tabs.createFragment(position);
    }

    public TabConfig getTabs() {
        return tabs;
    }

    /**
     * Searches every fragment held by the manager, not just this adapter's pages, and returns the
     * first instance of the class or null.
     */
    public Fragment findFragment(Class<? extends Fragment> fragmentClass) {
        Fragment found = null;
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (fragmentClass.isInstance(fragment)) {
                found = fragment;
                break;
            }
        }
        return found;
    }

    public Class<? extends Fragment> getFragmentClass(int position) {
        return tabs.getFragmentClass(position);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
