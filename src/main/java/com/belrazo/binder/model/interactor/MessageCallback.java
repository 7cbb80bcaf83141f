package com.belrazo.binder.model.interactor;

import rpc.BinderService;

/**
 * A file-import callback that also hears when a pending upload has its file descriptor: a
 * PENDING create or upload response carrying "fd" reaches onMessage (see FileImportInteractorImpl),
 * which hands the message on as the request id.
 */
public interface MessageCallback<T> extends Callback<T>, BinderService.MessageCallback {

    void onFileDescriptorCompleted(String requestId);

    @Override
    default void onMessage(String message) {
        onFileDescriptorCompleted(message);
    }
}
