/*
 * Runs one Robolectric test of the contact support flow. As admin, it sets the org's two support
 * addresses through server requests and gives Robolectric's package manager an app that handles
 * mailto. It then signs in and clicks from the MEP window through account settings to
 * SupportActivity's button. Each new screen is taken with JobSteps.next(), so clicks and next()
 * calls must follow the order in which screens start. The test ends by checking the intent the
 * button started, not a mail screen.
 */
package com.belrazo.mepsdk.support;

import static com.belrazo.mepsdk.JobSteps.next;
import static com.belrazo.mepsdk.JobSteps.tappable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.mepsdk.JobSteps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import apimodel.ApiRequest;
import app.resources.MepClient;
import app.resources.ViewIds;
import upload.UploadService;

/**
 * The contact support job from the start: a client of an org with a support address opens their
 * account settings, its contact support row and the support screen's button, which offers a mail
 * to the org's address to the device's mail app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class ContactSupportJobTest {

    @Test
    public void contactSupportOffersAMailToTheOrg() throws Exception {
        UploadService server = (UploadService) SdkManager.getSdk();
        JobSteps.hideClientDashboard();
        server.setUserType("asha", 120);
        ApiRequest update = new ApiRequest("UPDATE_GROUP");
        // UPDATE_GROUP needs the org's id as its object id; it is read as admin through
        // READ_ORG_BY_DOMAIN, from the reply's org_id field.
        update.setObjectId(server.requestAs("admin", new ApiRequest("READ_ORG_BY_DOMAIN")).getData().getString("org_id"));
        update.addParam("support_email", "support@org.invalid");
        update.addParam("client_support_email", "clients@org.invalid");
        // Asserting success here makes a rejected update fail at its cause, rather than later as a
        // wrong address.
        assertTrue(server.requestAs("admin", update).isSuccess());
        // The device has a mail app.
        ComponentName mail = new ComponentName("org.mail.app", "org.mail.app.Compose");
        // Robolectric's package manager lists no mail app by default, so this registers an
        // activity to handle the implicit mail intent.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(mail);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        // An activity started through an implicit intent must declare CATEGORY_DEFAULT in its
        // filter, or the intent does not resolve to it.
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        packages.addIntentFilterForActivity(mail, mailto);

        MepClient.showMepWindow(JobSteps.signIn());
        tappable(next().findViewById(ViewIds.btn_account_settings)).performClick();
        Activity settings = next();
        View row = settings.findViewById(ViewIds.contact_support_item);
        // isShown together with a nonzero height means the row is visible up its hierarchy and
        // laid out with space, not just present in the tree.
        assertTrue(row.isShown() && row.getHeight() > 0);
        tappable(row).performClick();
        Activity support = next();
        assertEquals(SupportActivity.class, support.getClass());
        View button = support.findViewById(ViewIds.btn_contact_support);
        assertTrue(button.isShown() && button.getHeight() > 0 && JobSteps.shown(support, "Contact support") != null);
        tappable(button).performClick();

        // Robolectric records started intents on the application's shadow instead of launching
        // another app, so the intent itself is checked.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto:support@org.invalid", sent.getDataString());
    }
}
