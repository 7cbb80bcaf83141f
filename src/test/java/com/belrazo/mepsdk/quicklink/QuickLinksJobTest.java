package com.belrazo.mepsdk.quicklink;

import static com.belrazo.mepsdk.JobSteps.next;
import static com.belrazo.mepsdk.JobSteps.signIn;
import static com.belrazo.mepsdk.JobSteps.tap;
import static com.belrazo.mepsdk.JobSteps.tappable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.belrazo.binder.model.SdkManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import apimodel.ApiRequest;
import app.resources.MepClient;
import app.resources.ViewIds;
import upload.UploadService;

/**
 * The quick links job from the start: the org's admin sets two quick links; the main window's
 * settings tab lists them, and each opens in the quick link browser at its address.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class QuickLinksJobTest {

    static WebView web(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = web(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void twoQuickLinksOpen() throws Exception {
        UploadService server = (UploadService) SdkManager.getSdk();
        // The org's admin hides the client dashboard, so the main window is the tabbed one, and
        // sets the internal users' quick links.
        ApiRequest update = new ApiRequest("UPDATE_GROUP");
        update.setObjectId(server.requestAs("admin", new ApiRequest("READ_ORG_BY_DOMAIN")).getData().getString("org_id"));
        update.addParam("group_caps", "{\"hide_client_dashboard\":true}");
        update.addParam("group_tags", new JSONObject().put("Quick_Links_Internal",
                "[{\"identity\":\"normal\",\"name\":\"Docs\",\"url\":\"https://docs.users.invalid/\"},"
                        + "{\"identity\":\"normal\",\"name\":\"Wiki\",\"url\":\"https://wiki.users.invalid/\"}]").toString());
        assertTrue(server.requestAs("admin", update).isSuccess());
        Activity dashboard = signIn();

        MepClient.showMepWindow(dashboard);
        Activity main = next();
        ViewPager pager = main.findViewById(ViewIds.main_view_pager);
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The settings tab lists its Contacts, Members and Archived rows, drawn and tappable.
        for (int row : new int[]{ViewIds.item_contacts, ViewIds.item_members, ViewIds.item_archived}) {
            assertTrue(main.findViewById(row).isShown() && main.findViewById(row).getHeight() > 0);
        }
        tappable(main.findViewById(ViewIds.item_members)).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        for (String[] link : new String[][]{{"Docs", "https://docs.users.invalid/"}, {"Wiki", "https://wiki.users.invalid/"}}) {
            tap(main, link[0]);
            Activity browser = next();
            assertEquals(QuickLinkBrowser.class, browser.getClass());
            assertEquals(link[1], shadowOf(web(browser.getWindow().getDecorView())).getLastLoadedUrl());
        }
    }
}
