/*
 * Shows the user's binders in a searchable, paged list and hands the chosen binder to the next
 * screen. onCreate builds the adapter and a BinderListPresenter. onViewCreated initializes the
 * presenter from the fragment arguments and attaches this fragment as its view; the presenter then
 * drives the list through setListItems, setHasMore and the progress calls. The fields hasMore and
 * searching are shared by the search menu, the scroll listener and setListItems, and together they
 * decide whether reaching the end loads another page and of which kind. Selecting a binder the
 * user may edit wraps it into the arguments and opens a folder picker or a file picker.
 */
package app.binder.list2;

import app.base.Page;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.helpers.MepUiUtil;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.ImageRecycler;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.List;

import app.flags.FlagManager;
import app.binder.list.SelectFolderFragment;
import app.theme.ThemeColors;
import ui.WidgetIds;
import filepicker.FilePickerFragment;
import app.resources.ChatFeature;
import app.resources.ColorIds;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringRes;
import app.resources.ViewIds;

public class SelectBinderFragment extends Page<SelectBinderPresenter> implements BinderListView {

    protected BinderAdapter adapter;
    private SearchView searchView;
    private MaterialToolbar toolbar;
    private String sourceBoardId = null;
    private UserBinder binderFromArgs = null;
    private CircularProgressIndicator progressIndicator;
    private View footerView;
    /**
     * Read from the show_flow_conversation argument, default true, and passed to the presenter.
     */
    private boolean showFlowConversation = true;
    /**
     * Set by the presenter through setHasMore. While it is true, reaching the end of the list
     * requests another page and setListItems shows the loading footer.
     */
    private boolean hasMore = false;
    private boolean searching = false; /* searching or not */

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        sourceBoardId = getSourceBoardId();
        binderFromArgs = getBinderFromArgs();
        if (getArguments() != null) {
            showFlowConversation = getArguments().getBoolean("show_flow_conversation", true);
        }
        // This anonymous subclass supplies the row layout and binding that the base adapter leaves
        // unimplemented.
        adapter = new BinderAdapter(getActivity()) {

            @Override
            protected View newView(Context context, int pos, ViewGroup parent, int type) {
                LayoutInflater inflater = LayoutInflater.from(context);
                // Inflated with no parent; the holder stored as the tag is what bindView reads
                // back when a row is reused.
                View view = inflater.inflate(LayoutRes.binder_list_item, null);
                ViewHolder holder = new ViewHolder();
                holder.coverView = (MXCoverView)view.findViewById(ViewIds.binder_cover);
                holder.nameView = (TextView) view.findViewById(ViewIds.binder_name);
                holder.selectIcon = (ImageView)view.findViewById(ViewIds.select_icon);
                holder.flagIcon = (ImageView)view.findViewById(ViewIds.flag_icon);
                view.setTag(holder);

                // Images registered here are released in onDestroy through releaseViews on this
                // adapter.
                ImageRecycler.registerView(this, view);

                return view;
            }

            @Override
            protected void bindView(View view, Context context, int pos) {
                UserBinder binder = super.getItem(pos);
                if (binder == null) {
                    return;
                }

                ViewHolder holder = (ViewHolder) view.getTag();
                String title = BinderUtil.getBinderTitle(binder);
                if (TextUtils.isEmpty(title)) {
                    title = "";
                }
                holder.nameView.setText(title);
                // Binders the user can edit use the editable text color and the rest use the
                // read-only one, with 0 as the fallback color.
                final int clrId = BinderListPresenter.hasEditPermission(binder) ? ColorIds.editable_text : ColorIds.readonly_text;
                holder.nameView.setTextColor(ThemeColors.getColor(context, clrId, 0));

                CoverViews.showBinderDefault(holder.coverView, binder);

                // The select icon follows canSelectBinder, so a subclass that overrides it changes
                // which rows show the icon; the flag icon marks binders that have a timeout
                // applied.
                holder.selectIcon.setVisibility(canSelectBinder(binder) ? View.VISIBLE : View.GONE);
                holder.flagIcon.setVisibility(MepUiUtil.isTimeoutAppliedToBinder(binder) ?
                        View.VISIBLE : View.GONE);
            }
        };

