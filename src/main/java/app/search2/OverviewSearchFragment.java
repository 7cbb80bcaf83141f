/*
 * A lazily loaded overview panel with a header, a horizontal list of recent files and a vertical
 * team list, which is left out when the current user has team files disabled. It switches between
 * these lists and a loading layout. onCreate creates and initializes an OverviewHomePresenter,
 * onInitView builds the views and attaches it, and onLoadData asks it to load with the first-visit
 * flag. The presenter answers through showResults, appendResults and the error and notice methods.
 * A context menu offers copy and share for the file selected in the recent list, gated by flags
 * from the binder manager.
 */
package app.search2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import app.ApplicationDelegate;
import analytics.AnalyticsTracker;
import app.binder.list2.SelectBinderFragment;
import app.decoration.SpacingItemDecoration;
import app.feed.AclManager;
import app.feed.CoreManager;
import app.resources.DimenRes;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.share.ShareManager;
import app.ui.BaseFragment;
import app.ui.LazyLoadFragment;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFileVO;
import com.belrazo.binder.ui.vo.EntityVO;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.overview.OverviewActivity;
import com.belrazo.mepsdk.util2.SnackbarUtils;
import com.belrazo.util.Log;

import java.util.List;

import org.parceler.Parcels;

public class OverviewSearchFragment extends LazyLoadFragment<BinderLoadListener> implements BinderSearchView {
    private ConstraintLayout contentLayout;
    private ConstraintLayout headerLayout;
    private AppCompatTextView titleView;
    private Button viewAllButton;
    private GlobalSearchAdapter filesAdapter;
    private GlobalSearchAdapter teamAdapter;
    private RecyclerView recentList;
    private RecyclerView teamList;
    private View resultsContainer;
    /**
     * True until the fragment first becomes visible to the user; each lazy load passes it to the
     * presenter.
     */
    private boolean firstVisit = true;
    /**
     * Restored from saved state after recreation, where onSaveInstanceState always stored true,
     * and cleared when a visible refresh runs.
     */
    private boolean statusChanged;

