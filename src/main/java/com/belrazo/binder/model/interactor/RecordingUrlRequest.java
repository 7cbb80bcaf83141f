package com.belrazo.binder.model.interactor;

/**
 * Receives the public URLs of a file, page or recording: the view URL, the picture URL and the
 * download URL, or the error.
 */
public interface RecordingUrlRequest {
    void onSuccess(String viewUrl, String pictureUrl, String downloadUrl);

    void onError(int errorCode, String errorMessage);
}
