/*
 * Robolectric tests that drive a conversation's file screens the way a user would: sign in, create
 * a conversation, open it, switch to its second tab, then add, view, annotate, organise and clip
 * files. Shared static helpers carry the flow. settle pumps the main looper between steps, follow
 * turns the next started intent into a live activity, and find, text and shown walk the view tree
 * to locate or list visible text. Device files are faked as PNGs filled with PAGE_COLOR, which
 * later pixel checks look for. The helpers that tap or navigate end by settling, so the next step
 * sees the updated screen.
 */
package app.files;

import static com.belrazo.mepsdk.JobSteps.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.elmerex.rmekonnect.activity.RMEKDashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


import app.resources.MepClient;

/**
 * Every test runs on a fixed 360x640 dp screen, so the pixel and position checks below work
 * against a known layout.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
public class FilesJobTest {
    /** The colour of the pictures the device's picker answers with. */
    static final int PAGE_COLOR = 0xFFC83232;

    /**
     * Each round sleeps 20 ms, giving work on other threads time to post back, then runs whatever
     * the main looper has queued. settle(5) therefore allows about 100 ms of sleep over five
     * passes.
     */
    static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Asserts that the creation succeeded and returns the new binder; it is used only by
     * openFilesTab.
     */
    static UserBinder createConversation() {
        // The anonymous callback cannot assign locals, so results go into array slots: 0 holds the
        // binder, 1 the error code, 2 the error message.
        Object[] result = new Object[3];
        new UserBindersInteractorImpl().createBinder2(new InviteesVO(), true, new Callback<UserBinder>() {
            @Override public void onSuccess(UserBinder b) { result[0] = b; }
            @Override public void onError3(int code, String message) { result[1] = code; result[2] = message; }
        });
        // This only passes if the callback ran before createBinder2 returned. On failure the
        // message is the error text, or "null" when onError3 never ran.
        assertNotNull(String.valueOf(result[2]), result[0]);
        return (UserBinder) result[0];
    }

    /**
     * Takes and consumes the next intent started from the given activity, builds the activity it
     * names through its full lifecycle, settles, and returns it.
     */
    static Activity follow(Activity from) throws InterruptedException {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Starts made through the application context are not queued on the activity, so the
        // application's queue is the fallback.
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("no activity started", next);
        Class<? extends Activity> cls;
        try {
            // The class comes from the intent's explicit component; asSubclass rejects a class
            // that is not an Activity.
            cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Building with the same intent means the new activity sees the extras it was started
        // with.
        Activity a = Robolectric.buildActivity(cls, next).setup().get();
        settle(5);
        return a;
    }

    /**
     * Skips a view that is not VISIBLE together with its whole subtree. Each non-empty TextView is
     * appended as "[text] " in depth-first child order, so a visible "Plans" label adds "[Plans]
     * ".
     */
    static void texts(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.append('[').append(((TextView) v).getText()).append("] ");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Pre-order depth-first search that returns the first match or null. Only a view's own
     * visibility flag is checked, and children are searched whatever their parent's visibility.
     */
    static <T extends View> T find(View root, Class<T> type, java.util.function.Predicate<T> test) {
        if (root.getVisibility() == View.VISIBLE && type.isInstance(root) && test.test(type.cast(root))) return type.cast(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, test);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Matches the whole text exactly: "plan.png" does not match "plan-2027.png".
     */
    static TextView text(Activity a, String text) {
        return find(a.getWindow().getDecorView(), TextView.class, v -> v.getText().toString().equals(text));
    }

    /**
     * Used both for contains checks and as assertion messages. The brackets keep checks exact, so
     * contains("[plan.png]") is false when only "[plan-2027.png]" is shown.
     */
    static String shown(Activity a) {
        StringBuilder sb = new StringBuilder();
        texts(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /** The conversation's Files tab, reached as the app does: sign-in, MepClient.openChat, the tab. */
    static Activity openFilesTab() throws Exception {
        RMEKDashboardActivity dash = signIn("asha");
        UserBinder chat = createConversation();
        // Opening the chat is a static call with no activity at hand, so the resulting start is
        // picked up by follow's fallback to the application queue.
        MepClient.openChat(chat.getBoardId(), 0, null);
        settle(5);
        Activity chatActivity = follow(dash);
        com.google.android.material.tabs.TabLayout tabs = chatActivity.findViewById(app.resources.ViewIds.tab_layout);
        // Tabs are zero-based, so this is the second tab; the last test returns to the first tab
        // with index 0.
        com.belrazo.mepsdk.JobSteps.tappable(tabs.getTabAt(1).view).performClick();
        settle(5);
        return chatActivity;
    }

    /**
     * Labels often sit inside a clickable container, so the helper climbs from the exact-text
     * match to the nearest ancestor with a click listener. It assumes such an ancestor exists.
     */
    static void click(Activity a, String text) throws InterruptedException {
        View view = text(a, text);
        assertNotNull(text + " not shown in " + shown(a), view);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        com.belrazo.mepsdk.JobSteps.tappable(view).performClick();
        settle(5);
    }

    /** The add panel's "from device" entry; the device's document picker answers with the named PNGs. */
    static void addFromDevice(Activity chat, String... names) throws Exception {
        // Opens the panel that holds the entry clicked below.
        click(chat, "lx: V");
        // The device's document picker answers the add panel's "from device" entry.
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_OPEN_DOCUMENT);
        filter.addCategory(Intent.CATEGORY_OPENABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        android.content.ComponentName picker = new android.content.ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        // The filter can be attached only to an activity the shadow package manager already knows.
        // Registering it before the click means any lookup the app makes for a handler of this
        // intent finds one.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(picker);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(picker, filter);
        click(chat, "Label 40");
        // Captures the picker request so the result can be delivered against it.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        android.content.ClipData clip = null;
        for (String name : names) {
            java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), name);
            // A 40x30 picture in a single colour, so any sampled pixel of its thumbnail or page
            // should equal PAGE_COLOR. PNG is lossless, so the colour survives compression.
            android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
            picture.eraseColor(PAGE_COLOR);
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
            java.nio.file.Files.write(file.toPath(), png.toByteArray());
            android.net.Uri uri = android.net.Uri.fromFile(file);
            // The first name creates the ClipData, with that name as its label, and each later
            // name adds an item: "plan.png", "site.png" gives two items. With no names the clip
            // stays null.
            if (clip == null) {
                clip = android.content.ClipData.newRawUri(name, uri);
            } else {
                clip.addItem(new android.content.ClipData.Item(uri));
            }
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        // receiveResult matches the request by its intent, so onActivityResult gets the request
        // code the app used when it started the picker.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        settle(10);
    }

    /** The row of the Files list that shows the name, scrolled into view as a person would. */
    static View row(Activity chat, String name) throws InterruptedException {
        androidx.recyclerview.widget.RecyclerView list = chat.findViewById(app.resources.ViewIds.Vs);
        // Before each scroll it checks whether the named row is already fully in view, and it
        // gives up after one pass over the adapter's positions. whole returns false while the text
        // is not found, so scrolling continues.
        for (int i = 0; i < list.getAdapter().getItemCount() && !whole(list, text(chat, name)); i++) {
            list.scrollToPosition(i);
            settle(1);
        }
        View row = text(chat, name);
        assertNotNull(name + " not shown in " + shown(chat), row);
        // Climbs to the list's direct child, which is the row's item view.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        return row;
    }

    /** Whether the row that holds the view is drawn whole in the list. */
    private static boolean whole(androidx.recyclerview.widget.RecyclerView list, View view) {
        while (view != null && view.getParent() != list) {
            view = (View) view.getParent();
        }
        // A row is whole when its top and bottom lie inside the list. With list height 500, a row
        // spanning 480 to 560 fails, and scrolling goes on.
        return view != null && view.getTop() >= 0 && view.getBottom() <= list.getHeight();
    }

    /** Opens a row's menu through its status icon. */
    static void rowMenu(Activity chat, String name) throws InterruptedException {
        com.belrazo.mepsdk.JobSteps.tappable(row(chat, name).findViewById(app.resources.ViewIds.status_icon)).performClick();
        settle(3);
    }

    /** Picks an entry of the open popup menu (a window of its own, the last one added), scrolling a long menu to it. */
    static void popupEntry(String title) throws InterruptedException {
        // Reads the window manager's private list of root views; the popup menu is taken to be the
        // window added last.
        java.util.List<View> windows = org.robolectric.util.ReflectionHelpers.getField(android.view.WindowManagerGlobal.getInstance(), "mViews");
        View menu = windows.get(windows.size() - 1);
        android.widget.ListView list = find(menu, android.widget.ListView.class, v -> true);
        // A ListView only inflates rows near its selection, so positions are selected one by one
        // until a row with the title exists.
        for (int i = 0; i < list.getCount() && find(menu, TextView.class, v -> v.getText().toString().equals(title)) == null; i++) {
            list.setSelection(i);
            settle(1);
        }
        View row = find(menu, TextView.class, v -> v.getText().toString().equals(title));
        assertNotNull(title + " not in the menu", row);
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        com.belrazo.mepsdk.JobSteps.tappable(row);
        // performItemClick goes through the list's item click listener with the row's adapter
        // position and id, as a tap on the row would.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        settle(5);
    }

    /** Types the name into the dialog that is open (when one is given) and presses its positive button. */
    static void answerDialog(String name) throws InterruptedException {
        // Takes the most recently shown dialog, which must be an AppCompat AlertDialog or the cast
        // fails.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // A null name skips typing, so a dialog with no text field can still be confirmed.
        if (name != null) {
            ((android.widget.EditText) com.belrazo.mepsdk.JobSteps.tappable(dialog.findViewById(app.resources.ViewIds.s9))).setText(name);
        }
        com.belrazo.mepsdk.JobSteps.tappable(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE)).performClick();
        settle(10);
    }

    @Test
    public void addTwoFilesFromTheDeviceAndListThem() throws Exception {
        Activity chat = openFilesTab();
        addFromDevice(chat, "plan.png", "site.png");

        String shown = shown(chat);
        assertTrue(shown, shown.contains("[plan.png]") && shown.contains("[site.png]"));
        // In list mode (the view mode button) each file has its row, under a header that shows no date.
        com.belrazo.mepsdk.JobSteps.tappable(chat.findViewById(app.resources.ViewIds.Wh)).performClick();
        settle(5);
        // A positive height shows that each row was laid out, not merely present in the tree.
        assertTrue(row(chat, "plan.png").getHeight() > 0 && row(chat, "site.png").getHeight() > 0);
        assertTrue(shown(chat), shown(chat).contains("[Header title]") && !shown(chat).contains("1970"));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aFileRowOpensItsPageDrawnAndThePenAnnotatesIt() throws Exception {
        Activity chat = openFilesTab();
        addFromDevice(chat, "plan.png");
        // The Files tab opens in tile mode: the file's tile shows its page's thumbnail.
        settle(10);
        // One bitmap the size of the window is reused for every drawing in this test, including
        // the pager's.
        android.graphics.Bitmap window = android.graphics.Bitmap.createBitmap(chat.getWindow().getDecorView().getWidth(), chat.getWindow().getDecorView().getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        // The thumbnail fades in over the placeholder.
        chat.getWindow().getDecorView().draw(new android.graphics.Canvas(window));
        // Drawing once starts the fade-in; advancing the main looper's clock by one second lets it
        // finish before the second drawing is sampled.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        chat.getWindow().getDecorView().draw(new android.graphics.Canvas(window));
        View tile = row(chat, "plan.png").findViewById(app.resources.ViewIds.cover_image);
        int[] at = new int[2];
        tile.getLocationInWindow(at);
        // The centre pixel of the tile is compared as hex strings, so a failure shows both colours
        // readably.
        assertEquals(Integer.toHexString(PAGE_COLOR), Integer.toHexString(window.getPixel(at[0] + tile.getWidth() / 2, at[1] + tile.getHeight() / 2)));
        click(chat, "plan.png");
        Activity pager = follow(chat);
        assertTrue(pager instanceof com.belrazo.binder.ui.pageview.PagerActivity);
        // The page indicator counts the page within its file: page 1 of 1.
        assertNotNull(shown(pager), text(pager, "Page indicator format: 1, 1"));
        // The window as drawn: the page's picture fills the middle of the pager.
        com.belrazo.binder.ui.page.image.ImagePageView page = find(pager.getWindow().getDecorView(),
                com.belrazo.binder.ui.page.image.ImagePageView.class, v -> true);
        page.getLocationInWindow(at);
        int middle = page.getHeight() / 2;
        pager.getWindow().getDecorView().draw(new android.graphics.Canvas(window));
        // Samples 110 px right of the page's left edge at its vertical middle, a point the picture
        // is expected to cover.
        assertEquals(Integer.toHexString(PAGE_COLOR), Integer.toHexString(window.getPixel(at[0] + 110, at[1] + middle)));
        // The viewer opens alone, no half-page screen over it; its bar (back, name, Finish, More) sits at the top, above
        // the page, and the bar's and the panel's controls are whole on screen, each text on one line.
        for (Intent started = shadowOf(pager).getNextStartedActivity(); started != null; started = shadowOf(pager).getNextStartedActivity()) {
            assertTrue(started.toString(), started.getComponent() == null || !started.getComponent().getClassName().endsWith("HalfFlowDetailActivity"));
        }
        View bar = pager.findViewById(app.resources.ViewIds.Ry);
        int[] barAt = new int[2];
        bar.getLocationInWindow(barAt);
        // The bar's top must sit within 100 px of the window top, and its bottom must not reach
        // below the page's top.
        assertTrue(barAt[1] < 100 && barAt[1] + bar.getHeight() <= at[1]);
        // barAt is reused as scratch space for each control's position. Each control must be
        // shown, lie inside the window's width, and use one line.
        for (String control : new String[]{"plan.png", "Finish", "More", "Sign"}) {
            TextView shown = text(pager, control);
            shown.getLocationInWindow(barAt);
            assertTrue(control, shown.isShown() && barAt[0] >= 0 && barAt[0] + shown.getWidth() <= window.getWidth() && shown.getLineCount() == 1);
        }

        // The pen tool of the toolbar, then a stroke across the page.
        com.belrazo.mepsdk.JobSteps.tappable(text(pager, "z0")).performClick();
        settle(3);
        // The pen's own controls join the panel above the page: the page moves down under them.
        page.getLocationInWindow(at);
        long t = android.os.SystemClock.uptimeMillis();
        // The coordinates are relative to the page view. Down at (60, middle-50), move to (160,
        // middle+50), up at (260, middle); the first segment's midpoint is (110, middle), the
        // point sampled before.
        page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 60, middle - 50, 0));
        page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10, android.view.MotionEvent.ACTION_MOVE, 160, middle + 50, 0));
        page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20, android.view.MotionEvent.ACTION_UP, 260, middle, 0));
        settle(5);
        pager.getWindow().getDecorView().draw(new android.graphics.Canvas(window));
        // The stroke crosses the sample point, so the pixel there is no longer the plain page
        // colour.
        assertTrue(window.getPixel(at[0] + 110, at[1] + middle) != PAGE_COLOR);
        // The stroke is an element of the page on the server.
        upload.UploadService server = (upload.UploadService) com.belrazo.binder.model.SdkManager.getSdk();
        String board = ((com.belrazo.binder.model.entity.EntityBase) page.getTag()).getObjectId();
        // Reads the page element ids stored under the board; exactly one means the stroke was
        // saved once.
        java.util.List<String> elements = server.getUserIds(board, null, "page_elements");
        assertEquals(1, elements.size());
        assertEquals(((com.belrazo.binder.model.entity.EntityBase) page.getTag()).getId(), server.getAccessToken(board, elements.get(0), "parent"));
        // With middle at 300, the path must begin "M60.0 250.0 L160.0 350.0 L260.0 300.0", the
        // stroke's points in page coordinates.
        assertTrue(server.getAccessToken(board, elements.get(0), "svg_tag").startsWith("<path d=\"M60.0 " + (middle - 50) + ".0 L160.0 " + (middle + 50) + ".0 L260.0 " + middle + ".0\""));
    }

    @Test
    public void makeAFolderAndRenameMoveAndDeleteAFileThroughTheFilesTab() throws Exception {
        Activity chat = openFilesTab();
        addFromDevice(chat, "plan.png", "site.png");
        click(chat, "lx: V");
        // The dialog this click opens is answered with the folder name.
        click(chat, "Label 10");
        answerDialog("Plans");
        // The new folder opens; its title leads back up.
        click(chat, "Plans");
        rowMenu(chat, "plan.png");
        popupEntry("Vl");
        // Typed without an extension, yet the list shows "plan-2027.png", so the rename keeps the
        // extension.
        answerDialog("plan-2027");
        String shown = shown(chat);
        assertTrue(shown, shown.contains("[plan-2027.png]") && !shown.contains("[plan.png]"));

        rowMenu(chat, "plan-2027.png");
        popupEntry("nh");
        // This entry opens a separate activity for choosing the target folder, and it is followed
        // there.
        Activity folders = follow(chat);
        click(folders, "Plans");
        click(folders, "Move");
        shown = shown(chat);
        // Back in the chat, the moved file is gone from the current level, while the folder and
        // the other file remain.
        assertTrue(shown, shown.contains("[Plans]") && shown.contains("[site.png]") && !shown.contains("[plan-2027.png]"));
        click(chat, "Plans");
        shown = shown(chat);
        assertTrue(shown, shown.contains("[plan-2027.png]") && !shown.contains("[site.png]"));

        rowMenu(chat, "plan-2027.png");
        popupEntry("o6");
        // Confirms a dialog that has no name to type.
        answerDialog(null);
        shown = shown(chat);
        assertTrue(shown, shown.contains("[Plans]") && !shown.contains("[plan-2027.png]"));

        // Back up, the folder's own menu renames it, then deletes it.
        click(chat, "Plans");
        rowMenu(chat, "Plans");
        popupEntry("Wl");
        answerDialog("Drawings");
        shown = shown(chat);
        assertTrue(shown, shown.contains("[Drawings]") && !shown.contains("[Plans]"));
        rowMenu(chat, "Drawings");
        // No dialog follows this entry; the folder disappears right away, and the file left
        // outside it stays.
        popupEntry("p6");
        shown = shown(chat);
        assertTrue(shown, shown.contains("[site.png]") && !shown.contains("[Drawings]"));
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aLinkFileFromTheClipScreenShowsInTheFilesTabAndInTheChatAndTheTilesKeepTheirThumbnails() throws Exception {
        Activity chat = openFilesTab();
        addFromDevice(chat, "plan.png", "site.png");
        // The add panel's web clip entry, a URL, then the clip screen's bookmark button.
        click(chat, "lx: V");
        // The two labels are passed through as they stand to the other test's entry helper.
        com.belrazo.mepsdk.files.WebClipJobTest.tapEntry(chat, "Label 40", "Label 80");
        Activity clip = follow(chat);
        android.widget.EditText url = (android.widget.EditText) com.belrazo.mepsdk.JobSteps.tappable(clip.findViewById(app.resources.ViewIds.jH));
        url.setText("https://example.invalid/specs");
        // Sends the editor's Go action, just as pressing Go on the keyboard would.
        url.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_GO);
        settle(3);
        com.belrazo.mepsdk.JobSteps.tappable(clip.findViewById(app.resources.ViewIds.Y1)).performClick();
        settle(10);
        // Tapping the bookmark button must close the clip screen.
        assertTrue(clip.isFinishing());
        // The refreshed list: the link file by its name, and the image tiles with their pictures.
        TextView link = text(chat, "https://example.invalid/specs");
        assertNotNull(shown(chat), link);
        assertTrue(link.getHeight() > 0);
        android.graphics.Bitmap window = android.graphics.Bitmap.createBitmap(chat.getWindow().getDecorView().getWidth(), chat.getWindow().getDecorView().getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        // Each tile gets its own draw, a one-second advance and a redraw, so its fade-in has
        // finished before the centre pixel is sampled.
        for (String name : new String[]{"plan.png", "site.png"}) {
            View tile = row(chat, name).findViewById(app.resources.ViewIds.cover_image);
            chat.getWindow().getDecorView().draw(new android.graphics.Canvas(window));
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            chat.getWindow().getDecorView().draw(new android.graphics.Canvas(window));
            int[] at = new int[2];
            tile.getLocationInWindow(at);
            assertEquals(name, Integer.toHexString(PAGE_COLOR), Integer.toHexString(window.getPixel(at[0] + tile.getWidth() / 2, at[1] + tile.getHeight() / 2)));
        }
        // The chat shows the link file's feed.
        com.google.android.material.tabs.TabLayout tabs = chat.findViewById(app.resources.ViewIds.tab_layout);
        // Index 0 switches to the first tab, where the link file must also show.
        com.belrazo.mepsdk.JobSteps.tappable(tabs.getTabAt(0).view).performClick();
        settle(5);
        assertNotNull(shown(chat), text(chat, "https://example.invalid/specs"));
    }
}
