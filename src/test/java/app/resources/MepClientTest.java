package app.resources;

import static com.belrazo.mepsdk.JobSteps.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.mepsdk.JobSteps;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.elmerex.rmekonnect.MainApplication;
import com.elmerex.rmekonnect.R;
import com.elmerex.rmekonnect.activity.RMEKDashboardActivity;
import com.elmerex.rmekonnect.services.AutoLogoutService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collection;

/** The shell's MepClient calls, from signing in through the bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MepClientTest {

    @Before
    public void checkActivities() {
        shadowOf(MainApplication.getInstance()).checkActivities(true);
    }

    @SuppressWarnings("unchecked")
    private static <T> T call(java.util.function.Consumer<Callback<T>> request) {
        Object[] result = new Object[1];
        request.accept(new Callback<T>() {
            @Override
            public void onSuccess(T value) {
                result[0] = value;
            }
        });
        return (T) result[0];
    }

    @Test
    public void showMepWindowOpensDashboard() throws Exception {
        RMEKDashboardActivity shell = signIn("t");
        MepClient.showMepWindow(shell);
        Intent started = shadowOf(shell).getNextStartedActivity();
        assertNotNull(started);
        DashboardActivity window = Robolectric.buildActivity(DashboardActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        // The SDK's dashboard greets the signed-in user, named from the token.
        TextView name = window.findViewById(ViewIds.nameText);
        assertTrue(name.isShown());
        assertEquals("t", name.getText().toString());
        // A dropped connection shows the window's network bar, built with its spinner.
        SdkManager.getSdk().disconnect();
        ShadowLooper.idleMainLooper();
        assertNotNull(window.findViewById(ViewIds.networkProgress));
    }

    @Test
    public void aSecondUserSignsInAfterLogout() throws Exception {
        RMEKDashboardActivity first = signIn("first");
        String firstUser = SdkManager.getSdk().getUserId();
        UserBinder project = call(cb -> new UserBindersInteractorImpl().createBinderInternal("Project", false, false, cb));

        // The dashboard's Logout, then the bridge's sign-in with another token.
        JobSteps.tappable(first.findViewById(R.id.ivBtnLogout)).performClick();
        ShadowLooper.idleMainLooper();
        signIn("second");
        assertTrue(MepClient.isLinked());
        assertNotEquals(firstUser, SdkManager.getSdk().getUserId());
        // The feed services started for the second user know the client is connected (the chat
        // offers its text input only then).
        assertTrue(app.feed.CoreManager.getInstance().isConnected());

        // The app's task is removed (a local unlink); the first user signs in again and finds the
        // conversation on the server.
        Robolectric.buildService(AutoLogoutService.class).create().get().onTaskRemoved(new Intent());
        signIn("first");
        assertEquals(firstUser, SdkManager.getSdk().getUserId());
        Collection<UserBinder> binders = call(cb -> new UserBindersInteractorImpl().listBinders(false, cb));
        assertEquals(1, binders.size());
        assertEquals(project.getId(), binders.iterator().next().getBoardId());

        // Another token while a user is linked: linkWithAt unlinks that user first.
        signIn("third");
        assertTrue(MepClient.isLinked());
        assertNotEquals(firstUser, SdkManager.getSdk().getUserId());
    }
}
