/*
 * A started and bound service that keeps the app in the foreground while the screen is shared and
 * owns the MediaProjection used for capture. The caller starts it with the projection permission
 * result in the result_code and data extras. onStartCommand goes foreground first, then asks
 * MediaProjectionManager for the projection. Bound clients read it through
 * LocalBinder.getService().getMediaProjection(), and it stays null until a non-null start intent
 * has arrived.
 */
package com.belrazo.binder.ui.meet;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.belrazo.util.Log;

import app.ApplicationDelegate;

import app.resources.ColorRes;
import app.resources.ResourceIdsD;
import app.res.ResourceIdsMain;
import app.resources.StringRes;

public class ScreenShareService extends Service {
    private MediaProjection mediaProjection;

    public class LocalBinder extends Binder {
        public ScreenShareService getService() {
            return ScreenShareService.this;
        }
    }

    private void showForegroundNotification() {
        final String channelId = ApplicationDelegate.getPackageName() + "$meet";
        Notification notification;
        NotificationCompat.Builder builder;

        builder = new NotificationCompat.Builder(getApplicationContext(), channelId);
        // The content intent wraps an empty Intent; on API 23 and up it is marked immutable, and
        // below that no flags are passed.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        builder.setContentIntent(contentIntent)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        ResourceIdsD.notification_large_icon))
                .setContentTitle(getString(StringRes.screen_share_notification_title))
                .setSmallIcon(ResourceIdsMain.notification_small_icon)
                .setColor(getResources().getColor(ColorRes.notification_color))
                .setContentText(getString(StringRes.screen_share_notification_text))
                .setWhen(System.currentTimeMillis());

        // The id is the current time cast to int, so each start posts under a fresh id.
        int notificationId = (int) System.currentTimeMillis();
        notification = builder.build();
        notification.defaults = Notification.DEFAULT_SOUND;

        startForeground(notificationId, notification);
    }

    public MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder, but every one of them returns this same service
        // instance.
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        Log.i("ScreenShareService", "onCreate()");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Log.i("ScreenShareService", "onDestroy()");
        super.onDestroy();
        // Also removes the notification as the service goes away.
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        Log.d("ScreenShareService", "onStartCommand() intent={}", intent);
        // The service goes foreground before getMediaProjection is called, since recent Android
        // versions refuse capture without a running foreground service.
        showForegroundNotification();
        // A sticky restart delivers a null intent: the notification is shown again but no new
        // projection is created. Missing extras give resultCode -1 and null data.
        if (intent != null) {
            int resultCode = intent.getIntExtra("result_code", -1);
            Intent data = intent.getParcelableExtra("data");
            MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, data);
        }
        return START_STICKY;
    }
}
