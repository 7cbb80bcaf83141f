/*
 * Hosts the result pages of a global search as a tab strip over a ViewPager, with one
 * GlobalSearchFragment2 per search type key. setFragmentManager and setFromBinderSearch must be
 * called before setupTabs. setupTabs builds the fragments and tabKeys in the same order, so index
 * i in one matches page i and tab i. Every method that loops over fragments needs setupTabs first,
 * because fragments is null until then. search sends a query to every page, and each page reports
 * back through onResultsUpdated and onActionClicked, which rewrite tab titles or refresh all
 * pages.
 */
package com.belrazo.binder.ui.search.global;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;

import java.util.ArrayList;
import java.util.List;

import app.feed.CoreManager;
import app.feature.MeetFeatureConfig;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;

public class GlobalSearchResultLayout extends ConstraintLayout implements
        GlobalSearchFragment2.SearchListener {

    private Context context;

    private TabLayout tabLayout;
    /**
     * Search type keys in page order; indexOf on this list maps a key to its tab and page
     * position.
     */
    private List<String> tabKeys = new ArrayList<>();
    private ViewPager viewPager;
    private List<Fragment> fragments;
    SearchResultPagerAdapter pagerAdapter;
    /**
     * Null means no binder restriction. When it is set, setupTabs leaves some tabs out.
     */
    private BinderEntity binderSearch;

    private FragmentManager fragmentManager;

    public GlobalSearchResultLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        initViews(context);
    }

    private void initViews(@NonNull Context context) {
        View rootView = LayoutInflater.from(context).inflate(LayoutRes.global_search_result, this);
        tabLayout = rootView.findViewById(ViewIds.tab_layout);
        viewPager = rootView.findViewById(ViewIds.view_pager);
    }

    /**
     * Actions are hidden whenever the sync manager hides action entries. Otherwise they show when
     * there is no binder, or with a binder only when isAcd() is false and audio is enabled. This
     * is the same rule that SearchTypeAdapter.populateTypes applies to the actions item.
     */
    private boolean canShowActions() {
        if (CoreManager.getInstance().getUserManager().getSyncManager().isHideActionEntries()) {
            return false;
        }
        return binderSearch == null || (!binderSearch.isAcd() &&
                MeetFeatureConfig.isAudioEnabled());
    }

    /**
     * Meetings need the meet feature and no binder.
     */
    private boolean canShowMeetings() {
        return MeetFeatureConfig.isMeetEnabled() && binderSearch == null;
    }

    /**
     * Every page gets the same query and filters and runs its own search for its type.
     */
    public void search(String query, List<String> filters, List<String> paymentTypes,
                       GlobalSearchInteractor.DateRange types, boolean showActiveBinders) {

        for (Fragment fragment : fragments) {
            ((GlobalSearchFragment2) fragment).search(query, filters, paymentTypes, types,
                    showActiveBinders);
        }
    }

    /**
     * The workspace page is judged only by its own count and is selected only when that count is
     * above zero; every other page gets hasAction and totalAction. Example: (true, 3, 0) gives
     * (true, 3) to the other pages and (false, 0) to the workspace page.
     */
    public void updateCounts(boolean hasAction, int totalAction, int totalWorkspace) {
        for (Fragment fragment : fragments) {
            String tag = fragment.getArguments().getString("type");
            if ("search_type_workspace".equals(tag)) {
                ((GlobalSearchFragment2) fragment)
                        .updateSelection(totalWorkspace > 0, totalWorkspace);
            } else {
                ((GlobalSearchFragment2) fragment).updateSelection(hasAction, totalAction);
            }
        }
    }

    /**
     * Messages is always kept. Files is kept without a binder or with audio permission, actions
     * and meetings follow their checks, and workspace is kept only without a binder. Example: a
     * binder with audio permission, isAcd() false, audio enabled and actions not hidden gives
     * messages, files and actions.
     */
    public void setupTabs() {
        pagerAdapter = new SearchResultPagerAdapter(fragmentManager);
        fragments = new ArrayList<>();
        tabKeys.clear();
        fragments.add(
                GlobalSearchFragment2.newInstance("search_type_message"));
        tabKeys.add("search_type_message");
        boolean hasBinder = binderSearch != null;
        if (!hasBinder || MeetFeatureConfig.hasAudioPermission()) {
            fragments.add(
                    GlobalSearchFragment2.newInstance("search_type_files"));
            tabKeys.add("search_type_files");
        }
        if (canShowActions()) {
            fragments.add(
                    GlobalSearchFragment2.newInstance("search_type_actions"));
            tabKeys.add("search_type_actions");
        }
        if (canShowMeetings()) {
            fragments.add(
                    GlobalSearchFragment2.newInstance("search_type_meetings"));
            tabKeys.add("search_type_meetings");
        }
        if (!hasBinder) {
            fragments.add(
                    GlobalSearchFragment2.newInstance("search_type_workspace"));
            tabKeys.add("search_type_workspace");
        }

        // Pages report back to this layout, so their results and actions update the tab titles
        // here.
        for (Fragment fragment : fragments) {
            ((GlobalSearchFragment2) fragment).setListener(this);
        }
        pagerAdapter.setFragments(fragments);
        viewPager.setAdapter(pagerAdapter);
        // A limit equal to the page count keeps every page's fragment alive instead of destroying
        // it when it is off screen.
        viewPager.setOffscreenPageLimit(fragments.size());
        // setupWithViewPager creates one tab per page in adapter order, so tab i lines up with
        // tabKeys entry i.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Each tab gets a custom view whose title ends in "(-)" until its page reports a count.
        for (int i = 0; i < tabLayout.getTabCount(); ++i) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            View view = LayoutInflater.from(getContext())
                    .inflate(LayoutRes.search_tab_item, null);
            TextView textView = view.findViewById(ViewIds.tab_title);

            String key = tabKeys.get(i);
            if (key.equals("search_type_message")) {
                textView.setText(getResources().getString(StringRes.messages) + "(-)");
            } else if (key.equals("search_type_files")) {
                textView.setText(getResources().getString(StringRes.files) + "(-)");
            } else if (key.equals("search_type_actions")) {
                textView.setText(getResources().getString(StringRes.actions) + "(-)");
            } else if (key.equals("search_type_meetings")) {
                textView.setText(getResources().getString(StringRes.meetings) + "(-)");
            } else if (key.equals("search_type_workspace")) {
                textView.setText(getResources().getString(StringRes.workspaces) + "(-)");
            }

            tab.setCustomView(view);
        }
    }

    /**
     * Example suffixes: hide gives "(-)", size 7 gives "(7)", 20 gives "(20)" and 21 gives
     * "(20+)". A type with no tab returns before anything is changed.
     */
    @Override
    public void onResultsUpdated(String type, int size, boolean hide) {
        String append = "";
        if (hide) {
            append = "(-)";
        } else if (size > 20) {
            append = "(20+)";
        } else {
            append = "(" + size + ")";
        }
        int pos = tabKeys.indexOf(type);
        if (pos == -1) {
            return;
        }
        TabLayout.Tab tab = tabLayout.getTabAt(pos);
        // Reads the title view from the custom view that setupTabs set on this tab.
        TextView txt = tab.getCustomView().findViewById(ViewIds.tab_title);
        if (txt == null) {
            return;
        }
        String title;
        switch (type) {
            case "search_type_message":
                title = getResources().getString(StringRes.messages);
                break;
            case "search_type_files":
                title = getResources().getString(StringRes.files);
                break;
            case "search_type_actions":
                title = getResources().getString(StringRes.actions);
                break;
            case "search_type_meetings":
                title = getResources().getString(StringRes.meetings);
                break;
            case "search_type_workspace":
                title = getResources().getString(StringRes.workspaces);
                break;
            default:
                return;
        }
        txt.setText(title + append);
    }

    /**
     * Refreshes every page, not only the one that raised the action.
     */
    @Override
    public void onActionClicked() {
        for (Fragment fragment : fragments) {
            ((GlobalSearchFragment2) fragment).refresh();
        }
    }

    public void setFragmentManager(FragmentManager fm) {
        this.fragmentManager = fm;
    }

    public void setFromBinderSearch(BinderEntity binder) {
        this.binderSearch = binder;
    }

    /**
     * Must follow setupTabs; each page gets the same listener.
     */
    public void setOnEmptyClickListener(View.OnClickListener listener) {
        for (Fragment fragment : fragments) {
            ((GlobalSearchFragment2) fragment).setButtonClickListener(listener);
        }
    }

    public void setOnFilterClickListener(View.OnClickListener listener) {
        for (Fragment fragment : fragments) {
            ((GlobalSearchFragment2) fragment).setAdapterClickListener(listener);
        }
    }

    /**
     * The position comes from tabKeys, so a key that is not among the tabs gives -1.
     */
    public void setSelectPos(String type) {
        int pos = tabKeys.indexOf(type);
        viewPager.setCurrentItem(pos);
    }
}
