package esign;

import android.view.View;

import listeners.Callback;

/**
 * Set by the host app on the client delegate: asked before an e-sign submission goes out. The
 * host passes the signature to submit (or the data it was given) to callback, and the SDK then
 * submits it.
 */
public interface WillSubmitESignListener<T> {
    void onWillSubmit(View view, T data, Callback<T> callback);
}
