/*
 * Lets the user toggle which import entries are enabled. onCreate parses the "available-entries"
 * argument into SortOrder items and gives them to an EntrySelectionPresenterImpl. onViewCreated
 * then builds the list adapter and attaches the fragment, which makes the presenter push the items
 * back through setListItems. Tapping a row flips its changed flag. The toolbar save button passes
 * every row to the presenter and finishes the activity. serializeEntries writes the same text
 * format that parseEntries reads.
 */
package com.belrazo.mepsdk.addfile;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.alerts.ObjectListAdapter;
import com.belrazo.mepsdk.alerts.ProgressHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import app.pdf.form.SortOrder;

import app.ui.BaseListFragment;

import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;

import app.ApplicationDelegate;

public class FileImportFragment2 extends BaseListFragment implements EntrySelectionView, View.OnClickListener {
    private EntryListAdapter adapter;
    private EntrySelectionPresenter presenter;
    private View rootView;

    /**
     * Writes priority=changed pairs separated by ';' with no trailing separator. For example,
     * priorities 10 (true) and 22 (false) give "10=true;22=false", and an empty list gives an
     * empty string.
     */
    public static String serializeEntries(List<SortOrder> entries) {
        int size = entries.size();
        StringBuilder builder = new StringBuilder(size * 8);
        int index = 0;

        for (SortOrder entry : entries) {
            builder.append(entry.getPriority());
            builder.append("=");
            builder.append(entry.isChanged());
            ++index;
            // index counts the pairs already written, so no separator follows the last one.
            if (index != size) {
                builder.append(";");
            }
        }

        return builder.toString();
    }

    /**
     * Pieces without exactly one '=' are dropped. A non-numeric id throws NumberFormatException.
     * Boolean.valueOf is true only for "true" in any case, so "10=yes" gives id 10 disabled.
     */
    private static List<SortOrder> parseEntries(String text) {
        String[] entries = text.split(";");
        List<SortOrder> items = new ArrayList(entries.length);

        for (String entry : entries) {
            String[] pair = entry.split("=");
            if (pair.length == 2) {
                int type = Integer.parseInt(pair[0]);
                SortOrder item = new SortOrder(type, Boolean.valueOf(pair[1]));
                // Ids that shouldShowEntry rejects get ascending false, which EntryListAdapter
                // uses to pick the secondary row layout.
                if (!AddFileManager.shouldShowEntry(type)) {
                    item.setAscending(false);
                }
                items.add(item);
            }
        }

        return items;
    }

    private void onSaveClicked(View view) {
        saveSelection();
    }

    /**
     * Collects rows in current adapter order, skipping nulls, and finishes the activity even when
     * there is no presenter.
     */
    private void saveSelection() {
        List<SortOrder> entries = new ArrayList();
        int count = this.adapter.getCount();

        for (int i = 0; i < count; ++i) {
            SortOrder entry = this.adapter.getItem(i);
            if (entry != null) {
                entries.add(entry);
            }
        }

        if (this.presenter != null) {
            this.presenter.saveEntries(entries);
        }

        UiUtils.finishActivity(this.getActivity());
    }

    private void onNavigationClicked(View v) {
        // Leaves without calling saveSelection, so toggles are not written to preferences.
        this.requireActivity().onBackPressed();
    }

