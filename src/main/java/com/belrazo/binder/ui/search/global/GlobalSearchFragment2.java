/*
 * Shows one tab of global search results: a fragment built for a single search category that turns
 * the category into a type string, sends queries to a presenter and renders what the presenter
 * sends back. newInstance stores the category, onCreate maps it to the type and creates the
 * presenter, and onViewCreated binds the list, progress bar and empty views before attaching the
 * fragment to the presenter. search records the last query, filters and date range so that refresh
 * and the end-of-list scroll listener can send it again. Result callbacks replace or append
 * adapter rows, then report counts and loading state to an optional SearchListener.
 */
package com.belrazo.binder.ui.search.global;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.mepsdk.alerts.Navigator;

import app.ApplicationDelegate;
import app.ui.BaseFragment3;
import app.resources.ColorIds;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import theme.ThemeColors;

import search.GlobalSearchPresenterImpl;
import search.SearchFormView;
import search.SearchResultsView;

import java.util.ArrayList;
import java.util.List;

public class GlobalSearchFragment2 extends BaseFragment3<SearchFormView> implements SearchResultsView, GlobalSearchAdapter.TransactionSelectListener {

    private RecyclerView recyclerView;
    private GlobalSearchAdapter adapter;
    private SearchFormView presenter;
    /**
     * Type string sent to the presenter with every search; it stays null when the category matches
     * none of the five values handled in onCreate.
     */
    private String type;
    private ProgressBar progressBar;
    /**
     * True while the list is being dragged or is settling, false once it is idle.
     */
    private boolean scrolling;
    private ConstraintLayout emptyLayout;
    private TextView emptyText;
    private MaterialButton actionButton;
    private View.OnClickListener adapterClickListener;
    private View.OnClickListener buttonClickListener;
    private TextView hintText;
    private LinearLayout container;
    /**
     * Raw category from the arguments, used as the adapter tag and as the key reported to the
     * SearchListener.
     */
    private String searchType;

    private SearchListener listener;

    /**
     * This field and the three after it hold the last search inputs, so refresh and paging can
     * repeat them unchanged.
     */
    private String query;
    private List<String> filterList;
    private List<String> excludeList;
    private GlobalSearchInteractor.DateRange dateRange;

