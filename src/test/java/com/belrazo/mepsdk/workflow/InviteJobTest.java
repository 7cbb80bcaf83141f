package com.belrazo.mepsdk.workflow;

import static com.belrazo.mepsdk.JobSteps.next;
import static com.belrazo.mepsdk.JobSteps.shown;
import static com.belrazo.mepsdk.JobSteps.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.UserContactsInteractorImpl;
import com.belrazo.mepsdk.chat3.ChatJobTest;
import com.belrazo.mepsdk.domain.OpenChatSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import apimodel.ApiRequest;
import app.resources.MepClient;
import app.resources.ViewIds;
import upload.UploadService;

/**
 * The invite job from the start: in an open conversation the user opens its settings from the
 * chat's banner, adds two contacts through the add-members picker, and both become members, on
 * the server and in the settings shown; an address typed into the picker's search is invited too,
 * and an empty one refused.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteJobTest {

    /** Opens the conversation from the shell, its settings from the chat's banner, and its add-members picker. */
    static Activity addMembers(UserBinder chat) {
        MepClient.openChat(chat.getId(), 0, null);
        ShadowLooper.idleMainLooper();
        Activity chatActivity = next();
        chatActivity.findViewById(ViewIds.common_banner).performClick();
        ShadowLooper.idleMainLooper();
        Activity settings = next();
        assertEquals(OpenChatSetting.ChatSettingActivity.class, settings.getClass());
        settings.findViewById(ViewIds.add_member_fab).performClick();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    @Test
    public void typedAddressInvitedAndEmptyOneRefused() throws Exception {
        UploadService server = (UploadService) SdkManager.getSdk();
        signIn();
        UserBinder chat = ChatJobTest.conversation("cy@users.invalid");
        Activity settings = addMembers(chat);
        MenuItem search = shadowOf(settings).getOptionsMenu().findItem(ViewIds.menu_search);
        search.expandActionView();
        View invite = settings.findViewById(ViewIds.invite_button);
        for (String typed : new String[]{" ", "dee@users.invalid"}) {
            ((SearchView) search.getActionView()).setQuery(typed, false);
            assertEquals(!typed.trim().isEmpty(), invite.isEnabled());
            invite.performClick();
        }
        settings.findViewById(ViewIds.btn_submit).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("user-asha", "user-cy@users.invalid", "user-dee@users.invalid"), server.getUserIds(chat.getId(), "", "users"));
    }

    @Test
    public void twoContactsInvitedBecomeMembers() throws Exception {
        UploadService server = (UploadService) SdkManager.getSdk();
        signIn();
        UserContactsInteractorImpl contacts = new UserContactsInteractorImpl();
        contacts.attach(server, null);
        for (String[] user : new String[][]{{"ann", "Ann", "Lee"}, {"bob", "Bob", "Roe"}}) {
            ApiRequest profile = new ApiRequest("UPDATE_ME");
            profile.addParam("first_name", user[1]);
            profile.addParam("last_name", user[2]);
            server.requestAs(user[0], profile);
            contacts.loadMembers("user-" + user[0], null);
        }
        UserBinder chat = ChatJobTest.conversation("cy@users.invalid");
        Activity settings = addMembers(chat);
        ChatJobTest.tap(settings.getWindow().getDecorView(), "Ann Lee");
        ChatJobTest.tap(settings.getWindow().getDecorView(), "Bob Roe");
        settings.findViewById(ViewIds.btn_submit).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(server.getUserIds(chat.getId(), "", "users").containsAll(Arrays.asList("user-ann", "user-bob")));
        // Back on the settings, the conversation is named after its members, both new ones too.
        assertTrue(shown(settings, "cy@users.invalid, Ann Lee, Bob Roe") != null);
    }
}
