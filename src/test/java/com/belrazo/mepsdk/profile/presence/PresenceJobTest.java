package com.belrazo.mepsdk.profile.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.elmerex.rmekonnect.MainApplication;
import com.elmerex.rmekonnect.activity.RMEKDashboardActivity;
import com.elmerex.rmekonnect.fragment.DashboardFragment;
import com.elmerex.rmekonnect.model.BridgeAuthInfo;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import apimodel.ApiRequest;
import app.resources.MepClient;
import app.resources.ViewIds;
import upload.UploadService;

/**
 * The presence job from the start: from their profile, reached through the main window's settings
 * tab, the user opens the presence editor and picks a status, which the server keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class PresenceJobTest {

    private static Activity signIn() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        BridgeAuthInfo authInfo = new Gson().fromJson("{\"access_token\":\"asha\",\"name\":\"Asha\",\"greet\":\"Hi\",\"notificationToken\":\"n\",\"classification\":\"KPLOP\"}", BridgeAuthInfo.class);
        Intent intent = new Intent(MainApplication.getInstance(), RMEKDashboardActivity.class).putExtra("bridge_auth_data", authInfo);
        RMEKDashboardActivity activity = Robolectric.buildActivity(RMEKDashboardActivity.class, intent).setup().get();
        for (int i = 0; i < 50 && activity.getSupportFragmentManager().findFragmentByTag(DashboardFragment.TAG) == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return activity;
    }

    /** Starts the activity the app asked for last, as Android would. */
    private static Activity next() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try {
            Activity activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static List<TextView> texts(View view, List<TextView> into) {
        if (view instanceof TextView && view.isShown()) {
            into.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    private static View shown(Activity activity, String text) {
        for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (view.getText().toString().contains(text)) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void pickedStatusIsKept() throws Exception {
        UploadService server = (UploadService) SdkManager.getSdk();
        // The org's admin hides the client dashboard, so the main window is the tabbed one.
        ApiRequest update = new ApiRequest("UPDATE_GROUP");
        update.setObjectId(server.requestAs("admin", new ApiRequest("READ_ORG_BY_DOMAIN")).getData().getString("org_id"));
        update.addParam("group_caps", "{\"hide_client_dashboard\":true}");
        assertTrue(server.requestAs("admin", update).isSuccess());
        Activity dashboard = signIn();

        MepClient.showMepWindow(dashboard);
        Activity main = next();
        ViewPager pager = main.findViewById(ViewIds.main_view_pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(ViewIds.profile_details).performClick();
        ProfileDetailsActivity profile = (ProfileDetailsActivity) next();
        profile.findViewById(ViewIds.presence_item).performClick();
        Activity editor = next();
        assertEquals(EditPresenceActivity.class, editor.getClass());

        // The second preset, status 200, picked from the list.
        View row = shown(editor, "status200");
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(200, server.getCount(server.getUserId(), null, "presence_status"));
    }
}
