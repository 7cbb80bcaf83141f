/*
 * Drives the envelope client singleton through a whole round trip against a local integration
 * server: linking an account from an OAuth result, creating an envelope for two signers in a new
 * conversation, sending it, and reading its recipients back. The server's URL reaches the app
 * through the integration.server system property, which is set before sign-in. Callback-style
 * client calls are polled with settle until a result array fills. Suspend calls go through await,
 * which supplies its own Continuation. The final checks compare what the client returned with what
 * the server recorded for the envelope.
 */
package com.belrazo.mepsdk.docusign;

import static com.belrazo.mepsdk.JobSteps.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;


import androidx.lifecycle.LifecycleOwnerKt;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.mepsdk.auth.AuthResult;
import com.belrazo.mepsdk.model.EnvelopeRecipients.EnvelopeItem;
import com.belrazo.mepsdk.model.EnvelopeRecipients.EnvelopeItemsResponse;
import com.belrazo.mepsdk.model.IntegrationInfo;
import com.elmerex.rmekonnect.activity.RMEKDashboardActivity;
import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import integrationserver.DocuSignIntegrationServer;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import model.ApiResponse;

/**
 * The envelope-signing integration: a signed-in user links an account (the sign-in's result as
 * the OAuth screen hands it on), sends a conversation's envelope to two signers, and reads its
 * signers back; the integration server stand-in keeps the envelope as sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class EnvelopeJobTest {
    /**
     * Created inside the test and stopped in tearDown; it stays null if the test fails before that
     * point, which is why tearDown checks it.
     */
    private DocuSignIntegrationServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // Cleared even when no server was made, so the URL cannot leak into later tests run in the
        // same JVM.
        System.clearProperty("integration.server");
    }

    /**
     * One polling round: a short sleep lets background threads post their results, then idling the
     * main looper runs whatever they posted.
     */
    private static void settle() throws InterruptedException {
        Thread.sleep(20);
        ShadowLooper.idleMainLooper();
    }

    /** Runs a suspend call and waits, idling the main looper, for what it resumes with. */
    @SuppressWarnings("unchecked")
    private static <T> T await(Function1<Continuation<? super T>, Object> call) throws InterruptedException {
        // box[0] starts as the COROUTINE_SUSPENDED marker, so it still equals that marker until
        // resumeWith stores a result.
        Object[] box = {IntrinsicsKt.getCOROUTINE_SUSPENDED()};
        Object now = call.invoke(new Continuation<T>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
                box[0] = result;
            }
        });
        // Loops only while the call suspended and nothing has resumed it yet, for at most 100
        // rounds of settle, about two seconds of sleep. If the call returned directly, now is not
        // the marker and the loop never runs.
        for (int i = 0; i < 100 && now == IntrinsicsKt.getCOROUTINE_SUSPENDED() && box[0] == now; i++) {
            settle();
        }
        // Gives the direct return value if there was one, otherwise what resumeWith stored. After
        // a timeout that is still the marker, and because the cast is unchecked, the mismatch only
        // surfaces where the caller uses the value.
        return (T) (now != IntrinsicsKt.getCOROUTINE_SUSPENDED() ? now : box[0]);
    }

    @Test
    public void linkSendAndReadBackAnEnvelope() throws Exception {
        // A fresh process: the profile singleton of an earlier test in this JVM would keep its tags.
        com.belrazo.binder.model.interactor.MyProfileInteractorImpl.getInstance().release();
        server = new DocuSignIntegrationServer(0);
        System.setProperty("integration.server", server.url());
        RMEKDashboardActivity dashboard = signIn("dara");
        // Arrays let the anonymous callback write a result. made[0] is read with no wait in
        // between, so the callback must have run before createBinder2 returned.
        Object[] made = new Object[1];
        new UserBindersInteractorImpl().createBinder2(new InviteesVO(), true, new Callback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                made[0] = binder;
            }

            @Override
            public void onError3(int code, String message) {
            }
        });
        UserBinder chat = (UserBinder) made[0];

        // Linking: what the OAuth screen hands on is saved with the account's user info.
        boolean[] linked = new boolean[1];
        // linked is set only by the success lambda. The error lambda drops its code and message,
        // so a failed link shows up only as the isLinked assertion failing.
        DocuSignClient.INSTANCE.save(LifecycleOwnerKt.getLifecycleScope(dashboard),
                new AuthResult("docusign", "auth-7", null, null, "asha-token", "asha@ds.invalid"),
                () -> { linked[0] = true; return kotlin.Unit.INSTANCE; }, (code, message) -> kotlin.Unit.INSTANCE);
        for (int i = 0; i < 50 && !linked[0]; i++) {
            settle();
        }
        assertTrue(DocuSignClient.INSTANCE.isLinked());
        IntegrationInfo credentials = new IntegrationInfo(new JSONObject(DocuSignClient.INSTANCE.getUserCredentials()));
        // The account id comes from what the server returned for the auth code passed in the
        // AuthResult, read back from the saved credentials JSON.
        assertEquals("acct-auth-7", credentials.getAccountId());

        // Slot 0 receives the success response and slot 1 the error as "code message". The poll
        // below stops on whichever is filled first, or after 50 rounds.
        Object[] created = new Object[2];
        DocuSignClient.INSTANCE.createEnvelope("asha-token", "template-1", chat.getBoardId(), 3L,
                Arrays.asList(new EnvelopeItem("1", "Bo", "bo@x.invalid", null, "c1", null, false, false, false, false, false),
                        new EnvelopeItem("2", "Cy", "cy@x.invalid", null, "c2", null, false, false, false, false, false)),
                "Lease", "Please sign", credentials,
                response -> { created[0] = response; return kotlin.Unit.INSTANCE; },
                (code, message) -> { created[1] = code + " " + message; return kotlin.Unit.INSTANCE; });
        for (int i = 0; i < 50 && created[0] == null && created[1] == null; i++) {
            settle();
        }
        // Uses the error text as the assertion message, so a failed create reports the server's
        // error; it reads "null" on a timeout.
        assertNotNull(String.valueOf(created[1]), created[0]);
        String envelopeId = ((ApiResponse) created[0]).getEnvelopeSource().getEnvelopeId();

        // The send's result is not inspected; the send is checked below through the status and
        // title the server kept.
        await(c -> DocuSignClient.INSTANCE.sendEnvelope("asha-token", credentials, envelopeId, "Lease 2027", null, c));
        EnvelopeItemsResponse signers = await(c -> DocuSignClient.INSTANCE.getRecipients("asha-token", credentials, envelopeId, c));

        // The items come back in the order they were given to createEnvelope, so index 1 is the
        // second signer.
        assertEquals(2, signers.getItems().size());
        assertEquals("Cy", signers.getItems().get(1).getName());
        // The server's envelopes map is keyed by envelope id and holds what it received for each
        // envelope.
        JsonObject kept = server.envelopes().get(envelopeId);
        assertEquals("sent", kept.get("status").getAsString());
        assertEquals("Lease 2027", kept.get("title").getAsString());
        assertEquals(chat.getBoardId(), kept.get("board_id").getAsString());
    }
}