    @Override
    public void onListItemClick(ListView view, View itemView, int pos, long id) {
        if (this.adapter != null) {
            SortOrder entry = this.adapter.getItem(pos);
            if (entry != null) {
                // Mutates the SortOrder in place; saveSelection later collects this same object.
                entry.setChanged(!entry.isChanged());
                this.adapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the fragment to have arguments; a missing or empty "available-entries" value
        // gives an empty list.
        String val = super.getArguments().getString("available-entries");
        List<SortOrder> entries = TextUtils.isEmpty(val) ? new ArrayList(0) : parseEntries(val);
        // The presenter gets the application context, which outlives this fragment.
        this.presenter = new EntrySelectionPresenterImpl(ApplicationDelegate.getContext(), entries);
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showProgress() {
        ProgressHelper.showSimple(getActivity());
    }

    @Override
    public void hideProgress() {
        ProgressHelper.dismiss2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(LayoutRes.fragmentEntrySelection, container, false);
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        // onDestroyView has already detached the view; cleanup ends the presenter's life and the
        // field is cleared.
        if (this.presenter != null) {
            this.presenter.cleanup();
            this.presenter = null;
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        if (this.presenter != null) {
            // Only detaches, so the presenter survives and a recreated view attaches again in
            // onViewCreated.
            this.presenter.detachView();
        }

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(ViewIds.toolbar);
        toolbar.setNavigationOnClickListener((vx) -> {
            this.onNavigationClicked(vx);
        });
        // Requires the toolbar menu to hold menuAction with an action view containing
        // actionButton; otherwise these lookups throw.
        MenuItem menuItem = toolbar.getMenu().findItem(ViewIds.menuAction);
        Button btn = menuItem.getActionView().findViewById(ViewIds.actionButton);
        btn.setText(StringRes.save);
        btn.setOnClickListener((vx) -> {
            this.onSaveClicked(vx);
        });
        // The adapter must exist before attachView, because attaching immediately calls
        // setListItems, which adds to it.
        this.adapter = new EntryListAdapter(this.getActivity());
        super.getListView().setAdapter(this.adapter);
        if (this.presenter != null) {
            this.presenter.attachView(this);
        }

    }

    @Override
    public void setListItems(List<SortOrder> entries) {
        // Null or empty input is ignored and leaves the list unchanged.
        if (entries != null && !entries.isEmpty()) {
            adapter.addAll(entries);
            adapter.sortAndNotify();
        }
    }

    /**
     * List adapter over SortOrder items with two row layouts, chosen by the isAscending flag. Each
     * item's id is its priority.
     */
    private static class EntryListAdapter extends ObjectListAdapter<SortOrder> {
        private Comparator<SortOrder> comparator;

        EntryListAdapter(Context context) {
            super(context);
            comparator = (t1, t2) -> compareEntries(t1, t2);
        }

        // entry 40 goes first
        private static int compareEntries(SortOrder lhs, SortOrder rhs) {
            if (lhs.getPriority() == 40) {
                return -1;
            } else {
                return rhs.getPriority() == 40 ? 1 : 0;
            }
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int viewType) {
            View row;
            // Picks the layout with getItemViewType, matching the two types reported by
            // getViewTypeCount; rows are inflated without a parent.
            if (getItemViewType(position) == 0) {
                row = LayoutInflater.from(context).inflate(LayoutRes.entrySelectionItem, (ViewGroup) null);
            } else {
                row = LayoutInflater.from(context).inflate(LayoutRes.entrySelectionItemSecondary, (ViewGroup) null);
            }

            EntryRowHolder holder = new EntryRowHolder(row);
            // The holder is stored as the tag so bindView can reuse its cached views.
            row.setTag(holder);
            return row;
        }

        @Override
        protected void bindView(View row, Context context, int position) {
            SortOrder entry = getItem(position);
            EntryRowHolder holder = (EntryRowHolder) row.getTag();
            holder.bind(entry);

        }

        @Override
        public long getItemId(int position) {
            SortOrder item = super.getItem(position);
            return item.getPriority();
        }

        @Override
        public int getItemViewType(int position) {
            SortOrder item = super.getItem(position);
            // Ascending false, set in parseEntries for ids that shouldShowEntry rejects, selects
            // the secondary layout.
            return item.isAscending() ? 0 : 1;
        }

        void sortAndNotify() {
            sort(this.comparator);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        private static class EntryRowHolder {
            final ImageView icon;
            final TextView label;
            final SwitchCompat checkBox;

            EntryRowHolder(View row) {
                this.icon = row.findViewById(ViewIds.rowIcon);
                this.label = row.findViewById(ViewIds.rowTitle);
                this.checkBox = row.findViewById(ViewIds.rowCheck);
            }

            /**
             * Icon and title come from AddFileManager.EntryResources by id. The switch only
             * mirrors the changed flag; toggling happens in onListItemClick, and no listener is
             * set on the switch here.
             */
            void bind(SortOrder entry) {
                int id = entry.getPriority();
                icon.setImageResource(AddFileManager.EntryResources.getIconRes(id));
                label.setText(ApplicationDelegate.getStringById(AddFileManager.EntryResources.getTitleRes(id)));
                checkBox.setChecked(entry.isChanged());
            }
        }
    }
}
