/*
 * Drives a map-based place picker and a one-shot current-location loader. Host lifecycle calls
 * build a map fragment, a location GoogleApiClient and a GeoDataClient. Each camera move then
 * writes the map centre into the shared selectedPlace, and may reverse-geocode it on an AsyncTask.
 * Every move also runs a nearby search, and results reach the bound PlacePickerView. The flags
 * allowCallForCurrentPlace, needCurrentPlace and cameraChangedIgnored decide whether a move blanks
 * the title and address, triggers geocoding, or is skipped. loadStatus runs separately: it
 * connects its own client, reads the last fix and downloads a static map image through Glide for
 * its callback.
 */
package app.places;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.presence.api.StatusContract;

import app.resources.R;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.compat.GeoDataClient;
import com.google.android.libraries.places.compat.Place;
import com.google.android.libraries.places.compat.PlaceBufferResponse;
import com.google.android.libraries.places.compat.Places;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.util2.BitmapUtils;
import com.belrazo.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import place.picker.Place2;
import place.picker.PlacePickerFragment;
import place.picker.PlacePickerView;
import place.picker.SuggestionAdapter;


/**
 * Receives host lifecycle calls through StatusContract and map, connection and camera events as
 * their listener. All view updates go through mView and are dropped while no view is bound. create
 * must run before viewCreated, because initMap reads hostFragment and context.
 */
