/*
 * Runs a transaction search screen with a text field, tabs, a result list and a list of past
 * queries. onCreate reads the closed flag and builds the adapters and presenter. onViewCreated
 * binds every view before attaching the presenter, whose first history load needs historyList. A
 * search starts from the keyboard search key, a tab change or a tapped history entry, and each of
 * these goes through performSearch. Results show the results layout and hide the history, while
 * clearing the field does the reverse and reloads the history.
 */
package app.transaction.search;

import app.ui.BaseFragment3;
import app.resources.LayoutRes;
import app.resources.ViewIds;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.binder.ui.widget.EmptyRecyclerView;

import transaction.ui.TransactionAdapter;

import java.util.List;

public class TransactionSearchFragment extends BaseFragment3<TransactionSearchPresenter> implements TransactionSearchView,
        View.OnClickListener, TransactionHistoryAdapter.HistoryItemListener {
    public static final String TAG = "c";

    private TabLayout tabLayout;

    /**
     * Recomputed from selectedTab on every search. True makes the presenter pass the closed flag
     * to the transaction query, and false makes it pass null.
     */
    private boolean includeAll = true;
    private int selectedTab = 0;

    private final static String ARG_CLOSED = "arg_closed";

    private Toolbar toolbar;
    private EditText searchInput;
    private View emptyView;
    private EmptyRecyclerView resultList;
    private RecyclerView historyList;

    private TransactionAdapter resultsAdapter;
    private TransactionHistoryAdapter historyAdapter;
    /**
     * Read once in onCreate from the ARG_CLOSED argument, and stays false when that argument is
     * missing.
     */
    boolean closed = false;

    @Override
    public void onClick(View v) {
    }

    /**
     * Only the keyboard's search action starts a search; returning false for any other action
     * leaves it to the default editor handling.
     */
    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            performSearch(searchInput.getText().toString());
            return true;
        }
        return false;
    }

    @Override
    public void showHistory(List<String> items) {
        if (historyAdapter != null) {
            if (historyList != null) {
                historyList.setAdapter(historyAdapter);
                historyList.setVisibility(View.VISIBLE);

            }

            // Items are handed over even if historyList is not yet bound, so the adapter keeps
            // them.
            historyAdapter.setItems(items);
        }
    }

    /**
     * Empty text does nothing, so switching tabs with a blank field sends no query.
     */
    public void performSearch(String s) {
        if (!TextUtils.isEmpty(s)) {
            // only the first tab filters the results by closed state
            if (selectedTab == 0) {
                includeAll = true;
            } else {
                includeAll = false;
            }
            if (presenter != null) {
                presenter.search(s, includeAll, closed);
            }
        }
    }

    @Override
    public void onItemClick(String item) {
        historyList.setVisibility(View.GONE);
        // Setting the text fires afterTextChanged, but with a non-empty item that watcher leaves
        // the views alone. The cursor is then moved to the end before the search runs.
        searchInput.setText(item);
        searchInput.requestFocus();
        searchInput.setSelection(item.length());
        performSearch(item);
    }

    @Override
    public void showResults(List<UserBinderTransaction> results) {
        resultsAdapter.setTransactions(results);

        // emptyView is the results container and is made visible whatever the result count;
        // history is hidden so only one list shows.
        emptyView.setVisibility(View.VISIBLE);
        historyList.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            if (getArguments().containsKey(ARG_CLOSED))
                closed = getArguments().getBoolean(ARG_CLOSED);
        }
        resultsAdapter = new TransactionAdapter(getActivity() ,true);
        historyAdapter = new TransactionHistoryAdapter(getActivity(), this);
        // The presenter is created and initialized before any view exists, and only receives this
        // fragment as its view in onViewCreated.
        presenter = new TransactionSearchPresenterImpl();
        presenter.initialize(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return rootView = inflater.inflate(LayoutRes.fragment_transaction_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(ViewIds.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            // The toolbar becomes the action bar. The Up arrow and the options menu are only
            // enabled when an action bar results.
            activity.setSupportActionBar(toolbar);

            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }
        searchInput = view.findViewById(ViewIds.search_input);
        searchInput.setOnEditorActionListener((v, actionId, event) -> onSearchAction(v, actionId, event));
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only an emptied field reacts here, by hiding results and reloading the saved
                // history; typing alone never searches.
                if (s.length() <= 0) {
                    emptyView.setVisibility(View.GONE);
                    historyList.setVisibility(View.VISIBLE);
                    if (presenter != null) {
                        presenter.loadHistory();
                    }
                }
            }
        });

        tabLayout = view.findViewById(ViewIds.tab_layout);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The tab is recorded before searching because performSearch derives the filter
                // from selectedTab; the current text is reused, so an empty field does nothing.
                selectedTab = tab.getPosition();
                String s = searchInput.getText().toString();
                performSearch(s);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

        });

        emptyView = view.findViewById(ViewIds.results_layout);
        resultList = view.findViewById(ViewIds.results_list);
        resultList.setLayoutManager(new LinearLayoutManager(getContext()));
        resultList.setAdapter(resultsAdapter);
        final View emptyStateView = view.findViewById(ViewIds.empty_view);
        resultList.setEmptyView(emptyStateView);
        emptyView.setVisibility(View.GONE);

        historyList = view.findViewById(ViewIds.history_list);
        historyList.setLayoutManager(new LinearLayoutManager(getContext()));
        // Stays hidden until showHistory runs from attachView, which only happens when saved
        // history is non-empty.
        historyList.setVisibility(View.GONE);

        if (presenter != null) {
            // Attached last so the history load that attachView triggers finds historyList and its
            // layout manager in place.
            presenter.attachView(this);
        }
    }


}
