/*
 * Runs the SDK client inside a foreground service. onCreate takes a non-counted wifi lock,
 * schedules the repeating wake-up alarm, prepares the SDK cache directory, posts the foreground
 * notification and then creates the client. onDestroy undoes these steps and deletes the cache
 * directory. onStartCommand records the registration id and any server domains sent as extras, and
 * a bound process can register a binder whose death is watched.
 */
package app.push;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.ApplicationDelegate;
import app.res.ResourceIdsMain;
import app.server.ServerSettings;

import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;

public class NotificationService extends Service {
    private final static String logTag = "e";

    private String baseDomain;
    private String httpsDomain;
    private String wssDomain;

    /**
     * registerCallback keeps the caller's binder and links the death recipient to it; if linking
     * fails, the binder is dropped.
     */
    private final RemoteNotificationService.RemoteNotificationServiceStub binderCallback = new RemoteNotificationService.RemoteNotificationServiceStub() {
        @Override
        public void registerCallback(IBinder iBinder) {
            binder = iBinder;
            try {
                binder.linkToDeath(deathRecipient, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
                binder = null;
            }
        }
    };
    /**
     * When the registered process dies, the link is removed and the reference cleared, so
     * onDestroy does not unlink it a second time.
     */
    private final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            Log.d(logTag, "binderDied()");
            if (binder != null) {
                binder.unlinkToDeath(deathRecipient, 0);
                binder = null;
            }
        }
    };
    private IBinder binder = null;
    private WifiManager.WifiLock wifiLock = null;

    @Override
    public IBinder onBind(Intent intent) {
        return binderCallback;
    }

    @Override
    public void onCreate() {
        Log.i(logTag, "onCreate");
        super.onCreate();

        Log.setLogLevel(400);
        acquireWifiLock();

        WakeupReceiver.scheduleWakeup(this);

        // init must run before startSdk, because copyLastUserData and createSdk read the cache
        // path it sets.
        BinderSdkManager.getInstance().init(this);

        NotificationCompat.Builder builder = buildForegroundNotification(this);
        // The helper service posts a notification with the same id, -1000, and stops right away.
        startService(new Intent(this, ForegroundService.class));
        startForeground(-1000, builder.build());
        startSdk();
    }

    @Override
    public void onDestroy() {
        Log.d(logTag, "onDestroy");
        super.onDestroy();

        if (binder != null) {
            binder.unlinkToDeath(deathRecipient, 0);
            binder = null;
        }
        // Passing true removes the foreground notification along with the foreground state.
        stopForeground(true);
        releaseWifiLock();
        releaseSdk();
    }

    private void startSdk() {
        copyLastUserData();
        // Without any domain values, the app's own server factory is used; otherwise a base domain
        // takes priority over the https and wss pair.
        if (TextUtils.isEmpty(baseDomain)
                && TextUtils.isEmpty(httpsDomain)
                && TextUtils.isEmpty(wssDomain)) {
            BinderSdkManager.getInstance().createSdk(this, ApplicationDelegate.getInstance().getBizServerFactory());
        } else {
            ServerSettings settings;
            if (!TextUtils.isEmpty(baseDomain)) {
                settings = new ServerSettings(baseDomain);
            } else {
                settings = new ServerSettings(httpsDomain, wssDomain);
            }
            BinderSdkManager.getInstance().createSdk(this, settings);
        }
    }

    private void copyLastUserData() {
        String binderSdkCacheFolder = BinderSdkManager.getCachePath();
        if (!TextUtils.isEmpty(binderSdkCacheFolder)
                && binderSdkCacheFolder.length() >= 7) {
            File srcPBFile;
            File srcDBFile;
            File distPBFile;
            File distDBFile;
            // The cache path ends in "binder.data.remote". Dropping its last seven characters,
            // ".remote", gives the sibling "binder.data" directory, whose lastuser.pb and
            // global.db are copied into the cache. The length check keeps substring from getting a
            // negative end index.
            srcPBFile = new File(binderSdkCacheFolder.substring(0, binderSdkCacheFolder.length() - 7), "lastuser.pb");
            srcDBFile = new File(binderSdkCacheFolder.substring(0, binderSdkCacheFolder.length() - 7), "global.db");
            distPBFile = new File(binderSdkCacheFolder, "lastuser.pb");
            distDBFile = new File(binderSdkCacheFolder, "global.db");

            try {
                if (srcPBFile.exists()) {
                    FileUtilsCompat.copyFile(srcPBFile, distPBFile);
                }
                if (srcDBFile.exists()) {
                    FileUtilsCompat.copyFile(srcDBFile, distDBFile);
                }
            } catch (Exception e) {
                Log.w(logTag, "copy last user failed!", e);
            }
        }
    }

    private void releaseSdk() {
        Log.d(logTag, "releaseSDK");
        BinderSdkManager.getInstance().cleanup();
        // The cache directory, copied files included, is deleted on each shutdown, so the next
        // start copies them again.
        File file = new File(BinderSdkManager.getCachePath());
        try {
            if (file.exists()) {
                FileUtilsCompat.forceDelete(file);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /*
     * releases the wifi lock if previously acquired.
     */
    private void releaseWifiLock() {
        Log.d(logTag, "Releasing wifi lock");
        if (wifiLock != null) {
            wifiLock.release();
            wifiLock = null;
        }
    }

    /*
     * Helper method to acquire a wifi lock
     */
    private void acquireWifiLock() {
        Log.d(logTag, "Taking wifi lock");
        if (wifiLock == null) {
            final WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = manager.createWifiLock("Belrazo_Notification_Service");
            // With reference counting off, one release undoes any number of acquire calls.
            wifiLock.setReferenceCounted(false);
        }
        wifiLock.acquire();
    }

    private static NotificationCompat.Builder buildForegroundNotification(Context context) {
        // The channel id is the package name from ApplicationDelegate, priority -1 is the low
        // level, and the notification has no sound.
        return new NotificationCompat.Builder(context, ApplicationDelegate.getInstance().getPackageNameForSdk())
                .setSmallIcon(ResourceIdsMain.notification_small_icon)
                .setPriority(-1)
                .setCategory("service")
                .setSound(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(logTag, "onStartCommand");
        // A null intent, as after a sticky restart, leaves the stored values as they were; each
        // extra overwrites only its own field.
        if (intent != null) {
            if (intent.hasExtra("belrazo.push.intentservice")) {
                PushIntentService.setRegistrationId(intent.getStringExtra("belrazo.push.intentservice"));
            }

            if (intent.hasExtra("belrazo.push.base_domain")) {
                baseDomain = intent.getStringExtra("belrazo.push.base_domain");
            }
            if (intent.hasExtra("belrazo.push.https_domain")) {
                httpsDomain = intent.getStringExtra("belrazo.push.https_domain");
            }
            if (intent.hasExtra("belrazo.push.wss_domain")) {
                wssDomain = intent.getStringExtra("belrazo.push.wss_domain");
            }
        }
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    /**
     * onBind throws, so this service can only be started. It posts the shared notification id
     * -1000 as foreground and then stops itself.
     */
    public static class ForegroundService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            throw new UnsupportedOperationException("Not yet implemented");
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Log.i(logTag, "InnerService -> onStartCommand");
            NotificationCompat.Builder builder = buildForegroundNotification(this);
            startForeground(-1000, builder.build());
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
    }
}
