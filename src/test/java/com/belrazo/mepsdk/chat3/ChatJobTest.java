package com.belrazo.mepsdk.chat3;

import static com.belrazo.mepsdk.JobSteps.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import org.robolectric.shadows.ShadowDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.JobSteps;
import com.belrazo.mepsdk.domain.OpenChatSetting;
import com.belrazo.mepsdk.internal.landing.MainActivity;

import org.junit.Test;
import org.parceler.Parcels;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.callback.ResultCallback;
import app.resources.MepClient;
import app.resources.ViewIds;
import rpc.BinderService;

/**
 * The chat job from the shell's MepClient.openChat: the conversation opens, two typed messages
 * reach the server and show in order, a blank one is refused; a sent message has its actions, the
 * emoji picker opens and "@" offers the members. The static helpers sign in as the
 * shell does and follow the SDK's navigation for the other job tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatJobTest {

    public static UserBinder conversation(String... emails) {
        InviteesVO invitees = new InviteesVO();
        invitees.setEmails(new ArrayList<>(Arrays.asList(emails)));
        UserBinder[] out = new UserBinder[1];
        new UserBindersInteractorImpl().createBinder2(invitees, true, new Callback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                out[0] = binder;
            }
        });
        ShadowLooper.idleMainLooper();
        return out[0];
    }

    /** Another member's client posts a message to the conversation. */
    public static apimodel.ApiResponse postAs(String member, String board, String text) {
        apimodel.ApiRequest message = new apimodel.ApiRequest("CREATE_COMMENT");
        message.setBinderId(board);
        message.addParam("text", text);
        return ((upload.UploadService) SdkManager.getSdk()).requestAs(member, message);
    }

    public static Activity next() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) return null;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            Activity a = Robolectric.buildActivity(cls, next).setup().get();
            ShadowLooper.idleMainLooper();
            return a;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static List<String> texts(View view, List<String> into) {
        if (view.getVisibility() != View.VISIBLE) return into;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) texts(((ViewGroup) view).getChildAt(c), into);
        return into;
    }

    /** Taps the row that shows the text: the nearest clickable view holding it. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        if (view == null) throw new AssertionError("not on screen: " + text);
        while (!view.isClickable()) view = (View) view.getParent();
        JobSteps.tappable(view).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int c = 0; c < ((ViewGroup) view).getChildCount(); c++) {
                View found = find(((ViewGroup) view).getChildAt(c), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void png(Activity a, String name) throws Exception {
        View decor = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The contrast (as WCAG counts it, 1 to 21) of the text's colour with the fill drawn under it:
     * the colour of the nearest background that has one, else the window's white.
     */
    public static double contrastOnFill(TextView text) {
        int fill = Color.WHITE;
        for (View v = text; v != null && fill == Color.WHITE; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            Drawable background = v.getBackground();
            int colour = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor()
                    : background instanceof GradientDrawable && ((GradientDrawable) background).getColor() != null
                    ? ((GradientDrawable) background).getColor().getDefaultColor() : 0;
            fill = Color.alpha(colour) == 0 ? fill : colour;
        }
        double a = Color.luminance(text.getCurrentTextColor());
        double b = Color.luminance(fill);
        return (Math.max(a, b) + 0.05) / (Math.min(a, b) + 0.05);
    }

    @Test
    public void openConversationAndSendTwoMessages() throws Exception {
        signIn("asha");
        UserBinder chat = conversation("bob@users.invalid");
        String[] result = new String[1];
        MepClient.openChat(chat.getId(), 0, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
                result[0] = "opened";
            }

            @Override
            public void onError(int code, String message) {
                result[0] = code + " " + message;
            }
        });
        ShadowLooper.idleMainLooper();
        assertEquals("opened", result[0]);
        Activity chatActivity = next();
        assertEquals(OpenChat.ChatActivity.class, chatActivity.getClass());
        // The chat shows on its own: no other screen or dialog is put over it.
        assertNull(next());
        assertNoDialog();
        // The conversation itself is opened: no board named after its id is made.
        UserBinderVO opened = Parcels.unwrap(chatActivity.getIntent().getParcelableExtra("UserBinderVO"));
        assertEquals(chat.getId(), opened.getItemId());
        BinderService sdk = SdkManager.getSdk();
        assertEquals(1, sdk.getUserIds(sdk.getUserId(), "", "boards").size());

        View root = chatActivity.getWindow().getDecorView();
        // The title bar names the conversation as the timeline does; the tabs read their words.
        assertTitleBar(chatActivity, "bob@users.invalid");
        for (String tab : new String[] {"Chat", "Files", "Actions"}) {
            View label = find(root.findViewById(ViewIds.tab_layout), tab);
            assertTrue(tab, label != null && label.isShown() && label.getWidth() > 0 && label.getHeight() > 0);
        }
        EditText input = root.findViewById(ViewIds.ed_content);
        View send = root.findViewById(ViewIds.action_button);
        for (String text : new String[] {"Hello Bob", "   ", "Second message"}) {
            input.setText(text);
            ShadowLooper.idleMainLooper();
            // A person types into a field and taps a button that both show.
            JobSteps.tappable(input);
            JobSteps.tappable(send).performClick();
            ShadowLooper.idleMainLooper();
        }
        // The server holds the two messages in order; the blank input was refused.
        List<String> sent = new ArrayList<>();
        for (String id : sdk.getUserIds(chat.getId(), "", "comments")) {
            sent.add(sdk.getAccessToken(chat.getId(), id, "text"));
        }
        assertEquals(Arrays.asList("Hello Bob", "Second message"), sent);
        List<String> texts = texts(root, new ArrayList<>());
        int first = texts.indexOf("Hello Bob");
        assertTrue(texts.toString(), first >= 0 && texts.indexOf("Second message") > first);
        png(chatActivity, "chat");
        // Each message row shows its text at a size and in a colour a person can read on its bubble.
        View shownText = find(root, "Hello Bob");
        assertTrue(shownText.isShown() && shownText.getHeight() > 0 && shownText.getWidth() > 0);
        assertTrue("contrast " + contrastOnFill((TextView) shownText), contrastOnFill((TextView) shownText) >= 4.5);

        // A sent message's long press opens its actions; the emoji button opens the picker; "@"
        // offers the conversation's members.
        View message = find(root, "Hello Bob");
        while (!message.isLongClickable()) message = (View) message.getParent();
        JobSteps.tappable(message).performLongClick();
        ShadowLooper.idleMainLooper();
        PopupWindow actions = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = (ListView) actions.getContentView();
        assertEquals("Reply", ((MenuItem) menu.getItemAtPosition(menu.getCount() - 1)).getTitle().toString());
        actions.dismiss();
        // The input bar's icon buttons each show their placeholder, in colours told apart.
        ImageView emoji = root.findViewById(ViewIds.emoji_button);
        ImageView action = root.findViewById(ViewIds.input_action);
        assertTrue(emoji.getDrawable() instanceof GradientDrawable && action.getDrawable() instanceof GradientDrawable
                && ((GradientDrawable) emoji.getDrawable()).getColor().getDefaultColor() != ((GradientDrawable) action.getDrawable()).getColor().getDefaultColor());
        // The selection mode's send icon is not shown while no message is picked.
        assertTrue(!action.isShown());
        JobSteps.tappable(emoji).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, root.findViewById(ViewIds.emoji_panel).getVisibility());
        assertEquals(1, ((ViewGroup) root.findViewById(ViewIds.emoji_container)).getChildCount());
        input.setText("@");
        ShadowLooper.idleMainLooper();
        ListAdapter members = ((AutoCompleteTextView) input).getAdapter();
        assertEquals(Arrays.asList("bob@users.invalid"), texts(members.getView(0, null, (ViewGroup) root), new ArrayList<>()));
    }

    /** No dialog shows over the screen: the last one made is gone, if any. */
    public static void assertNoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog + " is showing", dialog == null || !dialog.isShowing());
    }

    /** Opens the conversation as the shell does (MepClient.openChat) and returns the chat screen. */
    public static Activity open(UserBinder chat) {
        MepClient.openChat(chat.getId(), 0, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void v) {
            }
        });
        ShadowLooper.idleMainLooper();
        return next();
    }

    public static void send(View root, int button, String text) {
        ((EditText) JobSteps.tappable(root.findViewById(ViewIds.ed_content))).setText(text);
        ShadowLooper.idleMainLooper();
        JobSteps.tappable(root.findViewById(button)).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses the message and picks the action with the given menu id. */
    static void pick(View root, String message, int id) {
        View view = find(root, message);
        while (!view.isLongClickable()) view = (View) view.getParent();
        JobSteps.tappable(view).performLongClick();
        ShadowLooper.idleMainLooper();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((MenuItem) menu.getItemAtPosition(i)).getItemId() == id) {
                menu.performItemClick(JobSteps.tappable(menu.getChildAt(i - menu.getFirstVisiblePosition())), i, id);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no action " + id + " for " + message);
    }

    /**
     * A sent message's actions (menu ids: 100 copies its text, 111 edits it, 101 deletes it after a
     * confirmation): the clipboard holds the text, the server and the list hold the edited text
     * marked edited, and the deleted message is gone from both.
     */
    @Test
    public void copyEditAndDeleteSentMessages() throws Exception {
        signIn("asha");
        UserBinder chat = conversation("bob@users.invalid");
        Activity chatActivity = open(chat);
        View root = chatActivity.getWindow().getDecorView();
        send(root, ViewIds.action_button, "Hello Bob");
        send(root, ViewIds.action_button, "Second message");

        pick(root, "Hello Bob", 100);
        ClipboardManager clipboard = (ClipboardManager) chatActivity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Hello Bob", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        pick(root, "Hello Bob", 111);
        EditText input = root.findViewById(ViewIds.ed_content);
        assertEquals("Hello Bob", input.getText().toString());
        // Editing shows its own send icon and Cancel in place of the plain Send.
        assertTrue(!root.findViewById(ViewIds.action_button).isShown() && JobSteps.tappable(root.findViewById(ViewIds.cancel_button)).isShown());
        png(chatActivity, "chat_edit");
        send(root, ViewIds.input_action, "Hello Bobby");
        assertTrue(!root.findViewById(ViewIds.input_action).isShown());

        pick(root, "Second message", 101);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                JobSteps.tappable(((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
            }
        }
        ShadowLooper.idleMainLooper();

        BinderService sdk = SdkManager.getSdk();
        List<String> comments = sdk.getUserIds(chat.getId(), "", "comments");
        assertEquals(1, comments.size());
        assertEquals("Hello Bobby", sdk.getAccessToken(chat.getId(), comments.get(0), "text"));
        List<String> texts = texts(root, new ArrayList<>());
        assertTrue(texts.toString(), texts.contains("Hello Bobby - Edited ") && !texts.contains("Second message"));
    }

    /**
     * Opens the conversation's settings as a person does: its row in the main window's timeline,
     * long-pressed, then the row menu's last entry.
     */
    public static Activity openSettings(Activity shell, String row) {
        shell.startActivity(MainActivity.createStartIntent(shell));
        Activity main = next();
        View item = JobSteps.shown(main, row);
        while (!item.isLongClickable()) item = (View) item.getParent();
        JobSteps.tappable(item).performLongClick();
        ShadowLooper.idleMainLooper();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        int last = menu.getCount() - 1;
        menu.performItemClick(JobSteps.tappable(menu.getChildAt(last)), last, last);
        ShadowLooper.idleMainLooper();
        Activity settings = next();
        assertEquals(OpenChatSetting.ChatSettingActivity.class, settings.getClass());
        return settings;
    }

    /** The settings' edit button, a name typed into its dialog, Save. */
    static void rename(Activity settings, String name) {
        JobSteps.tappable(settings.findViewById(ViewIds.edit_title_button)).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) JobSteps.tappable(dialog.findViewById(ViewIds.title_input))).setText(name);
        JobSteps.tappable(dialog.getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The chat screen's title bar names the conversation. */
    static void assertTitleBar(Activity chat, String name) {
        View title = find(chat.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_bar), name);
        assertTrue(name, title != null && title.isShown() && title.getWidth() > 0 && title.getHeight() > 0);
    }

    /**
     * A named conversation renamed twice in its settings (an ad-hoc one, CREATE_CONVERSATION, has
     * no edit-title button: ConversationSettingsPresenter.isLocked() is its isconversation): each
     * name reaches the server and titles the settings and the open chat's title bar; an empty name
     * keeps the old one.
     */
    @Test
    public void renameConversationInChatSettings() throws Exception {
        Activity shell = signIn("asha");
        UserBinder[] made = new UserBinder[1];
        new UserBindersInteractorImpl().fetchBinder("Launch team", new Callback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                made[0] = binder;
            }
        });
        ShadowLooper.idleMainLooper();
        Activity chatActivity = open(made[0]);
        assertTitleBar(chatActivity, "Launch team");
        Activity settings = openSettings(shell, "Launch team");
        TextView title = settings.findViewById(ViewIds.title_text);
        assertEquals("Launch team", title.getText().toString());

        BinderService sdk = SdkManager.getSdk();
        for (String[] typedAndKept : new String[][] {{"Apollo crew", "Apollo crew"}, {"", "Apollo crew"}, {"Artemis crew", "Artemis crew"}}) {
            rename(settings, typedAndKept[0]);
            assertEquals(typedAndKept[1], sdk.getAccessToken(made[0].getId(), "", "name"));
            assertEquals(typedAndKept[1], title.getText().toString());
        }
        png(settings, "chat_settings");
        settings.finish();
        ShadowLooper.idleMainLooper();
        assertTitleBar(chatActivity, "Artemis crew");
        assertTrue(!texts(chatActivity.getWindow().getDecorView(), new ArrayList<>()).contains("Launch team"));
        png(chatActivity, "chat_title");
    }
}
