/*
 * Robolectric tests of whether the shell's dashboard fragment, found by its tag after sign-in
 * through JobSteps, hosts the SDK's dashboard in its child container. For a user set to the "bot"
 * type, two binders are created and the main looper is run. The embedded fragment's visible texts
 * must then include both binder names. After signing in as "t" the container must be empty. texts
 * walks a view tree depth-first, collecting text in screen order.
 */
package com.elmerex.rmekonnect.fragment;

import com.belrazo.mepsdk.JobSteps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.elmerex.rmekonnect.R;
import com.elmerex.rmekonnect.activity.RMEKDashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import upload.UploadService;

/**
 * The shell's embedded dashboard job: a user whom the server holds as a bot gets the SDK's
 * dashboard in the shell's dashboard, listing the user's conversations; any other user gets none.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardFragmentTest {

    /**
     * Two lookups: the shell by DashboardFragment.TAG in the activity, then whatever sits in its
     * dashboardContainer. The shell must exist, while an empty container gives null.
     */
    private static Fragment embedded(RMEKDashboardActivity activity) {
        Fragment shell = activity.getSupportFragmentManager().findFragmentByTag(DashboardFragment.TAG);
        return shell.getChildFragmentManager().findFragmentById(R.id.dashboardContainer);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void botUserSeesItsConversationsInTheEmbeddedDashboard() throws Exception {
        ((UploadService) SdkManager.getSdk()).setUserType("bot", 120);
        RMEKDashboardActivity activity = JobSteps.signIn("bot");
        for (String name : new String[]{"Budget", "Trip"}) {
            // Creation results are ignored here; they reach the screen only through the looper run
            // below.
            new UserBindersInteractorImpl().createBinderInternal(name, false, false, new Callback<UserBinder>() {
                @Override
                public void onSuccess(UserBinder binder) {
                }
            });
        }
        // Advances the main looper's clock by 100 ms and runs what is due, so the created binders
        // are shown before the view is read.
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        Fragment dashboard = embedded(activity);
        // Fully qualified because the SDK's DashboardFragment shares its simple name with the
        // shell's one in this package.
        assertEquals(com.belrazo.mepsdk.dashboard.DashboardFragment.class, dashboard.getClass());
        List<String> texts = texts(dashboard.getView());
        assertTrue(texts.toString(), texts.contains("Budget") && texts.contains("Trip"));
    }

    @Test
    public void userWhoIsNoBotGetsNoEmbeddedDashboard() throws Exception {
        assertNull(embedded(JobSteps.signIn("t")));
    }

    /** The texts that show in a view tree. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree, so its descendants are skipped too;
        // empty TextViews add nothing.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
