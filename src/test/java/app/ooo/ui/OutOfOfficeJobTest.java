package app.ooo.ui;

import static com.belrazo.mepsdk.JobSteps.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.CompoundButton;

import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.mepsdk.profile.presence.EditPresenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.resources.ViewIds;
import com.belrazo.mepsdk.JobSteps;
import upload.UploadService;

/**
 * The out-of-office job from the start: from their profile, reached through the main window's
 * settings tab, the user turns out of office on with the first preset message and saves; the
 * editor closes and the server keeps the period's start and the message.
 */
@RunWith(RobolectricTestRunner.class)
public class OutOfOfficeJobTest {

    @Test
    public void outOfOfficeIsKept() throws Exception {
        UploadService server = (UploadService) SdkManager.getSdk();
        Activity main = JobSteps.openSettingsTab();
        main.findViewById(ViewIds.profile_details).performClick();
        Activity profile = next();
        profile.findViewById(ViewIds.presence_option_item).performClick();
        Activity editor = next();
        assertEquals(EditPresenceActivity.class, editor.getClass());
        CompoundButton oooSwitch = editor.findViewById(ViewIds.oooSwitch);
        assertTrue(!oooSwitch.isChecked());
        oooSwitch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((Toolbar) editor.findViewById(ViewIds.toolbar)).getMenu().findItem(ViewIds.actionDone).getActionView().performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(editor.isFinishing());
        assertTrue(server.getTimestamp(server.getUserId(), null, "ooo_start_time") > 0);
        assertEquals("{\"DefaultIndex\":0}", server.getAccessToken(server.getUserId(), null, "ooo_message"));
    }
}
