package app.presence.api;

import android.content.Context;

import app.ui.BasePresenterView;

import com.belrazo.binder.model.interactor.Callback;

import place.picker.Place2;
import place.picker.PlacePickerFragment;
import place.picker.PlacePickerView;

/**
 * View contract for the status page. Items are passed as PlacePickerFragment. loadStatus delivers
 * its result as a Place2 through the callback, and showStatus takes that same type for display.
 */
public interface StatusContract extends BasePresenterView<PlacePickerView, PlacePickerFragment> {

    /**
     * Refreshes the page.
     */
    void refresh();

    /**
     * Displays a message.
     * @param message the message.
     */
    void showMessage(String message);

    /**
     * Opens the status message editing.
     */
    void openEditStatusMessage();

    /**
     * Shows the error message.
     * @param code the error code.
     */
    void showError(int code);

    /**
     * Closes this page.
     */
    void goBack();

    /**
     * Loads the status.
     * @param context the context.
     * @param callback the callback.
     */
    void loadStatus(Context context, Callback<Place2> callback);

    /**
     * Shows the loaded status.
     * @param place the loaded status.
     */
    void showStatus(Place2 place);
}
