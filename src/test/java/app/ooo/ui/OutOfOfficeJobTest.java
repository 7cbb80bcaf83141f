package app.ooo.ui;

import static com.belrazo.mepsdk.JobSteps.next;
import static com.belrazo.mepsdk.JobSteps.tappable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.mepsdk.profile.presence.EditPresenceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.resources.ViewIds;
import com.belrazo.mepsdk.JobSteps;
import upload.UploadService;

/**
 * The out-of-office job from the start: from their profile, reached through the main window's
 * settings tab, the user turns out of office on with the first preset message and saves; the
 * editor closes and the server keeps the period's start and the message. Reopened, the editor
 * shows it on; turned off there, the server clears it and the editor shows it off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class OutOfOfficeJobTest {

    /** Opens the editor from the profile, flips its switch and taps done; the editor it was. */
    private static Activity flip(Activity profile, boolean wasOn) {
        tappable(profile.findViewById(ViewIds.presence_option_item)).performClick();
        Activity editor = next();
        assertEquals(EditPresenceActivity.class, editor.getClass());
        CompoundButton oooSwitch = editor.findViewById(ViewIds.oooSwitch);
        assertEquals(wasOn, oooSwitch.isChecked());
        tappable(oooSwitch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tappable(((Toolbar) editor.findViewById(ViewIds.toolbar)).getMenu().findItem(ViewIds.actionDone).getActionView()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    @Test
    public void outOfOfficeIsKeptAndTurnedOff() throws Exception {
        UploadService server = (UploadService) SdkManager.getSdk();
        Activity profile = JobSteps.openProfileDetails();

        assertTrue(flip(profile, false).isFinishing());
        assertTrue(server.getTimestamp(server.getUserId(), null, "out_of_office_start_time") > 0);
        assertEquals("{\"DefaultIndex\":0}", server.getAccessToken(server.getUserId(), null, "out_of_office_message"));
        // The profile shows since when the user is out of office.
        assertTrue(profile.findViewById(ViewIds.primary_detail_text).isShown());

        // Reopened, the editor shows it on; turned off, the server clears it.
        assertTrue(flip(profile, true).isFinishing());
        assertEquals(0, server.getTimestamp(server.getUserId(), null, "out_of_office_start_time"));
        assertEquals(0, server.getTimestamp(server.getUserId(), null, "presence_status"));
        // The profile no longer shows them.
        assertFalse(profile.findViewById(ViewIds.primary_detail_text).isShown() || profile.findViewById(ViewIds.secondary_detail_text).isShown());
        tappable(profile.findViewById(ViewIds.presence_option_item)).performClick();
        Activity editor = next();
        assertTrue(!((CompoundButton) editor.findViewById(ViewIds.oooSwitch)).isChecked());
        // Its back button shows the back arrow (art of its own size, not a colour filling the
        // button) and closes the editor.
        Toolbar bar = editor.findViewById(ViewIds.toolbar);
        assertTrue(bar.getNavigationIcon().getIntrinsicWidth() > 0);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton && ((ImageButton) bar.getChildAt(i)).getDrawable() == bar.getNavigationIcon()) {
                tappable(bar.getChildAt(i)).performClick();
            }
        }
        assertTrue(editor.isFinishing());
    }
}
