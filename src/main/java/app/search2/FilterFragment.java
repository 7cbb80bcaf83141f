/*
 * Shows a single-choice list of filter labels and returns the chosen index to the hosting activity
 * as its result. newArguments packs a title, an initial index and the label string resources, and
 * onCreateView reads them, discards an out-of-range index and wires the toolbar, list and Apply
 * button. Every selection change goes through selectIndex, which enables Apply only when the
 * choice differs from the initial one and enables the Clear button only when a row is selected.
 * Cancel finishes with RESULT_CANCELED, and Apply finishes with RESULT_OK plus a selected_index
 * extra when a row is chosen.
 */
package app.search2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringRes;
import app.resources.ViewIds;

public class FilterFragment extends Fragment {
    private Button doneButton;
    private Button applyButton;
    private FilterAdapter adapter;
    /**
     * Initial selection from the arguments; it stays fixed while the user picks rows so Apply can
     * be disabled when the choice returns to it, and -1 means none.
     */
    private int selectedIndex = -1;

    /**
     * The varargs ids become the row labels in order, so the index sent back is a position in this
     * array.
     */
    public static Bundle newArguments(int titleResId, int selectedIndex, int... resIds) {
        Bundle arguments = new Bundle();
        arguments.putInt("title", titleResId);
        arguments.putInt("selected_index", selectedIndex);
        arguments.putIntArray("filters", resIds);
        return arguments;
    }

    private static void onCancelClicked(AppCompatActivity activity, View view) {
        if (activity != null) {
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();
        }
    }

    /**
     * Valid means within the adapter's row count, so -1, used for no selection, always fails.
     */
    private boolean isValidIndex(int index) {
        return index >= 0 && index < this.adapter.getItemCount();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
    }

    /**
     * A cleared choice still finishes with RESULT_OK, but without the selected_index extra.
     */
    private void onApplyClicked(AppCompatActivity activity, View view) {
        if (activity != null) {
            Intent data = new Intent();
            if (this.isValidIndex(this.adapter.selectedPosition)) {
                data.putExtra("selected_index", this.adapter.selectedPosition);
            }

            activity.setResult(Activity.RESULT_OK, data);
            activity.finish();
        }
    }

    /**
     * The Clear button is only assigned in onCreateOptionsMenu, so it is null until the menu
     * exists.
     */
    private void setDoneEnabled(boolean enabled) {
        if (this.doneButton != null) {
            this.doneButton.setEnabled(enabled);
        }

    }

    /**
     * Rebinds every row so the old check mark disappears and the new one appears. With initial
     * index 1, picking row 2 enables Apply and Clear, and picking row 1 again disables Apply.
     * Clearing (position -1) disables Clear and enables Apply. Needs the adapter and Apply button
     * from onCreateView.
     */
    private void selectIndex(int position) {
        this.adapter.selectedPosition = position;
        this.adapter.notifyDataSetChanged();
        this.applyButton.setEnabled(position != this.selectedIndex);
        this.setDoneEnabled(this.isValidIndex(position));
    }

    private void onClearClicked(View view) {
        this.selectIndex(-1);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.menu_filter, menu);
        // The Clear control is a button inside the menu item's action view, so its clicks go to
        // its own listener rather than the options-item callback.
        this.doneButton = menu.findItem(ViewIds.menu_clear).getActionView().findViewById(ViewIds.menu_action_button);
        this.doneButton.setText(StringRes.clear);
        this.doneButton.setOnClickListener((view) -> {
            this.onClearClicked(view);
        });
        // Applies the initial selection again now that the Clear button exists, so its enabled
        // state is set.
        this.selectIndex(this.selectedIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = this.getArguments();
        int titleResId = 0;
        int[] resIds = null;
        if (this.getArguments() != null) {
            titleResId = args.getInt("title", 0);
            this.selectedIndex = args.getInt("selected_index", -1);
            resIds = args.getIntArray("filters");
        }

        if (resIds == null) {
            resIds = new int[0];
        }

        // An index outside the label array, such as 4 with three labels, falls back to -1 so
        // nothing starts checked.
        if (this.selectedIndex < 0 || this.selectedIndex >= resIds.length) {
            this.selectedIndex = -1;
        }

        this.adapter = new FilterAdapter(resIds);
        View root = inflater.inflate(LayoutRes.fragment_filter, container, false);
        Toolbar toolbar = root.findViewById(ViewIds.filter_toolbar);
        AppCompatActivity activity = (AppCompatActivity)this.getActivity();
        // The fragment's toolbar becomes the activity's action bar, which requires an
        // AppCompatActivity host; its navigation arrow acts as Cancel.
        activity.setSupportActionBar(toolbar);
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            this.setHasOptionsMenu(true);
        }

        RecyclerView recyclerView = root.findViewById(ViewIds.filter_list);
        this.applyButton = root.findViewById(ViewIds.filter_apply);
        TextView titleView = root.findViewById(ViewIds.filter_title);
        toolbar.setNavigationOnClickListener((view) -> {
            onCancelClicked(activity, view);
        });
        titleView.setText(titleResId);
        recyclerView.setAdapter(this.adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
        this.applyButton.setOnClickListener((view) -> {
            this.onApplyClicked(activity, view);
        });
        this.selectIndex(this.selectedIndex);
        return root;
    }

    private static class FilterViewHolder extends RecyclerView.ViewHolder {
        private final View divider;
        private final TextView labelView;
        private final ImageView checkView;

        public FilterViewHolder(View itemView) {
            super(itemView);
            this.divider = itemView.findViewById(ViewIds.filter_item_divider);
            this.labelView = itemView.findViewById(ViewIds.filter_item_label);
            this.checkView = itemView.findViewById(ViewIds.filter_item_check);
        }
    }

    private class FilterAdapter extends RecyclerView.Adapter<FilterViewHolder> {
        private final int[] filters;
        /**
         * Row that shows the check mark, written directly by selectIndex; it differs from the
         * fragment's selectedIndex once the user picks another row.
         */
        private int selectedPosition = -1;

        private FilterAdapter(int[] resIds) {
            this.filters = resIds;
        }

        private void onItemClicked(int position, View itemView) {
            FilterFragment.this.selectIndex(position);
        }

        @Override
        public FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new FilterViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutRes.item_filter, parent, false));
        }

        @Override
        public void onBindViewHolder(FilterViewHolder holder, int position) {
            // The divider is hidden only on the first row, and the check mark shows only on the
            // selected position.
            holder.divider.setVisibility(position != 0 ? View.VISIBLE : View.GONE);
            holder.labelView.setText(this.filters[position]);
            holder.checkView.setVisibility(this.selectedPosition != position ? View.GONE : View.VISIBLE);
            // Captures the bound position; the label array never changes, so positions stay stable
            // between binds.
            holder.itemView.setOnClickListener((view) -> {
                this.onItemClicked(position, view);
            });
        }

        @Override
        public int getItemCount() {
            return this.filters.length;
        }
    }
}
