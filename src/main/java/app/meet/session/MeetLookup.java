package app.meet.session;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.meet.MeetSessionImpl;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.util.Log;

import app.binder.support.InteractorFactory;
import app.callback.ResultCallback;

/**
 * Finds a meet by its meet id (key) and starts or joins it for the SDK facade. The callback gets
 * the meet session once the live meet is running, or the error code and message of the lookup or
 * of the start/join.
 */
public class MeetLookup {
    private static final String TAG = "MeetLookup";

    /** Host path: looks the meet up and starts it. */
    public void startMeet(String meetId, ResultCallback<MeetSession> callback) {
        lookup(meetId, null, callback, binder ->
                LiveMeetManager.getInstance().startScheduledMeet2(binder, null, false, new LiveMeetManager.StartCallback() {
                    @Override
                    public void onStartSuccess(String id) {
                        Log.i(TAG, "startMeet: started {}", id);
                        callback.onCompleted(new MeetSessionImpl(binder));
                    }

                    @Override
                    public void onStartFailed(int errorCode, String errorMessage) {
                        callback.onError(errorCode, errorMessage);
                    }
                }));
    }

    /** Looks the meet up with its passcode (null when it has none) and joins it. */
    public void joinMeet(String meetId, String passcode, ResultCallback<MeetSession> callback) {
        lookup(meetId, passcode, callback, binder ->
                LiveMeetManager.getInstance().joinScheduledMeet(binder, new LiveMeetManager.JoinCallback() {
                    @Override
                    public void onJoinSuccess(String id) {
                        Log.i(TAG, "joinMeet: joined {}", id);
                        callback.onCompleted(new MeetSessionImpl(binder));
                    }

                    @Override
                    public void onJoinFailed(int errorCode, String errorMessage) {
                        callback.onError(errorCode, errorMessage);
                    }
                }));
    }

    private interface Found {
        void onFound(UserBinder binder);
    }

    private void lookup(String meetId, String passcode, ResultCallback<MeetSession> callback, Found found) {
        InteractorFactory.getInstance().getBinderInteractor().findBinder(meetId, null, passcode, new Callback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                found.onFound(binder);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.w(TAG, "lookup: meetId={}, errorCode={}", meetId, errorCode);
                callback.onError(errorCode, errorMessage);
            }
        });
    }
}
