/*
 * Hosts two lists: a horizontal strip of selected transaction filters and a vertical list of
 * transactions supplied by the presenter. When the selection changes, through updateTransactions
 * or a click on an item in the strip, the strip is shown only if filters remain. The current
 * selection is then pushed to the presenter's applyFilters, which answers through
 * showTransactions. onCreate builds both adapters and the presenter and initializes it; the view
 * is attached only in onViewCreated, after the recyclers are wired. The export and clear menu
 * items are forwarded to an optional ActionListener.
 */
package transaction.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.ViewIds;
import app.ui.BaseFragment3;

import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.mepsdk.transaction.TransactionListAdapter;

import java.util.List;

import transactionfilter.TransactionFilter;

/**
 * The transaction list fragment.
 */
public class TransactionListFragment extends BaseFragment3<TransactionListView> implements TransactionsView,
        TransactionListAdapter.OnTransactionClickListener {

    public static final String TAG = "d";
    private TransactionAdapter transactionAdapter;
    private TransactionListAdapter selectionAdapter;
    private RecyclerView transactionsRecycler;
    private RecyclerView horizontalRecycler;
    /**
     * Stays null until setListener is called; until then, export and clear menu selections do
     * nothing beyond the default handling.
     */
    private ActionListener listener = null;

    /**
     * onExport receives the selection currently held by the strip's adapter.
     */
    public interface ActionListener {
        void onExport(List<TransactionFilter> transactions);

        void onClear();
    }

    /**
     * Reads the selection back from the strip adapter rather than taking it as an argument, so the
     * presenter sees exactly what the strip shows.
     */
    private void notifyPresenter()
    {
        List<TransactionFilter> transactions = selectionAdapter.getTransactions();
        if(presenter != null) {
            presenter.applyFilters(transactions);
        }
    }

    /**
     * Uses both selectionAdapter and horizontalRecycler, so it needs onCreate and onViewCreated to
     * have run first.
     */
    public void updateTransactions(List<TransactionFilter> transactions) {
        selectionAdapter.setTransactions(transactions);
        horizontalRecycler.setVisibility(transactions.isEmpty()?View.GONE:View.VISIBLE);
        notifyPresenter();
    }

    public void setListener(ActionListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void showTransactions(List<UserBinderTransaction> transactions) {
        transactionAdapter.setTransactions(transactions);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built without showEmptyView, so an empty list still shows the trailing empty cell and
        // rows hide the check icon.
        transactionAdapter = new TransactionAdapter(getActivity());
        selectionAdapter = new TransactionListAdapter(getActivity(), this);

        // Created and initialized here so the presenter already holds its transaction manager when
        // attachView runs in onViewCreated.
        presenter = new TransactionListPresenter();
        presenter.initialize(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clearing first keeps items from the host or from an earlier inflation from staying next
        // to this fragment's menu.
        menu.clear();
        inflater.inflate(MenuRes.TRANSACTION_LIST, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return rootView = inflater.inflate(LayoutRes.FRAGMENT_TRANSACTION_LIST, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        if (itemId == ViewIds.EXPORT) {
            if(listener != null) {
                listener.onExport(selectionAdapter.getTransactions());
            }
        } else if (itemId == ViewIds.CLEAR) {
            if(listener != null) {
                listener.onClear();
            }
        }
        // Returns the base class result even when the item was handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = (Toolbar) view.findViewById(ViewIds.TOOLBAR);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);

                // The options menu is enabled only when the toolbar could become the action bar.
                setHasOptionsMenu(true);
            }
        }

        horizontalRecycler = view.findViewById(ViewIds.HORIZONTAL_RECYCLER);
        horizontalRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        horizontalRecycler.setAdapter(selectionAdapter);

        transactionsRecycler = (RecyclerView) view.findViewById(ViewIds.TRANSACTIONS_RECYCLER);
        transactionsRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        transactionsRecycler.setAdapter(transactionAdapter);

        // Attaching comes last because attachView immediately calls showTransactions, which needs
        // transactionAdapter to be set on its recycler.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    /**
     * Removes the clicked filter from the strip, redraws the strip, hides it when it is empty and
     * reapplies the remaining selection.
     */
    @Override
    public void onTransactionClick(TransactionFilter transaction) {
        if (null != selectionAdapter) {
            selectionAdapter.removeItem(transaction);
            selectionAdapter.notifyDataSetChanged();
            horizontalRecycler.setVisibility(selectionAdapter.getTransactions().isEmpty()?View.GONE:View.VISIBLE);
            notifyPresenter();
        }
    }
}
