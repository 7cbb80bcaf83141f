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
    @Test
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
        assertEquals(1, signatures.size());
        assertEquals("plan.png", server.getAccessToken(board, signatures.get(0), "original_file_name"));
        Activity esign = follow(pager);
        assertTrue(esign instanceof com.belrazo.binder.ui.pageview.sign.ESignActivity);
        assertTrue(((androidx.fragment.app.FragmentActivity) esign).getSupportFragmentManager().getFragments().get(0)
                instanceof app.signature.SelectSignersFragment);
        // Add: the member picker lists the conversation's members; asha picks herself.
        click(esign, "Add");
        Activity picker = follow(esign);
        click(picker, "asha");
        org.robolectric.shadows.ShadowActivity picked = org.robolectric.Shadows.shadowOf(picker);
        org.robolectric.Shadows.shadowOf(esign).receiveResult(picker.getIntent(), picked.getResultCode(), picked.getResultIntent());
        settle(5);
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
        sign.findViewById(app.resources.ViewIds.secondaryActionButton).performClick();
        settle(5);
        Activity text = follow(sign);
        // The signature is drawn in the editor (MXSignActivity) and kept.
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
        org.robolectric.shadows.ShadowActivity drawn = org.robolectric.Shadows.shadowOf(editor);
        org.robolectric.Shadows.shadowOf(text).receiveResult(editor.getIntent(), drawn.getResultCode(), drawn.getResultIntent());
        settle(5);
        // Confirmed: the drawn signature is the signee's on the server, and the file opens for signing.
        click(text, "Btn confirm");
        java.util.List<String> afterSignees = server.getUserIds(board, null, "signee");
        assertTrue(new java.io.File(server.getAccessToken(board, afterSignees.get(0), "resource_path")).isFile());
        Activity signPager = follow(text);
        // Finish, confirmed: the signee has submitted and the signature is completed (status 40) on the server.
        org.robolectric.Shadows.shadowOf(signPager).clickMenuItem(app.resources.ViewIds.menu_sign);
        settle(5);
        answerDialog(null);
        assertEquals("true", server.getAccessToken(board, afterSignees.get(0), "is_submitted"));
        assertEquals("40", server.getAccessToken(board, signatures.get(0), "status"));
    }
}
