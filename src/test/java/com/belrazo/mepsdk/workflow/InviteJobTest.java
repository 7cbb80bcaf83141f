package com.belrazo.mepsdk.workflow;

import static com.belrazo.mepsdk.JobSteps.signIn;
import static com.belrazo.mepsdk.JobSteps.tappable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import androidx.appcompat.widget.SearchView;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.interactor.UserContactsInteractorImpl;
import com.belrazo.mepsdk.JobSteps;
import com.belrazo.mepsdk.chat3.ChatJobTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import apimodel.ApiRequest;
import app.resources.MepClient;
import app.resources.ViewIds;
import upload.UploadService;

/**
 * The invite job from the start: the user opens a conversation's settings from its timeline row, adds two contacts through the add-members picker, and both become members, on
 * the server and in the settings shown; an address typed into the picker's search is invited too
 * through the picker's Invite, which a blank one leaves disabled.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class InviteJobTest {

    /**
     * Opens the conversation's settings from its row in the main window's timeline, its member
     * list from the settings' Invite members row, and the add-members picker from that list's
     * button.
     */
    static Activity addMembers(Activity shell, String row) throws Exception {
        Activity settings = ChatJobTest.openSettings(shell, row);
        JobSteps.tap(settings, "Invite members");
        // The member list (ConversationSettingsFragment2) opens over the settings, with its own add button.
        View members = ((FragmentActivity) settings).getSupportFragmentManager().findFragmentByTag("ConversationSettingsFragment2").getView();
        ChatJobTest.png(settings, "invite_list");
        JobSteps.tappable(members.findViewById(ViewIds.add_member_fab)).performClick();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    /** A named conversation (an ad-hoc one, CREATE_CONVERSATION, is locked to new members). */
    static UserBinder named(String name) {
        UserBinder[] made = new UserBinder[1];
        new UserBindersInteractorImpl().fetchBinder(name, new Callback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                made[0] = binder;
            }
        });
        ShadowLooper.idleMainLooper();
        return made[0];
    }

    @Test
    public void typedAddressInvitedAndEmptyOneRefused() throws Exception {
        UploadService server = (UploadService) SdkManager.getSdk();
        Activity shell = signIn();
        UserBinder chat = named("Launch team");
        Activity settings = addMembers(shell, "Launch team");
        MenuItem search = shadowOf(settings).getOptionsMenu().findItem(ViewIds.menu_search);
        search.expandActionView();
        View invite = settings.findViewById(ViewIds.invite_button);
        ((SearchView) search.getActionView()).setQuery(" ", false);
        assertFalse(invite.isEnabled());
        ((SearchView) search.getActionView()).setQuery("dee@users.invalid", false);
        ShadowLooper.idleMainLooper();
        tappable(invite).performClick();
        ShadowLooper.idleMainLooper();
        tappable(settings.findViewById(ViewIds.btn_submit)).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("user-asha", "user-dee@users.invalid"), server.getUserIds(chat.getId(), "", "users"));
    }

    @Test
    public void twoContactsInvitedBecomeMembers() throws Exception {
        UploadService server = (UploadService) SdkManager.getSdk();
        Activity shell = signIn();
        UserContactsInteractorImpl contacts = new UserContactsInteractorImpl();
        contacts.attach(server, null);
        for (String[] user : new String[][]{{"ann", "Ann", "Lee"}, {"bob", "Bob", "Roe"}}) {
            ApiRequest profile = new ApiRequest("UPDATE_ME");
            profile.addParam("first_name", user[1]);
            profile.addParam("last_name", user[2]);
            server.requestAs(user[0], profile);
            contacts.loadMembers("user-" + user[0], null);
        }
        UserBinder chat = named("Launch team");
        Activity settings = addMembers(shell, "Launch team");
        JobSteps.tap(settings, "Ann Lee");
        JobSteps.tap(settings, "Bob Roe");
        ChatJobTest.png(settings, "invite_picked");
        JobSteps.tappable(settings.findViewById(ViewIds.btn_submit)).performClick();
        ShadowLooper.idleMainLooper();
        ChatJobTest.png(settings, "invite_members");

        assertTrue(server.getUserIds(chat.getId(), "", "users").containsAll(Arrays.asList("user-ann", "user-bob")));
        // Back on the member list, it lists both.
        for (String name : new String[]{"Ann Lee", "Bob Roe"}) {
            assertTrue(name, JobSteps.shown(settings, name).getHeight() > 0);
        }
    }
}
