/*
 * Runs the place picker screen: a toolbar, a location label, a search box with suggestions, and
 * one ListView that switches between a nearby-places adapter and a search-results adapter.
 * Lifecycle events and user actions go to a StatusContract obtained from the app's DataListener.
 * That contract is bound to a local PlacePickerPresenter, which relays calls back into this
 * fragment through the PlacePickerCallbacks methods. Choosing a row updates selectedPlace and the
 * label, and confirmSelection sends selectedPlace back to the calling activity in an Intent. Views
 * are looked up in onViewCreated, and several methods use them without null checks, so those
 * methods need that step to have run first.
 */
package place.picker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.Log;

import java.util.ArrayList;

import app.ApplicationDelegate;
import app.DataListener;
import app.presence.api.StatusContract;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseActivity;
import app.ui.BaseFragment3;

public class PlacePickerFragment extends BaseFragment3<PlacePickerView> implements PlacePickerCallbacks, View.OnClickListener, BaseActivity.BackPressHandler {
    private static final String TAG = "b";
    /**
     * Starts as an empty place, so refreshLocationLabel and confirmSelection have a non-null
     * target before the user picks anything.
     */
    public Place2 selectedPlace = new Place2();
    public TextView locationLabel;
    public Drawable otherLocationIcon;
    public AutoCompleteTextView searchInput;
    public ProgressBar progressBar;
    public PlaceAdapter searchAdapter;


    /**
     * This stays null when no DataListener exists, and every forwarding call checks it, so the
     * screen then works without a contract.
     */
    private StatusContract presenter;
    private PlacePickerPresenter viewPresenter;
    private PlaceAdapter nearbyAdapter;
    private Toolbar toolbar;
    private RelativeLayout resultsLayout;
    private ListView listView;
    private ImageButton clearButton;
    private Drawable myLocationIcon;

    private void refreshPlaces() {
        loadNearbyPlaces();
    }

    private void onSuggestionClick(AdapterView adapterView, View view, int position, long id) {
        selectSuggestion(position);
    }

