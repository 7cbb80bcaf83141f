package com.belrazo.mepsdk.workflow;

import static com.belrazo.mepsdk.JobSteps.next;
import static com.belrazo.mepsdk.JobSteps.shown;
import static com.belrazo.mepsdk.JobSteps.signIn;
import static com.belrazo.mepsdk.JobSteps.tappable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.widget.SearchView;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.interactor.UserContactsInteractorImpl;
import com.belrazo.mepsdk.JobSteps;
import com.belrazo.mepsdk.chat3.ChatJobTest;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import com.belrazo.mepsdk.internal.landing.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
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
@Config(qualifiers = "w360dp-h640dp")
public class InviteJobTest {

    /**
     * Opens the conversation's settings from its row in the main window's timeline (a long press,
     * then the row menu's settings entry), and its add-members picker from the settings' button.
     */
    static Activity addMembers(Activity shell, String row) {
        shell.startActivity(MainActivity.createStartIntent(shell));
        Activity main = next();
        View item = shown(main, row);
        while (!item.isLongClickable()) {
            item = (View) item.getParent();
        }
        item.performLongClick();
        ShadowLooper.idleMainLooper();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, menu.getCount() - 1, menu.getCount() - 1);
        ShadowLooper.idleMainLooper();
        Activity settings = next();
        assertEquals(OpenChatSetting.ChatSettingActivity.class, settings.getClass());
        tappable(settings.findViewById(ViewIds.add_member_fab)).performClick();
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
        tappable(settings.findViewById(ViewIds.btn_submit)).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(server.getUserIds(chat.getId(), "", "users").containsAll(Arrays.asList("user-ann", "user-bob")));
        // Back on the settings, its member list lists both.
        RecyclerView members = settings.findViewById(ViewIds.members_list);
        for (String name : new String[]{"Ann Lee", "Bob Roe"}) {
            assertTrue(name, ChatJobTest.find(members, name).getHeight() > 0);
        }
    }
}
