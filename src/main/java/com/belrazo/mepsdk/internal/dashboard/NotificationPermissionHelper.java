package com.belrazo.mepsdk.internal.dashboard;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

/**
 * Asks for the notification permission (Android 13 and later). The result, PERMISSION_GRANTED or
 * PERMISSION_DENIED, goes to the callback; when the permission is already granted the callback
 * gets that at once. Must be called before the activity starts (from onCreate).
 */
public class NotificationPermissionHelper {

    public interface ResultCallback {
        void onResult(int result);
    }

    public static void request(ComponentActivity activity, int requestCode, ResultCallback callback) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(PackageManager.PERMISSION_GRANTED);
            return;
        }
        activity.registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                granted -> callback.onResult(granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED))
                .launch(Manifest.permission.POST_NOTIFICATIONS);
    }
}
