package com.belrazo.mepsdk.profile.presence;

import static com.belrazo.mepsdk.JobSteps.next;
import static com.belrazo.mepsdk.JobSteps.shown;
import static com.belrazo.mepsdk.JobSteps.signIn;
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
