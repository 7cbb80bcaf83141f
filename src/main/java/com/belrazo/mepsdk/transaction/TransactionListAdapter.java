/*
 * RecyclerView adapter that shows a count header at position 0, followed by one row per
 * TransactionFilter, so data indices are the adapter position minus one. Tapping a row's icon
 * reports that filter to the OnTransactionClickListener. Margins depend on position: the header
 * gets the edge margin at its start and the last row gets it at its end. removeItem edits the list
 * without notifying, so the caller has to refresh the view.
 */
package com.belrazo.mepsdk.transaction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources.DimenRes;
import app.resources.LayoutRes;
import app.resources.ViewIds;
import transactionfilter.TransactionFilter;

import java.util.Iterator;
import java.util.List;

public class TransactionListAdapter extends RecyclerView.Adapter<TransactionListAdapter.ViewHolder> {
    /**
     * Held by reference as passed to setTransactions, so removeItem changes the caller's list.
     */
    private List<TransactionFilter> transactions;
    private Context context;
    private OnTransactionClickListener clickListener;

    public TransactionListAdapter(Context context, OnTransactionClickListener listener) {
        this.context = context;
        this.clickListener = listener;
    }

    @Override
    public int getItemCount() {
        // An empty list shows nothing, not even the header.
        if (transactions == null || transactions.isEmpty()) {
            return 0;
        }

        // One extra row for the count header
        return transactions.size() + 1;
    }

    public List<TransactionFilter> getTransactions() {
        return transactions;
    }

    /**
     * Removes t and, when its type is 105, also the first entry of type 104, at most one. No
     * notify call is made here.
     */
    public void removeItem(TransactionFilter t) {
        if (transactions != null) {
            transactions.remove(t);
            if (t.getType() == 105) {
                Iterator<TransactionFilter> itor = transactions.iterator();
                while (itor.hasNext()) {
                    TransactionFilter filter = itor.next();
                    if (filter.getType() == 104) {
                        itor.remove();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Set the data for the RecyclerView
     */
    public void setTransactions(List<TransactionFilter> transactions) {
        this.transactions = transactions;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(TransactionListAdapter.ViewHolder holder, int position) {
        if (position == 0) {
            if (holder.countView != null) {
                // The header counts the list's current size, not the number of rows.
                holder.countView.setText(String.valueOf(transactions.size()));
            }
        } else {
            TransactionFilter transaction = transactions.get(position - 1);

            if (holder.titleView != null)
                holder.titleView.setText(transaction.getLabel());

            if (holder.iconView != null) {
                // The tag holds the data index from the last bind, e.g. position 2 stores 1. The
                // click handler reads it back and so always uses the row the view was last bound
                // to.
                holder.iconView.setTag(position - 1);
                holder.iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int pos = (Integer) view.getTag();
                        TransactionFilter t = transactions.get(pos);

                        if (clickListener != null) {
                            clickListener.onTransactionClick(t);
                        }
                    }
                });
            }
        }

        ViewGroup.MarginLayoutParams mLayoutParams = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
        if (position == 0) {
            mLayoutParams.setMarginEnd(0);
            mLayoutParams.setMarginStart(context.getResources().getDimensionPixelSize(DimenRes.transaction_edge_margin));
        } else if (position == transactions.size()) {
            mLayoutParams.setMarginStart(context.getResources().getDimensionPixelSize(DimenRes.transaction_item_spacing));
            mLayoutParams.setMarginEnd(context.getResources().getDimensionPixelSize(DimenRes.transaction_edge_margin));
        } else {
            mLayoutParams.setMarginStart(context.getResources().getDimensionPixelSize(DimenRes.transaction_item_spacing));
            mLayoutParams.setMarginEnd(0);
        }
    }

    @Override
    public TransactionListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        // The numbers 1001 and 1002 must match getItemViewType; anything other than 1001 gets the
        // filter row layout.
        if (viewType == 1001) {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(LayoutRes.item_transaction_header, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext())
                    .inflate(LayoutRes.item_transaction_filter, parent, false);
        }
        return new ViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 1001;
        } else {
            return 1002;
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private TextView countView;
        private TextView titleView;
        private ImageView iconView;

        public ViewHolder(View view) {
            super(view);

            // Each layout has only some of these ids, and findViewById returns null for the rest,
            // which is why onBindViewHolder checks every view for null.
            countView = view.findViewById(ViewIds.tv_count);
            titleView = view.findViewById(ViewIds.tv_title);
            iconView = view.findViewById(ViewIds.iv_transaction_action);
        }
    }

    public interface OnTransactionClickListener {
        void onTransactionClick(TransactionFilter t);
    }
}
