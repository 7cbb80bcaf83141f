package com.belrazo.binder.ui.meet.participant;

import com.belrazo.mepsdk.JobSteps;
import com.belrazo.mepsdk.chat3.ChatJobTest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.belrazo.binder.ui.meet.LiveMeetActivity;
import com.belrazo.binder.ui.meet.LiveMeetManager;

import org.junit.After;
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

import apimodel.ApiRequest;
import app.resources.MepClient;
import app.resources.ViewIds;
import upload.UploadService;

/**
 * The live meet's participant list: joined to a meet another member started, the meet screen's
 * participants control opens the list in the stack screen, listing both members as joined.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ParticipantFragmentTest {

    @Test
    public void theMeetScreenListsItsParticipants() throws Exception {
        JobSteps.signIn("asha");
        Application app = RuntimeEnvironment.getApplication();
        // The test host creates no manifest provider: WorkManager starts as androidx.startup would.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.elmerex.rmekonnect.androidx-startup");
        ApiRequest start = new ApiRequest("START_MEET");
        start.putParam("topic", "Standup");
        String key = ((UploadService) SdkManager.getSdk()).requestAs("ravi", start).getData().getString("meet_key");
        MepClient.joinMeetById(key, null);
        ShadowLooper.idleMainLooper();
        FragmentActivity meet = (FragmentActivity) open(shadowOf(app).getNextStartedActivity(), LiveMeetActivity.class);
        ShadowLooper.idleMainLooper();

        // The meet screen's participants control.
        JobSteps.tappable(meet.findViewById(ViewIds.btn_participants)).performClick();
        FragmentActivity stack = (FragmentActivity) open(shadowOf(app).getNextStartedActivity(), MXStackActivity.class);
        ShadowLooper.idleMainLooper();
        Fragment list = null;
        for (Fragment fragment : stack.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ParticipantFragment) {
                list = fragment;
            }
        }
        assertNotNull(list);
        ParticipantListAdapter rows = (ParticipantListAdapter) findRecycler(list.getView()).getAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getItemCount(); i++) {
            if (rows.getParticipantAt(i) != null) {
                texts.add(rows.getParticipantAt(i).getName());
            }
        }
        assertTrue(texts.toString(), texts.toString().contains("asha"));
        assertTrue(texts.toString(), texts.toString().contains("ravi"));
        // On screen both are listed under Joined, with their roles and no buttons.
        ShadowLooper.idleMainLooper();
        ChatJobTest.png(stack, "meet-participants");
        List<String> shown = new ArrayList<>();
        for (TextView text : JobSteps.texts(findRecycler(list.getView()), new ArrayList<>())) {
            if (text.getHeight() > 0 && text.length() > 0) {
                shown.add(text.getText().toString());
            }
        }
        assertEquals(List.of("Joined", "asha (me)", "asha@users.invalid", "ravi", "Host"), shown);
    }

    @After
    public void leave() {
        // The meeting client is one per process: the next test starts with no meet in progress.
        LiveMeetManager.getInstance().leaveMeetSafely(null);
        ShadowLooper.idleMainLooper();
    }

    private static Object open(Intent intent, Class<?> expected) {
        assertNotNull(intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends android.app.Activity> cls = (Class<? extends android.app.Activity>) expected;
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

}
