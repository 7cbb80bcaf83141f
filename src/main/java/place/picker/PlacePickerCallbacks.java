/*
 * Lists the UI operations a presenter can call on the picker screen: showing nearby places and
 * search results, the selected place and its label, list visibility, and returning the selection.
 * PlacePickerPresenter forwards its calls to these methods, and PlacePickerFragment implements
 * them.
 */
package place.picker;

import app.ui.BaseView;

import java.util.ArrayList;

public interface PlacePickerCallbacks extends BaseView {

    void confirmSelection();

    void showSelectedPlace(Place2 place, boolean refreshLabel, boolean loadNearbyPlace);

    void showSearchResults(ArrayList<Place2> places);

    void showNearbyPlaces(ArrayList<Place2> places);

    void setListVisible(boolean visible);

    void clearNearbyPlaces();

    void showPlaceNames(String originPath, String thumbnailPath);

    void setSuggestionAdapter(SuggestionAdapter adapter);

    void refreshLocationLabel();

}
