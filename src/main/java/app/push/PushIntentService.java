/*
 * Base IntentService for incoming pushes: on its worker thread it forwards only the RECEIVE action
 * to the subclass's onPushReceived. The finally block completes the wakeful intent whether the
 * subclass returns or throws, releasing the wake lock taken by WakefulBroadcastReceiver. Other
 * actions are ignored but still completed.
 */
package app.push;

import androidx.legacy.content.WakefulBroadcastReceiver;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.belrazo.util.Log;

public abstract class PushIntentService extends IntentService {

    private static final String TAG = PushIntentService.class.getSimpleName();
    /**
     * Static, so the value is shared by every instance and survives across intents in the same
     * process.
     */
    private static String registrationId = null;

    public static void setRegistrationId(String regId) {
        registrationId = regId;
    }

    public PushIntentService() {
        super("PushIntentService");
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Log.i(TAG, "onHandleIntent called with intent:" + intent);
        Context context = getApplicationContext();
        String action = intent.getAction();
        try {
            if ("com.belrazo.push.intent.RECEIVE".equals(action)) {
                onPushReceived(context, intent);
            }
        } finally {
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    protected abstract void onPushReceived(Context context, Intent intent);
}
