/*
 * Shows service-request binders in two tabs, open and closed, with a search box, a sort sheet and
 * a create button. onCreate builds SearchPresenterImpl and registers it with its store;
 * onCreateView inflates the layout, themed when the fragment is embeddable; onViewCreated wires
 * tabs, button, sort, search and the list adapter, then attaches the presenter. Choosing a tab
 * sends its tag to the presenter, which answers through showBinders, while the adapter reports
 * count changes through onCountChanged. The sort order is a per-user preference integer written by
 * the sheet and followed by the adapter's re-sort. A per-user tip flag preference is carried
 * across recreation in the saved state and reset on destroy.
 */
package app.servicerequest;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.helpers.EditTextDecorator;
import com.belrazo.mepsdk.util2.PreferenceUtil;
import com.belrazo.util.Log;

import java.util.List;

import app.ApplicationDelegate;
import app.branding.OrgBranding;
import app.resources.ClientInternal;
import app.resources.ColorIds;
import app.resources.FeatureFlags;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.theme.ThemeColors;
import app.ui.BaseFragment3;

public class SearchFragment extends BaseFragment3<ShareView> implements BinderListView, SrListAdapter.OnCountChangedListener {

    /**
     * Tag for this fragment's debug logging.
     */
    public static final String logTag = "q";

    private SearchView searchView;

    private RecyclerView resultList;

    private TabLayout tabLayout;

    private View sortButton;

    private ExtendedFloatingActionButton createFab;

    private SrListAdapter resultAdapter;

    private void onSortClick(View view) {
        showSortDialog();
    }

