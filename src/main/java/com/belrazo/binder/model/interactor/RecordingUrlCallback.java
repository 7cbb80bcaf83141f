package com.belrazo.binder.model.interactor;

/**
 * A RecordingUrlRequest whose success method is named onCompleted.
 */
public interface RecordingUrlCallback extends RecordingUrlRequest {
    void onCompleted(String viewUrl, String pictureUrl, String downloadUrl);

    @Override
    default void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
        onCompleted(viewUrl, pictureUrl, downloadUrl);
    }
}
