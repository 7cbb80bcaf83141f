/*
 * Shows saved search-history strings in a RecyclerView and reports which one the user tapped.
 * setItems swaps in a new list and redraws every row. Each bound row stores its string as the view
 * tag, and the click handler reads that tag back, so a recycled row reports the string it
 * currently shows. Taps go to the listener passed to the constructor, if there is one.
 */
package app.transaction.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.resources.LayoutRes;
import app.resources.ViewIds;

public class TransactionHistoryAdapter extends RecyclerView.Adapter<TransactionHistoryAdapter.HistoryViewHolder> {

    private List<String> items;

    private HistoryItemListener listener;

    public TransactionHistoryAdapter(final Context context, HistoryItemListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Until setItems is called the list is null, so the adapter reports zero rows instead of
        // failing.
        return items != null ? items.size() : 0;
    }

    /**
     * Set items
     */
    public void setItems(final List<String> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        String item = items.get(position);
        holder.label.setText(item);
        holder.itemView.setTag(item);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final String tag = (String) v.getTag();
                if (listener != null) {
                    listener.onItemClick(tag);
                }
            }
        });
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because the RecyclerView adds the row view itself.
        final View v = inflater.inflate(LayoutRes.item_transaction_search_history, parent, false);
        return new HistoryViewHolder(v);
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder {

        TextView label;

        public HistoryViewHolder(View v) {
            super(v);
            label = v.findViewById(ViewIds.history_text);
        }
    }

    interface HistoryItemListener {
        void onItemClick(String item);
    }
}
