/*
 * Trampoline for notification taps. onCreate logs the intent and makes sure the application
 * delegate is initialized. If the SDK is connected, it passes the intent to handleCallingActivity,
 * which may hand it to NotificationActionHandler. Every path ends in finish, so the activity shows
 * nothing of its own.
 */
package com.belrazo.binder.ui.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.ApplicationDelegate;
import app.push.NotificationActionHandler;
import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

public class MXRemoteNotificationActivity extends Activity {
    private static final String TAG = "MXRemoteNotificationActivity";

    private void handleCallingActivity(Intent intent) {
        String cn = (getCallingActivity() == null) ? "null" : getCallingActivity().flattenToString();
        Log.i(TAG, "calling activity: " + cn);
        // Processing is skipped when the task was relaunched from the recent-apps list, since that
        // would replay the same old intent, and while a live meeting is in progress.
        if (!isLaunchedFromHistory() && !LiveMeetManager.isMeetInProgress()) {
            NotificationActionHandler.process(MXRemoteNotificationActivity.this, intent);
        }
        super.finish();
    }

    private boolean isLaunchedFromHistory() {
        if (getIntent() == null) {
            return false;
        }

        return (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            Log.i(TAG, "extras = " + intent);
        }

        ApplicationDelegate.ensureInitialized();
        // Notification handling runs only after initialization succeeds and the SDK reports ready;
        // otherwise the activity just finishes.
        if (ApplicationDelegate.isInitialized() && SdkManager.getSdk().isConnected()) {
            handleCallingActivity(intent);
        } else {
            super.finish();
        }
    }
}
