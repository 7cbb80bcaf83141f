/*
 * Lists strings in a RecyclerView and tracks which are selected, one at a time or as a toggled
 * set, depending on choiceMode. Selection is held as string values, not positions, and each click
 * reports the whole selection list to the SelectionListener and rebinds every row.
 */
package binder.approval;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import theme.ThemeColors;

import app.resources.ViewIds;
import app.resources.LayoutRes;
import app.resources.ColorIds;

public class SelectionAdapter extends RecyclerView.Adapter<SelectionAdapter.ItemViewHolder> {

    private List<String> items;

    private List<String> selected;

    /**
     * Only the exact string single_choiceMode gives single choice; any other value, null included,
     * gives toggling multi-choice.
     */
    private String choiceMode = "single_choiceMode";

    private Context context;

    private SelectionListener listener;

    public SelectionAdapter(Context context, SelectionListener listener) {
        selected = new ArrayList<>();
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public void clearSelection() {
        if (selected != null) {
            selected.clear();
        }
        if (listener != null) {
            listener.onSelectionChanged(selected);
        }
    }

    public void setChoiceMode(String choiceMode) {
        this.choiceMode = choiceMode;
    }

    /**
     * Kept by reference; null gives zero rows.
     */
    public void setItems(List<String> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so later clicks change what the caller holds.
     */
    public List<String> getSelected() {
        return selected;
    }

    /**
     * Null clears the selection; a non-null list replaces it by reference and is then changed in
     * place by clicks. Neither branch notifies the listener or rebinds rows.
     */
    public void restoreSelection(List<String> selection) {
        if (selection == null) {
            if (selected != null) {
                selected.clear();
            }
        } else {
            if (selected != null) {
                selected = selection;
            }
        }
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        holder.labelView.setText(items.get(position));
        // The position is stored in the tag and read back when the click happens.
        holder.itemView.setTag(position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();
                // With items [A, B] and A selected, tapping B gives [B] in single mode and [A, B]
                // in multi mode; tapping A again in multi mode gives [B]. Matching is by string
                // value, so equal labels select together.
                if (TextUtils.equals(choiceMode, "single_choiceMode")) {
                    selected.clear();
                    selected.add(items.get(position));
                } else if (selected.contains(items.get(position))) {
                    selected.remove(items.get(position));
                } else {
                    selected.add(items.get(position));
                }
                if (listener != null) {
                    listener.onSelectionChanged(selected);
                }
                // Rebinding all rows lets the previously checked row lose its check in single
                // mode.
                notifyDataSetChanged();
            }
        });
        boolean match = selected.contains(items.get(position));
        holder.checkView.setVisibility(match ? View.VISIBLE : View.GONE);
        // Both branches set color and alpha because holders are reused across positions.
        if (match) {
            holder.backgroundView.setBackgroundColor(ThemeColors.getColor(holder.backgroundView, ColorIds.selected_color));
            holder.backgroundView.setAlpha(0.1f);
        } else {
            holder.backgroundView.setBackgroundColor(ThemeColors.getColor(holder.backgroundView, ColorIds.background_color));
            holder.backgroundView.setAlpha(1f);
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        View view = mInflater.inflate(LayoutRes.item_selection, parent, false);
        ItemViewHolder holder = new ItemViewHolder(view);
        return holder;
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        private TextView labelView;

        private ImageView checkView;

        private View backgroundView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            labelView = itemView.findViewById(ViewIds.selection_label);
            checkView = itemView.findViewById(ViewIds.selection_check);
            backgroundView = itemView.findViewById(ViewIds.selection_background);
        }
    }

    interface SelectionListener {
        public void onSelectionChanged(List<String> selected);
    }
}
