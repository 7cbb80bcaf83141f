package com.belrazo.mepsdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import apimodel.ApiRequest;
import app.resources.MepClient;
import app.resources.ViewIds;
import com.belrazo.binder.model.SdkManager;
import com.elmerex.rmekonnect.MainApplication;
import com.elmerex.rmekonnect.activity.RMEKDashboardActivity;
import com.elmerex.rmekonnect.fragment.DashboardFragment;
import com.elmerex.rmekonnect.model.BridgeAuthInfo;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import upload.UploadService;

/** The steps the people part's job tests take: sign in as the shell does, open the settings tab, follow a started activity, find a shown text. */
public final class JobSteps {
    private JobSteps() {
    }

    public static RMEKDashboardActivity signIn() throws InterruptedException {
        return signIn("asha");
    }

    /** Signs in as the shell does (AndroidBridge.show), as the user the token names, and waits for the shell's dashboard. */
    public static RMEKDashboardActivity signIn(String token) throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        BridgeAuthInfo authInfo = new Gson().fromJson("{\"access_token\":\"" + token
                + "\",\"name\":\"Asha\",\"greet\":\"Hi\",\"notificationToken\":\"n\",\"classification\":\"KPLOP\"}", BridgeAuthInfo.class);
        Intent intent = new Intent(MainApplication.getInstance(), RMEKDashboardActivity.class).putExtra("bridge_auth_data", authInfo);
        RMEKDashboardActivity activity = Robolectric.buildActivity(RMEKDashboardActivity.class, intent).setup().get();
        // The link waits for the connection on a background task; its answer is posted back.
        for (int i = 0; i < 50 && activity.getSupportFragmentManager().findFragmentByTag(DashboardFragment.TAG) == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return activity;
    }

    /**
     * Signs in to an org whose admin hid the client dashboard and opens the SDK's main window, the
     * tabbed one, on its settings tab.
     */
    public static Activity openSettingsTab() throws InterruptedException {
        hideClientDashboard();
        MepClient.showMepWindow(signIn());
        Activity main = next();
        ViewPager pager = main.findViewById(ViewIds.main_view_pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Opens the user's own profile from the settings tab's profile row. */
    public static Activity openProfileDetails() throws InterruptedException {
        tappable(openSettingsTab().findViewById(ViewIds.profile_details)).performClick();
        return next();
    }

    /** The org's admin hides the client dashboard. */
    public static void hideClientDashboard() {
        UploadService server = (UploadService) SdkManager.getSdk();
        ApiRequest update = new ApiRequest("UPDATE_GROUP");
        update.setObjectId(server.requestAs("admin", new ApiRequest("READ_ORG_BY_DOMAIN")).getData().getString("org_id"));
        update.addParam("group_caps", "{\"hide_client_dashboard\":true}");
        assertTrue(server.requestAs("admin", update).isSuccess());
    }

    /** Clicks the clickable view that holds exactly the shown text, then lets the app answer. */
    public static void tap(Activity activity, String text) throws InterruptedException {
        View view = null;
        for (TextView shown : texts(activity.getWindow().getDecorView(), new ArrayList<>())) {
            view = view == null && text.contentEquals(shown.getText()) ? shown : view;
        }
        assertNotNull("no " + text + " on screen", view);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        tappable(view).performClick();
        for (int i = 0; i < 10; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Starts the activity the app asked for last, as Android would. */
    public static Activity next() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        try {
            Activity activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static List<TextView> texts(View view, List<TextView> into) {
        if (view instanceof TextView && view.isShown()) {
            into.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    /**
     * Asserts that a person could tap the view: shown, drawn above 0 px, enabled, and not covered (the topmost
     * clickable view at its centre is the view, one inside it, or the row that holds it). Returns the view.
     */
    public static View tappable(View view) {
        assertNotNull("no view to tap", view);
        String name = view.toString();
        assertTrue(name + " is not shown", view.isShown());
        assertTrue(name + " is " + view.getWidth() + "x" + view.getHeight() + " px", view.getWidth() > 0 && view.getHeight() > 0);
        assertTrue(name + " is not enabled", view.isEnabled());
        int[] at = new int[2];
        view.getLocationInWindow(at);
        View top = topClickable(view.getRootView(), at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
        boolean inside = false;
        for (View v = top; v != null && !inside; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            inside = v == view;
        }
        for (View v = view; top != null && v != null && !inside; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            inside = v == top;
        }
        assertTrue(name + " is covered by " + top, top == null || inside);
        return view;
    }

    /** The view that takes a touch at (x, y) of the window: the last drawn shown child under it, deepest first, that is clickable. */
    private static View topClickable(View view, int x, int y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (view.getVisibility() != View.VISIBLE || x < at[0] || y < at[1] || x >= at[0] + view.getWidth() || y >= at[1] + view.getHeight()) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View hit = topClickable(group.getChildAt(i), x, y);
                if (hit != null) {
                    return hit;
                }
            }
        }
        return view.isClickable() || view.isLongClickable() ? view : null;
    }

    /** Asserts that the shown text is on the window's first screen, drawn above its bottom edge; returns its view. */
    public static View onFirstScreen(Activity activity, String text) {
        View view = shown(activity, text);
        assertNotNull("no " + text + " on screen", view);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        assertTrue(text + " is drawn at " + at[1] + "+" + view.getHeight() + " px, past the first screen",
                view.getHeight() > 0 && at[1] + view.getHeight() <= view.getRootView().getHeight());
        return view;
    }

    public static View shown(Activity activity, String text) {
        for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (view.getText().toString().contains(text)) {
                return view;
            }
        }
        return null;
    }
}
