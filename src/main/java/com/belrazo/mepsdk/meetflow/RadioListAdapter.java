/*
 * Backs a RecyclerView list of strings in which at most one row is shown checked. Each bound row
 * stores its position as a view tag. A row click reads that tag into the shared selectedIndex,
 * rebinds every row so only that row is checked, and then calls the listener, which gets no
 * arguments. Callers read the choice back through getSelectedItem or getSelectedIndex. setItems
 * and setSelectedIndex change state without notifying the adapter, so the caller must refresh the
 * list after calling them.
 */
package com.belrazo.mepsdk.meetflow;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.radiobutton.MaterialRadioButton;

import java.util.List;

import app.resources.LayoutRes;
import app.resources.ViewIds;

public class RadioListAdapter extends RecyclerView.Adapter<RadioListAdapter.ItemViewHolder> {

    private List<String> items;
    private OnItemSelectedListener listener;
    /**
     * A value of -1 means nothing is selected.
     */
    private int selectedIndex = -1;

    /**
     * The callback carries no data, so listeners query getSelectedItem or getSelectedIndex
     * themselves.
     */
    public interface OnItemSelectedListener {
        void onItemSelected();
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public String getSelectedItem() {
        // Returns an empty string when there are no items or nothing is selected; any other index
        // must be below items.size(), or the list's get throws.
        if (items != null && selectedIndex != -1) {
            return items.get(selectedIndex);
        }

        return "";
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setItems(List<String> items) {
        this.items = items;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public void onBindViewHolder(RadioListAdapter.ItemViewHolder holder, int position) {

        String text = items.get(position);
        // The checked state is set on every bind because a recycled holder keeps the previous
        // row's state.
        holder.radioButton.setChecked(position == selectedIndex);
        holder.label.setText(text);
        holder.itemView.setTag(position);
    }

    @Override
    public RadioListAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemRoot = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.radioListItem, null);
        return new RadioListAdapter.ItemViewHolder(itemRoot);
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView label;
        MaterialRadioButton radioButton;

        public ItemViewHolder(View rootView) {
            super(rootView);
            this.label = rootView.findViewById(ViewIds.label);
            this.radioButton = rootView.findViewById(ViewIds.radioButton);

            // The row's position is stored as its tag in onBindViewHolder
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedIndex = (int) view.getTag();
                    // Rebinding all rows unchecks the previously selected row and checks the new
                    // one.
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.onItemSelected();
                    }
                }
            });
        }
    }


}
