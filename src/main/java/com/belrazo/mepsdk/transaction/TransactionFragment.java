/*
 * Hosts the transaction list screen: a sorted list of approvable transactions, a list of pending
 * ones, a horizontal row of filter chips and a bottom panel of per-currency totals. The presenter
 * pushes data in through showEmptyState, showValidTransactions and showInvalidTransactions, and
 * receives approvals and filter changes back. Selection mode, toggled from the menu and left
 * through the action button or handleBackPressed, is applied by refreshMode, which swaps toolbar
 * title, navigation icon and menu items, switches both adapters, shows the bottom panel and
 * recomputes totals through onSelectionChanged. Add, share, export and panel height events go to
 * the TransactionListener.
 */
package com.belrazo.mepsdk.transaction;

import app.ui.BaseFragment3;

import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.binder.ui.widget.EmptyRecyclerView;
import com.belrazo.mepsdk.widget.FixedLinearLayoutManager;

import binder.approval.ProcessListPresenter;
import binder.approval.ProcessListPresenterImpl;
import binder.approval.ProcessListView;
import binder.approval.SummaryAdapter;

import transactionfilter.TransactionFilter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.resources.ColorRes;
import app.resources.DimenRes;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;

public class TransactionFragment extends BaseFragment3<ProcessListPresenter> implements ProcessListView, View.OnClickListener, TransactionAdapter.SelectionListener, TransactionListAdapter.OnTransactionClickListener {
    public static final String TAG = "b";
    private View resultView;
    private View loadedView;
    private View progressView;
    private TextView pendingCountView;
    private TextView headerTitleView;
    private TextView headerSubtitleView;
    private SummaryAdapter totalsAdapter;
    private TextView countView;
    private EmptyRecyclerView transactionsView;
    private TransactionAdapter transactionAdapter;
    private RecyclerView participantsView;
    private EmptyRecyclerView pendingView;
    private RecyclerView totalsView;
    private View pendingEmptyView;
    private View transactionsEmptyView;
    private View bottomPanel;

    private Toolbar toolbar;
    private MenuItem selectAllMenuItem;
    private MenuItem exportMenuItem;
    private MenuItem shareMenuItem;
    private MenuItem selectMenuItem;

    private Button actionButton;

    private Drawable navigationIcon;
    /**
     * Shows the transactions passed to showInvalidTransactions; it is made read-only while
     * selecting.
     */
    private binder.approval.TransactionAdapter pendingAdapter;
    /**
     * Holds the active filter chips; removing one re-applies the remaining filters through the
     * presenter.
     */
    private TransactionListAdapter participantsAdapter;

    /**
     * True while the user is picking transactions; each change to it is followed by refreshMode so
     * the menu, adapters and bottom panel agree.
     */
    private boolean selectionMode = false;
    /**
     * Decides whether the select-all item selects everything or clears; onSelectionChanged
     * recomputes it after each selection change.
     */
    private boolean canSelectAll = true;
    /**
     * Number of totals rows beyond which the totals list stops growing and gets a fixed height.
     */
    private int maxVisibleItems = 5;
    /**
     * Null until setListener is called; every use is null-checked, so events before then are
     * dropped.
     */
    private TransactionListener listener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        transactionAdapter = new TransactionAdapter(getActivity(), this);
        pendingAdapter = new binder.approval.TransactionAdapter(getActivity());
        participantsAdapter = new TransactionListAdapter(getActivity(), this);
        totalsAdapter = new SummaryAdapter(getActivity());

