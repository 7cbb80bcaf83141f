/*
 * Declares the presenter side of the picker: the UI operations of PlacePickerCallbacks plus
 * showProgress and hideProgress. It is typed as a Presenter over PlacePickerCallbacks and
 * UserBinder. PlacePickerPresenter implements it, and the status contract is bound to that
 * instance.
 */
package place.picker;

import app.ui.Presenter;

import com.belrazo.binder.model.entity.UserBinder;

import java.util.ArrayList;

public interface PlacePickerView extends Presenter<PlacePickerCallbacks, UserBinder> {

    void confirmSelection();

    void showSelectedPlace(Place2 place, boolean refreshLabel, boolean loadNearbyPlace);

    void showSearchResults(ArrayList<Place2> arrayList);

    void showNearbyPlaces(ArrayList<Place2> arrayList);

    void setListVisible(boolean isVisible);

    void clearNearbyPlaces();

    void showProgress();

    void hideProgress();

    void showPlaceNames(String originPath, String thumbnailPath);

    void setSuggestionAdapter(SuggestionAdapter adapter);

    void refreshLocationLabel();
}
