package com.elmerex.rmekonnect;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.elmerex.rmekonnect.activity.RMEKDashboardActivity;
import com.elmerex.rmekonnect.fragment.DashboardFragment;
import com.elmerex.rmekonnect.model.BridgeAuthInfo;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The shell's sign-in job: the dashboard started with the bridge's auth data validates the access
 * token through the SDK and shows the dashboard fragment only once it is accepted.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardSignInTest {

    private RMEKDashboardActivity launch(String accessToken) throws InterruptedException {
        // As AndroidBridge.show hands it on from JS.
        BridgeAuthInfo authInfo = new Gson().fromJson("{\"access_token\":\"" + accessToken
                + "\",\"name\":\"Asha\",\"greet\":\"Good morning\",\"notificationToken\":\"n\",\"classification\":\"KPLOP\"}",
                BridgeAuthInfo.class);
        Intent intent = new Intent(MainApplication.getInstance(), RMEKDashboardActivity.class)
                .putExtra("bridge_auth_data", authInfo);
        ActivityController<RMEKDashboardActivity> controller = Robolectric.buildActivity(RMEKDashboardActivity.class, intent).setup();
        // The link waits for the connection on a background task; its answer is posted back.
        for (int i = 0; i < 50 && controller.get().getSupportFragmentManager().findFragmentByTag(DashboardFragment.TAG) == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return controller.get();
    }

    @Test
    public void acceptedTokenShowsDashboard() throws Exception {
        Fragment fragment = launch("t").getSupportFragmentManager().findFragmentByTag(DashboardFragment.TAG);
        assertNotNull(fragment);
        assertTrue(fragment.isAdded());
    }

    @Test
    public void emptyTokenLeavesDashboardOut() throws Exception {
        assertNull(launch("").getSupportFragmentManager().findFragmentByTag(DashboardFragment.TAG));
    }
}
