/*
 * Hosts the native dashboard once JavaScript hands over login data. onCreate reads BridgeAuthInfo
 * from the bridge_auth_data extra; when it is present, it starts activity tracking, asks the
 * session manager to validate the access token and starts AutoLogoutService. Only a successful
 * validation creates the meet for the notification token and places DashboardFragment in the
 * container, so with no auth data or a failed validation the layout stays empty.
 */
package com.elmerex.rmekonnect.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.elmerex.rmekonnect.MainApplication;
import com.elmerex.rmekonnect.R;
import com.elmerex.rmekonnect.fragment.DashboardFragment;
import com.elmerex.rmekonnect.model.BridgeAuthInfo;
import com.elmerex.rmekonnect.services.AutoLogoutService;

import app.callback.ResultCallback;

import app.resources.MepClient;

import core.ActivityTracker;

public class RMEKDashboardActivity extends androidx.appcompat.app.AppCompatActivity {

    BridgeAuthInfo authInfo = null;

    private void validateSession() {
        try {
            // Runs only with a non-null authInfo. An exception while starting validation is
            // swallowed and onError does nothing, so in both cases the screen stays empty.
            MainApplication.getInstance().sessionManager.validateToken(authInfo.getAccessToken(), new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    showDashboardFragment();
                }

                @Override
                public void onError(int errorCode, String error) {

                }
            });
        } catch (Exception e) {

        }
    }

    private void startAutoLogoutService() {
        Intent serviceIntent = new Intent(MainApplication.getInstance(), AutoLogoutService.class);
        startService(serviceIntent);
    }

    private void showDashboardFragment() {
        // Double quotes are stripped from the token first, so a token stored as "abc" with its
        // quotes is passed on as abc.
        MepClient.createMeet(authInfo.getNotificationToken().replace("\"", ""), getPackageName(), null);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fContainer, DashboardFragment.newInstance(authInfo), DashboardFragment.TAG);
        // The back key never pops this entry, because onBackPressed below ignores it.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Builds the dashboard when bridge auth data is passed in
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rmek_dashboard);
        authInfo = getIntent().getParcelableExtra("bridge_auth_data");
        if (authInfo != null) {
            ActivityTracker.getInstance().startTracking(getApplication());
            validateSession();
            startAutoLogoutService();
        }
    }

    @Override
    public void onBackPressed() {
        //do nothing
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityTracker.getInstance().stopTracking(getApplication());
    }
}