        // The presenter is created here but gets its view only in onViewCreated, once the layout
        // exists.
        presenter = new ProcessListPresenterImpl();
        presenter.initialize(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragmentTransactionList, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The toolbar becomes the activity's action bar so the options menu is built for this
        // fragment; setHasOptionsMenu is called only when an AppCompat action bar exists.
        toolbar = view.findViewById(ViewIds.toolbar);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        participantsView = view.findViewById(ViewIds.filterList);
        participantsView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        participantsView.setAdapter(participantsAdapter);

        countView = view.findViewById(ViewIds.tvCount);

        transactionsView = view.findViewById(ViewIds.transactionList);
        transactionsEmptyView = view.findViewById(ViewIds.transactionEmptyView);
        transactionsView.setEmptyView(transactionsEmptyView);
        transactionsView.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        transactionsView.setAdapter(transactionAdapter);

        headerTitleView = view.findViewById(ViewIds.tvHeaderTitle);
        headerSubtitleView = view.findViewById(ViewIds.tvHeaderSubtitle);
        pendingCountView = view.findViewById(ViewIds.tvPendingCount);
        pendingView = view.findViewById(ViewIds.pendingList);
        pendingEmptyView = view.findViewById(ViewIds.pendingEmptyView);
        pendingView.setEmptyView(pendingEmptyView);
        pendingView.setLayoutManager(new FixedLinearLayoutManager(getContext()));
        pendingView.setAdapter(pendingAdapter);

        totalsView = view.findViewById(ViewIds.totalList);
        totalsView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        totalsView.setAdapter(totalsAdapter);

        actionButton = view.findViewById(ViewIds.btnAction);
        actionButton.setOnClickListener(this);

        bottomPanel = view.findViewById(ViewIds.bottomPanel);
        loadedView = view.findViewById(ViewIds.loadedLayout);
        resultView = view.findViewById(ViewIds.resultLayout);
        progressView = view.findViewById(ViewIds.progressLayout);

        view.findViewById(ViewIds.addButton).setOnClickListener(this);
        view.findViewById(ViewIds.addLayout).setOnClickListener(this);

        // Any layout change of the bottom panel, including showing or hiding it, reports its
        // height to the listener.
        registerLayoutListener();

        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from an earlier inflation from stacking up when the menu is
        // rebuilt.
        menu.clear();
        inflater.inflate(MenuRes.transactionList, menu);

        // Items are looked up on every call, since a rebuilt menu holds new items.
        exportMenuItem = menu.findItem(ViewIds.menuExport);
        exportMenuItem.setVisible(!selectionMode);

        shareMenuItem = menu.findItem(ViewIds.menuShare);
        shareMenuItem.setVisible(!selectionMode);

        selectMenuItem = menu.findItem(ViewIds.menuSelect);
        selectMenuItem.setVisible(!selectionMode);

        selectAllMenuItem = menu.findItem(ViewIds.menuSelectAll);
        selectAllMenuItem.setVisible(selectionMode);
        // A rebuilt menu starts with the default icon, so the select-all icon is restored from
        // canSelectAll.
        selectAllMenuItem.setIcon(canSelectAll ? ResourceIdsMain.icSelectAll : ResourceIdsMain.icDeselectAll);

        if (!selectionMode) {
            // The normal navigation icon is saved only outside selection mode, because refreshMode
            // replaces it with a close icon and later restores this saved one.
            navigationIcon = toolbar.getNavigationIcon();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.btnAction) {
            selectionMode = false;
            // The selection is copied before clearSelection, otherwise the presenter would get an
            // empty list; refreshMode then leaves selection mode and recomputes totals on the
            // empty selection.
            List<UserBinderTransaction> llst = new ArrayList<>();
            if (transactionAdapter != null) {
                llst.addAll(transactionAdapter.getSelectedTransactions());
                transactionAdapter.clearSelection();
            }
            refreshMode();
            if (presenter != null) {
                presenter.approveTransactions(llst);
            }
        } else {
            // Add requests are ignored while selecting.
            if (id == ViewIds.addButton || id == ViewIds.addLayout) {
                if (!selectionMode) {
                    if (listener != null) {
                        listener.onAddRequested();
                    }
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == ViewIds.menuSelect) {
            // Toggles selection mode; refreshMode hides or shows the matching menu items.
            selectionMode = !selectionMode;
            refreshMode();
        } else if (itemId == ViewIds.menuExport) {
            if (listener != null) {
                listener.onExportRequested();
            }
        } else if (itemId == ViewIds.menuShare) {
            if (listener != null) {
                listener.onShareRequested(participantsAdapter.getTransactions());
            }
        } else if (itemId == ViewIds.menuSelectAll) {
            if (transactionAdapter != null) {
                // The adapter is rebound after select-all or clear so every checkbox updates, then
                // onSelectionChanged recomputes totals and flips canSelectAll.
                if (canSelectAll) {
                    transactionAdapter.selectAll();
                } else {
                    transactionAdapter.clearSelection();
                }
                transactionAdapter.notifyDataSetChanged();
            }
            onSelectionChanged();
        }

        // Every item falls through to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void updatePendingCount() {
        int pendingCount = pendingAdapter.getItemCount();

        if (pendingCountView != null) {
            pendingCountView.setText(String.valueOf(pendingCount));
        }
    }

    /**
     * The count badge gets an empty-state background when there are no transactions.
     */
    private void updateCount() {
        int totalCount = transactionAdapter.getItemCount();

        if (countView != null) {
            countView.setBackgroundResource(totalCount == 0 ? ResourceIdsMain.bgCountEmpty : ResourceIdsMain.bgCount);
        }

        if (countView != null) {
            countView.setText(String.valueOf(totalCount));
        }
    }

    /**
     * Rebuilds the totals panel from the current selection, which already excludes transactions
     * with a pending action. Each selected transaction adds its filter's amount under its currency
     * key; ones lacking a filter map, a currency or an amount are skipped, and an amount that does
     * not parse makes Double.valueOf throw. For selected amounts USD 10, EUR 5 and USD 2.5 the
     * totals become USD 12.5 then EUR 5, in first-seen order kept by the LinkedHashMap. It needs
     * the action button, totals list and select-all menu item to be set already.
     */
    @Override
    public void onSelectionChanged() {
        List<UserBinderTransaction> selectedSet = transactionAdapter.getSelectedTransactions();

        LinkedHashMap<String, Double> totals = new LinkedHashMap<>();
        if (selectedSet.isEmpty()) {
            // An empty selection shows a single zero row and disables the action button.
            totals.put("", 0.0);
            actionButton.setEnabled(false);
        } else {
            for (UserBinderTransaction tran: selectedSet) {
                Map<String, String> filters = tran.getFilter();
                if (filters == null) {
                    continue;
                }

                if (!filters.containsKey("currency") || !filters.containsKey("amount")) {
                    continue;
                }

                String currency = filters.get("currency");
                String amount = filters.get("amount");

                if (totals.containsKey(currency)) {
                    double total = totals.get(currency) + Double.valueOf(amount);
                    totals.put(currency, total);
                } else {
                    totals.put(currency, Double.valueOf(amount));
                }
            }

            actionButton.setEnabled(true);
        }

        // cap the totals list height at maxVisibleItems rows
        LinearLayout.LayoutParams params = totals.size() > maxVisibleItems ? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(DimenRes.totalItemHeight) * maxVisibleItems) :
            new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // For 7 currencies and an item height of 48 px the list is fixed at 5 × 48 = 240 px; with
        // 5 or fewer it wraps its content.
        totalsView.setLayoutParams(params);

        totalsAdapter.setData(totals);

        // update select all icon
        if (selectedSet.size() == transactionAdapter.countSelectable()) {
            // Equal counts mean every transaction without a pending action is selected, so the
            // next select-all tap clears instead; e.g. five transactions with two pending and
            // three selected give 3 == 3.
            selectAllMenuItem.setIcon(ResourceIdsMain.icDeselectAll);
            canSelectAll = false;
        } else {
            selectAllMenuItem.setIcon(ResourceIdsMain.icSelectAll);
            canSelectAll = true;
        }

        // The selected count is shown in the title only in selection mode; outside it refreshMode
        // sets the normal title.
        if (selectionMode) {
            if (selectedSet.size() == 0) {
                if (toolbar != null) {
                    toolbar.setTitle(getString(StringRes.selectItems));
                }
            } else {
                if (toolbar != null) {
                    toolbar.setTitle(getString(StringRes.selectedCount, selectedSet.size()));
                }
            }
        }
    }

    @Override
    public void onTransactionClick(TransactionFilter holder) {
        if (participantsAdapter != null) {
            // Removing a chip hides the chip row once none remain and sends the remaining filters
            // to the presenter.
            participantsAdapter.removeItem(holder);

            participantsAdapter.notifyDataSetChanged();

            participantsView.setVisibility(participantsAdapter.getTransactions().isEmpty() ? View.GONE : View.VISIBLE);

            updateParticipants();
        }
    }

    private void registerLayoutListener() {
        bottomPanel.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int lft, int tp, int rt, int bt, int lft1, int tp1, int rt1, int bt1) {
                notifyHeightChanged();
            }
        });
    }

    private void updateParticipants() {
        List<TransactionFilter> participants = participantsAdapter.getTransactions();
        if (presenter != null) {
            presenter.applyFilters(participants);
        }
    }

    /**
     * A panel that is not shown reports 0 rather than its last measured height.
     */
    private void notifyHeightChanged() {
        int height = bottomPanel.getHeight();
        if (!bottomPanel.isShown()) {
            height = 0;
        }

        if (listener != null) {
            listener.onBottomHeightChanged(height);
        }
    }

    private void updateSelectMenuItem(boolean enabled) {
        if (selectMenuItem == null) {
            return;
        }

        // The icon is rebuilt each time; LightingColorFilter multiplies the source RGB by the zero
        // RGB channels of its first argument and adds the given color, so the icon is drawn flat
        // in the disabled or secondary text color.
        selectMenuItem.setIcon(null);

        if (!enabled) {
            selectMenuItem.setEnabled(false);
            Drawable selectDrawable = ResourcesCompat.getDrawable(getResources(), ResourceIdsMain.icSelect, null);
            selectDrawable.setColorFilter(new LightingColorFilter(0xFF000000, getResources().getColor(ColorRes.disabledIcon)));
            selectMenuItem.setIcon(selectDrawable);
        } else {
            selectMenuItem.setEnabled(true);
            Drawable selectDrawable = ResourcesCompat.getDrawable(getResources(), ResourceIdsMain.icSelect, null);
            selectDrawable.setColorFilter(new LightingColorFilter(0xFF000000, getResources().getColor(ColorRes.secondaryText)));
            selectMenuItem.setIcon(selectDrawable);
        }
    }

    /**
     * Applies selectionMode to the whole screen. It needs the toolbar from onViewCreated and the
     * menu items from onCreateOptionsMenu to be set, and ends by calling onSelectionChanged so
     * title, totals and the select-all icon match the new mode.
     */
    private void refreshMode() {
        if (selectionMode) {
            countView.setVisibility(View.GONE);

            headerTitleView.setTextColor(getResources().getColor(ColorRes.headerTextSelecting));
            headerSubtitleView.setTextColor(getResources().getColor(ColorRes.headerTextSelecting));
        } else {
            countView.setVisibility(View.VISIBLE);

            headerTitleView.setTextColor(getResources().getColor(ColorRes.headerTitle));
            headerSubtitleView.setTextColor(getResources().getColor(ColorRes.secondaryText));
        }

        if (selectionMode) {
            toolbar.setTitle(getString(StringRes.selectItems));
            toolbar.setNavigationIcon(ResourceIdsMain.icClose);
            selectAllMenuItem.setVisible(true);
            exportMenuItem.setVisible(false);
            shareMenuItem.setVisible(false);
            selectMenuItem.setVisible(false);
        } else {
            toolbar.setTitle(getString(StringRes.transactions));
            toolbar.setNavigationIcon(navigationIcon);
            selectAllMenuItem.setVisible(false);
            exportMenuItem.setVisible(true);
            shareMenuItem.setVisible(true);
            selectMenuItem.setVisible(true);
        }

        transactionAdapter.setSelectMode(selectionMode);
        transactionAdapter.notifyDataSetChanged();

        bottomPanel.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        notifyHeightChanged();

        // The pending list is read-only while selecting and editable otherwise.
        pendingAdapter.setReadOnly(selectionMode);
        pendingAdapter.notifyDataSetChanged();

        onSelectionChanged();
    }

    /**
     * Returns false after only leaving selection mode and clearing the selection; otherwise asks
     * the presenter to refresh, finishes the activity and returns true.
     */
    public boolean handleBackPressed() {
        if (selectionMode) {
            selectionMode = false;

            if (transactionAdapter != null) {
                transactionAdapter.clearSelection();
            }

            refreshMode();

            return false;
        }

        if (presenter != null) {
            presenter.refreshList();
        }

        getActivity().finish();

        return true;
    }

    /**
     * Shows the progress layout and disables the select item until transactions arrive.
     */
    @Override
    public void showEmptyState() {
        loadedView.setVisibility(View.GONE);
        resultView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        updateSelectMenuItem(false);
    }

    @Override
    public void showValidTransactions(List<UserBinderTransaction> transactions) {
        progressView.setVisibility(View.GONE);
        loadedView.setVisibility(View.VISIBLE);
        // The adapter sorts the list newest first; the select item is enabled only when at least
        // one transaction exists.
        transactionAdapter.setTransactions(transactions);
        updateCount();
        updateSelectMenuItem(transactionAdapter.getItemCount() > 0);
    }

    @Override
    public void showInvalidTransactions(List<UserBinderTransaction> transactions) {
        progressView.setVisibility(View.GONE);
        resultView.setVisibility(View.VISIBLE);
        // Only the pending list and its count change here; the loaded layout keeps its current
        // visibility.
        pendingAdapter.setTransactions(transactions);
        updatePendingCount();
    }

    /**
     * Replaces the filter chips, hides the chip row when the list is empty and applies the filters
     * through the presenter; the list must not be null.
     */
    public void setParticipants(List<TransactionFilter> participants) {
        participantsAdapter.setTransactions(participants);
        participantsView.setVisibility(participants.isEmpty() ? View.GONE : View.VISIBLE);

        updateParticipants();
    }

    public void setListener(TransactionListener listener) {
        this.listener = listener;
    }

    /**
     * Implemented by the host to receive add, share and export requests and the bottom panel's
     * height.
     */
    public interface TransactionListener {
        void onAddRequested();
        void onShareRequested(List<TransactionFilter> participants);
        void onExportRequested();
        void onBottomHeightChanged(int height);
    }
}
