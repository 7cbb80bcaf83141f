/*
 * Application entry point that keeps a static handle to itself, a session manager and the React
 * Native host that the React activities use. onCreate runs in a fixed order: publish the instance,
 * create the notification channel, initialise the session manager, switch off TurboModules, load
 * native libraries, then obtain the React instance manager. restartToLogin logs out through the
 * session manager and relaunches MainActivity in a fresh task, but only when the logout succeeds.
 * Receivers registered through this context pass an explicit flags value on newer platform levels.
 */
package com.elmerex.rmekonnect;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.facebook.react.config.ReactFeatureFlags;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;

import app.callback.ResultCallback;

import java.util.List;

import reactpackage.AndroidBridgePackage;

import core.SessionManager;

public class MainApplication extends Application implements ReactApplication {
    /**
     * Assigned in onCreate, so getInstance returns null to any code that runs before
     * Application.onCreate.
     */
    private static MainApplication instance;

    /**
     * Built during construction, before onCreate; its packages and module name are only read when
     * the instance manager is first requested.
     */
    private final ReactNativeHost mReactNativeHost = createReactNativeHost();

    public SessionManager sessionManager;

    public static MainApplication getInstance() {
        return instance;
    }

    private ReactNativeHost createReactNativeHost() {
        return
                new ReactNativeHost(this) {
                    @Override
                    protected List<ReactPackage> getPackages() {
                        @SuppressWarnings("UnnecessaryLocalVariable")
                        List<ReactPackage> packages = new PackageList(this).getPackages();
                        packages.add(new AndroidBridgePackage());

                        return packages;
                    }

                    @Override
                    protected String getJSMainModuleName() {
                        return "index";
                    }

                    @Override
                    public boolean getUseDeveloperSupport() {
                        // Developer support is off, so the JavaScript bundle packaged with the app
                        // is used instead of a development server.
                        return false;
                    }
                };
    }



    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        createNotificationChannel2();
        // sessionManager must exist before restartToLogin or RMEKDashboardActivity reach it
        // through getInstance.
        sessionManager = new SessionManager(this);
        sessionManager.init();
        // The TurboModule system is not used
        ReactFeatureFlags.useTurboModules = false;
        // Native libraries have to be loaded before the next line creates the React instance
        // manager.
        SoLoader.init(this, /* native exopackage */ false);
        setupReactInstance(this, getReactNativeHost().getReactInstanceManager());
    }

    private static void setupReactInstance(Context context, ReactInstanceManager reactInstanceManager) {

    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        // The same ReactNativeHost is returned on every call.
        return mReactNativeHost;
    }

    public void createNotificationChannel2() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is not in the Support Library.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Channel id and name are both the package name, so notifications meant for this
            // channel must be posted with getPackageName() as their channel id.
            NotificationChannel channel = new NotificationChannel(getPackageName(), getPackageName(), importance);
            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void restartToLogin() {
        // The relaunch happens only in onSuccess; onError does nothing, so a failed logout leaves
        // the current screen in place.
        sessionManager.logout(new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                Intent bootIntent = new Intent(MainApplication.this, MainActivity.class);
                // NEW_TASK is needed because this starts from the application context, and
                // together with CLEAR_TASK it removes every activity of the existing task before
                // MainActivity starts. No CRN, Name or classification extras are added, so
                // MainActivity passes them to JavaScript as null.
                bootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                bootIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                bootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(bootIntent);
            }

            @Override
            public void onError(int errorCode, String error) {

            }
        });
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 34, apps targeting 34 or higher must give an export flag when registering a
        // runtime receiver; the device level and the target level are both checked, so either one
        // below 34 uses the two-argument call.
        if (Build.VERSION.SDK_INT >= 34 && getApplicationInfo().targetSdkVersion >= 34) {
            return super.registerReceiver(receiver, filter, 2);
        } else {
            return super.registerReceiver(receiver, filter);
        }
    }
}
