package model;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.interactor.Callback;

import java.util.List;

/**
 * What an SVG element asks of the page model it belongs to: local paths of its resources, and
 * the images it adds or changes.
 */
public interface ModelCallback {

    /**
     * Hands the local path of resource resId of object objId to the callback, fetching it first
     * when needed.
     */
    void requestResourcePath(@NonNull String objId, @NonNull String resId, @NonNull Callback<String> callback);

    /**
     * A resource path request as the audio element names it.
     */
    default void downloadFile(@NonNull String objId, @NonNull String resId, @NonNull Callback<String> callback) {
        requestResourcePath(objId, resId, callback);
    }

    /**
     * A resource path request as the image element names it.
     */
    default void fetchResource(@NonNull String objId, @NonNull String resId, @NonNull Callback<String> callback) {
        requestResourcePath(objId, resId, callback);
    }

    boolean hasObject(@NonNull String objId);

    void loadResource(@NonNull String resId, int viewType, @NonNull Callback<Void> callback);

    void addImage(@NonNull String imageId, @NonNull String resId, int reqWidth, @NonNull List<String> strokeIds,
                  @NonNull List<String> zOrderPrevIds, @NonNull Callback<Void> callback);

    void updateImage(@NonNull String imageId, @NonNull String resId, int reqWidth, @NonNull List<String> strokeIds,
                     @NonNull List<String> zOrderPrevIds, @NonNull Callback<Void> callback);
}
