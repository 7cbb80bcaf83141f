/*
 * Walks the profile edit flow under Robolectric. From the settings tab it checks that the avatar
 * is drawn, opens the profile, and opens the editor through the floating button. It types a name
 * and title and taps Save in the editor toolbar. The server, reached through the SDK cast to
 * UploadService, must then hold the new last name and title, and a profile opened again from the
 * same main activity must show the full name.
 */
package com.belrazo.mepsdk.profile;

import static com.belrazo.mepsdk.JobSteps.next;
import static com.belrazo.mepsdk.JobSteps.shown;
import static com.belrazo.mepsdk.JobSteps.tappable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.model.SdkManager;
import com.elmerex.rmekonnect.MainApplication;
import com.elmerex.rmekonnect.activity.RMEKDashboardActivity;
import com.elmerex.rmekonnect.fragment.DashboardFragment;
import com.elmerex.rmekonnect.model.BridgeAuthInfo;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.resources.ViewIds;
import com.belrazo.mepsdk.JobSteps;
import upload.UploadService;

/**
 * The profile edit job from the start: the user opens their profile from the main window's
 * settings tab, edits their name and title, taps Save in the toolbar and sees them saved, on screen
 * and on the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ProfileEditJobTest {

    @Test
    public void editedNameIsSaved() throws Exception {
        UploadService server = (UploadService) SdkManager.getSdk();
        Activity main = JobSteps.openSettingsTab();
        // The settings tab and the profile show the user's avatar.
        View avatar = ((View) main.findViewById(ViewIds.profile_details).getParent()).findViewById(ViewIds.cover_view);
        assertTrue(avatar.isShown() && avatar.getWidth() > 0 && avatar.getHeight() > 0);
        tappable(main.findViewById(ViewIds.profile_details)).performClick();
        ProfileDetailsActivity profile = (ProfileDetailsActivity) next();
        avatar = profile.findViewById(ViewIds.cover_view);
        assertTrue(avatar.isShown() && avatar.getWidth() > 0 && avatar.getHeight() > 0);
        tappable(profile.findViewById(ViewIds.fab)).performClick();
        // Idling lets any posted fragment transaction finish before the editor fragment is looked
        // up by tag below.
        shadowOf(Looper.getMainLooper()).idle();

        View editor = profile.getSupportFragmentManager().findFragmentByTag("ProfileEditFragment").requireView();
        ((TextInputEditText) editor.findViewById(ViewIds.name_input)).setText("Asha Rao");
        ((TextInputEditText) editor.findViewById(ViewIds.title_input)).setText("Engineer");
        Toolbar toolbar = editor.findViewById(ViewIds.toolbar);
        // Save is an action view in the toolbar menu, so the test clicks that view rather than the
        // menu item.
        tappable(toolbar.getMenu().findItem(ViewIds.menu_save).getActionView()).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // With "Asha Rao" typed as the name, the server keeps the part after the space, "Rao", as
        // last_name.
        assertEquals("Rao", server.getAccessToken(server.getUserId(), null, "last_name"));
        assertEquals("Engineer", server.getAccessToken(server.getUserId(), null, "title"));
        // Opened again from the settings tab, the profile shows the saved name.
        tappable(main.findViewById(ViewIds.profile_details)).performClick();
        // main is still the settings-tab activity, so the same row opens a fresh profile screen,
        // which next() returns.
        assertTrue(shown(next(), "Asha Rao") != null);
    }
}
