package com.belrazo.mepsdk.profile.password;

import static com.belrazo.mepsdk.JobSteps.next;
import static com.belrazo.mepsdk.JobSteps.tappable;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.model.SdkManager;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import apimodel.ApiRequest;
import app.resources.MepClient;
import app.resources.ViewIds;
import com.belrazo.mepsdk.JobSteps;
import upload.UploadService;

/**
 * The change password job from the start: a client of an org with customer live chat opens their
 * account settings from the project window, then their profile, and changes their password: a
 * wrong current one is refused on screen, the right one leads on; the server takes the new one and
 * refuses the old one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ChangePasswordJobTest {

    /** A client signs in, opens account settings, its profile and the profile's password row. */
    private static void openPasswordRow() throws InterruptedException {
        MepClient.showMepWindow(JobSteps.signIn());
        tappable(next().findViewById(ViewIds.btn_account_settings)).performClick();
        Activity settings = next();
        tappable(settings.findViewById(ViewIds.profile_item)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        tappable(settings.findViewById(ViewIds.password_row)).performClick();
    }

    @Test
    public void passwordIsChanged() throws Exception {
        UploadService server = (UploadService) SdkManager.getSdk();
        JobSteps.hideClientDashboard();
        server.setUserType("asha", 120);
        server.createUser(null, "asha@users.invalid", "Old#Pass1", "asha", "", null);
        openPasswordRow();

        Activity change = next();
        // A wrong current password is refused: its field shows the error and the screen stays.
        ((EditText) change.findViewById(ViewIds.passwordEdit)).setText("Wrong#Pass0");
        tappable(change.findViewById(ViewIds.passwordConfirm)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextInputLayout) change.findViewById(ViewIds.passwordInputLayout)).getError() != null);
        assertNull(change.findViewById(ViewIds.password_edit_text));
        ((EditText) change.findViewById(ViewIds.passwordEdit)).setText("Old#Pass1");
        tappable(change.findViewById(ViewIds.passwordConfirm)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) change.findViewById(ViewIds.password_edit_text)).setText("New#Pass2");
        tappable(((Toolbar) change.findViewById(ViewIds.o5)).getMenu().findItem(ViewIds.Um).getActionView()).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(change.isFinishing());
        assertFalse(server.requestAs("asha", verify("Old#Pass1")).isSuccess());
        assertTrue(server.requestAs("asha", verify("New#Pass2")).isSuccess());
    }

    /**
     * A client without a password sets one: the server mails a code to their address, the code
     * entered is checked, and the new password is the one the server then takes.
     */
    @Test
    public void passwordIsSetWithAnEmailedCode() throws Exception {
        UploadService server = (UploadService) SdkManager.getSdk();
        JobSteps.hideClientDashboard();
        server.setUserType("asha", 120);
        openPasswordRow();

        Activity set = next();
        String code = server.getAccessToken("user-asha", "", "verification_code");
        ViewGroup boxes = set.findViewById(ViewIds.verifyCodeInput);
        for (int i = 0; i < boxes.getChildCount(); i++) {
            ((EditText) boxes.getChildAt(i)).setText(code.substring(i, i + 1));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ((EditText) set.findViewById(ViewIds.password_edit_text)).setText("New#Pass2");
        tappable(((Toolbar) set.findViewById(ViewIds.changePasswordToolbar)).getMenu().findItem(ViewIds.submitMenuItem).getActionView()).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(set.isFinishing());
        assertTrue(server.requestAs("asha", verify("New#Pass2")).isSuccess());
    }

    private static ApiRequest verify(String password) {
        ApiRequest request = new ApiRequest("VERIFY_PASSWORD");
        request.put("password", password);
        return request;
    }
}
