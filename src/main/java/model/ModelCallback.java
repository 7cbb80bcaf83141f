package model;

import com.belrazo.binder.model.interactor.Callback;

import java.util.List;

/**
 * What an SVG element asks of the page it is drawn on: local paths of the resources it shows
 * (images, audio), whether an object exists, and loading or adding images. Elements ask for a
 * resource path as fetchResource or downloadFile; both hand on to requestResourcePath.
 */
public interface ModelCallback {
    void requestResourcePath(String objId, String resId, Callback<String> callback);

    default void fetchResource(String objId, String resId, Callback<String> callback) {
        requestResourcePath(objId, resId, callback);
    }

    default void downloadFile(String objId, String resId, Callback<String> callback) {
        requestResourcePath(objId, resId, callback);
    }

    boolean hasObject(String objId);

    void loadResource(String resId, int viewType, Callback<Void> callback);

    void addImage(String imageId, String resId, int reqWidth, List<String> strokeIds, List<String> zOrderPrevIds, Callback<Void> callback);

    void updateImage(String imageId, String resId, int reqWidth, List<String> strokeIds, List<String> zOrderPrevIds, Callback<Void> callback);
}
