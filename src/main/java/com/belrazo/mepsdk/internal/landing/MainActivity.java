package com.belrazo.mepsdk.internal.landing;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.timeline.TimelineFragment;

import app.landing.TabPagerAdapter;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.ui.BaseActivity;

/**
 * The SDK's main window when the dashboard is off: the tabs TabConfig lays out (timeline,
 * overview, calendar or contacts, settings) in a pager, with the current tab's title in the
 * toolbar.
 */
public class MainActivity extends BaseActivity {
    private static final String TAG = "MainActivity";

    private Toolbar toolbar;
    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;
    private View filterHeader;

    public static Intent createStartIntent(Context context) {
        Intent intent = new Intent(context, Navigator.resolveActivityClass(MainActivity.class));
        // An application context has no task to start the activity in.
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.mep_activity_main);
        toolbar = findViewById(ViewIds.main_toolbar);
        setSupportActionBar(toolbar);
        viewPager = findViewById(ViewIds.main_view_pager);
        // The tab layout only needs the helper's saved tab states, so no FAB views are bound.
        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), this, false, new HomeFabHelper(this, null));
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabs = findViewById(ViewIds.main_tabs);
        tabs.setupWithViewPager(viewPager);
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            int icon = pagerAdapter.getTabs().getIconResId(i);
            if (tab != null && icon != 0) {
                tab.setIcon(icon);
            }
        }
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showTitle(position);
            }
        });
        toolbar.setTitle(pagerAdapter.getTabs().getTitle(this, viewPager.getCurrentItem()));
        // The pager adds its fragments on its first layout.
        viewPager.post(() -> showTitle(viewPager.getCurrentItem()));
    }

    /**
     * The timeline's tab shows the timeline's filter header (TimelineFragment.createView) in the
     * toolbar; the other tabs show their title.
     */
    private void showTitle(int position) {
        Fragment timeline = pagerAdapter.getFragmentClass(position) == TimelineFragment.class
                ? pagerAdapter.findFragment(TimelineFragment.class) : null;
        if (filterHeader != null) {
            filterHeader.setVisibility(timeline != null ? View.VISIBLE : View.GONE);
        }
        if (timeline != null) {
            toolbar.setTitle(null);
            if (filterHeader == null) {
                filterHeader = ((TimelineFragment) timeline).createView(this);
                toolbar.addView(filterHeader);
            }
        } else {
            toolbar.setTitle(pagerAdapter.getTabs().getTitle(this, position));
        }
    }

    /** A tab's fragment sets the toolbar title only while its tab is the one shown. */
    public void setTitleIfCurrent(String title, Class<? extends Fragment> fragmentClass) {
        if (pagerAdapter != null && pagerAdapter.getFragmentClass(viewPager.getCurrentItem()) == fragmentClass) {
            toolbar.setTitle(title);
        }
    }
}
