package app.files;

import static app.files.FilesJobTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
public class ESignJobTest {
    /** The activity that finished hands its result back to the one that started it. */
    static void returnTo(Activity caller, Activity done) throws InterruptedException {
        org.robolectric.Shadows.shadowOf(caller).receiveResult(done.getIntent(),
                org.robolectric.Shadows.shadowOf(done).getResultCode(), org.robolectric.Shadows.shadowOf(done).getResultIntent());
        settle(5);
    }

    /**
     * A new stamp from a picture the device's gallery answers with, cropped and named, then picked
     * and applied.
     */
    static void newStamp(Activity stamps, String name) throws Exception {
        org.robolectric.Shadows.shadowOf(stamps.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        android.content.IntentFilter images = new android.content.IntentFilter(android.content.Intent.ACTION_PICK);
        images.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        images.addDataType("image/*");
        android.content.ComponentName gallery = new android.content.ComponentName("com.android.gallery", "com.android.gallery.Pick");
        org.robolectric.Shadows.shadowOf(stamps.getPackageManager()).addActivityIfNotPresent(gallery);
        org.robolectric.Shadows.shadowOf(stamps.getPackageManager()).addIntentFilterForActivity(gallery, images);
        tapText(stamps, "Add stamp");
        popupEntry("Menu choose photo");
        android.content.Intent pick = org.robolectric.Shadows.shadowOf(stamps).getNextStartedActivityForResult().intent;
        java.io.File picture = new java.io.File(stamps.getFilesDir(), "stamp.png");
        android.graphics.Bitmap seal = android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888);
        seal.eraseColor(0xFF2040C0);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            seal.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        org.robolectric.Shadows.shadowOf(stamps).receiveResult(pick, Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(picture)));
        settle(5);
        Activity crop = follow(stamps);
        tapText(crop, "DONE");
        for (int i = 0; i < 50 && org.robolectric.Shadows.shadowOf(crop).getResultIntent() == null; i++) {
            settle(1);
        }
        returnTo(stamps, crop);
        for (int i = 0; i < 50 && text(stamps, "Btn add") == null; i++) {
            settle(1);
        }
        ((android.widget.EditText) com.belrazo.mepsdk.JobSteps.tappable(stamps.findViewById(app.resources.ViewIds.etStampName))).setText(name);
        tapText(stamps, "Btn add");
        tapText(stamps, name);
        tapText(stamps, "Apply");
    }

    /** A tap on the page at a point of the page's picture. */
    static void tap(android.view.ViewGroup page, float x, float y) throws InterruptedException {
        float[] at = {x, y};
        ((android.widget.ImageView) page.getChildAt(0)).getImageMatrix().mapPoints(at);
        long t = android.os.SystemClock.uptimeMillis();
        page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        page.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, at[0], at[1], 0));
        settle(5);
    }

    /** Taps the view that shows the text, as a person can (JobSteps.tappable), then lets the app answer. */
    static void tapText(Activity activity, String text) throws InterruptedException {
        com.belrazo.mepsdk.JobSteps.tap(activity, text);
        settle(5);
    }

    /** Taps a signer's row: the signing-field bar is made again, for that signer. */
    static void pickSigner(Activity screen, String name) throws InterruptedException {
        android.view.View bar = text(screen, "Field signature");
        tapText(screen, name);
        for (int i = 0; i < 50 && text(screen, "Field signature") == bar; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        assertTrue(text(screen, "Field signature") != bar);
    }

    /**
     * The field of the signing-field bar that shows the label, held down and dragged onto the page
     * at a point of the page's picture, and dropped there: the events the system sends a drag, with
     * what the field's drag carries (kind), as Robolectric draws no drag of its own.
     */
    static void placeField(Activity screen, android.view.ViewGroup page, String label, String kind, float x, float y) throws InterruptedException {
        android.view.View field = text(screen, label);
        while (!field.isLongClickable()) {
            field = (android.view.View) field.getParent();
        }
        com.belrazo.mepsdk.JobSteps.tappable(field).performLongClick();
        android.content.ClipData dragged = android.content.ClipData.newPlainText(kind, kind);
        float[] at = {x, y};
        ((android.widget.ImageView) page.getChildAt(0)).getImageMatrix().mapPoints(at);
        int[] origin = new int[2];
        page.getLocationInWindow(origin);
        android.view.View window = screen.getWindow().getDecorView();
        for (int action : new int[]{android.view.DragEvent.ACTION_DRAG_STARTED, android.view.DragEvent.ACTION_DROP, android.view.DragEvent.ACTION_DRAG_ENDED}) {
            window.dispatchDragEvent(org.robolectric.shadows.DragEventBuilder.newBuilder().setAction(action)
                    .setX(origin[0] + at[0]).setY(origin[1] + at[1]).setLocalState(field)
                    .setClipDescription(dragged.getDescription()).setClipData(action == android.view.DragEvent.ACTION_DROP ? dragged : null)
                    .setResult(true).build());
        }
        settle(10);
    }

    /** Taps the signing header's button: the signing screen stays open. */
    static void tapHeader(Activity signPager) throws InterruptedException {
        com.belrazo.mepsdk.JobSteps.tappable(signPager.findViewById(app.resources.ViewIds.progress_button)).performClick();
        settle(5);
        assertFalse(signPager.isFinishing());
    }

    /**
     * The page drawn shows the page's picture (its colour at a point no field covers) and, in the
     * box of each signed field, more than that colour.
     */
    static void assertSigned(com.belrazo.binder.ui.page.image.ImagePageView page, java.util.List<String> fields,
            upload.UploadService server, String board) {
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(page.getWidth(), page.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        page.draw(new android.graphics.Canvas(drawn));
        float[] bare = {3, 3};
        ((android.widget.ImageView) page.getChildAt(0)).getImageMatrix().mapPoints(bare);
        assertEquals(PAGE_COLOR, drawn.getPixel((int) bare[0], (int) bare[1]));
        for (String field : fields) {
            java.util.regex.Matcher box = java.util.regex.Pattern.compile("x=\"([0-9.]+)\" y=\"([0-9.]+)\" width=\"([0-9.]+)\" height=\"([0-9.]+)\"")
                    .matcher(server.getAccessToken(board, field, "svg_tag"));
            assertTrue(box.find());
            float[] bounds = {Float.parseFloat(box.group(1)), Float.parseFloat(box.group(2)), 0, 0};
            bounds[2] = bounds[0] + Float.parseFloat(box.group(3));
            bounds[3] = bounds[1] + Float.parseFloat(box.group(4));
            ((android.widget.ImageView) page.getChildAt(0)).getImageMatrix().mapPoints(bounds);
            int signed = 0;
            for (int x = (int) bounds[0] + 1; x < Math.min(bounds[2], drawn.getWidth()) - 1; x++) {
                for (int y = (int) bounds[1] + 1; y < bounds[3] - 1; y++) {
                    signed += drawn.getPixel(x, y) != PAGE_COLOR ? 1 : 0;
                }
            }
            assertTrue(signed > 0);
        }
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aFileOfTheConversationIsSentForSignature() throws Exception {
        Activity chat = openFilesTab();
        addFromDevice(chat, "plan.png");
        click(chat, "plan.png");
        Activity pager = follow(chat);
        // The action panel's button for its secondary popup opens the menu; its first entry starts signing.
        com.belrazo.mepsdk.JobSteps.tappable(pager.findViewById(app.resources.ViewIds.recordButton)).performClick();
        settle(3);
        popupEntry("Page info");
        upload.UploadService server = (upload.UploadService) com.belrazo.binder.model.SdkManager.getSdk();
        // The signature file is on the server, made from the file, and signers are picked next.
        String board = ((com.belrazo.binder.ui.pageview.PagerActivity) pager).getIntent().getStringExtra("binderId");
        java.util.List<String> signatures = server.getUserIds(board, null, "signatures");
        // Bob joins the conversation, added by asha from another client.
        server.setUserType("bob", 0);
        apimodel.ApiRequest invite = new apimodel.ApiRequest("BOARD_INVITE");
        invite.setObjectId(board);
        invite.addParam("user_ids", java.util.Arrays.asList("user-bob"));
        assertTrue(server.requestAs("asha", invite).isSuccess());
        assertEquals(1, signatures.size());
        assertEquals("plan.png", server.getAccessToken(board, signatures.get(0), "original_file_name"));
        Activity esign = follow(pager);
        assertTrue(esign instanceof com.belrazo.binder.ui.pageview.sign.ESignActivity);
        assertTrue(((androidx.fragment.app.FragmentActivity) esign).getSupportFragmentManager().getFragments().get(0)
                instanceof app.signature.SelectSignersFragment);
        // Next waits for a signer: drawn in the toolbar, not enabled.
        android.view.View next = ((androidx.appcompat.widget.Toolbar) esign.findViewById(app.resources.ViewIds.dz)).getMenu().findItem(app.resources.ViewIds.Um).getActionView();
        assertTrue(next.isShown() && next.getWidth() > 0 && !next.isEnabled());
        // Add, twice: the member picker lists the conversation's members; asha picks herself, then bob.
        for (String member : new String[]{"asha", "bob"}) {
            click(esign, "Add");
            Activity picker = follow(esign);
            click(picker, member);
            returnTo(esign, picker);
        }
        // The signers list shows both rows; Next makes them the signature's signees and opens the file to place their fields.
        androidx.recyclerview.widget.RecyclerView signerList = esign.findViewById(app.resources.ViewIds.Yu);
        assertEquals(2, signerList.getChildCount());
        androidx.appcompat.widget.Toolbar toolbar = esign.findViewById(app.resources.ViewIds.dz);
        com.belrazo.mepsdk.JobSteps.tappable(toolbar.getMenu().findItem(app.resources.ViewIds.Um).getActionView()).performClick();
        settle(10);
        java.util.List<String> signees = server.getUserIds(board, null, "signee");
        assertEquals(2, signees.size());
        android.content.Intent signing = org.robolectric.Shadows.shadowOf(esign).getNextStartedActivity();
        assertEquals(1, signing.getIntExtra("arg_type", 0));
        Activity sign = org.robolectric.Robolectric.buildActivity(com.belrazo.binder.ui.pageview.sign.ESignActivity.class, signing).setup().get();
        settle(20);
        com.belrazo.binder.ui.page.image.ImagePageView page = find(sign.getWindow().getDecorView(),
                com.belrazo.binder.ui.page.image.ImagePageView.class, v -> v.getTag() instanceof com.belrazo.binder.model.entity.Page);
        org.junit.Assert.assertNotNull(shown(sign), page);
        // No dialog stands over the field-placing screen.
        android.app.Dialog overPlacing = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(overPlacing), overPlacing == null || !overPlacing.isShowing());
        // Asha's fields: a signature and a stamp; bob's: a signature. Each signer's row shows the bar of fields for them.
        pickSigner(sign, "asha");
        // The bar's field labels read on the signer's colour.
        double contrast = com.belrazo.mepsdk.chat3.ChatJobTest.contrastOnFill((android.widget.TextView) text(sign, "Field signature"));
        assertTrue("contrast " + contrast, contrast >= 4.5);
        placeField(sign, page, "Field signature", "signature", 12, 10);
        placeField(sign, page, "Field attachment", "stamp", 32, 10);
        pickSigner(sign, "bob");
        placeField(sign, page, "Field signature", "signature", 20, 24);
        // Each signee has the fields placed for them, on the signature's page.
        String ashaSignee = null;
        String bobSignee = null;
        for (String signee : signees) {
            if ("user-asha".equals(server.getAccessToken(board, signee, "user_id"))) {
                ashaSignee = signee;
            } else {
                bobSignee = signee;
            }
        }
        java.util.List<String> fields = server.getUserIds(board, null, "elements");
        assertEquals(3, fields.size());
        assertEquals(java.util.Arrays.asList(ashaSignee, ashaSignee, bobSignee), fields.stream()
                .map(field -> server.getAccessToken(board, field, "element_signature_signee")).collect(java.util.stream.Collectors.toList()));
        assertEquals(java.util.Arrays.asList("60", "120", "60"), fields.stream()
                .map(field -> server.getAccessToken(board, field, "svg_tag_type")).collect(java.util.stream.Collectors.toList()));
        // Asha's turn: Sign leads to the text signature screen, whose signature is drawn in the editor (MXSignActivity).
        com.belrazo.mepsdk.JobSteps.tappable(sign.findViewById(app.resources.ViewIds.secondaryActionButton)).performClick();
        settle(5);
        Activity text = follow(sign);
        com.belrazo.mepsdk.JobSteps.tappable(text.findViewById(app.resources.ViewIds.iv_signature)).performClick();
        Activity editor = follow(text);
        android.view.View pad = com.belrazo.mepsdk.JobSteps.tappable(editor.findViewById(app.resources.ViewIds.signature_pad));
        long t = android.os.SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 20, 40, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, android.view.MotionEvent.ACTION_MOVE, 20 + 25 * i, 40 + (i % 2) * 40, 0));
        }
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 240, android.view.MotionEvent.ACTION_UP, 280, 60, 0));
        tapText(editor, "Done");
        returnTo(text, editor);
        // Confirmed: the drawn signature is the signee's on the server, and the file opens for signing.
        tapText(text, "Btn confirm");
        assertTrue(new java.io.File(server.getAccessToken(board, ashaSignee, "resource_path")).isFile());
        Activity signPager = follow(text);
        com.belrazo.binder.ui.page.image.ImagePageView signPage = find(signPager.getWindow().getDecorView(),
                com.belrazo.binder.ui.page.image.ImagePageView.class, v -> v.getTag() instanceof com.belrazo.binder.model.entity.Page);
        // The signing screen stays open, with no dialog over it.
        assertFalse(signPager.isFinishing());
        android.app.Dialog over = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(over), over == null || !over.isShowing());
        // The signing header counts asha's fields left; her first field is current, the header's button moves to the next.
        android.widget.TextView left = signPager.findViewById(app.resources.ViewIds.progress_title);
        assertEquals(signPager.getResources().getQuantityString(app.resources.PluralRes.Email_Addons_2, 2, 2), left.getText().toString());
        assertEquals(fields.get(0), signPage.getSelectedElementId());
        tapHeader(signPager);
        assertEquals(fields.get(1), signPage.getSelectedElementId());
        // A tap on the signature field signs it with the drawn signature.
        tap(signPage, 12, 10);
        assertEquals("true", server.getAccessToken(board, fields.get(0), "is_signed"));
        assertFalse(signPager.isFinishing());
        assertTrue(server.getAccessToken(board, fields.get(0), "svg_tag").contains(server.getAccessToken(board, ashaSignee, "resource_path")));
        // One field left, as the header reads once its button is tapped.
        tapHeader(signPager);
        assertEquals(signPager.getResources().getQuantityString(app.resources.PluralRes.Email_Addons_2, 1, 1), left.getText().toString());
        // A tap on the stamp field opens the stamps; a new stamp, made from a picture of the device's, signs it.
        tap(signPage, 32, 10);
        Activity stamps = follow(signPager);
        newStamp(stamps, "Seal");
        returnTo(signPager, stamps);
        String seal = server.getUserIds("user-asha", null, "signature_stamps").get(0);
        assertEquals("true", server.getAccessToken(board, fields.get(1), "is_signed"));
        assertFalse(signPager.isFinishing());
        assertTrue(server.getAccessToken(board, fields.get(1), "svg_tag").contains(server.getAccessToken("user-asha", seal, "resource_path")));
        tapHeader(signPager);
        assertEquals(signPager.getResources().getQuantityString(app.resources.PluralRes.Email_Addons_2, 0, 0), left.getText().toString());
        // The page on screen shows the drawn signature and the stamp over the page, each in its field.
        assertTrue(signPage.isShown());
        assertSigned(signPage, fields.subList(0, 2), server, board);
        // Finish, confirmed, leaves the signing screen for the signed file, opened to view: asha has submitted; the signature waits for bob.
        tapText(signPager, "Finish");
        answerDialog(null);
        android.content.Intent signedFile = org.robolectric.Shadows.shadowOf(signPager).getNextStartedActivity();
        assertTrue(signedFile.getBooleanExtra("view_sign_file", false));
        assertEquals("true", server.getAccessToken(board, ashaSignee, "is_submitted"));
        assertEquals("20", server.getAccessToken(board, signatures.get(0), "status"));
        // The signed file opens in a new page view, which shows its page with asha's signature and stamp.
        Activity viewer = org.robolectric.Robolectric.buildActivity(com.belrazo.binder.ui.pageview.PagerActivity.class, signedFile).setup().get();
        settle(20);
        com.belrazo.mepsdk.chat3.ChatJobTest.png(viewer, "signed-file");
        com.belrazo.binder.ui.page.image.ImagePageView signedPage = find(viewer.getWindow().getDecorView(),
                com.belrazo.binder.ui.page.image.ImagePageView.class, v -> v.getTag() instanceof com.belrazo.binder.model.entity.Page);
        org.junit.Assert.assertNotNull(shown(viewer), signedPage);
        assertTrue(!viewer.isFinishing() && signedPage.isShown() && signedPage.getWidth() > 0 && signedPage.getHeight() > 0);
        assertSigned(signedPage, fields.subList(0, 2), server, board);
        // Bob, on his own device, signs his field and submits: the signature is completed (status 40).
        apimodel.ApiRequest bobSigns = new apimodel.ApiRequest("LOCAL_UPDATE_SIGNATURE_ELEMENT");
        bobSigns.setObjectId(board);
        bobSigns.setItemId(fields.get(2));
        bobSigns.addParam("is_signed", true);
        assertTrue(server.requestAs("bob", bobSigns).isSuccess());
        apimodel.ApiRequest bobSubmits = new apimodel.ApiRequest("SUBMIT_SIGNED_SIGNATURE_ELEMENTS");
        bobSubmits.setObjectId(board);
        bobSubmits.setItemId(signatures.get(0));
        assertTrue(server.requestAs("bob", bobSubmits).isSuccess());
        assertEquals("40", server.getAccessToken(board, signatures.get(0), "status"));
    }
}
