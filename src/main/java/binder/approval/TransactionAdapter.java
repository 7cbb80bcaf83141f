/*
 * Shows transactions newest first, each as a card built from the JSON component list the
 * transaction carries, with an overdue badge and a tap that opens its detail. setTransactions
 * sorts the given list and rebinds, and every bind parses the JSON again. The card builder gets
 * the negated read-only flag, which also blocks taps.
 */
package binder.approval;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import cardview.CardViewFactory;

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

import app.util2.StringUtils;

import app.resources.ViewIds;
import app.resources.LayoutRes;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.TransactionViewHolder> {
    private List<UserBinderTransaction> transactions;

    /**
     * Read at bind and again at tap, so a change without a rebind affects taps but not cards
     * already built.
     */
    private boolean readOnly = false;

    /**
     * Orders by updated time descending, e.g. 200 before 100; equal times compare as 0, and the
     * stable Collections.sort keeps their input order.
     */
    private final Comparator<UserBinderTransaction> dateComparator = new Comparator<UserBinderTransaction>() {

        @Override
        public int compare(UserBinderTransaction lhs, UserBinderTransaction rhs) {
            long lUpdatedTime = lhs.getUpdatedTime();
            long rUpdatedTime = rhs.getUpdatedTime();
            if (lUpdatedTime > rUpdatedTime) {
                return -1;
            }

            if (lUpdatedTime == rUpdatedTime) {
                return 0;
            }

            return 1;
        }

    };
    private Context context;

    public TransactionAdapter(Context context) {
        this.context = context;
    }

    private void sortTransactions() {
        Collections.sort(transactions, dateComparator);
    }

    @Override
    public int getItemCount() {
        return transactions != null ? transactions.size() : 0;
    }

    /**
     * Sorts the caller's list in place; it must not be null.
     */
    public void setTransactions(List<UserBinderTransaction> transactions) {
        this.transactions = transactions;
        sortTransactions();
        notifyDataSetChanged();
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public void onBindViewHolder(TransactionViewHolder holder, int position) {
        UserBinderTransaction transaction = transactions.get(position);

        String summary = transaction.getListView();
        // Rows without JSON are emptied and lose badge and click listener, so a reused holder
        // keeps nothing from its previous transaction.
        if (StringUtils.isNullOrEmpty(summary)) {
            holder.container.removeAllViews();
            if (holder.pendingBadge != null) {
                holder.pendingBadge.setVisibility(View.GONE);
            }
            holder.itemView.setOnClickListener(null);
            return;
        }

        // The string must parse as a JSON array, since getAsJsonArray throws on any other JSON
        // value; each element becomes one ComponentEntity.
        JsonArray elements = new JsonParser().parse(summary)
                .getAsJsonArray();
        List<ComponentEntity> entities = new ArrayList<>();
        Gson gson = new Gson();
        for (JsonElement current : elements) {
            entities.add(gson.fromJson(current, ComponentEntity.class));
        }
        if (!entities.isEmpty()) {
            ComponentEntity mainItem = entities.get(0);
            // When the first component has id BE4, its label is replaced with the transaction's
            // member count.
            if (mainItem.getId().equals("BE4")) {
                mainItem.setLabel(String.valueOf(transaction.getMemberCount()));
            }
        }

        View view = CardViewFactory.buildView(context, entities, !readOnly, null);
        holder.container.removeAllViews();
        holder.container.addView(view);

        // The badge view may be absent from the layout; it shows only for overdue transactions.
        if (holder.pendingBadge != null) {
            holder.pendingBadge.setVisibility(transaction.isOverdue() ? View.VISIBLE : View.GONE);
        }

        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (readOnly) {
                    return;
                }
                // Reads the position back from the tag and looks it up in the current list.
                int position = (int) v.getTag();
                UserBinderTransaction transaction = transactions.get(position);
                BinderTransactionUtils.openTransactionDetail(context, transaction);
            }
        });
    }

    @Override
    public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        View view = mInflater.inflate(LayoutRes.item_transaction, parent, false);
        TransactionViewHolder holder = new TransactionViewHolder(view);
        return holder;
    }

    class TransactionViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout container;
        private View pendingBadge;

        public TransactionViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(ViewIds.transaction_container);
            pendingBadge = itemView.findViewById(ViewIds.pending_badge);
        }
    }
}
