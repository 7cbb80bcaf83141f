/*
 * Robolectric tests drive the landing screens after JobSteps.signIn: the timeline list and tabs,
 * creating a conversation through CreateChatActivity and InviteActivity, create-chat search, the
 * filter header popup, the filter screen, the dashboard's close and search buttons, and the
 * archived list. Each test seeds server state through SdkManager.getSdk() and ChatJobTest helpers,
 * then taps through JobSteps and idles the main looper after each tap so that posted work runs
 * before the next check. Robolectric only records screens started for a result, so the test builds
 * them from the recorded intent and feeds their result back with receiveResult. pickFilter picks
 * an item from the latest popup menu.
 */
package com.belrazo.mepsdk.timeline;

import com.belrazo.mepsdk.JobSteps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.ui.common.MXStackActivity;
import com.google.android.material.tabs.TabLayout;
import org.robolectric.shadows.ShadowDialog;
import android.content.Intent;
import android.os.Looper;
import androidx.appcompat.widget.ActionMenuView;
import java.time.Duration;
import android.view.MenuItem;
import android.view.View;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.ImageButton;
import android.graphics.drawable.GradientDrawable;
import com.belrazo.mepsdk.domain.OpenGlobalSearch;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import android.widget.ListView;
import android.widget.TextView;
import androidx.core.graphics.ColorUtils;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.mepsdk.chat3.ChatJobTest;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.internal.landing.CreateChatActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepsdk.invitation.InviteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import apimodel.ApiRequest;
import app.resources.MepClient;
import app.resources.ViewIds;
import rpc.BinderService;

