/*
 * Lets the user pick strings passed in the fragment arguments, with SelectionAdapter for rows and
 * a confirm button showing the selection count. Arguments give the items (arg_data), starting
 * selection (arg_select), choice mode (arg_choose) and a request code choosing the toolbar title;
 * getArguments must not be null. The adapter is created in onCreate and filled in onViewCreated,
 * and callers read the result through getSelectedItems.
 */
package binder.approval;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.ApplicationDelegate;
import app.ui.BaseFragment2;

import app.resources.ViewIds;
import app.resources.LayoutRes;
import app.resources.StringRes;

public class TransactionSelectFragment extends BaseFragment2 implements SelectionAdapter.SelectionListener, View.OnClickListener {

    public final static String TAG = "g";

    //arguments
    private List<String> dataIds;

    //other
    private SelectionAdapter adapter;

    //UI
    private RecyclerView recyclerView;

    private TextView confirmButton;

    /**
     * Null when the key is absent, which makes restoreSelection clear the selection.
     */
    private List<String> getSelectedArgs() {
        if (getArguments().containsKey("arg_select")) {
            return getArguments().getStringArrayList("arg_select");
        }
        return null;
    }

    /**
     * Returns the adapter's live selection, or null before onCreate.
     */
    public List<String> getSelectedItems() {
        if (adapter != null) {
            return adapter.getSelected();
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        // Tapping confirm clears the selection; clearSelection already reports the empty list,
        // which disables the button again.
        if (v.getId() == ViewIds.confirm_button) {
            if (adapter != null) {
                adapter.clearSelection();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments().containsKey("arg_data")) {
            dataIds = getArguments().getStringArrayList("arg_data");
        }
        adapter = new SelectionAdapter(getActivity(), this);
        if (getArguments().containsKey("arg_choose")) {
            String choice = getArguments().getString("arg_choose");
            adapter.setChoiceMode(choice);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_transaction_select, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Toolbar toolbar = view.findViewById(ViewIds.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }
        // Must be looked up before onSelectionChanged runs below, since that method uses the
        // button directly.
        confirmButton = view.findViewById(ViewIds.confirm_button);
        confirmButton.setOnClickListener(this);

        // Selection and items are set before the adapter is attached, so the first bind shows
        // checks; restoreSelection does not notify, hence the explicit call after.
        adapter.restoreSelection(getSelectedArgs());
        adapter.setItems(dataIds);
        onSelectionChanged(getSelectedArgs());

        recyclerView = view.findViewById(ViewIds.recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // getInt gives 0 when the key is absent, setting no title; 201, 202 and 203 pick the
        // assignee, reviewer and currency-type titles.
        int isFrom = getArguments().getInt("arg_request_code");
        if (isFrom == 201) {
            toolbar.setTitle(StringRes.title_select_assignee);
        } else if (isFrom == 202) {
            toolbar.setTitle(StringRes.title_select_reviewer);
        } else if (isFrom == 203) {
            toolbar.setTitle(StringRes.title_select_currency_type);
        }
    }

    @Override
    public void onSelectionChanged(List<String> selected) {
        // No selection leaves the button visible but disabled with the no-selection text;
        // otherwise it is enabled and shows the count, e.g. 3 for three items.
        if (selected == null || selected.isEmpty()) {
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setEnabled(false);
            confirmButton.setText(getString(StringRes.no_selection));
        } else {
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setEnabled(true);
            confirmButton.setText(ApplicationDelegate.getStringWithArgs(StringRes.selected_count, selected.size()));
        }
    }
}
