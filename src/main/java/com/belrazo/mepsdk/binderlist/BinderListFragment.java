/*
 * Displays the visible binders from an activity-scoped BinderListViewModel in a RecyclerView
 * backed by BinderListAdapter3, switching to an empty view when the list is null or empty.
 * Transaction taps from the adapter go to the view model's openTransaction. The BoardItem it
 * produces comes back through openObserver and opens the flow. Saved state carries the
 * show_guide_message preference and an is_status_changed flag; once the fragment has been restored
 * from saved state, onDestroyView no longer clears the profile interactor's cache.
 */
package com.belrazo.mepsdk.binderlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.BaseFragment2;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.util2.PreferenceUtil;

import java.util.List;

public class BinderListFragment extends BaseFragment2
        implements BinderListAdapter3.TransactionClickListener {
    private Toolbar toolbar;
    private BinderListViewModel viewModel;
    private RecyclerView recyclerView;
    private BinderListAdapter3 adapter;
    private ConstraintLayout emptyView;
    /**
     * True only after a restore from saved state, because onSaveInstanceState always stores true
     * and onCreate reads it back.
     */
    private boolean statusChanged;

    /**
     * The adapter is updated only when the list has entries; a null or empty list just swaps
     * visibility and leaves the adapter's rows as they were.
     */
    private Observer<List<UserBinder>> listObserver = new Observer<List<UserBinder>>() {
        @Override
        public void onChanged(List<UserBinder> userBinders) {
            if (userBinders != null && userBinders.size() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);

                if (adapter != null)
                    adapter.setBinders(userBinders);
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * The cast requires the host activity to be an AppCompatActivity; the up arrow enabled here is
     * handled in onOptionsItemSelected.
     */
    private void setupToolbar() {
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Attached with observeForever in onViewCreated, so it follows no lifecycle and is removed by
     * hand in onDestroy.
     */
    private Observer<BoardItem> openObserver = item -> openBinder(item);

    /**
     * Null items are ignored.
     */
    private void openBinder(BoardItem item) {
        if (item != null) {
            Navigator.navigateToFlowWithKeyboard(getContext(), item, false);
        }
    }

    @Override
    public void onTransactionClick(BinderTransaction transaction) {
        viewModel.openTransaction(transaction);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Writes back the guide-message preference that onSaveInstanceState put in the bundle.
        if (savedInstanceState != null) {
            PreferenceUtil.putPreference(getContext(), "show_guide_message",
                    savedInstanceState.getBoolean("show_guide_message", false));
            statusChanged = savedInstanceState.getBoolean("is_status_changed", false);
        }
        setHasOptionsMenu(true);
        // Scoped to the activity, so the same view model and its data outlive this fragment's
        // recreation.
        viewModel = new ViewModelProvider(requireActivity()).get(BinderListViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.binder_list_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        // Once the preference is true it stays true; otherwise it becomes true when the empty view
        // was not showing, meaning the list had entries. This reads emptyView, so onViewCreated
        // must have run.
        if ((boolean) PreferenceUtil.getPreference(getContext(), "show_guide_message", false)
                || emptyView.getVisibility() != View.VISIBLE) {
            PreferenceUtil.putPreference(getContext(), "show_guide_message", true);
        }

        // Both observers are removed here; the open observer needs this, because nothing else
        // detaches a forever observer.
        viewModel.getVisibleBinders().removeObserver(listObserver);
        viewModel.getOpenBinderLiveData().removeObserver(openObserver);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // keep the cached data when the state was saved and restored
        if (!statusChanged)
            MyProfileInteractorImpl.getInstance().clearCache();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The toolbar's up button finishes the whole activity.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("show_guide_message",
                (boolean) PreferenceUtil.getPreference(getContext(),
                        "show_guide_message", false));
        // Always true, so the next onCreate that receives this bundle marks the fragment as
        // restored.
        outState.putBoolean("is_status_changed", true);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(ViewIds.toolbar);
        setupToolbar();

        recyclerView = view.findViewById(ViewIds.recycler_view);
        // The listener is set before the adapter is attached, so transaction clicks reach
        // onTransactionClick from the first bind.
        adapter = new BinderListAdapter3(getContext());
        adapter.setListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        emptyView = view.findViewById(ViewIds.empty_view);

        // The list observer follows the view lifecycle, while the open observer is attached for
        // good until onDestroy.
        viewModel.getVisibleBinders().observe(getViewLifecycleOwner(), listObserver);
        viewModel.getOpenBinderLiveData().observeForever(openObserver);
    }
}