public class PlacePickerPresenter
        implements
            StatusContract, OnMapReadyCallback,
            GoogleApiClient.ConnectionCallbacks,
            GoogleApiClient.OnConnectionFailedListener,
            GoogleMap.OnCameraChangeListener, LocationListener  {
    private static final String LOG_TAG = "c";
    private Fragment hostFragment;
    private Context context;
    private PlacePickerView mView;

    /**
     * Built in initMap as a NearbyPlacesAdapter; onConnected casts it back to that type to update
     * its bounds. destroy sets it to null, and resume reattaches it only while it is non-null.
     */
    public SuggestionAdapter placesAdapter;
    /**
     * A single instance shared by every path. It is mutated by onCameraChange, onConnected,
     * placeDetailsCallback and ReverseGeocodeTask. KeywordSearchTask and ReverseGeocodeTask read
     * its coordinates on worker threads.
     */
    Place2 selectedPlace = new Place2();

    private GoogleApiClient mGoogleApiClient;

    private GeoDataClient mPlacesClient;

    private GoogleMap map;

    /**
     * Last device fix, set by onConnected and openEditStatusMessage; while it is null,
     * openEditStatusMessage does not move the camera.
     */
    private LatLng mLastLatLng = null;

    /**
     * Stays null until onMapReady, and onCameraChange draws a marker only once it is set.
     */
    private BitmapDescriptor markerIcon = null;

    /**
     * Forces the next accepted camera change to reverse-geocode even when allowCallForCurrentPlace
     * is false. onCameraChange clears it once that task has started. It is also passed to
     * showSelectedPlace.
     */
    private boolean needCurrentPlace = false;

    // Flag to determine if the a call to get the current place is allowed.
    public boolean allowCallForCurrentPlace = true;

    /**
     * Shared by both clients: updates every 5000 ms, accepting them as often as every 16 ms.
     */
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(5000L)
            .setFastestInterval(16L)
            .setPriority(100);

    /**
     * Initial bias box for the suggestion adapter. onConnected replaces it with a box of 1 degree
     * on each side of the first fix.
     */
    private LatLngBounds bounds = new LatLngBounds(
            new LatLng(-34.041458, 150.790100),
            new LatLng(-33.682247, 151.383362));

    /**
     * Filled from manifest meta-data in initMap and appended to the URL of each of the three
     * web-service tasks. loadStatus reads the key separately.
     */
    private String mApiKey = "";

    /**
     * goBack increments it, and the next onCameraChange resets it to 0 rather than decrementing
     * it. Two goBack calls (value 2) therefore still suppress only one camera change.
     */
    public int cameraChangedIgnored = 0;

    /**
     * Sets up the map, the location client and the suggestion adapter. getMapAsync leads to
     * onMapReady. The client is only built here; start() connects it, and the connection reports
     * to this class's onConnected.
     */
    private void initMap(View view) {
        Log.d(LOG_TAG, "initMap");

        FragmentManager fm = hostFragment.getChildFragmentManager();
        SupportMapFragment mapFragment = (SupportMapFragment) fm
                .findFragmentById(R.id.map);
        // After recreation the child fragment manager can still hold the map fragment, so a new
        // one is added only when none is found; this avoids stacking a second map.
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            hostFragment.getChildFragmentManager().beginTransaction()
                    .replace(R.id.map, mapFragment).commit();
        }
        mapFragment.getMapAsync(this);

        // Construct a GoogleApiClient for the location services.
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Construct a GeoDataClient.
        mPlacesClient = Places.getGeoDataClient(context);

        // Adapter for the place suggestions.
        placesAdapter = new NearbyPlacesAdapter(context, android.R.layout.simple_list_item_1,
                mPlacesClient, bounds);

        ApplicationInfo ai;
        // If the package lookup fails, the exception is only printed and mApiKey keeps its initial
        // value.
        try {
            ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            mApiKey = bundle.getString("com.google.android.geo.API_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void moveCamera(CameraUpdate update) {
        moveCameraInternal(update, null);
    }

    private void moveCameraInternal(CameraUpdate update,
            final GoogleMap.CancelableCallback cb) {
        // Camera moves requested before onMapReady are dropped, not queued.
        if (map != null) {
            map.moveCamera(update);
        }
    }

    /**
     * Assumes map is non-null; its only caller, refresh, checks that first.
     */
    private void requestSnapshot(GoogleMap.SnapshotReadyCallback callback) {
        map.snapshot(callback);
    }

    /**
     * Jumps without animation to l at a fixed zoom of 15; the resulting camera change runs
     * onCameraChange.
     */
    private void centerOn(LatLng l) {
        moveCamera(CameraUpdateFactory
                .newCameraPosition(new CameraPosition.Builder().target(l)
                        .zoom(15F).build()));
    }

    private static void notifyLocationFailed(Callback<Place2> callback,
            ConnectionResult result) {
        // Uses code 0 and the same message as the other failure branches in loadStatus, so callers
        // cannot tell the failure causes apart.
        callback.onError(0, "Can not get current location.");
    }
    
    /**
     * dismissSuggestion is true when the map or a fix moved the selection. It is false for a
     * chosen suggestion or a geocode result, which keeps the suggestion list as it is.
     */
    private void notifyPlaceChanged(boolean dismissSuggestion) {
        if (mView != null) {
            mView.showSelectedPlace(selectedPlace, dismissSuggestion,
                    needCurrentPlace);
        }
    }

    /**
     * Returns the formatted_address of the first geocoding result. It returns null when the
     * results array is empty, when the JSON is malformed or when the field is missing;
     * ReverseGeocodeTask then stores an empty address.
     */
    private String parseAddress(String apiResult) {
        String address = null;
        JSONObject root;
        try {
            root = new JSONObject(apiResult);
            JSONArray array = root.getJSONArray("results");
            // For example, a body of {"results":[]} skips this block and returns null.
            if (array.length() > 0) {
                JSONObject result = (JSONObject) array.get(0);
                address = result.getString("formatted_address");
            }
            return address;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps each result's name, vicinity and geometry.location lat/lng into a Place2. A missing
     * field in any single result throws, and the whole call then returns null rather than a
     * partial list. An empty results array gives an empty list.
     */
    private ArrayList<Place2> parsePlaces(String apiResult) {
        try {
            ArrayList<Place2> places = new ArrayList<Place2>();
            JSONObject root = new JSONObject(apiResult);
            JSONArray results = root.getJSONArray("results");
            for (int i = 0; i < results.length(); i++) {
                JSONObject result = (JSONObject) results.get(i);
                Place2 place = new Place2();
                place.setTitle(result.getString("name"));
                place.setAddress(result.getString("vicinity"));
                // getString on a nested object returns its JSON text, which is parsed again here
                // to reach location.
                JSONObject geometry = new JSONObject(
                        result.getString("geometry"));
                JSONObject location = new JSONObject(
                        geometry.getString("location"));
                place.setLatitude(location.getDouble("lat"));
                place.setLongitude(location.getDouble("lng"));
                places.add(place);
            }
            return places;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private String readStream(InputStream is) {
        // The \A delimiter matches only at the start of input, so the first token is the whole
        // stream. An empty stream yields "", which fails JSON parsing downstream, so the caller
        // gets null.
        Scanner s = new Scanner(is).useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }

    /**
     * search nearby
     */
    private void searchNearby(double lat, double lng) {
        Log.d(LOG_TAG, "nearbySearch");
        // Clears the old list and shows progress before the task starts;
        // NearbySearchTask.onPostExecute hides progress whether or not it got results. Each camera
        // change starts its own task, so searches can overlap.
        if (mView != null) {
            mView.clearNearbyPlaces();
        }
        showLoading();
        new NearbySearchTask(context).execute(lat, lng);
    }

    /**
     * When save location on map, we need to compress location to thumbnail
     * bitmap and save it in the cache folder.
     */
    private void onMapSnapshot(Bitmap bitmap) {
        Log.d(LOG_TAG, "GoogleMap onMapScreenShot");

        // Save snapshot to a file
        String cachePath = context.getCacheDir().getPath();
        // The millisecond timestamp gives each snapshot its own file name, so earlier snapshots in
        // the cache are not overwritten.
        long time = System.currentTimeMillis();
        File saveFile = new File(cachePath,
                "Location_" + time + ".png");
        // Writes the full-size PNG at quality 100; the thumbnail goes into the same cache
        // directory through BitmapUtils.
        BitmapUtils.savePng(bitmap, saveFile, 100);

        // Save a thumbnail of the snapshot
        String thumbPath = BitmapUtils.saveThumbnail(cachePath, bitmap);

        if (mView != null) {
            // The view receives both paths before confirmSelection, so it can show them as part of
            // the confirmed result.
            mView.showPlaceNames(saveFile.getPath(), thumbPath);
            mView.confirmSelection();
        }
    }

    @Override
    public void create(PlacePickerFragment view, Bundle savedInstanceState) {
        // context is the fragment's activity; initMap, the tasks and loadStatus all use it.
        hostFragment = view;
        context = view.getActivity();
    }

    @Override
    public void viewCreated(PlacePickerFragment view, View root,
            Bundle savedInstanceState) {
        // A ViewStub replaces itself when inflated, so this expects a freshly created root each
        // time.
        ViewStub vs = root.findViewById(R.id.vs_location);
        vs.setLayoutResource(R.layout.map_container);
        View inflated = vs.inflate();
        initMap(inflated);

    }

    @Override
    public void bind(PlacePickerView view) {
        // Any callback that arrives before bind finds mView null and updates nothing.
        mView = view;

    }

    @Override
    public void destroy(PlacePickerFragment view) {
        // Drops the lifecycle references and clears all markers from the map. Tasks already
        // running still read the fields when they complete.
        hostFragment = null;
        context = null;
        placesAdapter = null;
        mGoogleApiClient = null;
        mPlacesClient = null;
        if (map != null) {
            map.clear();
            map = null;

        }

    }

    @Override
    public void resume(PlacePickerFragment view) {
        // for restore search suggestions
        if (mView != null && placesAdapter != null) {
            // Reattaches the existing adapter so its current suggestions show up in the view
            // again.
            mView.setSuggestionAdapter(placesAdapter);
        }
    }

    @Override
    public void goBack() {
        // The next onCameraChange still redraws the marker. It then returns before touching
        // selectedPlace, resets this counter and sets allowCallForCurrentPlace back to true.
        cameraChangedIgnored += 1;
        allowCallForCurrentPlace = false;

    }

    public void hideLoading() {
        if (mView != null) {
            mView.hideProgress();
        }
    }

    public void showLoading() {
        if (mView != null) {
            mView.showProgress();
        }
    }

    @Override
    public void handleActivityResult(PlacePickerFragment view, int requestCode, int resultCode,
            Intent data) {

    }

    @Override
    public void refresh() {

        if (null == map) {
            return;
        }
        // The snapshot waits until the map reports its tiles loaded, then flows into
        // onMapSnapshot, which saves the files and calls confirmSelection. With no map, the view
        // never receives confirmSelection.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

            public void onMapLoaded() {
                requestSnapshot(new GoogleMap.SnapshotReadyCallback() {

                    public void onSnapshotReady(Bitmap snapshot) {
                        onMapSnapshot(snapshot);

                    }
                });

            }
        });

    }

    @Override
    public void pause(PlacePickerFragment p) {

    }

    @Override
    public void openEditStatusMessage() {
        // Requires the map, and also a built mGoogleApiClient (from initMap or loadStatus).
        if (null == map) {
            return;
        }
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, REQUEST, this);
            Location lastLocation = LocationServices.FusedLocationApi
                    .getLastLocation(mGoogleApiClient);

            // If no fresh fix is available, the previously stored mLastLatLng is used.
            if (lastLocation != null) {
                double longitude = lastLocation.getLongitude();
                double latitude = lastLocation.getLatitude();
                mLastLatLng = new LatLng(latitude, longitude);
            } else {
                Log.e(LOG_TAG, "mGoogleApiClient location is null");
            }
        }
        // These flag values make the resulting camera change reverse-geocode without first
        // blanking title and address. If mLastLatLng is null, no animation starts and the flags
        // wait for the next camera change.
        allowCallForCurrentPlace = false;
        needCurrentPlace = true;
        if (mLastLatLng != null) {
            map.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(mLastLatLng, 15), null);
        }
    }

    @Override
    public void loadStatus(Context context,
            final Callback<Place2> callback) {
        // Replaces both context and mGoogleApiClient. A later start() or stop() therefore acts on
        // this client, whose anonymous callbacks run instead of this class's onConnected.
        this.context = context;
        // Builds the GoogleApiClient
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {

                    @Override
                    public void onConnectionSuspended(int cause) {

                    }

                    @Override
                    public void onConnected(Bundle connectionHint) {

                        Log.d(LOG_TAG, "onConnected");

                        // Updates are requested with a listener that does nothing; the fix used
                        // below comes from getLastLocation.
                        LocationServices.FusedLocationApi.requestLocationUpdates(
                                mGoogleApiClient, REQUEST, update -> {
                                });

                        if (mGoogleApiClient.isConnected()) {
                            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

                            if (lastLocation != null) {
                                final Place2 place = new Place2();
                                place.setLatitude(lastLocation.getLatitude());
                                place.setLongitude(lastLocation.getLongitude());

                                String url = "";

                                try {
                                    String apiKey = PlacePickerPresenter.this.context.getPackageManager()
                                            .getApplicationInfo(
                                                    PlacePickerPresenter.this.context.getPackageName(),
                                                    PackageManager.GET_META_DATA)
                                            .metaData
                                            .getString(
                                                    "com.google.android.geo.API_KEY");

                                    // Centre and marker both sit at the fix, at zoom 12 and
                                    // 600x400. For a fix of 1.5, 2.5, each %s prints via
                                    // Double.toString, so the centre reads 1.5,2.5 and the marker
                                    // repeats those values after its colour and separator.
                                    url = String.format(
                                            "https://maps.googleapis.com/maps/api/staticmap?center=%s,%s&markers=color:red%s%s,%s&zoom=12&size=600x400&key=%s",
                                            place.getLatitude(),
                                            place.getLongitude(),
                                            "%7C", place.getLatitude(),
                                            place.getLongitude(), apiKey);
                                } catch (PackageManager.NameNotFoundException e1) {
                                    e1.printStackTrace();
                                }
                                // The download blocks on a Glide future, so it runs in
                                // doInBackground. onPostExecute runs on the main thread and hands
                                // the place, with its path, to the callback.
                                new AsyncTask<String, Void, String>() {

                                    @Override
                                    protected void onPostExecute(String path) {
                                        place.setOriginalPath(path);
                                        callback.onSuccess(place);
                                    }

                                    @Override
                                    protected String doInBackground(
                                            String... params) {
                                        // Glide fetches the image into its own cache file at the
                                        // same 600x400 size; future.get() blocks until the
                                        // download finishes or fails.
                                        Future<?> future = Glide.with(
                                                PlacePickerPresenter.this.context).download(params[0])
                                                .submit(
                                                        600, 400);
                                        String path = null;
                                        try {
                                            File cacheFile = (File) future.get();
                                            path = cacheFile.getPath();
                                        } catch (InterruptedException e) {
                                            Log.e(LOG_TAG, "Interrupted!");
                                            // Restores the interrupt flag that get() cleared, so
                                            // the worker thread's interrupted status is not lost.
                                            Thread.currentThread().interrupt();
                                        } catch (ExecutionException e) {
                                            e.printStackTrace();
                                        } finally {
                                            // Fall back to the default cover image
                                            if (TextUtils.isEmpty(path)) {
                                                String cachePath = PlacePickerPresenter.this.context
                                                        .getCacheDir().getPath();
                                                File saveFile = new File(
                                                        cachePath,
                                                        "Location_Cover"
                                                                + ".png");
                                                // The default cover is decoded and written only
                                                // once. Later failures reuse the existing file, so
                                                // the callback always receives either the downloaded
                                                // file's path or this cover's path.
                                                if (!saveFile.exists()) {
                                                    Bitmap bitmap = BitmapFactory
                                                            .decodeResource(
                                                                    PlacePickerPresenter.this.context.getResources(),
                                                                    R.drawable.location_cover_default);
                                                    BitmapUtils.savePng(
                                                            bitmap, saveFile,
                                                            100);
                                                }
                                                path = saveFile.getPath();
                                            }
                                        }
                                        return path;
                                    }
                                }.execute(url);

                            } else {
                                Log.e(LOG_TAG,
                                        "mGoogleApiClient location is null");
                                callback.onError(
                                        0,
                                        "Can not get current location.");
                            }
                        } else {
                            Log.w(LOG_TAG,
                                    "mGoogleApiClient is not connected");
                            callback.onError(0,
                                    "Can not get current location.");
                        }
                        // The client is used for a single read. The AsyncTask started above does
                        // not need it, so disconnecting here does not affect the download.
                        mGoogleApiClient.disconnect();

                    }

                }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        notifyLocationFailed(callback, result);
                    }
                }).build();
        // connect() returns immediately; the outcome arrives through onConnected or
        // onConnectionFailed above.
        mGoogleApiClient.connect();

    }

    @Override
    public void start(PlacePickerFragment p) {
        // Connects whichever client was built last (initMap or loadStatus); it throws if neither
        // ran.
        mGoogleApiClient.connect();
    }

    @Override
    public void stop(PlacePickerFragment p) {
        mGoogleApiClient.disconnect();
    }

    @Override
    public void showStatus(Place2 place) {
        if (map != null && place != null) {
            // Keeps the current zoom. When the animation ends, onCameraChange runs; a pending
            // allowCallForCurrentPlace of false then keeps the title and address already set.
            map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(
                    place.getLatitude(), place.getLongitude())), null);
        }
    }

    /**
     * Called when the connection to Google Play Services fails.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        // Main selection pipeline: marker redraw, optional skip, update of selectedPlace, optional
        // blank-and-notify, optional reverse geocode, then nearby search.
        Log.d(LOG_TAG, "onCameraChange");

        double latitude = position.target.latitude;
        double longitude = position.target.longitude;

        Log.d(LOG_TAG, "onCameraChange latitude:" + latitude + "-longitude:"
                + longitude);

        // A target with either coordinate exactly 0 is skipped entirely: no marker, no selection
        // change, no search.
        if (latitude == 0 || longitude == 0) {
            return;
        }

        if (null != map && markerIcon != null) {
            // clear() removes every overlay, leaving one marker at the new centre.
            map.clear();
            map.addMarker(new MarkerOptions()
                    .position(new LatLng(latitude, longitude)).icon(markerIcon));
        }

        // Set only by goBack; consumes the suppression in one step.
        if (cameraChangedIgnored > 0) {
            cameraChangedIgnored = 0;
            // Don't need to notify place change
            allowCallForCurrentPlace = true;
            return;
        }

        selectedPlace.setLatitude(latitude);
        selectedPlace.setLongitude(longitude);

        // With allow true (a plain user drag), title and address are blanked and notified at once,
        // then geocoded. With allow false after a suggestion pick, the suggestion's title and
        // address survive. With allow false but need true (after a fix), the place is geocoded
        // without being blanked first.
        if (allowCallForCurrentPlace) {
            selectedPlace.setAddress("");
            selectedPlace.setTitle("");
            // dismiss suggestions
            notifyPlaceChanged(true);
        }

        if (needCurrentPlace || allowCallForCurrentPlace) {
            new ReverseGeocodeTask(context).execute();
            needCurrentPlace = false;
        }
        // Set back to true so that a suppression from showError, openEditStatusMessage or
        // onConnected affects only one camera change.
        allowCallForCurrentPlace = true;

        // Runs for every camera change that passes the early returns, whatever the flags say.
        searchNearby(latitude, longitude);

    }

    @Override
    public void onMapReady(final GoogleMap map) {
        Log.d(LOG_TAG, "onMapReady");

        if (mView != null) {
            mView.setListVisible(true);
        }

        // Initialized before BitmapDescriptorFactory is used, because the factory depends on the
        // Maps SDK being initialized.
        MapsInitializer.initialize(context);

        markerIcon = BitmapDescriptorFactory
                .fromResource(R.drawable.map_marker);

        // Enabling the my-location layer needs location permission to have been granted already;
        // otherwise the Maps SDK throws.
        map.setMyLocationEnabled(true);

        // The listener is registered before this.map is assigned; camera events arrive later on
        // the main thread, by which point the field is set.
        map.setOnCameraChangeListener(PlacePickerPresenter.this);

        this.map = map;

        UiSettings ui = map.getUiSettings();
        ui.setZoomControlsEnabled(false);
        // The built-in zoom and my-location buttons are hidden; recentring goes through
        // openEditStatusMessage instead.
        ui.setMyLocationButtonEnabled(false);
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d(LOG_TAG, "onConnected");

        // Runs for the client built in initMap. It seeds selectedPlace from the last fix and
        // notifies the view with the title and address unchanged.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, REQUEST, this);

        if (mGoogleApiClient.isConnected()) {
            Location lastLocation = LocationServices.FusedLocationApi
                    .getLastLocation(mGoogleApiClient);

            if (lastLocation != null) {
                double latitude = lastLocation.getLatitude();
                double longitude = lastLocation.getLongitude();
                selectedPlace.setLatitude(latitude);
                selectedPlace.setLongitude(longitude);

                mLastLatLng = new LatLng(latitude, longitude);
                needCurrentPlace = true;
                // Together with needCurrentPlace, this makes the camera change from centerOn
                // geocode the fix without blanking it. If the map is not ready yet, the flags wait
                // for a later camera change.
                allowCallForCurrentPlace = false;
                if (map != null) {
                    centerOn(mLastLatLng);
                }

                Log.d(LOG_TAG, "latitude:" + latitude + "-longitude:"
                        + longitude);

                // dismiss suggestions
                notifyPlaceChanged(true);

                // Biases suggestions toward the fix with 1 degree on each side. For example, a fix
                // at 10.0, 20.0 gives a box from 9.0, 19.0 to 11.0, 21.0.
                bounds = new LatLngBounds(new LatLng(latitude - 1.0,
                        longitude - 1.0), new LatLng(latitude + 1.0,
                        longitude + 1.0));
                ((NearbyPlacesAdapter) placesAdapter).setBounds(bounds);
            } else {
                Log.e(LOG_TAG, "mGoogleApiClient location is null");
            }
        } else {
            Log.w(LOG_TAG, "mGoogleApiClient is not connected");
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void showError(int position) {
        // Picks the suggestion at position. Setting allowCallForCurrentPlace to false keeps the
        // fetched title and address when showStatus later moves the camera.
        allowCallForCurrentPlace = false;

        // Get the place id and description from the clicked item.
        final SuggestionAdapter.Suggestion item = placesAdapter.getItem(position);
        final String placeId = String.valueOf(item.placeId);

        // Fetch the details of the selected place.
        Log.i(LOG_TAG, "Autocomplete item selected: " + item.description);
        // The fetch is asynchronous; placeDetailsCallback receives the result on completion.
        mPlacesClient.getPlaceById(placeId).addOnCompleteListener(
                placeDetailsCallback);
        Log.i(LOG_TAG, "Called getPlaceById to get Place details for "
                + item.placeId);

    }

    public void showNearbyPlaces(ArrayList<Place2> places) {
        // A null list is ignored, so the view keeps whatever it shows.
        if (null == places) {
            return;
        }
        if (mView != null) {
            mView.showNearbyPlaces(places);
        }
    }

    @Override
    public void showMessage(String query) {
        // Progress is hidden in KeywordSearchTask.onPostExecute, on success or failure.
        showLoading();
        new KeywordSearchTask(context).execute(query);
    }

    /**
     * Callback invoked with the results of the Place Details query.
     */
    private OnCompleteListener<PlaceBufferResponse> placeDetailsCallback = new OnCompleteListener<PlaceBufferResponse>() {
        @Override
        public void onComplete(Task<PlaceBufferResponse> task) {
            // On failure nothing reaches the view; allowCallForCurrentPlace stays false until the
            // next camera change resets it.
            if (!task.isSuccessful()) {
                Log.e(LOG_TAG, "Place query did not complete. Error: "
                        + task.getException());
                return;
            }
            // Reads the first entry only; every value is copied into selectedPlace before
            // release() frees the buffer that backs the Place.
            PlaceBufferResponse places = task.getResult();
            // Get the Place object from the buffer.
            final Place place = places.get(0);

            selectedPlace.setTitle(place.getName().toString());
            selectedPlace.setAddress(place.getAddress().toString());
            selectedPlace.setLatitude(place.getLatLng().latitude);
            selectedPlace.setLongitude(place.getLatLng().longitude);

            // false keeps the suggestion list. showStatus then animates the map, and the resulting
            // camera change keeps this title and address and runs a nearby search.
            notifyPlaceChanged(false);

            showStatus(selectedPlace);

            if (mView != null) {
                mView.refreshLocationLabel();
            }

            Log.i(LOG_TAG, "Place details received: " + place.getName());

            places.release();
        }
    };

    /**
     * Searches by keyword within a 50000-metre radius of selectedPlace, whose coordinates are read
     * when doInBackground runs.
     */
    class KeywordSearchTask extends
            AsyncTask<String, Integer, ArrayList<Place2>> {
        private Context context;

        KeywordSearchTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<Place2> doInBackground(String... params) {
            HttpURLConnection urlConnection = null;

            URL url;
            try {
                // The keyword is user input, so it is encoded for the query
                String apiAddress = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?"
                        + "location="
                        + selectedPlace.getLatitude()
                        + ","
                        + selectedPlace.getLongitude()
                        + "&radius=50000"
                        + "&keyword="
                        + URLEncoder.encode(String.valueOf(params[0]), "UTF-8")
                        + "&key=" + mApiKey;
                url = new URL(apiAddress);
                urlConnection = (HttpURLConnection) url.openConnection();
                // try-with-resources closes the stream, and finally disconnects on every path. I/O
                // and JSON failures both end in null.
                try (InputStream in = new BufferedInputStream(
                        urlConnection.getInputStream())) {
                    String apiResult = readStream(in);
                    return parsePlaces(apiResult);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(ArrayList<Place2> result) {
            // A null result leaves the list unchanged, but progress is always hidden.
            if (result != null && mView != null) {
                mView.showSearchResults(result);
            }
            hideLoading();
        }
    }

    /**
     * params[0] is the latitude and params[1] the longitude, as passed by searchNearby; the search
     * radius is 1000 metres, with no keyword.
     */
    class NearbySearchTask extends
            AsyncTask<Double, Integer, ArrayList<Place2>> {
        private Context context;

        NearbySearchTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<Place2> doInBackground(Double... params) {
            String apiAddress = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?"
                    + "location="
                    + params[0]
                    + ","
                    + params[1]
                    + "&radius=1000"
                    + "&key=" + mApiKey;
            HttpURLConnection urlConnection = null;

            URL url;
            try {
                url = new URL(apiAddress);
                urlConnection = (HttpURLConnection) url.openConnection();
                try (InputStream in = new BufferedInputStream(
                        urlConnection.getInputStream())) {
                    String apiResult = readStream(in);
                    return parsePlaces(apiResult);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(ArrayList<Place2> result) {
            // On failure the list stays as searchNearby cleared it.
            if (result != null) {
                showNearbyPlaces(result);
            }
            hideLoading();
        }
    }

    /**
     * Reverse-geocodes selectedPlace's coordinates as they stand when doInBackground runs.
     */
    class ReverseGeocodeTask extends AsyncTask<Void, Integer, String> {
        private Context context;

        ReverseGeocodeTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            String apiAddress = "https://maps.googleapis.com/maps/api/geocode/json?"
                    + "latlng="
                    + selectedPlace.getLatitude()
                    + ","
                    + selectedPlace.getLongitude() + "&key=" + mApiKey;
            HttpURLConnection urlConnection = null;

            URL url;
            String address = null;
            try {
                url = new URL(apiAddress);
                urlConnection = (HttpURLConnection) url
                        .openConnection();
                try (InputStream in = new BufferedInputStream(
                        urlConnection.getInputStream())) {
                    String apiResult = readStream(in);
                    address = parseAddress(apiResult);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
            return address;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(String result) {
            // The title is always blanked and the address is either the result or an empty string.
            // The view is notified with false so the suggestion list stays as it is.
            if (!TextUtils.isEmpty(result)) {
                selectedPlace.setAddress(result);
            } else {
                selectedPlace.setAddress("");
            }
            selectedPlace.setTitle("");
            notifyPlaceChanged(false);
        }
    }

    @Override
    public void onLocationChanged(Location location) {

    }

}