    private void updateEmptyState() {
        if (adapter != null && emptyLayout != null) {
            // The empty layout is hidden only when the adapter's count minus one is above zero:
            // with 3 rows the value is 2 and the list shows, while with 1 row it is 0 and the
            // empty layout stays visible.
            int itemCount = adapter.getItemCount() - 1;
            emptyLayout.setVisibility(itemCount > 0 ? View.GONE : View.VISIBLE);
            // The no-results text and the action button replace the hint and link that showEmpty
            // sets up for an empty query.
            actionButton.setVisibility(View.VISIBLE);
            emptyText.setText(ApplicationDelegate.getStringById(StringRes.No_search_results));
            hintText.setVisibility(View.GONE);
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment GlobalSearchFragment2.
     */
    public static GlobalSearchFragment2 newInstance(String type) {
        Bundle args = new Bundle();
        // The category goes into the arguments bundle, where onCreate reads it back under the same
        // "type" key.
        args.putString("type", type);
        GlobalSearchFragment2 fragment = new GlobalSearchFragment2();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Renders a view that is not attached to any window into a bitmap; measuring with UNSPECIFIED
     * specs gives the view its natural size, and layout must run before the drawing cache is built
     * so that the view has a size to draw.
     */
    private Bitmap captureView(View view) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(widthSpec, heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    /* repeat the last search */
    public void refresh() {
        // Sends the stored search again with single set to false, whereas the scroll listener
        // passes true.
        search(query, filterList, excludeList, dateRange, false);
    }

    /* pick transaction */
    @Override
    public void onTransactionSelected(BinderTransaction transaction) {
        // The adapter calls this because onViewCreated registers this fragment as its transaction
        // listener.
        presenter.onTransactionPicked(transaction);
    }

    public void setButtonClickListener(View.OnClickListener listener) {
        buttonClickListener = listener;
        // Before onViewCreated the button does not exist yet, so the stored listener is applied
        // there instead.
        if (actionButton != null) {
            actionButton.setOnClickListener(buttonClickListener);
        }
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    public void search(final String query, final List<String> filterList, final List<String> excludeList, GlobalSearchInteractor.DateRange dateRange, boolean single) {
        // The inputs are stored before the presenter check, so a call made while presenter is null
        // sends nothing but is still remembered for refresh and paging.
        this.query = query;
        this.filterList = filterList;
        this.excludeList = excludeList;
        this.dateRange = dateRange;
        if (presenter != null) {
            if ("board_name".equals(type)) {
                // filter list and exclude list are not passed for workspace name search
                presenter.onSearch(query, type, null, null, dateRange, single);
            } else {
                presenter.onSearch(query, type, filterList, excludeList, dateRange, single);
            }
        }
    }

    @Override
    public void showQuery(String query) {
        adapter.setKeyword(query);
    }

    @Override
    public void showLoading() {
        // Reports zero results with loading true, then empties the adapter so that old rows do not
        // reappear before new results arrive.
        if (listener != null) {
            listener.onResultsUpdated(searchType, 0, true);
        }
        if (adapter != null) {
            List<GlobalSearchInteractor.SearchItem> tmp = new ArrayList<>();
            adapter.setItems(tmp);
        }

        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
        if (emptyLayout != null) {
            emptyLayout.setVisibility(View.GONE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /** The presenter shows its busy state under BaseView's names; this screen's is the list's loading state. */
    @Override
    public void showProgress() {
        showLoading();
    }

    @Override
    public void hideProgress() {
        hideLoading();
    }

    @Override
    public void hideLoading() {
        // Leaves the empty layout as it is; the result callbacks set it through updateEmptyState
        // or showEmpty.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }

        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    public void setAdapterClickListener(View.OnClickListener listener) {
        adapterClickListener = listener;
        // A listener set before onViewCreated is kept in the field and applied when the adapter is
        // created.
        if (adapter != null) {
            adapter.setItemClickListener(listener);
        }
    }

    public void updateSelection(boolean selected, int selectedCount) {
        if (adapter != null) {
            adapter.setCountBadge(selected, selectedCount);
        }
    }

    public void setClickableHint(String clickText, String promptText) {
        // Builds the prompt followed by the link text; for a prompt "Or " and a link "Add" the
        // text is "Or Add", and both spans cover indexes 3 to 6.
        StringBuffer buffer = new StringBuffer(promptText);
        buffer.append(clickText);
        SpannableString spannableContainer = new SpannableString(buffer);
        TextView textView = new TextView(getContext());
        textView.setText(clickText);
        textView.setTextColor(ThemeColors.getColor(textView, ColorIds.hint_link_color));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        // Taps on the link part go to the SearchListener's onActionClicked, if a listener is set.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (listener != null) {
                    listener.onActionClicked();
                }
            }
        };
        spannableContainer.setSpan(clickableSpan, buffer.indexOf(clickText), buffer.indexOf(clickText) + clickText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The link text is drawn by a separate TextView in the link color and used as an image
        // over the link range, so the link shows in that color.
        Bitmap bitmap = captureView(textView);
        Drawable drawable = new BitmapDrawable(bitmap);
        // The TextView's width and height come from the layout call inside captureView, so the
        // bounds match the captured bitmap.
        drawable.setBounds(0, 0, textView.getWidth(), textView.getHeight());
        spannableContainer.setSpan(new ImageSpan(drawable), buffer.length() - clickText.length(), buffer.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        hintText.setText(spannableContainer);
        // A transparent highlight keeps the tapped link from being tinted, and LinkMovementMethod
        // lets the ClickableSpan receive taps.
        hintText.setHighlightColor(Color.TRANSPARENT);
        hintText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void showUserResults(List<GlobalSearchInteractor.SearchItem> list) {
        if (adapter != null) {
            // Appends to the rows already shown, whereas showBinderResults replaces them.
            adapter.addItems(list);
        }
        updateEmptyState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is created and initialized here but attached only at the end of
        // onViewCreated, once the views it drives exist.
        presenter = new GlobalSearchPresenterImpl();
        presenter.initialize(null);

        if (getArguments() != null) {
            searchType = getArguments().getString("type");
            // Maps the category to the type string; the actions category sends several types
            // joined by commas, and the workspace category uses board_name, for which search drops
            // the filter and exclude lists.
            if (searchType.equals("search_type_message")) {
                type = "message";
            } else if (searchType.equals("search_type_files")) {
                type = "file";
            } else if (searchType.equals("search_type_actions")) {
                type = "esign,todo,transaction,approval,acknowledge,file_request,form_request,docusign,meet_request,intergration";
            } else if (searchType.equals("search_type_meetings")) {
                type = "meeting";
            } else if (searchType.equals("search_type_workspace")) {
                type = "board_name";
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_global_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A result tab shows only its part of the shared layout: the list, progress and empty state.
        view.findViewById(ViewIds.app_bar_layout).setVisibility(View.GONE);
        view.findViewById(ViewIds.view_flipper).setVisibility(View.GONE);
        recyclerView = view.findViewById(ViewIds.search_result_list);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(manager);
        // The adapter is tagged with the raw category and reports picked transactions back to this
        // fragment.
        adapter = new GlobalSearchAdapter(requireActivity());
        adapter.setTransactionListener(this);
        adapter.setTag(searchType);


        if (adapterClickListener != null) {
            adapter.setItemClickListener(adapterClickListener);
        }

        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Paging is checked only when the list comes to rest, so one check is made when a
                // drag or fling ends rather than on every scroll step.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scrolling = false;
                    int lastVisibleItem = -1;
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                    if (layoutManager instanceof LinearLayoutManager) {
                        lastVisibleItem = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                    }
                    // load the next page once the end of the list is reached
                    if (lastVisibleItem == recyclerView.getLayoutManager().getItemCount() - 1) {
                        search(query, filterList, excludeList, dateRange, true);
                    }
                } else {
                    scrolling = true;
                }
            }
        });
        progressBar = view.findViewById(ViewIds.search_progress);
        emptyLayout = view.findViewById(ViewIds.empty_layout);
        container = view.findViewById(ViewIds.empty_container);
        emptyText = view.findViewById(ViewIds.empty_text);
        actionButton = view.findViewById(ViewIds.action_button);
        // Applies any listener that was set before the view existed.
        actionButton.setOnClickListener(buttonClickListener);
        hintText = view.findViewById(ViewIds.hint_text);

        // Attached last, so presenter callbacks find every view already bound.
        presenter.attachView(this);
    }

    @Override
    public void showEmpty() {
        // Empty-query state: reports zero results and not loading, hides the action button, and
        // shows a hint that ends in a link calling onActionClicked.
        if (listener != null) {
            listener.onResultsUpdated(searchType, 0, false);
        }
        if (emptyLayout != null) {
            emptyLayout.setVisibility(View.VISIBLE);
        }
        if (emptyText != null) {
            emptyText.setText(StringRes.Type_friend_name_description);
        }
        if (actionButton != null) {
            actionButton.setVisibility(View.GONE);
        }
        if (hintText != null) {
            hintText.setVisibility(View.VISIBLE);
            setClickableHint(ApplicationDelegate.getStringById(StringRes.Add_friends_now), ApplicationDelegate.getStringById(StringRes.Or));
        }
        if (container != null) {
            // The empty container is made to wrap its content for this state.
            ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            container.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void showItem(BoardItem item) {
        Navigator.navigateToFlowWithKeyboard(getContext(), item, false);
    }

    @Override
    public void showBinderResults(List<GlobalSearchInteractor.SearchItem> list) {
        if (adapter != null) {
            // Replaces the rows and scrolls to the top, so each new result set starts at its first
            // row.
            adapter.setItems(list);
        }
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
        if (listener != null) {
            // The listener receives the size of the list as passed in, not the count-minus-one
            // value that updateEmptyState checks.
            listener.onResultsUpdated(searchType, list.size(), false);
        }
        updateEmptyState();
    }

    /**
     * Implemented by the host to learn each tab's result count and loading state, keyed by
     * searchType, and to handle taps on the hint link.
     */
    interface SearchListener {
        void onResultsUpdated(String searchType, int count, boolean loading);

        void onActionClicked();
    }
}
