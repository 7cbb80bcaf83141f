package app;

import android.content.Context;

import com.belrazo.binder.model.interactor.Callback;

import app.presence.api.StatusContract;
import place.picker.Place2;

/**
 * Location features that a host app plugs into the SDK (ApplicationDelegate.getDataListener):
 * the place picker's presenter and the current-place lookup. Without one, those features stay
 * off.
 */
public interface DataListener {
    StatusContract createStatusContract();

    LocationService getLocationService();

    interface LocationService {
        void fetchCurrentPlace(Context context, Callback<Place2> callback);
    }
}
