package com.belrazo.binder.model.interactor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import rpc.BinderService;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ModelJobsTest {
    private BinderService sdk;

    @Before
    public void setUp() {
        // Each test gets the SDK from initSdk before it runs; the refused sign-in test expects no
        // user to be signed in at this point.
        sdk = SdkManager.initSdk();
    }

    /** Keeps what a callback got: [0] the result, [1] the error code, [2] the error message. */
    private static <T> Callback<T> into(final Object[] result) {
        return new Callback<T>() {
            @Override
            public void onSuccess(T value) {
                // A success with a null value is stored as the string "null", so it can be told
                // apart from a callback that never ran, which leaves slot 0 null.
                result[0] = value == null ? "null" : value;
            }

            @Override
            public void onError3(int code, String message) {
                result[1] = code;
                result[2] = message;
            }
        };
    }

    private void signIn(String token) {
        Object[] result = new Object[3];
        // A sign-in is successful only when onSuccess ran with a null value.
        new TermsInteractorImpl(null).linkWithAccessToken(token, into(result));
        assertEquals("null", result[0]);
    }

    private UserBinder createConversation(String... memberIds) {
        InviteesVO invitees = new InviteesVO();
        invitees.setUserIds(new ArrayList<>(java.util.Arrays.asList(memberIds)));
        Object[] result = new Object[3];
        new UserBindersInteractorImpl().createBinder2(invitees, true, into(result));
        // The error message, which stays null unless onError3 ran, doubles as the failure text, so
        // a failed create fails here with the server's reason.
        assertNull(String.valueOf(result[2]), result[2]);
        return (UserBinder) result[0];
    }

    private BinderEntity binderOf(UserBinder userBinder) {
        BinderEntity binder = new BinderEntity();
        // Only the object id is set, and the interactors locate the conversation by it.
        binder.setObjectId(userBinder.getId());
        return binder;
    }

    @Test
    public void signInByAccessTokenSignsInAUserNamedFromItAndRefusesAnEmptyOne() {
        Object[] refused = new Object[3];
        new TermsInteractorImpl(null).linkWithAccessToken("", into(refused));
        assertNull(refused[0]);
        // An empty token is refused with 401 through the callback, and no user is signed in
        // afterwards.
        assertEquals(401, refused[1]);
        assertNull(sdk.getUserId());

        signIn("alice");
        assertNotNull(sdk.getUserId());
        // The signed-in user's "name" field holds the token itself, so signing in with "alice"
        // produces a user named alice.
        assertEquals("alice", sdk.getAccessToken(sdk.getUserId(), "", "name"));
    }

    @Test
    public void listingConversationsGivesTheUsersBinders() {
        signIn("alice");
        Object[] created = new Object[3];
        new UserBindersInteractorImpl().createBinderInternal("Project", false, false, into(created));
        UserBinder project = (UserBinder) created[0];

        Object[] listed = new Object[3];
        UserBindersInteractorImpl list = new UserBindersInteractorImpl();
        list.listBinders(false, into(listed));

        @SuppressWarnings("unchecked")
        Collection<UserBinder> binders = (Collection<UserBinder>) listed[0];
        assertEquals(1, binders.size());
        UserBinder listedBinder = binders.iterator().next();
        // The listing's board id matches the id returned by the create call, so the same
        // conversation is listed.
        assertEquals(project.getId(), listedBinder.getBoardId());
        assertEquals("Project", listedBinder.getName());

        // The listing stays subscribed: a conversation made later is reported as loaded.
        final List<UserBinder> later = new ArrayList<>();
        list.addListener(new UserBinderInteractor.BinderObserver() {
            @Override
            public void onBindersLoaded(List<UserBinder> binders) {
                later.addAll(binders);
            }

            @Override
            public void onBindersChanged(List<UserBinder> binders) {
            }

            @Override
            public void onBindersAdded(List<UserBinder> binders) {
            }
        });
        // A conversation with no invitees still triggers onBindersLoaded on the listener added
        // above.
        UserBinder chat = createConversation();
        assertEquals(1, later.size());
        assertEquals(chat.getId(), later.get(0).getBoardId());
        Object[] again = new Object[3];
        list.listBinders(false, into(again));
        // Both the "Project" binder and the later conversation are listed, giving 2.
        assertEquals(2, ((Collection<?>) again[0]).size());
    }

    @Test
    public void aConversationShowsItsMembersAndTheCommentSentToIt() {
        signIn("bob");
        // Bob's id is read before alice signs in, because signIn replaces the current user.
        String bob = sdk.getUserId();
        signIn("alice");
        UserBinder conversation = createConversation(bob);
        BinderEntity binder = binderOf(conversation);

        final List<BinderFeed> later = new ArrayList<>();
        BinderFeedsInteractorImpl feeds = new BinderFeedsInteractorImpl();
        feeds.addItemsListenerWithSync(binder, new BinderItemInteractor.BinderItemListener() {
            @Override
            public void onLoaded(List<BinderFeed> entities) {
                later.addAll(entities);
            }

            @Override
            public void onChanged(List<BinderFeed> entities) {
                later.addAll(entities);
            }

            @Override
            public void onRemoved(List<BinderFeed> entities) {
                later.addAll(entities);
            }

            @Override
            public void onComplete() {
            }
        }, null);
        Object[] sent = new Object[3];
        feeds.sendTextMessage("hello bob", null, null, null, into(sent));
        assertNull(String.valueOf(sent[2]), sent[2]);

        Object[] read = new Object[3];
        // The feeds are read through the callback, and only the first comment is expected in them.
        feeds.subscribeAllFeeds(into(read));
        @SuppressWarnings("unchecked")
        List<BinderFeed> list = new ArrayList<>((Collection<BinderFeed>) read[0]);
        assertEquals(1, list.size());
        assertEquals(((BinderFeed) sent[0]).getId(), list.get(0).getId());
        assertEquals("hello bob", list.get(0).getBoardComment().getText());

        // The feed list stays subscribed: a later comment reaches the listener, once.
        feeds.sendTextMessage("see you", null, null, null, into(new Object[3]));
        // After both sends, the listener holds exactly one feed, the one carrying the second
        // comment.
        assertEquals(1, later.size());
        assertEquals("see you", later.get(0).getBoardComment().getText());

        List<String> members = new ArrayList<>();
        for (BoardUser member : binder.getMembers()) {
            members.add(member.getName());
        }
        // Sorting the names makes the check independent of member order.
        Collections.sort(members);
        assertEquals(java.util.Arrays.asList("alice", "bob"), members);
    }

    @Test
    public void aTodoIsCreatedOpenAndCompleted() {
        signIn("alice");
        BinderEntity binder = binderOf(createConversation());
        TodoListInteractorImpl todos = new TodoListInteractorImpl();
        todos.init(binder, null);
        Object[] created = new Object[3];
        todos.createTodo("Buy milk", "two litres", null, -1, -1, false, into(created));
        Task todo = (Task) created[0];
        assertEquals("Buy milk", todo.getName());
        assertFalse(todo.isCompleted());

        TodoProfileInteractorImpl profile = new TodoProfileInteractorImpl();
        profile.bindTodo(todo, null);
        Object[] completed = new Object[3];
        profile.markCompleted(true, into(completed));

        assertEquals("null", completed[0]);
        assertTrue(todo.isCompleted());
    }

    @Test
    public void missingArgumentsAreRefusedBeforeAnythingIsSent() {
        signIn("alice");
        BinderEntity binder = binderOf(createConversation());
        BinderFeedsInteractorImpl feeds = new BinderFeedsInteractorImpl();
        // The feed interactor is bound with no listener; this test checks only the refusals.
        feeds.addItemsListenerWithSync(binder, null, null);
        TodoListInteractorImpl todos = new TodoListInteractorImpl();
        todos.init(binder, null);
        try {
            // An empty comment is refused by throwing IllegalArgumentException before any callback
            // runs.
            feeds.sendTextMessage("", "", null, null, into(new Object[3]));
            fail("an empty comment was sent");
        } catch (IllegalArgumentException expected) {
        }
        try {
            todos.createTodo("", null, null, -1, -1, false, into(new Object[3]));
            fail("a todo without a title was sent");
        } catch (IllegalArgumentException expected) {
        }
        Object[] noBinder = new Object[3];
        // A missing binder is reported through the callback with 404 rather than as an exception.
        new UserBindersInteractorImpl().setRole(null, 0, into(noBinder));
        assertEquals(404, noBinder[1]);
        assertEquals(0, sdk.getCount(binder.getObjectId(), "", "total_todos"));
    }
}
