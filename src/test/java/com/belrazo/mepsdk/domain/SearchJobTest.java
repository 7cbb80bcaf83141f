/*
 * Checks that the main window's search finds both a conversation by name and a message by text.
 * The test signs in, sets up a conversation named "Apollo plans" and a message containing "Apollo"
 * posted by another user. It then opens the search screen from the main window and submits the
 * lowercase query "apollo". The screen's visible texts must include both hits and a count of one
 * in each section header. searchView walks the view tree to find the search field.
 */
package com.belrazo.mepsdk.domain;

import com.belrazo.mepsdk.JobSteps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.mepsdk.chat3.ChatJobTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.resources.MepClient;
import app.resources.ViewIds;

/** Search from the main window finds a conversation by its name and a message by its text. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchJobTest {

    @Test
    public void searchFindsAConversationAndAMessage() throws Exception {
        Activity shell = JobSteps.signIn("asha");
        // The callback is empty; the test only needs the conversation named here to turn up under
        // the workspace results.
        new UserBindersInteractorImpl().fetchBinder("Apollo plans", new Callback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
            }
        });
        UserBinder chat = ChatJobTest.conversation("bob@users.invalid");
        // The message has a capital "Apollo" while the query is lowercase, so the search is
        // expected to match regardless of case.
        ChatJobTest.postAs("bob@users.invalid", chat.getId(), "Apollo launch moves to noon");

        MepClient.showMepWindow(shell);
        ShadowLooper.idleMainLooper();
        Activity main = ChatJobTest.next();
        JobSteps.tappable(main.findViewById(ViewIds.n4)).performClick();
        ShadowLooper.idleMainLooper();
        Activity search = ChatJobTest.next();
        assertEquals(OpenGlobalSearch.GlobalSearchActivity.class, search.getClass());
        // Passing true submits the query rather than only filling the field.
        searchView(search.getWindow().getDecorView()).setQuery("apollo", true);
        ShadowLooper.idleMainLooper();

        List<String> texts = ChatJobTest.texts(search.getWindow().getDecorView(), new ArrayList<>());
        assertTrue(texts.toString(), texts.contains("Apollo launch moves to noon"));
        assertTrue(texts.toString(), texts.contains("Apollo plans"));
        // Each section header carries its hit count, so exactly one message and one workspace must
        // match.
        assertTrue(texts.toString(), texts.contains("Messages(1)") && texts.contains("Workspaces(1)"));
        ChatJobTest.png(search, "search");
    }

    /**
     * Depth-first search that returns the first SearchView in child order. It returns null when
     * the tree has none, and setQuery would then throw.
     */
    private static SearchView searchView(View view) {
        if (view instanceof SearchView) return (SearchView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SearchView found = searchView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
