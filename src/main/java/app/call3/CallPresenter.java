package app.call3;

import app.ui.Presenter;

import com.belrazo.mepsdk.call.CallRecord;

/**
 * The presenter interface to handle the call logic.
 */

public interface CallPresenter extends Presenter<CallView, CallRecord> {

    /**
     * Reject the incoming call
     */
    void reject();
}