    /**
     * The lists and the loading layout are mutually exclusive: true shows both lists and hides the
     * loading layout, false does the reverse. Each view is null-checked, so a call before
     * onInitView does nothing.
     */
    private void setContentVisible(boolean visible) {
        if (this.recentList != null) {
            this.recentList.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (this.teamList != null) {
            this.teamList.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        if (this.contentLayout != null) {
            this.contentLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
        }

    }

    private void onViewAllClicked(View view) {
        Context ctx = this.getContext();
        Intent out = OverviewActivity.createHomeIntent(ctx);
        this.startActivity(out);
        AnalyticsTracker.getInstance().trackEvent("overview", "files_view_all");
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        super.onInitView(savedInstanceState);
        this.setContentLayout(LayoutRes.fragment_overview_files);
        this.contentLayout = (ConstraintLayout)this.findView(ViewIds.files_loading_layout);
        this.resultsContainer = this.findView(ViewIds.files_recent_container);
        this.headerLayout = (ConstraintLayout)this.findView(ViewIds.files_header);
        this.headerLayout.setVisibility(View.GONE);
        this.titleView = (AppCompatTextView)this.findView(ViewIds.files_header_title);
        this.titleView.setText(ApplicationDelegate.getStringById(StringRes.recent_files));
        this.viewAllButton = (Button)this.findView(ViewIds.files_view_all);
        this.viewAllButton.setOnClickListener((view) -> {
            this.onViewAllClicked(view);
        });
        this.recentList = (RecyclerView)this.findView(ViewIds.files_recent_list);
        // Orientation 0 is LinearLayoutManager.HORIZONTAL, so recent files scroll sideways without
        // reversed order.
        this.recentList.setLayoutManager(new LinearLayoutManager(this.getContext(), 0, false));
        this.recentList.addItemDecoration(new SpacingItemDecoration(this.getContext(), DimenRes.item_spacing, DimenRes.item_spacing, DimenRes.edge_spacing));
        this.filesAdapter = new GlobalSearchAdapter(1, this.getContext());
        this.recentList.setAdapter(this.filesAdapter);
        this.teamList = (RecyclerView)this.findView(ViewIds.files_team_list);
        // With team files disabled the team adapter is never created, and showResults later uses
        // the null teamAdapter to keep the team list hidden.
        if (CoreManager.getInstance().getUserManager().getCurrentUser().isTeamFilesDisabled()) {
            this.teamList.setVisibility(View.GONE);
        } else {
            this.teamList.setVisibility(View.VISIBLE);
            // Catches any exception thrown while laying out children, logs it and skips that
            // layout pass instead of crashing.
            this.teamList.setLayoutManager(new LinearLayoutManager(this.getContext()) {
                @Override
                public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
                    try {
                        super.onLayoutChildren(recycler, state);
                    } catch (Exception e) {
                        Log.e(BaseFragment.TAG, "IndexOutOfBoundsException");
                    }

                }
            });
            this.teamAdapter = new GlobalSearchAdapter(2, this.getContext());
            this.teamList.setAdapter(this.teamAdapter);
            SimpleItemAnimator animator = (SimpleItemAnimator)this.teamList.getItemAnimator();
            // Turns off change animations so items updated in place are redrawn without the
            // default cross-fade.
            animator.setSupportsChangeAnimations(false);
        }

        // The presenter comes from onCreate, which runs before the view is built.
        this.presenter.attachView(this);
    }

    @Override
    public void hideResults() {
        this.setContentVisible(false);
    }

    @Override
    public void showResults() {
        this.setContentVisible(true);
    }

    /**
     * Reveals the header and recent container when files arrive; team list visibility again
     * follows whether a team adapter exists, matching onInitView.
     */
    @Override
    public void showResults(List<GlobalSearchInteractor.SearchItem> files) {
        if (this.headerLayout != null) {
            this.headerLayout.setVisibility(View.VISIBLE);
        }

        if (this.filesAdapter != null) {
            this.filesAdapter.setData(files, 0);
        }

        this.resultsContainer.setVisibility(View.VISIBLE);
        this.teamList.setVisibility(this.teamAdapter != null ? View.VISIBLE : View.GONE);
    }

    @Override
    public void appendResults(List<GlobalSearchInteractor.SearchItem> teams, int total) {
        if (this.teamAdapter != null) {
            this.teamAdapter.setData(teams, total);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only menu group 123, which onCreateContextMenu adds, is handled here; other items, or
        // any item chosen with no file selected in the recent list, go to the superclass.
        if (item.getGroupId() != 123) {
            return super.onContextItemSelected(item);
        } else {
            GlobalSearchInteractor.SearchItem i = this.filesAdapter.getSelectedItem();
            if (i == null) {
                return super.onContextItemSelected(item);
            } else {
                EntityBase entity = i.getEntity();
                switch(item.getItemId()) {
                    case 100:
                        // Opens the binder picker in folders-only mode for a copy, passing the
                        // source board and the selected file wrapped by Parceler as a
                        // BinderFileVO.
                        Bundle args = new Bundle();
                        args.putString("sourceBoardId", i.getBoardId());
                        args.putBoolean("only_show_folders", true);
                        args.putInt("action_module", 6);
                        args.putString("action_type", "action_copy");
                        args.putInt("action_id", 124);
                        EntityVO entityVo = new BinderFileVO();
                        entityVo.setObjectId(entity.getObjectId());
                        entityVo.setItemId(entity.getId());
                        args.putParcelable("entity", Parcels.wrap(entityVo));
                        UiUtils.startStackActivityWithArg(this.getActivity(), Navigator.getActivityClass(8), SelectBinderFragment.class.getName(), args, "select_binder_fragment");
                        return true;
                    case 200:
                        // The shared ShareManager is released first so no earlier share state
                        // carries over, then given this activity and the entity before showing
                        // options.
                        ShareManager.getInstance().release();
                        ShareManager.getInstance().setActivity(this.getActivity());
                        ShareManager.getInstance().setItem(entity);
                        ShareManager.getInstance().showShareOptions(true, false, null, 0);
                        return true;
                    default:
                        return super.onContextItemSelected(item);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.statusChanged = savedInstanceState.getBoolean("activity_status_changed", false);
        }

        this.presenter = new OverviewHomePresenter();
        this.presenter.initialize(null);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
        // Copy to appears only when the binder manager reports visible-in-group, Share only when
        // it reports locked.
        AclManager acl = CoreManager.getInstance().getBinderManager();
        if (acl.isVisibleInGroup()) {
            menu.add(123, 100, 0, StringRes.copy_to);
        }

        if (acl.isLocked()) {
            menu.add(123, 200, 0, StringRes.share);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always stores true, so any recreation from saved state starts with statusChanged set.
        outState.putBoolean("activity_status_changed", true);
    }

    @Override
    protected void onLoadData() {
        super.onLoadData();
        this.presenter.onUpToDateChecked(this.firstVisit);
    }

    @Override
    public void showEmpty() {
        View tip = this.findView(ViewIds.files_root);
        if (tip != null) {
            SnackbarUtils.showSnackbarFromResId(tip, StringRes.action_notice, -1);
        }
    }

    /**
     * The first visible transition only clears firstVisit. Later ones, when the loading layout is
     * gone, clear statusChanged and ask the presenter for a non-first-visit check. Becoming hidden
     * does nothing.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (!this.firstVisit) {
                if (this.contentLayout != null && this.contentLayout.getVisibility() == View.GONE) {
                    this.statusChanged = false;
                    if (this.presenter != null) {
                        this.presenter.onUpToDateChecked(false);
                    } else {
                        Log.w(BaseFragment.TAG, "setUserVisibleHint: mPresenter is invalid!");
                    }
                }

                return;
            }

            this.firstVisit = false;
        }

    }

    @Override
    public void showError(int errorCode, String errorMessage) {
        // Every load error shows the same short load-failed toast; code and message are not
        // displayed.
        UiUtils.showShortToast(ApplicationDelegate.getContext(), StringRes.load_failed);
    }

    @Override
    public void hideProgress() {
        UiUtils.showShortToast(ApplicationDelegate.getContext(), StringRes.operation_notice);
    }
}
