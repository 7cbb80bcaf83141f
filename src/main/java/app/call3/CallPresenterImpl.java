/*
 * Implements the incoming-call presenter. initialize stores the call and registers on EventBus,
 * attachView and detachView hold the view, and cleanup unregisters. reject passes the stored call
 * to the CallManager imported from call.session, not the one in this package. Success is only
 * logged, while an error dismisses the view if one is still attached.
 */
package app.call3;

import app.callback.ResultCallback;

import com.belrazo.mepsdk.call.CallRecord;
import com.belrazo.util.Log;

import call.session.CallManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

/**
 * The presenter implementation of {@link CallPresenter}.
 */

public class CallPresenterImpl implements CallPresenter {

    private static final String TAG = "c";

    private CallView callView;
    private CallRecord call;

    @Override
    public void detachView() {
        callView = null;
    }

    @Override
    public void attachView(CallView instance) {
        this.callView = instance;
    }

    /**
     * Pairs with the registration in initialize; CallActivity calls this from onDestroy after
     * detachView.
     */
    @Override
    public void cleanup() {
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void reject() {
        CallManager.getInstance().rejectCall(call, new ResultCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "rejectCall: completed");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "rejectCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
                // The view may already be detached when the error arrives, so dismiss runs only
                // while one is attached.
                if (callView != null) {
                    callView.dismiss();
                }
            }
        });
    }

    // The call event handler
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(app.call3.CallManager.CallListener event) {
        throw null;
    }

    @Override
    public void initialize(CallRecord call) {
        this.call = call;
        EventBus.getDefault().register(this);
    }
}
