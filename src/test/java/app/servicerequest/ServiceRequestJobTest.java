package app.servicerequest;

import static com.belrazo.mepsdk.JobSteps.next;
import static com.belrazo.mepsdk.JobSteps.shown;
import static com.belrazo.mepsdk.JobSteps.signIn;
import static com.belrazo.mepsdk.JobSteps.tappable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.mepsdk.util2.DateFormatter;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import apimodel.ApiRequest;
import app.resources.MepClient;
import app.resources.ViewIds;
import upload.UploadService;

/**
 * The service request job from the start: from the main window's service requests section the
 * user makes two requests on the org's channel, one subject at a time, and sees both listed; with
 * an empty subject the request can't be sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ServiceRequestJobTest {

    /** Fills in the compose screen and taps its done action; false when done is not enabled. */
    private static boolean compose(Activity screen, String subject, String message) {
        ((EditText) screen.findViewById(ViewIds.lb)).setText(subject);
        ((EditText) screen.findViewById(ViewIds.kb)).setText(message);
        shadowOf(Looper.getMainLooper()).idle();
        View done = ((Toolbar) screen.findViewById(ViewIds.ry)).getMenu().findItem(ViewIds.an).getActionView();
        if (!done.isEnabled()) {
            return false;
        }
        tappable(done).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    @Test
    public void twoRequestsMadeOnTheChannelAreListed() throws Exception {
        UploadService server = (UploadService) SdkManager.getSdk();
        // The org's admin turns service requests on and makes a channel for them.
        String org = server.requestAs("admin", new ApiRequest("READ_ORG_BY_DOMAIN")).getData().getString("org_id");
        ApiRequest caps = new ApiRequest("UPDATE_GROUP");
        caps.setObjectId(org);
        caps.addParam("group_caps", "{\"enable_service_request\":true}");
        assertTrue(server.requestAs("admin", caps).isSuccess());
        ApiRequest channel = new ApiRequest("CREATE_SR_CHANNEL");
        channel.setObjectId(org);
        channel.addParam("name", "Billing");
        assertTrue(server.requestAs("admin", channel).isSuccess());
        Activity dashboard = signIn();

        MepClient.showMepWindow(dashboard);
        Activity main = next();
        tappable(main.findViewById(ViewIds.sr_title)).performClick();
        Activity list = next();
        tappable(list.findViewById(ViewIds.Vv)).performClick();
        Activity screen = next();
        assertFalse(compose(screen, " ", "Nothing here"));
        assertTrue(compose(screen, "Invoice is wrong", "Charged twice"));
        tappable(list.findViewById(ViewIds.Vv)).performClick();
        assertTrue(compose(next(), "Card expired", "Please update it"));

        // The server holds both requests, open, on the channel; the list shows both on it.
        List<String> subjects = new ArrayList<>();
        for (String id : server.getUserIds(server.getUserId(), "", "sr_boards")) {
            subjects.add(server.getAccessToken(id, "", "name"));
        }
        assertEquals(Arrays.asList("Invoice is wrong", "Card expired"), subjects);
        RecyclerView requests = list.findViewById(ViewIds.cw);
        int cards = 0;
        for (int i = 0; i < requests.getAdapter().getItemCount(); i++) {
            // Type 2 is a request's card; the other row is the get-started tip.
            cards += requests.getAdapter().getItemViewType(i) == 2 ? 1 : 0;
        }
        assertEquals(2, cards);
        assertTrue(shown(list, "Billing") != null);
        // Each card is titled with its request's subject and reads when the request was last updated.
        List<String> ids = server.getUserIds(server.getUserId(), "", "sr_boards");
        for (int i = 0; i < ids.size(); i++) {
            View title = shown(list, subjects.get(i));
            assertTrue(subjects.get(i), title != null && title.getHeight() > 0);
            TextView updated = ((View) title.getParent()).findViewById(ViewIds.sr_last_activity);
            assertEquals("Updated " + DateFormatter.formatRelative(server.getTimestamp(ids.get(i), "", "created_time"), false, true), updated.getText().toString());
        }
    }
}
