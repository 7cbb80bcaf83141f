package app.files;

import static app.files.FilesJobTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w480dp-h1800dp")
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
        click(stamps, "Add stamp");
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
        click(crop, "DONE");
        for (int i = 0; i < 50 && org.robolectric.Shadows.shadowOf(crop).getResultIntent() == null; i++) {
            settle(1);
        }
        returnTo(stamps, crop);
        for (int i = 0; i < 50 && text(stamps, "Btn add") == null; i++) {
            settle(1);
        }
        ((android.widget.EditText) stamps.findViewById(app.resources.ViewIds.etStampName)).setText(name);
        click(stamps, "Btn add");
        click(stamps, name);
        click(stamps, "Apply");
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

    /** Fields made as SignBaseFragment saves them: the page elements, then the signee's elements. */
    static void placeFields(String board, String signatureId, String pageId, String signeeId) throws InterruptedException {
        com.belrazo.binder.model.entity.SignatureFile file = new com.belrazo.binder.model.entity.SignatureFile();
        file.setObjectId(board);
        file.setId(signatureId);
        java.util.List<com.belrazo.binder.model.entity.PageElementData> fields = new java.util.ArrayList<>();
        int[] types = {60, 120};
        for (int i = 0; i < types.length; i++) {
            com.belrazo.binder.model.entity.PageElementData field = new com.belrazo.binder.model.entity.PageElementData();
            field.setPageId(pageId);
            field.setType(types[i]);
            field.setClientUuid("field-" + i);
            field.setSvgTag("<image x=\"" + (5 + 20 * i) + "\" y=\"5\" width=\"15\" height=\"10\"/>");
            fields.add(field);
        }
        com.belrazo.binder.model.interactor.SignatureInteractorImpl interactor = new com.belrazo.binder.model.interactor.SignatureInteractorImpl();
        interactor.updatePageElements(file, fields, null, null, new com.belrazo.binder.model.interactor.Callback<java.util.List<com.belrazo.binder.model.entity.PageElementData>>() {
            @Override
            public void onCompleted(java.util.List<com.belrazo.binder.model.entity.PageElementData> made) {
                com.belrazo.binder.model.entity.SigneeElements mine = new com.belrazo.binder.model.entity.SigneeElements();
                mine.setSigneeId(signeeId);
                mine.setUserId("user-asha");
                mine.setElements(made.stream().map(com.belrazo.binder.model.entity.PageElementData::getElementId).collect(java.util.stream.Collectors.toList()));
                interactor.updateSigneeElements(file, null, java.util.Collections.singletonList(mine), null, null);
            }
        });
        settle(5);
    }

    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void aFileOfTheConversationIsSentForSignature() throws Exception {
        Activity chat = openFilesTab();
        addFromDevice(chat, "plan.png");
        click(chat, "plan.png");
        Activity pager = follow(chat);
        // The action panel's button for its secondary popup opens the menu; its first entry starts signing.
        pager.findViewById(app.resources.ViewIds.recordButton).performClick();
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
        // The signers list shows both rows.
        androidx.recyclerview.widget.RecyclerView signerList = esign.findViewById(app.resources.ViewIds.Yu);
        assertEquals(2, signerList.getChildCount());
        assertTrue(signerList.getChildAt(0).getHeight() > 0 && signerList.getChildAt(1).getHeight() > 0);
        // Bob's row swiped left is removed: asha signs alone.
        android.view.View bobsRow = signerList.getChildAt(1);
        float rowY = bobsRow.getY() + bobsRow.getHeight() / 2f;
        long s = android.os.SystemClock.uptimeMillis();
        signerList.dispatchTouchEvent(android.view.MotionEvent.obtain(s, s, android.view.MotionEvent.ACTION_DOWN, signerList.getWidth() - 10, rowY, 0));
        for (int i = 1; i <= 10; i++) {
            signerList.dispatchTouchEvent(android.view.MotionEvent.obtain(s, s + 20 * i, android.view.MotionEvent.ACTION_MOVE, signerList.getWidth() - 10 - i * signerList.getWidth() / 11f, rowY, 0));
        }
        signerList.dispatchTouchEvent(android.view.MotionEvent.obtain(s, s + 220, android.view.MotionEvent.ACTION_UP, 10, rowY, 0));
        for (int i = 0; i < 10 && signerList.getChildCount() > 1; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        }
        assertEquals(1, signerList.getChildCount());
        // Next: the signer is the signature's signee on the server, and the signing screen starts.
        androidx.appcompat.widget.Toolbar toolbar = esign.findViewById(app.resources.ViewIds.dz);
        toolbar.getMenu().findItem(app.resources.ViewIds.Um).getActionView().performClick();
        settle(10);
        java.util.List<String> signees = server.getUserIds(board, null, "signee");
        assertEquals(1, signees.size());
        assertEquals(signatures.get(0), server.getAccessToken(board, signees.get(0), "parent"));
        assertEquals("user-asha", server.getAccessToken(board, signees.get(0), "user_id"));
        android.content.Intent signing = org.robolectric.Shadows.shadowOf(esign).getNextStartedActivity();
        assertEquals(com.belrazo.binder.ui.pageview.sign.ESignActivity.class.getName(), signing.getComponent().getClassName());
        assertEquals(1, signing.getIntExtra("arg_type", 0));
        // The signing screen shows the signature's own page, kept on the server under the signature.
        Activity sign = org.robolectric.Robolectric.buildActivity(com.belrazo.binder.ui.pageview.sign.ESignActivity.class, signing).setup().get();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        settle(10);
        com.belrazo.binder.ui.page.image.ImagePageView page = find(sign.getWindow().getDecorView(),
                com.belrazo.binder.ui.page.image.ImagePageView.class, v -> v.getTag() instanceof com.belrazo.binder.model.entity.Page);
        org.junit.Assert.assertNotNull(shown(sign), page);
        assertEquals(signatures.get(0), server.getAccessToken(board, ((com.belrazo.binder.model.entity.Page) page.getTag()).getId(), "file"));
        // The preparer places a signature field and a stamp field on the page for asha, as the signing screen saves fields.
        placeFields(board, signatures.get(0), ((com.belrazo.binder.model.entity.Page) page.getTag()).getId(), signees.get(0));
        // The signer's sign button: the text signature screen, whose signature is drawn in the editor (MXSignActivity).
        sign.findViewById(app.resources.ViewIds.secondaryActionButton).performClick();
        settle(5);
        Activity text = follow(sign);
        text.findViewById(app.resources.ViewIds.iv_signature).performClick();
        Activity editor = follow(text);
        android.view.View pad = editor.findViewById(app.resources.ViewIds.signature_pad);
        long t = android.os.SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 20, 40, 0));
        for (int i = 1; i <= 10; i++) {
            pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 20 * i, android.view.MotionEvent.ACTION_MOVE, 20 + 30 * i, 40 + (i % 2) * 40, 0));
        }
        pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 240, android.view.MotionEvent.ACTION_UP, 330, 60, 0));
        click(editor, "Done");
        returnTo(text, editor);
        // Confirmed: the drawn signature is the signee's on the server, and the file opens for signing.
        click(text, "Btn confirm");
        java.util.List<String> afterSignees = server.getUserIds(board, null, "signee");
        assertTrue(new java.io.File(server.getAccessToken(board, afterSignees.get(0), "resource_path")).isFile());
        Activity signPager = follow(text);
        com.belrazo.binder.ui.page.image.ImagePageView signPage = find(signPager.getWindow().getDecorView(),
                com.belrazo.binder.ui.page.image.ImagePageView.class, v -> v.getTag() instanceof com.belrazo.binder.model.entity.Page);
        // A tap on the signature field signs it with the drawn signature.
        tap(signPage, 12, 10);
        java.util.List<String> fields = server.getUserIds(board, null, "elements");
        assertEquals("true", server.getAccessToken(board, fields.get(0), "is_signed"));
        assertTrue(server.getAccessToken(board, fields.get(0), "svg_tag").contains(server.getAccessToken(board, afterSignees.get(0), "resource_path")));
        // A tap on the stamp field opens the stamps.
        tap(signPage, 32, 10);
        Activity stamps = follow(signPager);
        // A new stamp, made from a picture of the device's, signs the stamp field.
        newStamp(stamps, "Seal");
        returnTo(signPager, stamps);
        String seal = server.getUserIds("user-asha", null, "signature_stamps").get(0);
        assertEquals("true", server.getAccessToken(board, fields.get(1), "is_signed"));
        assertTrue(server.getAccessToken(board, fields.get(1), "svg_tag").contains(server.getAccessToken("user-asha", seal, "resource_path")));
        // Finish, confirmed: the signee has submitted and the signature is completed (status 40) on the server.
        org.robolectric.Shadows.shadowOf(signPager).clickMenuItem(app.resources.ViewIds.menu_sign);
        settle(5);
        answerDialog(null);
        assertEquals("true", server.getAccessToken(board, afterSignees.get(0), "is_submitted"));
        assertEquals("40", server.getAccessToken(board, signatures.get(0), "status"));
        // The page shows the drawn signature and the stamp over the page, each in its field.
        android.graphics.Bitmap drawn = android.graphics.Bitmap.createBitmap(signPage.getWidth(), signPage.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        signPage.draw(new android.graphics.Canvas(drawn));
        for (float[] field : new float[][]{{5, 5, 20, 15}, {25, 5, 40, 15}}) {
            ((android.widget.ImageView) signPage.getChildAt(0)).getImageMatrix().mapPoints(field);
            int signed = 0;
            for (int x = (int) field[0]; x < field[2]; x++) {
                for (int y = (int) field[1]; y < field[3]; y++) {
                    signed += drawn.getPixel(x, y) != PAGE_COLOR ? 1 : 0;
                }
            }
            assertTrue(signed > 0);
        }
    }
}
