package com.belrazo.mepsdk.addfile;

import com.belrazo.mepsdk.JobSteps;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.mepsdk.chat3.ChatJobTest;
import com.belrazo.mepsdk.docusign.DocuSignClient;
import com.belrazo.mepsdk.files.WebClipJobTest;
import com.google.android.material.tabs.TabLayout;
import com.talmelor.central.auth.OAuthActivity;
import com.talmelor.service.docusign.DSActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import apimodel.ApiRequest;
import app.resources.MepClient;
import app.resources.R;
import app.resources.ViewIds;
import integrationserver.DocuSignIntegrationServer;
import upload.UploadService;

/**
 * The envelope integration's Connect from a conversation: the Actions tab's add panel offers it,
 * the login dialog's Connect opens the OAuth screen, its sign-in page answers, the account is
 * linked and the integration's screen shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DocuSignConnectJobTest {
    private DocuSignIntegrationServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        System.clearProperty("integration.server");
    }

    @Test
    public void connectTheEnvelopeAccountFromTheAddPanel() throws Exception {
        // A fresh process: the profile singleton of an earlier test in this JVM would keep its tags.
        MyProfileInteractorImpl.getInstance().release();
        server = new DocuSignIntegrationServer(0);
        System.setProperty("integration.server", server.url());
        // The account holds a template (made at the integration's own site): a lease, signed by its tenant.
        java.io.File lease = new java.io.File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "lease.pdf");
        android.graphics.pdf.PdfDocument pdf = new android.graphics.pdf.PdfDocument();
        pdf.finishPage(pdf.startPage(new android.graphics.pdf.PdfDocument.PageInfo.Builder(60, 80, 1).create()));
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(lease)) {
            pdf.writeTo(out);
        }
        server.addTemplate("acct-auth-7", "Lease", new java.io.File[]{lease}, "Tenant");
        // The user's org (its admin's call) has the envelope integration on.
        UploadService store = (UploadService) SdkManager.getSdk();
        ApiRequest orgTags = new ApiRequest("UPDATE_GROUP");
        orgTags.setObjectId(store.requestAs("dara", new ApiRequest("GET_ORG_ID")).getData().getString("org_id"));
        orgTags.putParam("group_tags", "{\"Enable_DocuSign\":\"1\"}");
        store.requestAs("dara", orgTags);
        JobSteps.signIn("dara");
        UserBinder chat = ChatJobTest.conversation("bo@x.invalid");
        MepClient.openChat(chat.getBoardId(), 0, null);
        WebClipJobTest.settle(5);
        Activity chatActivity = ChatJobTest.next();
        JobSteps.tappable(((TabLayout) chatActivity.findViewById(ViewIds.tab_layout)).getTabAt(2).view).performClick();
        WebClipJobTest.settle(5);
        tapShown(chatActivity.getWindow().getDecorView(), "Add format: File");
        WebClipJobTest.tapEntry(chatActivity, "Approval", "Label 36");
        Dialog login = ShadowDialog.getLatestDialog();
        tapShown(login.getWindow().getDecorView(), "Connect");
        WebClipJobTest.settle(20);
        ShadowActivity.IntentForResult started = shadowOf(chatActivity).peekNextStartedActivityForResult();
        Activity oauth = ChatJobTest.next();
        assertTrue(oauth instanceof OAuthActivity);

        // The sign-in page (Robolectric's WebView runs no page) loads and answers through the
        // screen's page interface, as the outside sign-in service's page does.
        WebView page = oauth.findViewById(R.id.webView);
        shadowOf(page).getWebViewClient().onPageStarted(page, shadowOf(page).getLastLoadedUrl(), null);
        ((OAuthActivity.AuthJsInterface) shadowOf(page).getJavascriptInterface("appInterface")).postMessage(
                "{\"code\":\"RESPONSE_OK\",\"data\":{\"auth_id\":\"auth-7\",\"access_token\":\"ds-token\",\"refresh_token\":\"ds-refresh\",\"login_account\":\"dara@ds.invalid\"}}");
        assertTrue(oauth.isFinishing());
        shadowOf(chatActivity).receiveResult(started.intent, shadowOf(oauth).getResultCode(), shadowOf(oauth).getResultIntent());
        for (int i = 0; i < 50 && !DocuSignClient.INSTANCE.isLinked(); i++) {
            WebClipJobTest.settle(1);
        }
        WebClipJobTest.settle(10);

        assertTrue(DocuSignClient.INSTANCE.isLinked());
        assertEquals("auth-7", DocuSignClient.INSTANCE.getAuthId());
        Activity integration = ChatJobTest.next();
        assertTrue(integration instanceof DSActivity);
        JobSteps.tappable(((TabLayout) integration.findViewById(ViewIds.bx)).getTabAt(1).view).performClick();
        WebClipJobTest.settle(5);
        System.out.println("SHOWN " + ChatJobTest.texts(integration.getWindow().getDecorView(), new java.util.ArrayList<>()));
        assertNotNull(ChatJobTest.find(integration.getWindow().getDecorView(), "Btn disconnect"));
        assertNull(ChatJobTest.find(integration.getWindow().getDecorView(), "Ds connect button"));

        // The envelope: the account's templates, the lease, Sign; its tenant is bo, and it is sent.
        JobSteps.tappable(((TabLayout) integration.findViewById(ViewIds.bx)).getTabAt(0).view).performClick();
        WebClipJobTest.settle(10);
        // Linked: the folders offer no Connect.
        assertNull(ChatJobTest.find(integration.getWindow().getDecorView(), "Ds connect button"));
        tapShown(integration.getWindow().getDecorView(), "My templates");
        Activity templates = ChatJobTest.next();
        WebClipJobTest.settle(10);
        tapShown(templates.getWindow().getDecorView(), "Lease");
        Activity preview = ChatJobTest.next();
        WebClipJobTest.settle(10);
        tapShown(preview.getWindow().getDecorView(), "Sign");
        WebClipJobTest.settle(20);
        Activity envelope = ChatJobTest.next();
        WebClipJobTest.settle(10);
        assertNotNull(ChatJobTest.find(envelope.getWindow().getDecorView(), "Tenant"));
        tapShown(envelope.getWindow().getDecorView(), "Unknown user");
        ShadowActivity.IntentForResult pick = shadowOf(envelope).peekNextStartedActivityForResult();
        Activity members = ChatJobTest.next();
        WebClipJobTest.settle(10);
        tapShown(members.getWindow().getDecorView(), "bo@x.invalid");
        shadowOf(envelope).receiveResult(pick.intent, shadowOf(members).getResultCode(), shadowOf(members).getResultIntent());
        WebClipJobTest.settle(5);
        tapShown(envelope.getWindow().getDecorView(), "Next");
        WebClipJobTest.settle(5);
        // The envelope's details page: its title reads on the page's fill.
        android.widget.TextView title = envelope.findViewById(ViewIds.tv_action_title);
        assertTrue("contrast " + ChatJobTest.contrastOnFill(title), title.isShown() && ChatJobTest.contrastOnFill(title) >= 4.5);
        tapShown(envelope.getWindow().getDecorView(), "Next");
        WebClipJobTest.settle(5);
        tapShown(envelope.getWindow().getDecorView(), "Send");
        WebClipJobTest.settle(20);

        assertTrue(envelope.isFinishing());
        assertEquals(1, server.envelopes().size());
        com.google.gson.JsonObject kept = server.envelopes().values().iterator().next();
        assertEquals("sent", kept.get("status").getAsString());
        assertEquals("Lease", kept.get("title").getAsString());
        assertEquals("bo@x.invalid", kept.getAsJsonObject("signers").getAsJsonObject("1").get("email").getAsString());
    }

    /** Taps the view showing the text as a person would: shown, drawn at a size a finger can tap, not covered. */
    private static void tapShown(android.view.View root, String text) throws Exception {
        ChatJobTest.tap(root, text);
        WebClipJobTest.settle(5);
    }
}
