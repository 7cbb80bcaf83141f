/*
 * Walks the channel subscription feed under Robolectric against the in-process server. As admin,
 * it turns on channel subscriptions for the org, creates a channel with user-asha in it, and posts
 * one general card carrying five entries. The main window must list the first entry and open its
 * detail showing the author and description. The fifth feed row must open the subscriptions
 * screen. Expelling the user from the channel must then drop the channel from the user's
 * subscription list and empty the feed adapter.
 */
package com.belrazo.mepsdk.subscription;

import static com.belrazo.mepsdk.JobSteps.next;
import static com.belrazo.mepsdk.JobSteps.shown;
import static com.belrazo.mepsdk.JobSteps.signIn;
import static com.belrazo.mepsdk.JobSteps.tap;
import static com.belrazo.mepsdk.JobSteps.tappable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import app.resources.MepClient;
import app.resources.ViewIds;
import upload.UploadService;

/**
 * The subscriptions job from the start: the org's admin turns channel subscriptions on, makes a
 * channel with the user subscribed and posts five general cards to it; the main window shows them
 * under the user's feed, opens the first, and past four the last card opens the subscriptions
 * screen. The admin then unsubscribes the user, and the cards go.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SubscriptionsJobTest {

    @Test
    public void subscribedChannelsCardShownOpenedAndGoneOnUnsubscribe() throws Exception {
        UploadService server = (UploadService) SdkManager.getSdk();
        ApiRequest caps = new ApiRequest("UPDATE_GROUP");
        // The org id comes from reading the admin's org by domain; UPDATE_GROUP then sets the
        // capability on that org.
        caps.setObjectId(server.requestAs("admin", new ApiRequest("READ_ORG_BY_DOMAIN")).getData().getString("org_id"));
        caps.addParam("group_caps", "{\"enable_channel_subscription\":true}");
        assertTrue(server.requestAs("admin", caps).isSuccess());
        Activity shell = signIn();
        ApiRequest channel = new ApiRequest("CREATE_BOARD");
        channel.addParam("name", "News");
        channel.addParam("is_channel", true);
        channel.addParam("user_ids", Collections.singletonList("user-asha"));
        // The new board's id is kept for posting, for expelling the user, and for the later check
        // of the user's list.
        String channelId = server.requestAs("admin", channel).getData().getString("board_id");
        ApiRequest post = new ApiRequest("CREATE_COMMENT");
        post.setObjectId(channelId);
        // One comment holds the card; its data array has five entries, the first with a
        // description that the detail page must show.
        post.addParam("rich_text", "{\"card\":{\"type\":\"general\",\"data\":[{\"name\":\"Holiday hours\",\"description\":\"Closed Monday\"},{\"name\":\"B\"},{\"name\":\"C\"},{\"name\":\"D\"},{\"name\":\"E\"}]}}");
        assertTrue(server.requestAs("admin", post).isSuccess());

        MepClient.showMepWindow(shell);
        ShadowLooper.idleMainLooper();
        Activity main = next();
        assertEquals(DashboardActivity.class, main.getClass());
        assertNotNull(shown(main, "Holiday hours"));
        tap(main, "Holiday hours");
        Activity detail = next();
        assertEquals(GeneralFeedDetailActivity.class, detail.getClass());
        assertNotNull(shown(detail, "admin"));
        assertTrue(shadowOf((WebView) detail.findViewById(ViewIds.II)).getLastLoadDataWithBaseURL().data.contains("Closed Monday"));
        // Past four cards, the last one opens the subscriptions screen.
        RecyclerView cards = main.findViewById(ViewIds.your_feed_list);
        cards.scrollToPosition(4);
        // Idling a second lets the scroll and layout finish so that position 4, the fifth row, has
        // a view holder; before that the lookup can return null.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        tappable(cards.findViewHolderForAdapterPosition(4).itemView).performClick();
        assertEquals(SubscriptionsActivity.class, next().getClass());

        ApiRequest unsubscribe = new ApiRequest("BOARD_EXPEL_USER");
        unsubscribe.setObjectId(channelId);
        unsubscribe.addParam("user_ids", Collections.singletonList("user-asha"));
        assertTrue(server.requestAs("admin", unsubscribe).isSuccess());
        // Lets the main window process the expel before its adapter is counted.
        ShadowLooper.idleMainLooper();
        ApiRequest mine = new ApiRequest("RETRIEVE_LIST");
        mine.setObjectId("user-asha");
        mine.addParam("property", "subscription_boards");
        ApiResponse subscribed = server.requestAs("asha", mine);
        // The list data is rendered as a string and must no longer contain the channel id.
        assertTrue(subscribed.isSuccess() && !String.valueOf(subscribed.getData()).contains(channelId));
        assertEquals(0, cards.getAdapter().getItemCount());
    }
}
