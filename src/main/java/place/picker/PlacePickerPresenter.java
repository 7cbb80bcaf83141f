/*
 * Relays each PlacePickerView call to the attached PlacePickerCallbacks view, and drops the call
 * while no view is attached. The fragment creates this presenter, binds it to its status contract,
 * and attaches itself at the end of onViewCreated. From then on, calls from the contract reach the
 * fragment's UI methods.
 */
package place.picker;

import app.ui.BasePresenter;

import com.belrazo.binder.model.entity.UserBinder;

import java.util.ArrayList;

public class PlacePickerPresenter extends BasePresenter<PlacePickerCallbacks, UserBinder> implements PlacePickerView {

    @Override
    public void confirmSelection() {
        if (view != null) view.confirmSelection();
    }


    @Override
    public void showSelectedPlace(Place2 place, boolean refreshLabel, boolean loadNearbyPlace) {
        if (view != null) view.showSelectedPlace(place, refreshLabel, loadNearbyPlace);
    }

    @Override
    public void showSearchResults(ArrayList<Place2> places) {
        if (view != null) view.showSearchResults(places);
    }

    @Override
    public void showNearbyPlaces(ArrayList<Place2> places) {
        if (view != null) view.showNearbyPlaces(places);
    }

    @Override
    public void setListVisible(boolean visible) {
        if (view != null) view.setListVisible(visible);
    }

    @Override
    public void clearNearbyPlaces() {
        if (view != null) view.clearNearbyPlaces();
    }

    @Override
    public void showProgress() {
        if (view != null) view.showProgress();
    }

    @Override
    public void hideProgress() {
        if (view != null) view.hideProgress();
    }

    @Override
    public void showPlaceNames(String originalPath, String thumbnailPath) {
        if (view != null) view.showPlaceNames(originalPath, thumbnailPath);
    }

    @Override
    public void attachView(PlacePickerCallbacks placePickerCallbacks) {
        // The view field is assigned directly after the superclass call, so the null checks in the
        // forwarding methods see the attached fragment.
        super.attachView(placePickerCallbacks);
        this.view = placePickerCallbacks;
    }

    @Override
    public void detachView() {
        super.detachView();
    }

    @Override
    public void setSuggestionAdapter(SuggestionAdapter adapter) {
        if (view != null) view.setSuggestionAdapter(adapter);
    }

    @Override
    public void refreshLocationLabel() {
        if (view != null) view.refreshLocationLabel();
    }

    /**
     * This method does nothing, which is why the fragment can pass a null binder.
     */
    @Override
    public void initialize(UserBinder binder) {

    }
}
