package com.belrazo.mepsdk.files;

import com.belrazo.mepsdk.JobSteps;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.chat3.ChatJobTest;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import app.resources.MepClient;
import app.resources.ViewIds;

/** Web clip and web note from a conversation's Files tab: a page's clip, or a note, is saved to the conversation and listed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class WebClipJobTest {
    public static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The conversation's Files tab with its add panel open, reached from sign-in and MepClient.openChat. */
    public static Activity openAddPanel() throws Exception {
        JobSteps.signIn("asha");
        UserBinder chat = ChatJobTest.conversation();
        MepClient.openChat(chat.getBoardId(), 0, null);
        settle(5);
        Activity chatActivity = ChatJobTest.next();
        JobSteps.tappable(((TabLayout) chatActivity.findViewById(ViewIds.tab_layout)).getTabAt(1).view).performClick();
        settle(5);
        JobSteps.tap(chatActivity, "lx: V");
        settle(5);
        return chatActivity;
    }

    /** Taps an entry of the add panel's horizontal list (the one showing the first label), scrolling it into view first. */
    public static void tapEntry(Activity chatActivity, String shown, String label) throws InterruptedException {
        View row = ChatJobTest.find(chatActivity.getWindow().getDecorView(), shown);
        while (!(row instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        RecyclerView entries = (RecyclerView) row;
        for (int i = 0; i < entries.getAdapter().getItemCount() && ChatJobTest.find(entries, label) == null; i++) {
            entries.scrollToPosition(i);
            settle(1);
        }
        View entry = ChatJobTest.find(entries, label);
        while (!entry.isClickable()) {
            entry = (View) entry.getParent();
        }
        JobSteps.tappable(entry).performClick();
        settle(5);
    }

    /** Clips a page through the add panel's web clip entry; the clip screen is returned. */
    public static Activity clipPage(Activity chatActivity) throws Exception {
        tapEntry(chatActivity, "Label 40", "Label 80");
        Activity clip = ChatJobTest.next();
        EditText url = (EditText) JobSteps.tappable(clip.findViewById(ViewIds.jH));
        url.setText("https://example.invalid/plan");
        url.onEditorAction(EditorInfo.IME_ACTION_GO);
        settle(3);
        // Robolectric's WebView has no engine, and WebView.setFrame is the engine's: the page takes
        // its frame as a device's would.
        View page = clip.findViewById(ViewIds.II);
        View frame = (View) page.getParent();
        ReflectionHelpers.setField(page, "mRight", frame.getWidth());
        ReflectionHelpers.setField(page, "mBottom", frame.getHeight());
        JobSteps.tappable(clip.findViewById(ViewIds.c2)).performClick();
        settle(3);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View snap = ChatJobTest.find(popup.getContentView(), "Snap page");
        while (!snap.isClickable()) {
            snap = (View) snap.getParent();
        }
        JobSteps.tappable(snap).performClick();
        settle(10);
        return clip;
    }

    @Test
    public void clipAPageIntoTheConversation() throws Exception {
        Activity chatActivity = openAddPanel();
        Activity clip = clipPage(chatActivity);

        assertTrue(clip.isFinishing());
        List<String> shown = ChatJobTest.texts(chatActivity.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.endsWith(".jpg")));
    }

    @Test
    public void writeAWebNoteIntoTheConversation() throws Exception {
        Activity chatActivity = openAddPanel();
        tapEntry(chatActivity, "Label 40", "Label 50");
        Activity note = ChatJobTest.next();
        JobSteps.tap(note, "Done");
        // Robolectric's WebView runs no script: the editor's page answers the save script as a
        // device's engine would, through the bridge the note registered.
        Object editor = shadowOf((android.webkit.WebView) note.findViewById(ViewIds.WEB_VIEW)).getJavascriptInterface("HtmlEditor");
        java.lang.reflect.Method saveHtml = editor.getClass().getMethod("saveHtml", String.class);
        saveHtml.setAccessible(true);
        saveHtml.invoke(editor, "<html><head><title>Site visit</title></head><body><p>Bring the plans</p></body></html>");
        settle(10);

        assertTrue(note.isFinishing());
        List<String> shown = ChatJobTest.texts(chatActivity.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.startsWith("Note") && text.endsWith(".html")));
    }
}
