/*
 * Shows the state of a global search before any results: a list of search types, a list of recent
 * searches, or a no-data view. showNoData, showHistory and showLoading each show one of the
 * no-data view, the history container or the view found by type_container (held as loadingView),
 * and hide the other two. Search history is a JSON array of strings kept in preferences.
 * getSearchHistory reads a fresh copy on each call, and setSearchHistory writes it back whenever
 * it changes. refreshHistory picks the history or no-data state from the stored list. Taps on a
 * history row go to the SearchActionListener, while type taps go from SearchTypeAdapter to the
 * listener set with setTypeActionListener.
 */
package com.belrazo.binder.ui.search.global;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.mepsdk.util2.PreferenceUtil;
import com.belrazo.mepsdk.widget.MXNoDataView;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.resources.LayoutRes;
import app.resources.ViewIds;
import com.google.gson.reflect.TypeToken;

public class GlobalSearchConditionLayout extends ConstraintLayout {

    /**
     * Receives the text of the tapped history row.
     */
    interface SearchActionListener {
        void onHistorySelected(String selected);
    }

    private Context context;

    private MXNoDataView noDataView;
    private ConstraintLayout loadingView;
    private ConstraintLayout historyView;
    private RecyclerView historyRecycler;
    private HistoryAdapter historyAdapter;
    private RecyclerView typeRecycler;
    private SearchTypeAdapter typeAdapter;

    /**
     * Stored here and also handed to typeAdapter; the adapter's copy is the one invoked on a type
     * tap.
     */
    private SearchTypeAdapter.TypeSelectionListener typeListener;

    private SearchActionListener actionListener;

