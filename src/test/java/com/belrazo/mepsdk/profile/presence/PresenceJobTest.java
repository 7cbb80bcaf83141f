/*
 * Under Robolectric, opens the presence editor from the user's profile and picks the row whose
 * text reads "status200". The server, read through the SDK cast to UploadService, must then hold
 * 200 as the user's presence_status. The editor class is asserted first, so a wrong screen fails
 * there rather than at the row lookup.
 */
package com.belrazo.mepsdk.profile.presence;

import static com.belrazo.mepsdk.JobSteps.next;
import static com.belrazo.mepsdk.JobSteps.shown;
import static com.belrazo.mepsdk.JobSteps.tappable;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.resources.ViewIds;
import com.belrazo.mepsdk.JobSteps;
import upload.UploadService;

/**
 * The presence job from the start: from their profile, reached through the main window's settings
 * tab, the user opens the presence editor and picks a status, which the server keeps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PresenceJobTest {

    @Test
    public void pickedStatusIsKept() throws Exception {
        UploadService server = (UploadService) SdkManager.getSdk();
        ProfileDetailsActivity profile = (ProfileDetailsActivity) JobSteps.openProfileDetails();
        tappable(profile.findViewById(ViewIds.presence_item)).performClick();
        Activity editor = next();
        assertEquals(EditPresenceActivity.class, editor.getClass());

        // The second preset, status 200, picked from the list.
        View row = shown(editor, "status200");
        // shown returns the text view, which may sit deep in the row layout. Walking up until the
        // parent is the RecyclerView yields the row's item view, which takes the click. Without a
        // RecyclerView ancestor, the cast fails once the walk reaches the window root.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        tappable(row).performClick();
        // Idling runs any posted work, such as the save, so the server read below sees the new
        // status.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(200, server.getCount(server.getUserId(), null, "presence_status"));
    }
}