/**
 * The timeline (the landing MainActivity's tab) lists the conversations; its floating menu's "New
 * conversation" creates one named with a picked contact as member, which the list then shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimelineJobTest {

    /**
     * Seeds a conversation with bob and two contacts and checks the timeline and its tab labels.
     * It then creates "Launch team" with carol and dee as members and checks the result both on
     * the server and in the chat and timeline screens.
     */
    @Test
    public void timelineListsConversationsAndMakesANewOne() throws Exception {
        Activity shell = JobSteps.signIn("asha");
        ChatJobTest.conversation("bob@users.invalid");
        BinderService sdk = SdkManager.getSdk();
        ApiRequest contact = new ApiRequest("ADD_CONTACT");
        contact.addParam("emails", Arrays.asList("carol@users.invalid", "dee@users.invalid"));
        // The null argument means no reply is awaited; the invite screen and the member check
        // further on both depend on these two contacts being present.
        sdk.startRequest(contact, null);

        shell.startActivity(MainActivity.createStartIntent(shell));
        Activity main = ChatJobTest.next();
        View root = main.getWindow().getDecorView();
        // ChatJobTest.texts collects the strings shown under a view, whereas JobSteps.texts below
        // yields TextViews whose layout can be inspected.
        assertTrue(ChatJobTest.texts(root, new ArrayList<>()).contains("bob@users.invalid"));
        // Each tab's label reads whole under its icon.
        TabLayout tabs = main.findViewById(ViewIds.main_tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The tab's first TextView is taken as its label.
            TextView label = JobSteps.texts(tabs.getTabAt(i).view, new ArrayList<>()).get(0);
            // getEllipsisCount(0) gives how many characters the first line elides; any value above
            // 0 means the label is truncated, and the message names it.
            assertEquals(label.getText() + " is cut", 0, label.getLayout().getEllipsisCount(0));
        }

        JobSteps.tappable(root.findViewById(ViewIds.home_fab)).performClick();
        // The floating button's menu appears only after the posted work runs, so tapping "New
        // conversation" before this idle would find no such text.
        ShadowLooper.idleMainLooper();
        JobSteps.tap(main, "New conversation");
        Activity create = ChatJobTest.next();
        assertEquals(CreateChatActivity.class, create.getClass());
        ChatJobTest.png(create, "create_options");
        JobSteps.tappable(create.findViewById(ViewIds.create_project_button)).performClick();
        ShadowLooper.idleMainLooper();
        EditText name = create.findViewById(ViewIds.pb);
        JobSteps.tappable(name);
        // The text is set directly instead of typed; tappable first checks that the field could
        // take a tap.
        name.setText("Launch team");
        // "Add member" opens the invite screen; the two contacts ticked there come back to the page.
        JobSteps.tap(create, "Add member");
        // Robolectric only records this start for a result, so the test takes the intent and
        // builds InviteActivity itself; setup() takes it through create, start and resume.
        Intent asked = shadowOf(create).getNextStartedActivityForResult().intent;
        Activity invite = Robolectric.buildActivity(InviteActivity.class, asked).setup().get();
        ShadowLooper.idleMainLooper();
        JobSteps.tap(invite, "carol@users.invalid");
        JobSteps.tap(invite, "dee@users.invalid");
        ChatJobTest.png(invite, "create_invite");
        // Each row's name and address read on its fill, picked (carol, dee) or not (bob), at 4.5:1 or more.
        for (TextView text : JobSteps.texts(invite.getWindow().getDecorView(), new ArrayList<>())) {
            // Only TextViews that sit directly in an item_container row and have text are checked;
            // other text on the screen is skipped.
            View row = (View) text.getParent();
            if (row.getId() == ViewIds.item_container && text.length() > 0) {
                // The row's background is cast to ColorDrawable, so a row drawn with any other
                // drawable throws here. For example, black text on a white fill gives 21, far
                // above the limit.
                double contrast = ColorUtils.calculateContrast(text.getCurrentTextColor(), ((ColorDrawable) row.getBackground()).getColor());
                // A ratio of 4.5:1 is the WCAG AA minimum for normal text; the message carries the
                // text and its measured ratio.
                assertTrue(text.getText() + " on its row: " + contrast, contrast >= 4.5);
            }
        }
        JobSteps.tappable(invite.findViewById(ViewIds.btn_submit)).performClick();
        ShadowLooper.idleMainLooper();
        // Passing the original intent together with the invite's result code and data hands the
        // ticked contacts back to the page, as a real return from InviteActivity would.
        shadowOf(create).receiveResult(asked, shadowOf(invite).getResultCode(), shadowOf(invite).getResultIntent());
        ShadowLooper.idleMainLooper();
        ChatJobTest.png(create, "create_chat");
        JobSteps.tappable(create.findViewById(ViewIds.doneButton)).performClick();
        ShadowLooper.idleMainLooper();

        // The server holds the new conversation with the two members; its chat opens titled with
        // its name, and the timeline lists it.
        List<String> boards = sdk.getUserIds(sdk.getUserId(), "", "boards");
        assertEquals(2, boards.size());
        String made = boards.get(1);
        assertEquals("Launch team", sdk.getAccessToken(made, "", "name"));
        List<String> contacts = sdk.getUserIds(sdk.getUserId(), "", "contacts");
        // The comparison is on an exact list, so order counts: the signed-in user first, then the
        // first two contacts in the order the server returns them.
        assertEquals(Arrays.asList(sdk.getUserId(), contacts.get(0), contacts.get(1)), sdk.getUserIds(made, "", "users"));
        Activity chat = ChatJobTest.next();
        assertEquals(OpenChat.ChatActivity.class, chat.getClass());
        assertTrue(ChatJobTest.texts(chat.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_bar), new ArrayList<>()).contains("Launch team"));
        // The timeline's root, kept from before creation, must now show the name, which proves the
        // list refreshed while another screen was on top.
        assertTrue(ChatJobTest.texts(root, new ArrayList<>()).contains("Launch team"));
        ChatJobTest.png(main, "timeline");
    }

    /**
     * Create chat's search, under its one search icon: "car" lists only carol, "zzqx" nobody.
     */
    @Test
    public void createChatSearchFindsPeople() throws Exception {
        Activity shell = JobSteps.signIn("asha");
        ApiRequest contact = new ApiRequest("ADD_CONTACT");
        contact.addParam("emails", Arrays.asList("carol@users.invalid", "dee@users.invalid"));
        SdkManager.getSdk().startRequest(contact, null);
        shell.startActivity(MainActivity.createStartIntent(shell));
        Activity main = ChatJobTest.next();
        JobSteps.tappable(main.findViewById(ViewIds.home_fab)).performClick();
        ShadowLooper.idleMainLooper();
        JobSteps.tap(main, "New conversation");
        Activity create = ChatJobTest.next();
        View root = create.getWindow().getDecorView();
        assertTrue(ChatJobTest.texts(root, new ArrayList<>()).containsAll(Arrays.asList("carol@users.invalid", "dee@users.invalid")));
        // Only one child in the ActionMenuView that holds the search item means the toolbar shows
        // one search action, not two.
        assertEquals(1, ((ActionMenuView) create.findViewById(ViewIds.searchMenuItem).getParent()).getChildCount());
        JobSteps.tappable(create.findViewById(ViewIds.searchMenuItem)).performClick();
        ShadowLooper.idleMainLooper();
        // Each pair is the query and the address expected to show, where null means none. "car"
        // should show carol but not dee; "zzqx" should show neither.
        for (String[] typedAndShown : new String[][] {{"car", "carol@users.invalid"}, {"zzqx", null}}) {
            ((EditText) JobSteps.tappable(create.findViewById(androidx.appcompat.R.id.search_src_text))).setText(typedAndShown[0]);
            // Moving the main looper's clock forward a second lets work posted with a delay after
            // the text change run before the list is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            List<String> texts = ChatJobTest.texts(root, new ArrayList<>());
            // Dee must be absent for both queries; carol must be present exactly when the pair
            // expects an address. The message prints everything shown.
            assertTrue(texts.toString(), !texts.contains("dee@users.invalid")
                    && texts.contains("carol@users.invalid") == (typedAndShown[1] != null));
        }
    }

    /**
     * The main window's toolbar shows the timeline's filter header (TimelineFragment.createView);
     * its menu's "By owner" groups the conversations by owner, and "All" lists them again.
     */
    @Test
    public void filterHeaderGroupsTheTimeline() throws Exception {
        Activity shell = JobSteps.signIn("asha");
        ChatJobTest.conversation("bob@users.invalid");
        shell.startActivity(MainActivity.createStartIntent(shell));
        Activity main = ChatJobTest.next();
        // Idling lets the toolbar's filter header and the list fill in before the texts are read.
        ShadowLooper.idleMainLooper();
        View root = main.getWindow().getDecorView();
        assertTrue(ChatJobTest.texts(root, new ArrayList<>()).containsAll(Arrays.asList("Conversations", "bob@users.invalid")));

        pickFilter(root, "Conversations", "By owner");
        List<String> grouped = ChatJobTest.texts(root, new ArrayList<>());
        // Grouping by owner shows a group row with the count "(1)" in place of bob's conversation
        // row, and the header text gains " / By owner".
        assertTrue(grouped.toString(), grouped.contains("Conversations / By owner") && grouped.contains("(1)")
                && !grouped.contains("bob@users.invalid"));
        // The header now reads "Conversations / By owner", so that text is what has to be tapped
        // to reopen the menu.
        pickFilter(root, "Conversations / By owner", "All");
        assertTrue(ChatJobTest.texts(root, new ArrayList<>()).containsAll(Arrays.asList("Conversations", "bob@users.invalid")));
    }

    /**
     * The timeline's filter icon opens the filter screen; "Unread" ticked and applied leaves the
     * conversation with another member's new message and drops the read one.
     */
    @Test
    public void filterScreenShowsOnlyUnreadConversations() throws Exception {
        JobSteps.hideClientDashboard();
        Activity shell = JobSteps.signIn("asha");
        ChatJobTest.conversation("bob@users.invalid");
        UserBinder withCarol = ChatJobTest.conversation("carol@users.invalid");
        // A message from carol leaves her conversation unread for asha; bob's has no message from
        // anyone else, so it counts as read.
        ChatJobTest.postAs("carol@users.invalid", withCarol.getId(), "Are you there?");
        MepClient.showMepWindow(shell);
        Activity main = JobSteps.next();
        View root = main.getWindow().getDecorView();
        View title = ChatJobTest.find(root, "bob@users.invalid");
        // A nonzero size shows the list has been laid out, so the filter icon further on belongs
        // to a drawn screen.
        assertTrue(title.getWidth() > 0 && title.getHeight() > 0);

        JobSteps.tappable(root.findViewById(ViewIds.TIMELINE_SEARCH_FILTER_ICON)).performClick();
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        // The filter screen is built by hand from the intent Robolectric recorded, as with the
        // invite screen in the first test.
        Activity filter = Robolectric.buildActivity(MXStackActivity.class, open).setup().get();
        ShadowLooper.idleMainLooper();
        View unread = ChatJobTest.find(filter.getWindow().getDecorView(), "Unread");
        assertTrue(unread.getHeight() > 0);
        ChatJobTest.tap(filter.getWindow().getDecorView(), "Unread");
        JobSteps.tappable(filter.findViewById(ViewIds.applyButton)).performClick();
        ChatJobTest.png(filter, "timeline-filter");
        // Feeding back the filter screen's result and idling applies the Unread filter to the main
        // window's list.
        shadowOf(main).receiveResult(open, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
        ShadowLooper.idleMainLooper();

        List<String> texts = ChatJobTest.texts(root, new ArrayList<>());
        assertTrue(texts.toString(), texts.contains("carol@users.invalid") && !texts.contains("bob@users.invalid"));
        ChatJobTest.png(main, "timeline-unread");
        // The row opens its chat, on its own: no other screen is started over it.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ChatJobTest.tap(root, "carol@users.invalid");
        Activity chat = ChatJobTest.next();
        assertEquals(OpenChat.ChatActivity.class, chat.getClass());
        assertNull(ChatJobTest.next());
        ChatJobTest.assertNoDialog();
    }

    /**
     * The main window (MepClient.showMepWindow, the dashboard) shows its close and search buttons
     * as two told-apart controls, each named; search opens the global search, close closes the window.
     */
    @Test
    public void mainWindowSearchesAndCloses() throws Exception {
        MepClient.showMepWindow(JobSteps.signIn("asha"));
        Activity main = JobSteps.next();
        assertEquals(DashboardActivity.class, main.getClass());
        ImageButton close = main.findViewById(ViewIds.G2);
        ImageButton search = main.findViewById(ViewIds.n4);
        ChatJobTest.png(main, "main_window");
        assertEquals(Arrays.asList("Close", "Search"), Arrays.asList(close.getContentDescription().toString(), search.getContentDescription().toString()));
        // The two buttons must differ in drawable shape, not only in colour; both drawables are
        // cast to GradientDrawable, so any other drawable type throws.
        assertTrue(((GradientDrawable) close.getDrawable()).getShape() != ((GradientDrawable) search.getDrawable()).getShape());
        JobSteps.tappable(search).performClick();
        ShadowLooper.idleMainLooper();
        Activity found = ChatJobTest.next();
        assertEquals(OpenGlobalSearch.GlobalSearchActivity.class, found.getClass());
        // Finishing the search screen before closing leaves the main window as the one that must
        // finish.
        found.finish();
        JobSteps.tappable(close).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
    }

    /**
     * A conversation archived for oneself in its chat settings (the mute button's "only me", which
     * sends ARCHIVE_BOARD) is listed by the archived list, opened from the main window's settings
     * tab; the other conversation is not.
     */
    @Test
    public void archivedListShowsAnArchivedConversation() throws Exception {
        Activity shell = JobSteps.signIn("asha");
        ChatJobTest.conversation("bob@users.invalid");
        // The callback ignores the binder it receives; idling lets the fetch run before the
        // settings screen opens.
        new UserBindersInteractorImpl().fetchBinder("Launch team", new Callback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
            }
        });
        ShadowLooper.idleMainLooper();
        JobSteps.tappable(ChatJobTest.openSettings(shell, "Launch team").findViewById(ViewIds.mute_button)).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button of the latest dialog is taken as the "only me" choice.
        JobSteps.tappable(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        ShadowLooper.idleMainLooper();

        shell.startActivity(MainActivity.createStartIntent(shell));
        Activity main = ChatJobTest.next();
        TabLayout tabs = main.findViewById(ViewIds.main_tabs);
        // The last tab is taken to be the settings tab, which holds the archived item.
        JobSteps.tappable(tabs.getTabAt(tabs.getTabCount() - 1).view).performClick();
        ShadowLooper.idleMainLooper();
        JobSteps.tappable(main.findViewById(ViewIds.item_archived)).performClick();
        ShadowLooper.idleMainLooper();
        Activity archived = ChatJobTest.next();
        assertEquals(ArchivedConversationsActivity.class, archived.getClass());
        List<String> texts = ChatJobTest.texts(archived.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(texts.toString(), texts.contains("Launch team") && !texts.contains("bob@users.invalid"));
    }

    /**
     * Taps the header text under root to open its popup, then clicks the first menu item whose
     * title ends with mode and idles. Because the match is on the end of the title, "All" also
     * matches any longer title ending in "All". The method throws an AssertionError if no item
     * matches.
     */
    private static void pickFilter(View root, String header, String mode) {
        ChatJobTest.tap(root, header);
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getTitle().toString().endsWith(mode)) {
                // Child views exist only for the visible rows, so the adapter position is turned
                // into a child index by subtracting the first visible position: with position 3
                // and first visible 1, child 2 is clicked.
                menu.performItemClick(JobSteps.tappable(menu.getChildAt(i - menu.getFirstVisiblePosition())), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no filter " + mode);
    }
}
