package app.upload;

import android.net.Uri;

import com.belrazo.binder.model.interactor.Callback;

import java.util.List;

/**
 * The uploader the host app hands in for content shared into a chat. There is none until the host
 * registers one, and callers check for that.
 */
public abstract class UploadDispatcher {

    private static UploadDispatcher instance;

    public static UploadDispatcher getInstance() {
        return instance;
    }

    public static void setInstance(UploadDispatcher dispatcher) {
        instance = dispatcher;
    }

    /**
     * Uploads the content behind the uris; the callback may be null.
     */
    public abstract void uploadUris(List<Uri> uris, Callback<Void> callback);
}