        setListAdapter(adapter);
        // The presenter is created here, but its option-based initialize and attachView wait for
        // onViewCreated, after the list view exists.
        presenter = new BinderListPresenter();
        ((BinderListPresenter) presenter).initialize(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.search_menu, menu);
        MenuItem item = menu.findItem(ViewIds.menu_search);
        searchView = (SearchView) item.getActionView();
        // The search field is kept expanded with no visible close button.
        searchView.setFocusableInTouchMode(true);
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        ImageView closeButton = searchView.findViewById(ViewIds.search_close_button);
        closeButton.setVisibility(View.GONE);
        closeButton.setImageDrawable(null);
        View closeImage = searchView.findViewById(WidgetIds.search_close_image);
        if (closeImage != null) {
            closeImage.setBackground(null);
        }
        searchView.setQueryHint(getString(StringRes.search_hint));
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            // Entering search drops any pending page and the footer, then starts a search with an
            // empty keyword; the searching flag also gates onQueryTextChange and the scroll
            // listener.
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                hasMore = false;
                hideFooter();
                searching = true;
                if (presenter != null) {
                    ((SelectBinderPresenter)presenter).search("", false);
                }
                return true;
            }

            // Leaving search clears the flag and the footer, then notifies the presenter through
            // onSearchCollapsed.
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searching = false;
                hideFooter();
                if (presenter != null) {
                    ((SelectBinderPresenter)presenter).onSearchCollapsed();
                }
                return true;
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Text changes are ignored unless search mode is on, while a submit always searches;
            // both return false so the SearchView keeps its default handling.
            @Override
            public boolean onQueryTextChange(String keyword) {
                if (searching && presenter != null) {
                    ((SelectBinderPresenter)presenter).search(keyword, false);
                }
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String keyword) {
                if (presenter != null) {
                    ((SelectBinderPresenter)presenter).search(keyword, false);
                }
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.select_binder_fragment, container, false);
        return rootView;
    }

    /**
     * Releases the images registered in newView and drops the adapter, which is why the scroll
     * listener checks for a null adapter.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ImageRecycler.releaseViews(adapter);
        adapter = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onHomePressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupToolbar(view);
        progressIndicator = view.findViewById(ViewIds.progress_indicator);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            private int scrollState;
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                this.scrollState = scrollState;
                BinderAdapter adapter = SelectBinderFragment.this.adapter;
                if (adapter == null) {
                    return;
                }
                // Asks for the next page only when scrolling stops with the last row visible and
                // more data pending. In search mode that is a continued empty-keyword search,
                // otherwise loadMore. For example, with getCount() at 20, stopping with position
                // 19 visible while hasMore is true triggers the load.
                if (scrollState == SCROLL_STATE_IDLE) {
                    adapter.setScrolling(false);
                    int pos = view.getLastVisiblePosition();
                    if (pos == view.getCount() - 1 && hasMore) {
                        if (searching) {
                            ((SelectBinderPresenter)presenter).search("", true);
                        } else {
                            ((SelectBinderPresenter)presenter).loadMore();
                        }
                    }
                } else {
                    adapter.setScrolling(true);
                }

                // The soft keyboard is hidden on every scroll state change, idle ones included.
                AndroidUtils.hideSoftKeyboard2(getContext(), view);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // progressIndicator is looked up above because showProgress and hideProgress dereference
        // it. initialize runs before attachView, using the options read from the arguments.
        presenter.initialize(shouldShowCurrentBinder(), getSourceBoardId(), showFlowConversation, getActionId());
        ((SelectBinderPresenter) presenter).attachView(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (position > getListAdapter().getCount()) {
            return;
        }
        // Focus is taken from the search field before the selection is handled; a null item is
        // ignored.
        if (searchView != null && searchView.hasFocus()) {
            searchView.clearFocus();
        }
        UserBinder binder = (UserBinder) getListAdapter().getItem(position);
        if(binder == null)
            return;

        onBinderSelected(binder);
    }

    @Override
    public void setListItems(List<UserBinder> binders) {
        // With show_binder_directly set and exactly one binder, that binder is selected at once,
        // and the list is still filled below.
        if (binders != null && binders.size() == 1 && shouldShowBinderDirectly()) {
            onBinderSelected(binders.get(0));
        }
        adapter.clearItems();
        if (binders != null) {
            adapter.addItems(binders);
            adapter.notifyDataSetChanged();
        }
        // The footer follows hasMore as it was last set, so setHasMore has to come before
        // setListItems for the footer to match the current page.
        if (hasMore) {
            showFooter();
        } else {
            hideFooter();
        }
    }

    @Override
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    /**
     * The feature flag wins: when it is off the answer is false whatever the arguments say. With
     * no arguments the answer is true; otherwise it is the show_current_binder argument, default
     * true.
     */
    protected boolean shouldShowCurrentBinder() {
        boolean show = FlagManager.getInstance().isEnabled(ChatFeature.show_current_binder);
        if (!show) {
            return false;
        }
        if (getArguments() == null) {
            return true;
        }
        return getArguments().getBoolean("show_current_binder", true);
    }

    /**
     * Edit permission decides selectability; the same check chooses the row text color in
     * bindView.
     */
    protected boolean canSelectBinder(UserBinder binder) {
        return BinderListPresenter.hasEditPermission(binder);
    }

    @Override
    public void showProgress() {
        progressIndicator.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        progressIndicator.setVisibility(View.GONE);
    }

    /**
     * Users without edit permission are refused. The new arguments copy the current ones and
     * replace any UserBinderVO with the chosen binder, so the next screen gets the same options
     * plus the binder.
     */
    protected void onBinderSelected(final UserBinder binder) {
        if (!canSelectBinder(binder)) {
            Log.w("select_binder_fragment", "onBoardSelected(), you're viewer!");
            return;
        }
        Bundle args = new Bundle();
        Bundle currentArgs = getArguments();
        if (currentArgs != null) {
            args.putAll(currentArgs);
        }
        args.remove("UserBinderVO");
        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(binder);
        args.putParcelable("UserBinderVO", Parcels.wrap(binderVO));

        // Folder mode takes precedence over file mode, and lazy_unload_board is true only for
        // action id 139. When neither mode applies, the selection has no further effect.
        if (isOnlyShowFolders()) {
            SelectFolderFragment fragment = new SelectFolderFragment();
            args.putBoolean("lazy_unload_board", getActionId() == 139);
            UiUtils.showFragmentWithTag(getActivity(), fragment, args, true, "SelectFolderFragment");
            return;
        }

        // shouldShowFiles is true when there are no arguments at all, but false when arguments
        // exist without show_files.
        if (shouldShowFiles()) {
            args.putString("binder_id", binder.getBoardId());
            FilePickerFragment fragment = new FilePickerFragment();
            UiUtils.showFragment(getActivity(), fragment, args, true);
            return;
        }
    }

    private void showFooter() {
        // Adds a footer only when the list has none, so repeated calls do not stack footers.
        if (getListView().getFooterViewsCount() < 1) {
            footerView = LayoutInflater.from(getActivity()).inflate(LayoutRes.list_footer, null, false);
            getListView().addFooterView(footerView);
        }
    }

    private void hideFooter() {
        // The footer view is kept after removal; showFooter inflates a new one whenever the list
        // has no footer.
        if (footerView != null) {
            getListView().removeFooterView(footerView);
        }
    }

    /**
     * Missing arguments and a missing action_id both give 0.
     */
    private int getActionId() {
        if (getArguments() == null) {
            return 0;
        }
        return getArguments().getInt("action_id", 0);
    }

    /**
     * Returns null when there are no arguments or no wrapped UserBinderVO.
     */
    private UserBinder getBinderFromArgs() {
        if (getArguments() == null) {
            return null;
        }
        UserBinderVO binderVO = Parcels.unwrap(
                this.getArguments().getParcelable("UserBinderVO"));
        if (binderVO != null) {
            return binderVO.toUserBinder();
        }
        return null;
    }

    private String getSourceBoardId() {
        if (getArguments() == null) {
            return null;
        }
        return getArguments().getString("sourceBoardId");
    }

    private boolean isOnlyShowFolders() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("only_show_folders");
    }

    private boolean shouldShowFiles() {
        if (getArguments() == null) {
            return true;
        }
        return getArguments().getBoolean("show_files", false);
    }

    private boolean shouldShowBinderDirectly() {
        if (getArguments() == null) {
            return false;
        }
        return getArguments().getBoolean("show_binder_directly", false);
    }

    private void setupToolbar(View view) {
        toolbar = view.findViewById(ViewIds.toolbar);
        // The toolbar becomes the action bar with an up arrow only inside an AppCompatActivity;
        // that arrow reaches onHomePressed as android.R.id.home.
        if (getActivity() != null && getActivity() instanceof androidx.appcompat.app.AppCompatActivity) {
            ((androidx.appcompat.app.AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
            ((androidx.appcompat.app.AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Up cancels the whole flow by finishing the activity with RESULT_CANCELED and no data.
     */
    private void onHomePressed() {
        UiUtils.finishWithResult(getActivity(), Activity.RESULT_CANCELED, null);
    }
}
