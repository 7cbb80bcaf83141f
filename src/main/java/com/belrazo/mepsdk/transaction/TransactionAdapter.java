/*
 * Renders transactions as cards and tracks which ones the user picks while in selection mode.
 * setTransactions sorts the given list newest first by updated time and rebinds everything.
 * onBindViewHolder parses each transaction's list-view JSON into components, builds a card view
 * and wires the checkbox and row clicks. Both click handlers read the row index back from the
 * view's tag, toggle membership in selectedTransactions and tell the SelectionListener; outside
 * selection mode a row click opens the transaction detail instead. Transactions with a pending
 * action are shown disabled while selecting and are filtered out of getSelectedTransactions and
 * countSelectable.
 */
package com.belrazo.mepsdk.transaction;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.cards.entity.ComponentEntity;
import com.belrazo.mepsdk.helpers.BinderTransactionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.chat.TransactionProcessor;

import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.util2.StringUtils;

import cardview.CardViewFactory;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {
    /**
     * Set only through setTransactions, which sorts the caller's list in place, so the indices
     * stored in view tags refer to this sorted order; null until the first call, which
     * getItemCount reports as zero items.
     */
    private List<UserBinderTransaction> transactions;
    /**
     * Looked up with contains and remove; after selectAll it can hold transactions with a pending
     * action, which getSelectedTransactions drops when read.
     */
    private List<UserBinderTransaction> selectedTransactions = new ArrayList<>();

    private boolean selectMode = false;

    private Context context;
    private SelectionListener listener;

    /**
     * Orders by updated time, larger first: for times 200 and 100 it returns -1, so the 200 entry
     * sorts ahead; equal times keep their order because Collections.sort is stable.
     */
    private final Comparator<UserBinderTransaction> byDateDescending = new Comparator<UserBinderTransaction>() {
        @Override
        public int compare(UserBinderTransaction obj1, UserBinderTransaction obj2) {
            long date1 = obj1.getUpdatedTime();
            long date2 = obj2.getUpdatedTime();

            if (date1 > date2) {
                return -1;
            } else if (date1 == date2) {
                return 0;
            } else {
                return 1;
            }
        }
    };

    public TransactionAdapter(Context context, SelectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View v = layoutInflater.inflate(LayoutRes.itemTransaction, parent, false);
        return new TransactionViewHolder(v);
    }

    private void sortTransactions() {
        Collections.sort(transactions, byDateDescending);
    }

    @Override
    public void onBindViewHolder(final TransactionViewHolder holder, final int position) {
        final UserBinderTransaction transactionEntity = transactions.get(position);
        String listView = transactionEntity.getListView();
        if (StringUtils.isNullOrEmpty(listView)) {
            // Holders are recycled, so an item without a list view must clear the card, checkbox,
            // badge and listeners left by an earlier bind before returning.
            holder.container.removeAllViews();
            holder.checkBox.setVisibility(View.GONE);
            holder.checkBox.setOnClickListener(null);
            holder.itemView.setOnClickListener(null);
            if (holder.badgeView != null) {
                holder.badgeView.setVisibility(View.GONE);
            }
            return;
        }
        // The list view must hold a JSON array, whose elements become ComponentEntity objects in
        // order; a non-array value makes getAsJsonArray throw.
        JsonArray array = new JsonParser().parse(listView).getAsJsonArray();

        Gson gson = new Gson();
        ArrayList<ComponentEntity> items = new ArrayList<>();
        for (JsonElement je : array) {
            ComponentEntity entity = gson.fromJson(je, ComponentEntity.class);
            items.add(entity);
        }

        if (!items.isEmpty()) {
            ComponentEntity firstEntity = items.get(0);
            // When the first component carries this fixed id, its label is overwritten with the
            // transaction's member count, so a count of 3 shows "3".
            if (firstEntity.getId().equals("BE4")) {
                firstEntity.setLabel(String.valueOf(transactionEntity.getMemberCount()));
            }
        }

        View v = CardViewFactory.buildView(context, items, true, null);
        holder.container.removeAllViews();
        holder.container.addView(v);

        holder.checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
        // The bound position is stored as a tag so the click handlers below look the transaction
        // up at click time from the current list.
        holder.checkBox.setTag(position);

        if (selectMode) {
            // While selecting, a transaction with a pending action on its active entry is disabled
            // and shown unchecked even if selectAll put it in the selection.
            if (TransactionProcessor.getInstance().hasPendingAction(transactionEntity,
                BinderTransactionUtils.findActiveEntry(transactionEntity))) {
                holder.itemView.setEnabled(false);
                holder.checkBox.setEnabled(false);
                holder.checkBox.setChecked(false);
            } else {
                holder.itemView.setEnabled(true);
                holder.checkBox.setEnabled(true);
                if (selectedTransactions.contains(transactionEntity)) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }
            }
        } else {
            // Re-enabled outside selection mode because a recycled holder may still be disabled
            // from an earlier bind.
            holder.itemView.setEnabled(true);
            holder.checkBox.setEnabled(true);
        }

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The checkbox has already toggled its own checked state, so unlike the row
                    // click no rebind is requested here.
                    int pos = (int) v.getTag();
                    UserBinderTransaction tran = transactions.get(pos);
                    if (selectedTransactions.contains(tran)) {
                        selectedTransactions.remove(tran);
                    } else {
                        selectedTransactions.add(tran);
                    }

                    if (listener != null) {
                        listener.onSelectionChanged();
                    }
                }

            }
        );

        if (holder.badgeView != null) {
            holder.badgeView.setVisibility(transactionEntity.isOverdue() ? View.VISIBLE : View.GONE);
        }
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = (int) v.getTag();
                UserBinderTransaction tran = transactions.get(pos);

                if (selectMode) {
                    if (selectedTransactions.contains(tran)) {
                        selectedTransactions.remove(tran);
                    } else {
                        selectedTransactions.add(tran);
                    }

                    if (listener != null) {
                        listener.onSelectionChanged();
                    }

                    // Rebinding the row makes its checkbox show the new membership.
                    notifyItemChanged(pos);
                } else {
                    BinderTransactionUtils.openTransactionDetail(context, tran);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return transactions != null ? transactions.size() : 0;
    }

    /**
     * Empties the selection without notifying the view; the caller rebinds the rows.
     */
    public void clearSelection() {
        if (selectedTransactions == null) {
            selectedTransactions = new ArrayList<>();
        }

        selectedTransactions.clear();
    }

    public void setTransactions(List<UserBinderTransaction> transactions) {
        this.transactions = transactions;
        sortTransactions();
        notifyDataSetChanged();
    }

    /**
     * Only stores the flag; rows change once the caller notifies the adapter.
     */
    public void setSelectMode(boolean selectMode) {
        this.selectMode = selectMode;
    }

    /**
     * Counts transactions with no pending action on their active entry; the fragment compares this
     * with the size of getSelectedTransactions, e.g. five transactions with two pending give 3.
     */
    public int countSelectable() {
        if (transactions == null) {
            return 0;
        }

        List<UserBinderTransaction> trans = new ArrayList<>();
        for (UserBinderTransaction tran: transactions) {
            if (TransactionProcessor.getInstance().hasPendingAction(tran,
                BinderTransactionUtils.findActiveEntry(tran))) {
                continue; // skip transactions with a pending action
            }

            trans.add(tran);
        }

        return trans.size();
    }

    /**
     * Returns a new list of the selected transactions minus those that now have a pending action,
     * so changing it leaves the selection untouched.
     */
    public List<UserBinderTransaction> getSelectedTransactions() {
        if (selectedTransactions == null) {
            selectedTransactions = new ArrayList<>();
        }

        List<UserBinderTransaction> trans = new ArrayList<>();
        for (UserBinderTransaction tran: selectedTransactions) {
            if (TransactionProcessor.getInstance().hasPendingAction(tran,
                BinderTransactionUtils.findActiveEntry(tran))) {
                continue; // skip transactions with a pending action
            }

            trans.add(tran);
        }

        return trans;
    }

    /**
     * Replaces the selection with every transaction, pending ones included; they are excluded only
     * when getSelectedTransactions reads the selection.
     */
    public void selectAll() {
        if (selectedTransactions == null) {
            selectedTransactions = new ArrayList<>();
        }

        selectedTransactions.clear();
        if (transactions != null) {
            selectedTransactions.addAll(transactions);
        }
    }

    interface SelectionListener {
        void onSelectionChanged();
    }

    /**
     * Looks up the checkbox, card container and badge once per inflated item; the badge is
     * null-checked wherever used, so a layout without it still binds.
     */
    class TransactionViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout container;

        private View badgeView;

        private CheckBox checkBox;

        public TransactionViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(ViewIds.checkbox);
            container = itemView.findViewById(ViewIds.container);
            badgeView = itemView.findViewById(ViewIds.badge);
        }
    }
}