    /**
     * Only the IME search action is handled and consumed by returning true. Other actions return
     * false so the default editor handling runs. Empty text skips the search and only hides the
     * spinner.
     */
    private boolean onSearchAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String text = searchInput.getText().toString();
            if (!TextUtils.isEmpty(text)) {
                searchPlaces(text);
            } else {
                progressBar.setVisibility(View.GONE);
            }
            return true;
        }
        return false;
    }

    private void onResultClick(AdapterView adapterView, View view, int position, long id) {
        Log.d(TAG, "onItemClick position:" + position);
        if (presenter != null) presenter.goBack();
        // A visible toolbar means the nearby list is shown, otherwise the search results are
        if (toolbar.isShown()) {
            // Moves the icon to the clicked row. The adapter redraws so the old row loses the
            // icon.
            nearbyAdapter.selectedPosition = position;
            nearbyAdapter.notifyDataSetChanged();
            selectedPlace = nearbyAdapter.getItem(position);
            selectPlace(selectedPlace);
            refreshLocationLabel();
        } else {
            selectedPlace = searchAdapter.getItem(position);
            // The trimmed address is written back into the adapter's own item, and search results
            // must carry a non-null address for this call. The place is stored in selectedPlace
            // before setSearchMode clears the search adapter, so it survives that clear.
            selectedPlace.setAddress(selectedPlace.getAddress().trim());
            selectPlace(selectedPlace);
            refreshLocationLabel();
            setSearchMode(false);
        }
    }

    private void onRefreshClick(View view) {
        refreshPlaces();
    }

    private void onBackClick(View view) {
        if (getActivity() != null) getActivity().onBackPressed();
    }

    private void onClearClick(View view) {
        // Restores the my-location label and icon locally, then asks the contract to reset the
        // location.
        locationLabel.setText(getString(StringRes.my_location));
        locationLabel.setCompoundDrawables(myLocationIcon, null, null, null);
        resetLocation();
    }

    @Override
    public void confirmSelection() {
        if (selectedPlace != null) {
            returnPlace(selectedPlace);
        }
    }

    @Override
    public void showSelectedPlace(Place2 place2, boolean refreshLabel, boolean loadNearbyPllace) {
        this.selectedPlace = place2;
        // The label changes only when refreshLabel is true. The second flag then picks the label:
        // for example, (place, true, false) shows the other-location text and icon.
        if (refreshLabel) {
            if (loadNearbyPllace) {
                showMyLocationLabel();
            } else {
                showOtherLocationLabel();
            }
        }
    }

    // In search mode the back press only leaves search mode
    @Override
    public boolean consumeBackPress() {
        // setSearchMode(true) hides resultsLayout, so a hidden resultsLayout means search mode is
        // on. Returning false lets the activity handle the back press normally.
        if (!resultsLayout.isShown()) {
            setSearchMode(false);
            return true;
        }
        return false;
    }

    @Override
    public void showSearchResults(ArrayList<Place2> places) {
        // A null list is ignored and leaves the previous results in place.
        if (searchAdapter != null && places != null) {
            searchAdapter.clear();
            searchAdapter.addAll(places);
        }
    }

    @Override
    public void showNearbyPlaces(ArrayList<Place2> places) {
        if (nearbyAdapter == null) return;

        // Resets the icon to the first row, so the first nearby place appears selected after each
        // reload.
        nearbyAdapter.selectedPosition = 0;
        nearbyAdapter.clear();
        nearbyAdapter.addAll(places);
    }

    @Override
    public void setListVisible(boolean visible) {
        // The clear button is shown and hidden together with the list.
        if (visible) {
            listView.setVisibility(View.VISIBLE);
            clearButton.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.GONE);
            clearButton.setVisibility(View.GONE);
        }
    }

    public void selectSuggestion(int position) {
        // Passes the suggestion index to the contract's showError. The label is then rebuilt from
        // selectedPlace, which this method itself does not change.
        if (presenter != null) presenter.showError(position);
        refreshLocationLabel();
        setSearchMode(false);
    }

    @Override
    public void clearNearbyPlaces() {
        if (nearbyAdapter == null) return;

        nearbyAdapter.selectedPosition = 0;
        nearbyAdapter.clear();
    }

    public void resetLocation() {
        if (presenter != null) presenter.openEditStatusMessage();
    }

    @Override
    public void showProgress() {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
    }

    public void loadNearbyPlaces() {
        if (presenter != null) presenter.refresh();
    }

    @Override
    public void hideProgress() {
        if (progressBar != null) progressBar.setVisibility(View.GONE);
    }

    public void showMyLocationLabel() {
        if (locationLabel != null) {
            locationLabel.setText(getString(StringRes.my_location));
            locationLabel.setCompoundDrawables(myLocationIcon, null, null, null);
        }
    }

    public void searchPlaces(String query) {
        if (presenter != null) presenter.showMessage(query);
    }

    public void showOtherLocationLabel() {
        if (locationLabel != null) {
            locationLabel.setText(getString(StringRes.other_location));
            locationLabel.setCompoundDrawables(otherLocationIcon, null, null, null);
        }
    }

    @Override
    public void showPlaceNames(String originalPath, String thumbnailPath) {
        if (selectedPlace != null) {
            selectedPlace.setOriginalPath(originalPath);
            selectedPlace.setThumbnailPath(thumbnailPath);
        }
    }

    public void selectPlace(Place2 place) {
        // This only notifies the contract, so callers set selectedPlace before calling it.
        if (presenter != null) presenter.showStatus(place);
    }

    public void returnPlace(Place2 place) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        // Stores the place under the key "place". This works because Place2 is Serializable, and
        // the receiver gets back a deserialized copy. The intent is then passed with RESULT_OK to
        // UiUtils.finishWithResult.
        bundle.putSerializable("place", place);
        intent.putExtras(bundle);

        UiUtils.finishWithResult(getActivity(), Activity.RESULT_OK, intent);
    }

    public void setSearchMode(boolean isSearchMode) {
        // Search mode hides the toolbar and resultsLayout. onResultClick and consumeBackPress test
        // exactly those two views to tell the modes apart.
        if (isSearchMode) {
            if (toolbar != null) toolbar.setVisibility(View.GONE);
            if (resultsLayout != null) resultsLayout.setVisibility(View.GONE);
            // listView, progressBar, searchInput and searchAdapter are used without null checks
            // here, so this method needs onViewCreated to have run.
            listView.setAdapter(searchAdapter);
            progressBar.setVisibility(View.GONE);
        } else {
            if (toolbar != null) toolbar.setVisibility(View.VISIBLE);
            if (resultsLayout != null) resultsLayout.setVisibility(View.VISIBLE);
            listView.setAdapter(nearbyAdapter);
            // Clearing the text also fires afterTextChanged with empty text. The keyboard is then
            // hidden and old search results are dropped, so the next search starts from an empty
            // list.
            searchInput.setText("");
            AndroidUtils.hideSoftKeyboard2(getActivity(), searchInput);
            searchAdapter.clear();
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void setSuggestionAdapter(SuggestionAdapter adapter) {
        // Calls made before the search box exists, or with a null adapter, are ignored.
        if (searchInput != null && adapter != null) {
            searchInput.setAdapter(adapter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (presenter != null) presenter.handleActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Tapping the search box switches into search mode.
        if (v.getId() == ViewIds.search_input) {
            setSearchMode(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the status contract so that it can be bound to it. Its initialize ignores the
        // binder.
        viewPresenter = new PlacePickerPresenter();
        viewPresenter.initialize(null);

        // Without a DataListener there is no contract, and every presenter call in this class
        // becomes a no-op.
        DataListener dataListener = ApplicationDelegate.getInstance().getDataListener();
        if (dataListener != null) {
            presenter = dataListener.createStatusContract();
            // The cast always succeeds because PlacePickerPresenter implements PlacePickerView.
            // The contract's calls then reach this fragment through that presenter.
            presenter.bind((PlacePickerView) viewPresenter);
            presenter.create(this, savedInstanceState);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(MenuRes.menu_place_picker, menu);

        // Requires the menu resource to contain this item with an action view holding a Button;
        // otherwise the lookups or the cast fail.
        MenuItem item = menu.findItem(ViewIds.refresh_menu_item);
        View actionView = item.getActionView();
        Button refreshBtn = (Button) actionView.findViewById(ViewIds.refresh_button);
        refreshBtn.setText(StringRes.refresh);
        refreshBtn.setOnClickListener(v -> onRefreshClick(v));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_place_picker, container, false);
    }

    @Override
    public void onDestroy() {
        // The contract is told before the superclass in onDestroy, onPause, onResume and onStop,
        // but after it in onStart.
        if (presenter != null) presenter.destroy(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (presenter != null) presenter.pause(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        if (presenter != null) presenter.resume(this);
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (presenter != null) presenter.start(this);
    }

    @Override
    public void onStop() {
        if (presenter != null) presenter.stop(this);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            toolbar = view.findViewById(ViewIds.toolbar);
            activity.setSupportActionBar(toolbar);
            // This local variable shadows the toolbar field, so the next lines use this.toolbar to
            // reach the view.
            ActionBar toolbar = activity.getSupportActionBar();
            if (toolbar != null) {
                toolbar.setDisplayHomeAsUpEnabled(true);
                // The options menu, with its refresh button, is requested only when an action bar
                // is available.
                setHasOptionsMenu(true);
            }

            this.toolbar.setNavigationOnClickListener(view1 -> onBackClick(view1));
        }

        // The contract gets the view before the fields below are set and before this fragment is
        // attached to viewPresenter at the end of this method.
        if (presenter != null) presenter.viewCreated(this, view, savedInstanceState);

        myLocationIcon = getResources().getDrawable(ResourceIdsMain.ic_my_location);
        // setCompoundDrawables draws nothing unless bounds are set, so each icon gets bounds equal
        // to its minimum size.
        myLocationIcon.setBounds(0, 0, myLocationIcon.getMinimumWidth(), myLocationIcon.getMinimumHeight());

        otherLocationIcon = getResources().getDrawable(ResourceIdsMain.ic_other_location);
        otherLocationIcon.setBounds(0, 0, otherLocationIcon.getMinimumWidth(), otherLocationIcon.getMinimumHeight());

        locationLabel = view.findViewById(ViewIds.location_label);
        locationLabel.setText(getString(StringRes.my_location));

        resultsLayout = view.findViewById(ViewIds.results_layout);

        searchInput = view.findViewById(ViewIds.search_input);
        searchInput.setOnClickListener(this);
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
                // Hides the spinner whenever the search text becomes empty, including when
                // setSearchMode clears it.
                if (s.toString().length() == 0) progressBar.setVisibility(View.GONE);
            }
        });
        // itemClickListener is a field initializer, so it is already set when this line runs.
        searchInput.setOnItemClickListener(itemClickListener);
        searchAdapter = new PlaceAdapter(getActivity());

        listView = view.findViewById(ViewIds.place_list);
        progressBar = view.findViewById(ViewIds.progress_bar);
        // Separate adapters let search results and nearby places keep their own items and selected
        // rows while the list swaps between them.
        nearbyAdapter = new PlaceAdapter(getActivity());
        listView.setAdapter(nearbyAdapter);
        listView.setOnItemClickListener((adapterView, view2, position, id) -> onResultClick(adapterView, view2, position, id));

        clearButton = view.findViewById(ViewIds.clear_button);
        clearButton.setOnClickListener(v -> onClearClick(v));

        // Attaching last means relayed callbacks start reaching this fragment only once all the
        // views above exist.
        if (viewPresenter != null) ((PlacePickerView) viewPresenter).attachView(this);
    }

    @Override
    public void refreshLocationLabel() {
        // The other-location icon is always used here. The text falls back from title, to address,
        // to a default, and whitespace-only values are skipped. For example, a title of "  " with
        // the address "Main St" shows "Main St".
        locationLabel.setCompoundDrawables(otherLocationIcon, null, null, null);
        if (!TextUtils.isEmpty(selectedPlace.getTitle()) && !TextUtils.isEmpty(selectedPlace.getTitle().trim())) {
            locationLabel.setText(selectedPlace.getTitle());
        } else if (!TextUtils.isEmpty(selectedPlace.getAddress()) && !TextUtils.isEmpty(selectedPlace.getAddress().trim())) {
            locationLabel.setText(selectedPlace.getAddress());
        } else {
            locationLabel.setText(getString(StringRes.other_location));
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = (adapterView, view, position, id) -> {
        onSuggestionClick(adapterView, view, position, id);
    };
}
