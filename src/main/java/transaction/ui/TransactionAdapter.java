/*
 * Shows transactions in a RecyclerView, newest update first, followed by one trailing cell
 * inflated from the empty-transaction layout. setTransactions replaces the list, sorts it in place
 * and redraws. getItemCount, getItemViewType and onBindViewHolder all index into that same list.
 * Each transaction row is rebuilt on bind from its title and opens that transaction's detail on
 * click. The check icon is shown only when the adapter was built with showEmptyView.
 */
package transaction.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.mepsdk.helpers.BinderTransactionUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.resources.LayoutRes;
import app.resources.ViewIds;

import views.RowViews;

/**
 * The adapter to show the transaction list.
 */
public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {

    /**
     * TYPE_EMPTY marks the trailing cell, whose position equals the list size; every other
     * position is TYPE_TRANS.
     */
    private static final int TYPE_TRANS = 1001;
    private static final int TYPE_EMPTY = 1000;
    private List<UserBinderTransaction> transactions;
    private Context context;
    /**
     * Has two effects: with a null or empty list the item count becomes 0 instead of the single
     * trailing cell, and the check icon is shown on each row.
     */
    private boolean showEmptyView = false;
    /**
     * For example, update times 500 and 300 compare as -1, so the 500 entry comes first. Comparing
     * the values, rather than subtracting them, keeps a large gap between long times from
     * overflowing an int result.
     */
    private final Comparator<UserBinderTransaction> transactionOrder = new Comparator<UserBinderTransaction>()
    {
        @Override
        public int compare(UserBinderTransaction binder1, UserBinderTransaction binder2) {

            // in descending order of update time
            long dt1 = binder1.getUpdatedTime();
            long dt2 = binder2.getUpdatedTime();
            if (dt1 > dt2) {
                return -1;
            }
            else if (dt1 == dt2) {
                return 0;
            }
            else {
                return 1;
            }
        }
    };

    /**
     * Constructs a TransactionAdapter.
     * @param context the context
     */
    public TransactionAdapter(Context context) {
        this.context = context;
    }

    public TransactionAdapter(Context context, boolean showEmptyView) {
        this.context = context;
        this.showEmptyView = showEmptyView;
    }

    /**
     * Collections.sort reorders the list object passed to setTransactions itself, so the caller's
     * list ends up in this order too.
     */
    private void sortTransactions() {
        Collections.sort(transactions, transactionOrder);
    }

    @Override
    public int getItemCount() {
        // With 3 transactions the count is 4: positions 0 to 2 are rows and 3 is the trailing
        // cell. An empty list gives 1, or 0 when showEmptyView is set.
        int count = 1; // one extra item after the transactions
        if (transactions != null && !transactions.isEmpty()) {
            count += transactions.size();
        } else {
            if (showEmptyView) {
                count = 0;
            }
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 transactions, position 3 gives TYPE_EMPTY and positions 0 to 2 give TYPE_TRANS.
        return (position == transactions.size()) ? TYPE_EMPTY : TYPE_TRANS;
    }

    /**
     * Sets the list of transactions.
     * @param transactions the list of transactions
     */
    public void setTransactions(List<UserBinderTransaction> transactions) {
        this.transactions = transactions;
        sortTransactions();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(TransactionViewHolder holder, int position) {

        // The trailing cell has no data, so nothing is bound for it.
        if (position < transactions.size()) {

            UserBinderTransaction transaction = transactions.get(position);
            String title = transaction.getTitle();
            View row = RowViews.createRow(context, title, true, null);
            // Recycled holders still contain the previous row, so it is removed before the new one
            // is added.
            holder.container.removeAllViews();
            holder.container.addView(row, 0);
            holder.checkView.setVisibility(showEmptyView ? View.VISIBLE : View.GONE);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BinderTransactionUtils.openTransactionDetail(context, transaction);
                }
            });
        }
    }

    @Override
    public TransactionViewHolder onCreateViewHolder(ViewGroup group, int i) {
        View view;
        // i is the view type returned by getItemViewType for this cell.
        if (i == TYPE_TRANS) {
            view = LayoutInflater.from(group.getContext())
                                 .inflate(LayoutRes.TRANSACTION_ITEM, group, false);

        } else {
            view = LayoutInflater.from(group.getContext())
                                 .inflate(LayoutRes.EMPTY_TRANSACTION, group, false);

        }
        return new TransactionViewHolder(view);
    }

    /**
     * Looks up the row container and check icon once per holder, so binding does not repeat the
     * lookups.
     */
    class TransactionViewHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        ImageView checkView;

        /**
         * Construct a TransactionViewHolder.
         * @param itemView the view of a transaction item.
         */
        public TransactionViewHolder(View itemView) {
            super(itemView);
            this.checkView = (ImageView)itemView.findViewById(ViewIds.TRANSACTION_CHECK);
            this.container = (LinearLayout)itemView.findViewById(ViewIds.TRANSACTION_CONTAINER);
        }
    }
}