    public GlobalSearchConditionLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews(context);
    }

    private void initViews(@NonNull Context context) {
        // Passing this as the root attaches the inflated children directly to this layout, so
        // rootView is this layout itself.
        View rootView = LayoutInflater.from(context).inflate(LayoutRes.global_search_condition, this);
        noDataView = rootView.findViewById(ViewIds.no_data_view);

        loadingView = rootView.findViewById(ViewIds.type_container);

        typeRecycler = rootView.findViewById(ViewIds.type_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        typeRecycler.setLayoutManager(layoutManager);
        // any view type other than 1 shows the icon style
        typeAdapter = new SearchTypeAdapter(context, 2);
        typeRecycler.setAdapter(typeAdapter);

        historyView = rootView.findViewById(ViewIds.history_container);
        historyRecycler = rootView.findViewById(ViewIds.history_list);
        LinearLayoutManager historyLayoutManager = new LinearLayoutManager(context);
        historyAdapter = new HistoryAdapter();
        historyRecycler.setAdapter(historyAdapter);
        historyRecycler.setLayoutManager(historyLayoutManager);

        // Picks the starting state from what is stored, so the layout opens on either the history
        // or the no-data view.
        refreshHistory();
    }

    /**
     * Rebinds the adapter to a freshly read copy of the stored history before the history
     * container is shown.
     */
    private void showHistory() {
        if (noDataView != null) {
            noDataView.setVisibility(GONE);
        }
        if (historyAdapter != null) {
            List<String> items = getSearchHistory();
            historyAdapter.setItems(items);
            historyAdapter.notifyDataSetChanged();
        }

        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (historyView != null) {
            historyView.setVisibility(VISIBLE);
        }
    }

    private void showNoData() {
        if (noDataView != null) {
            noDataView.setVisibility(View.VISIBLE);
        }

        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
        if (historyView != null) {
            historyView.setVisibility(GONE);
        }
    }

    /**
     * The preference key is the user id from MyProfileInteractorImpl's settings, so each user id
     * keeps a separate history. The default "" means nothing was stored and yields an empty list.
     */
    private List<String> getSearchHistory() {
        List<String> history = new ArrayList<>();
        String value =
                (String) PreferenceUtil.getPreference(context,
                        MyProfileInteractorImpl.getInstance().getSettings().getUserId(), "");
        if (!TextUtils.isEmpty(value)) {
            // The anonymous TypeToken subclass keeps the generic element type that erasure would
            // drop, so Gson builds an ArrayList of String.
            Type listType = new TypeToken<ArrayList<String>>() {
            }.getType();
            Gson gson = new Gson();
            history = gson.fromJson(value, listType);
        }
        return history;
    }

    /**
     * A null list is ignored and the stored value is left as is. An empty list is stored as "[]",
     * which getSearchHistory parses back to an empty list.
     */
    private void setSearchHistory(List<String> history) {
        if (history != null) {
            Gson gson = new Gson();
            String json = gson.toJson(history);
            PreferenceUtil.putPreference(context,
                    MyProfileInteractorImpl.getInstance().getSettings().getUserId(), json);
        }
    }

    /**
     * Moves the condition to the front and removes an earlier equal entry, so each string appears
     * once. The condition must be non-null because equals is called on it. Example: adding c to
     * [a,b,c,d,e] gives [c,a,b,d,e]. Adding f gives [f,a,b,c,d], shown and stored.
     */
    public void addSearchHistory(String condition) {
        List<String> history = getSearchHistory();
        if (history != null) {
            Iterator<String> iterator = history.iterator();
            while (iterator.hasNext()) {
                String item = iterator.next();
                if (condition.equals(item)) {
                    iterator.remove();
                    break;
                }
            }
            history.add(0, condition);
            // only the five most recent entries are stored
            if (history.size() > 5) {
                history.subList(5, history.size()).clear();
            }
            // The trimmed list is saved first and then handed to the adapter, so the adapter holds
            // that same list instance.
            setSearchHistory(history);
        }
        // Only the rows change here. Which of the three views is visible stays as it was, and
        // refreshHistory is what switches it.
        if (historyAdapter != null) {
            historyAdapter.setItems(history);
            historyAdapter.notifyDataSetChanged();
        }
    }

    public void refreshHistory() {
        List<String> history = getSearchHistory();
        // Example: nothing stored gives an empty list and the no-data view, while a stored ["a"]
        // gives the history view.
        if (history == null || history.size() == 0) {
            showNoData();
        } else {
            showHistory();
        }
    }

    /**
     * Does nothing if the loading view is already showing; otherwise it shows it and hides the
     * no-data and history views.
     */
    public void showLoading() {
        if (loadingView.getVisibility() != View.VISIBLE) {
            if (noDataView != null) {
                noDataView.setVisibility(GONE);
            }
            if (loadingView != null) {
                loadingView.setVisibility(VISIBLE);
            }
            if (historyView != null) {
                historyView.setVisibility(GONE);
            }
        }
    }

    public void setActionListener(SearchActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Null gives the full type list. A binder always drops the meetings and workspace types and
     * may drop others, as SearchTypeAdapter.populateTypes decides.
     */
    public void setFromBinderSearch(BinderEntity binderSearch) {
        if (typeAdapter != null) {
            typeAdapter.populateTypes(binderSearch);
        }
    }

    public void setTypeActionListener(SearchTypeAdapter.TypeSelectionListener listener) {
        this.typeListener = listener;
        if (typeAdapter != null) {
            typeAdapter.setListener(listener);
        }
    }

    /**
     * Binds history strings to rows that each have a remove button. Its items field is the very
     * list passed to setItems, so removals change that list in place.
     */
    class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

        private List<String> items = new ArrayList<>();

        @Override
        public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                    int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(LayoutRes.search_history_item, parent, false);
            return new HistoryViewHolder(v);
        }

        @Override
        public void onBindViewHolder(HistoryViewHolder holder, int position) {
            String item = items.get(position);
            holder.textView.setText(item);
            // The handlers capture the row's string rather than its position, so they act on the
            // text that row shows.
            holder.itemView.setOnClickListener(v -> onHistoryClick(item, v));
            holder.removeButton.setOnClickListener(v -> onRemoveClick(item, v));
        }

        private void onHistoryClick(String item, View v) {
            if (actionListener != null) {
                actionListener.onHistorySelected(item);
            }
        }

        /**
         * List.remove(Object) drops the first equal string, and the rest is saved at once. When
         * the last row goes, refreshHistory reads "[]" back from preferences and switches to the
         * no-data view.
         */
        private void onRemoveClick(String item, View v) {
            items.remove(item);
            historyAdapter.notifyDataSetChanged();
            setSearchHistory(items);
            if (items.size() == 0) {
                refreshHistory();
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Does not notify the view; callers follow it with notifyDataSetChanged.
         */
        public void setItems(List<String> items) {
            this.items = items;
        }

        class HistoryViewHolder extends RecyclerView.ViewHolder {

            private TextView textView;
            private ImageView removeButton;

            public HistoryViewHolder(@NonNull View rootView) {
                super(rootView);

                textView = rootView.findViewById(ViewIds.history_text);
                removeButton = rootView.findViewById(ViewIds.history_delete);
            }
        }
    }
}