    /**
     * The tags are the strings the presenter compares against, and the order matters: showBinders
     * labels tab 0 with the open count and tab 1 with the resolved count.
     */
    private void setupTabs() {
        tabLayout = rootView.findViewById(ViewIds.Yv);
        tabLayout.addTab(tabLayout.newTab().setTag("sr_status_open_tag"));
        tabLayout.addTab(tabLayout.newTab().setTag("sr_status_close_tag"));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The presenter exists from onCreate on; the guard covers a selection arriving
                // without one.
                if (presenter != null) {
                    presenter.onFileChosen((String) tab.getTag());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Returns false when there are no arguments or no flag; newInstance is what sets the flag.
     */
    private boolean isEmbeddable() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("embeddable_fragment", false);
    }

    /**
     * Focus is cleared first so the search box is not left focused behind the sheet.
     */
    private void showSortDialog() {
        if (searchView != null) {
            searchView.clearFocus();
        }
        BottomSheetDialog menu = new BottomSheetDialog(getContext());
        menu.setContentView(LayoutRes.cc);

        final LinearLayout descendingLayout = menu.findViewById(ViewIds.dn);
        final LinearLayout ascendingLayout = menu.findViewById(ViewIds.nn);

        TextView descendingText = menu.findViewById(ViewIds.cn);
        // The casts require the layout's row backgrounds to be GradientDrawable instances,
        // otherwise they throw ClassCastException.
        GradientDrawable descendingBackground = (GradientDrawable) descendingLayout.getBackground();
        TextView ascendingText = menu.findViewById(ViewIds.mn);
        GradientDrawable ascendingBackground = (GradientDrawable) ascendingLayout.getBackground();
        ImageView descendingImage = (AppCompatImageView) menu.findViewById(ViewIds.og);
        ImageView asencendingImage = (AppCompatImageView) menu.findViewById(ViewIds.Dh);

        // The key is the user key plus a suffix, so each user keeps an order; unset reads as 1.
        int descendingImageResource = (Integer) PreferenceUtil.getPreference(getContext(), MyProfileInteractorImpl.getInstance().getSettings().getUserKey() + "_sr_sort_type",
                1);
        // Values 1 and 3 select the upper row, with 3 rotating its arrow by 180 degrees; 2 selects
        // the lower row, and any other value, 4 included, selects the lower row with a rotated
        // arrow.
        if (descendingImageResource == 1) {
            //descedning selected and ascdning not selected
            descendingImage.setVisibility(View.VISIBLE);
            descendingImage.setContentDescription("descending");
            //set background for selected
            descendingBackground.setColor(ThemeColors.resolveColor(descendingImage, ColorIds.n));
            // Both row backgrounds get alpha 19 out of 255, so the fill colors stay faint.
            descendingBackground.setAlpha(19);
            //set text color
            descendingText.setTextColor(ThemeColors.resolveColor(descendingText, ColorIds.n));
            //ascending
            asencendingImage.setVisibility(View.INVISIBLE);
            //set background for unselected
            ascendingBackground.setColor(ThemeColors.resolveColor(asencendingImage, ColorIds.q));
            ascendingBackground.setAlpha(19);
            //set text color
            ascendingText.setTextColor(ThemeColors.resolveColor(ascendingText, ColorIds.i));
        } else if (descendingImageResource == 3) {
            //descedning selected and ascdning not selected
            descendingImage.setVisibility(View.VISIBLE);
            descendingImage.setContentDescription("ascending");
            descendingImage.setRotation(180);
            //set background for selected
            descendingBackground.setColor(ThemeColors.resolveColor(descendingImage, ColorIds.n));
            descendingBackground.setAlpha(19);
            //set text color
            descendingText.setTextColor(ThemeColors.resolveColor(descendingText, ColorIds.n));
            //ascending
            asencendingImage.setVisibility(View.INVISIBLE);
            //set background for unselected
            ascendingBackground.setColor(ThemeColors.resolveColor(asencendingImage, ColorIds.q));
            ascendingBackground.setAlpha(19);
            //set text color
            ascendingText.setTextColor(ThemeColors.resolveColor(ascendingText, ColorIds.i));
        } else if (descendingImageResource == 2) {
            //descedning not selected and ascdning selected
            descendingImage.setVisibility(View.INVISIBLE);
            //set background for unselected
            descendingBackground.setColor(ThemeColors.resolveColor(descendingImage, ColorIds.q));
            descendingBackground.setAlpha(19);
            //set text color
            descendingText.setTextColor(ThemeColors.resolveColor(descendingText, ColorIds.i));
            //ascending
            asencendingImage.setVisibility(View.VISIBLE);
            asencendingImage.setContentDescription("descending");
            //set background for selected
            ascendingBackground.setColor(ThemeColors.resolveColor(asencendingImage, ColorIds.n));
            ascendingBackground.setAlpha(19);
            //set text color
            ascendingText.setTextColor(ThemeColors.resolveColor(ascendingText, ColorIds.n));
        } else {
            //descedning not selected and ascdning selected
            descendingImage.setVisibility(View.INVISIBLE);
            //set background for unselected
            descendingBackground.setColor(ThemeColors.resolveColor(descendingImage, ColorIds.q));
            descendingBackground.setAlpha(19);
            //set text color
            descendingText.setTextColor(ThemeColors.resolveColor(descendingText, ColorIds.i));
            //ascending
            asencendingImage.setVisibility(View.VISIBLE);
            asencendingImage.setContentDescription("ascending");
            asencendingImage.setRotation(180);
            //set background for selected
            ascendingBackground.setColor(ThemeColors.resolveColor(asencendingImage, ColorIds.n));
            ascendingBackground.setAlpha(19);
            //set text color
            ascendingText.setTextColor(ThemeColors.resolveColor(ascendingText, ColorIds.n));
        }

        // The upper row switches between values 1 and 3, the lower row between 2 and 4.
        descendingLayout.setOnClickListener(view -> toggleSortDirection(menu, view));
        ascendingLayout.setOnClickListener(view -> toggleSortField(menu, view));

        menu.show();
    }

    /**
     * Anything but 1 becomes 1, so from 2 or 4 the first tap on the upper row picks 1 rather than
     * 3.
     */
    private void toggleSortDirection(BottomSheetDialog menu, View view) {
        if ((int) PreferenceUtil.getPreference(getContext(), MyProfileInteractorImpl.getInstance().getSettings().getUserKey() + "_sr_sort_type", 1) == 1) {
            PreferenceUtil.putPreference(getContext(), MyProfileInteractorImpl.getInstance().getSettings().getUserKey() + "_sr_sort_type", 3);
        } else {
            PreferenceUtil.putPreference(getContext(), MyProfileInteractorImpl.getInstance().getSettings().getUserKey() + "_sr_sort_type", 1);
        }
        // The preference is written before the adapter re-sorts, and the sheet closes after either
        // choice.
        if (resultAdapter != null) {
            resultAdapter.sortBinders();
        }
        menu.dismiss();
    }

    /**
     * Mirror of toggleSortDirection: 2 becomes 4, any other value becomes 2.
     */
    private void toggleSortField(BottomSheetDialog menu, View view) {
        if ((int) PreferenceUtil.getPreference(getContext(), MyProfileInteractorImpl.getInstance().getSettings().getUserKey() + "_sr_sort_type", 1) == 2) {
            PreferenceUtil.putPreference(getContext(), MyProfileInteractorImpl.getInstance().getSettings().getUserKey() + "_sr_sort_type", 4);
        } else {
            PreferenceUtil.putPreference(getContext(), MyProfileInteractorImpl.getInstance().getSettings().getUserKey() + "_sr_sort_type", 2);
        }
        if (resultAdapter != null) {
            resultAdapter.sortBinders();
        }
        menu.dismiss();
    }

    /**
     * Needs resultAdapter, which is created in onViewCreated.
     */
    private void search(String query, boolean isSearching) {
        resultAdapter.reloadList(query, isSearching);
    }

    /**
     * The flag stored here is read back by isEmbeddable when the view is built.
     */
    public static SearchFragment newInstance(boolean embeddable) {
        final Bundle arguments = new Bundle();
        arguments.putBoolean("embeddable_fragment", embeddable);

        SearchFragment f = new SearchFragment();
        f.setArguments(arguments);
        return f;
    }

    /**
     * Button visibility is decided once, when the view is created.
     */
    private void setupFab(final View view) {
        createFab = view.findViewById(ViewIds.Vv);
        final boolean canShowSR = ClientInternal.hasActiveSrChannels();
        Log.d(logTag, "onCreateOptionsMenu: canShowSR=" + canShowSR);
        if (canShowSR) {
            createFab.show();
        } else {
            createFab.hide();
        }
        createFab.setOnClickListener(this::openCreateScreen);
    }

    private void setupSearchListener(final View view) {
        // Submitting always searches; typing searches with isSearching true only for non-empty
        // text, so clearing the box ends search mode. Returning false leaves the SearchView's
        // default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query, true);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                search(newText, !TextUtils.isEmpty(newText));
                return false;
            }
        });
    }

    /**
     * Clears search focus, then starts the stack activity that hosts ComposeFragment.
     */
    private void openCreateScreen(View view) {
        if (searchView != null) {
            searchView.clearFocus();
        }
        UiUtils.startStackActivityWithArg(getContext(),
                Navigator.getActivityClass(8),
                ComposeFragment.class.getName(),
                null, ComposeFragment.TAG);
    }

    /**
     * Both labels are filled by formatting the count into string resources; the adapter is told
     * whether the open tab is selected and then redrawn in full.
     */
    @Override
    public void showBinders(List<UserBinder> binders, int openCount, int resolvedCount) {
        tabLayout.getTabAt(0).setText(String.format(ApplicationDelegate
                .getStringById(StringRes.uB), openCount));
        tabLayout.getTabAt(1).setText(String.format(ApplicationDelegate
                .getStringById(StringRes.Vx), resolvedCount));
        resultAdapter.setActive(tabLayout.getSelectedTabPosition() == 0);
        resultAdapter.setBinders(binders);
        resultAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Writes the saved flag back into preferences under the same per-user key that onDestroy
        // resets, so recreation keeps the value.
        if (savedInstanceState != null) {
            // Restore the tip flag saved by onSaveInstanceState.
            PreferenceUtil.putPreference(requireContext(),
                    MyProfileInteractorImpl.getInstance().getSettings().getUserKey() + "FIRST_TIME_CREATE_SR_TIP_FLAG ",
                    savedInstanceState.getBoolean("FIRST_TIME_CREATE_SR_TIP_FLAG ", false));
        }
        // Created and registered with its store here, once per fragment; attachView in
        // onViewCreated then loads data into the view.
        presenter = new SearchPresenterImpl();
        presenter.initialize(null);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {

        // Embeddable mode inflates through a context carrying the organisation theme, and the
        // search background is built from that same context.
        if (isEmbeddable()) {
            final int theme = OrgBranding.getInstance().getThemeRes(requireContext());
            Log.d(logTag, "onCreateView: themeRes={}, running in embeddable mode.", theme);
            final ContextThemeWrapper themedContext = new ContextThemeWrapper(requireContext(), theme);
            final LayoutInflater localInflater = inflater.cloneInContext(themedContext);
            rootView = localInflater.inflate(LayoutRes.h3, container, false);
            searchView = rootView.findViewById(ViewIds.dw);
            searchView.setBackground(AndroidUtils.createRoundedBackground(themedContext));
            if (FeatureFlags.isLegacyEditTextEnabled()) {
                new EditTextDecorator().decorate(searchView);
            }
        } else {
            //unthemed context
            rootView = inflater.inflate(LayoutRes.h3, container, false);
            searchView = rootView.findViewById(ViewIds.dw);
            searchView.setBackground(AndroidUtils.createRoundedBackground(requireContext()));

        }
        return rootView;
    }

    /**
     * onSaveInstanceState runs before this reset, so after recreation onCreate restores the saved
     * value, while a final destroy leaves the flag false.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Reset the tip flag when the fragment is destroyed.
        PreferenceUtil.putPreference(ApplicationDelegate.getContext(), MyProfileInteractorImpl.getInstance().getSettings().getUserKey() + "FIRST_TIME_CREATE_SR_TIP_FLAG ", false);

    }

    /**
     * Home finishes the host activity; the event still goes on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the current flag, defaulting to true when it was never written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //saving value of flag FIRST_TIME_CREATE_SR_TIP_FLAG into outState
        outState.putBoolean("FIRST_TIME_CREATE_SR_TIP_FLAG ", (Boolean) PreferenceUtil.getPreference(ApplicationDelegate.getContext(),
                MyProfileInteractorImpl.getInstance().getSettings().getUserKey() + "FIRST_TIME_CREATE_SR_TIP_FLAG ", true));

    }

    /**
     * Order matters: tabs and the adapter must exist before attachView, since its reload calls
     * showBinders right away.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupTabs();
        setupFab(view);
        sortButton = view.findViewById(ViewIds.ew);
        sortButton.setOnClickListener(this::onSortClick);
        setupSearchListener(view);

        resultList = rootView.findViewById(ViewIds.cw);
        resultList.setLayoutManager(new LinearLayoutManager(getContext()));
        resultAdapter = new SrListAdapter(getContext());
        resultAdapter.setListener(this);
        resultList.setAdapter(resultAdapter);

        // Triggers the presenter's reload, which fills the tab labels and the list.
        presenter.attachView(this);

    }

    /**
     * Updates only the label of the tab the count belongs to, with the same format strings as
     * showBinders.
     */
    @Override
    public void onCountChanged(int count, boolean isForOpenTab) {
        if (isForOpenTab) {
            tabLayout.getTabAt(0).setText(String.format(ApplicationDelegate
                    .getStringById(StringRes.uB), count));
        } else {
            tabLayout.getTabAt(1).setText(String.format(ApplicationDelegate
                    .getStringById(StringRes.Vx), count));
        }
    }

}
