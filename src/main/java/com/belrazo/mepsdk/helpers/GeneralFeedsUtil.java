/*
 * Turns binder feeds whose board comment carries a "general" card into Page menu items, and
 * fetches such feeds asynchronously. toFeedData unpacks one feed: it parses the comment's rich
 * text as JSON, maps the card's data array to Page objects with Gson, and stamps each page with
 * the feed's ids, time, sequence and actor name. fetchBinderFeeds and fetchAllFeeds ask the
 * notification manager for feeds, run each feed through toFeedData, and pass the concatenated
 * pages to the caller's callback. getFeedComparator exposes one shared ordering for those pages.
 */
package com.belrazo.mepsdk.helpers;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.binderlist.Page;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.util.Log;

import app.feed.CoreManager;
import app.feed.GeneralSubscriptionManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralFeedsUtil {

    /**
     * Orders pages by descending sort key, but only when both pages have a non-empty extra two
     * value. If either lacks it, or the keys match, the pair compares as equal. Example: keys 5
     * and 9, both with extras, put the 9 page first.
     */
    private static final Comparator<Page> feedOrder = new Comparator<Page>() {
        @Override
        public int compare(Page o1, Page o2) {
            if (!TextUtils.isEmpty(o1.getExtraTwo()) && !TextUtils.isEmpty(o2.getExtraTwo())) {
                if (o1.getSortKey() > o2.getSortKey())
                    return -1;
                else if (o1.getSortKey() < o2.getSortKey())
                    return 1;
            }
            return 0;
        }
    };

    /**
     * Returns the single shared comparator instance, which holds no state.
     */
    public static Comparator<Page> getFeedComparator() {
        return feedOrder;
    }

    /**
     * Returns null, not an empty list, in these cases: a null feed, a missing comment, empty rich
     * text, a card that is absent or not of type general, or a caught parse failure. An empty data
     * array yields an empty list.
     */
    public static List<Page> toFeedData(BinderFeed feed) {
        String TAG = "GeneralFeedsUtil";

        if (feed == null) {
            Log.w(TAG, "toFeedData: invalid feed!");
            return null;
        }

        Post comment = feed.getBoardComment();
        if (comment == null) {
            Log.w(TAG, "toFeedData: invalid comment!");
            return null;
        }

        String richText = comment.getRichText();
        Log.d(TAG, "toFeedData: richText={}", richText);
        if (TextUtils.isEmpty(richText)) {
            Log.w(TAG, "toFeedData: invalid rich text");
            return null;
        }

        User2 actor = feed.getActor2();

        try {
            JSONObject root = new JSONObject(richText);
            JSONObject card = root.optJSONObject("card");
            Log.d(TAG, "toFeedData: card={}", card);
            // The type must equal "general" exactly; optString gives an empty string for a missing
            // type, so such cards are skipped.
            if (null != card && "general".equals(card.optString("type"))) {
                JsonParser jsonParser = new JsonParser();
                try {
                    // The string form of the card's data value is parsed again by Gson. If the
                    // result is not an array, getAsJsonArray throws IllegalStateException, which
                    // is caught below.
                    JsonArray quick_links = jsonParser.parse(card.optString("data")).getAsJsonArray();
                    Gson gson = new Gson();

                    List<Page> menu_items = new ArrayList<>();
                    for (JsonElement item : quick_links) {
                        // Each element becomes a new Page. The feed's object id, feed id, creation
                        // time and sequence are then copied onto it, so all items from one feed
                        // share those values.
                        Page menu_item = gson.fromJson(item, Page.class);
                        menu_item.setObjectId(feed.getObjectId());
                        menu_item.setFeedId(feed.getId());
                        menu_item.setCreatedTime(feed.getCreatedTime());

                        // Anonymous actors get a null actor name. A null actor does not count as
                        // anonymous, so its name still comes from ActorNames.
                        if (actor != null && actor.isAnonymous()) {
                            menu_item.setActorName(null);
                        } else {
                            menu_item.setActorName(ActorNames.getActorNameFromFeed(feed));
                        }

                        menu_item.setSequence(feed.getSequence());
                        menu_items.add(menu_item);
                    }
                    return menu_items;
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                } catch (JsonParseException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * When the notification manager is null, neither callback method is invoked. Errors are
     * forwarded unchanged. On success, each feed is converted and the non-empty page lists are
     * appended in feed order, without sorting or de-duplication.
     */
    public static void fetchBinderFeeds(UserBinder binder, Callback<List<Page>> callback) {
        GeneralSubscriptionManager generalSubscriptionManager = CoreManager.getInstance().getNotificationManager();
        if (generalSubscriptionManager != null) {
            generalSubscriptionManager.fetchBinderFeeds(binder, new Callback<List<BinderFeed>>() {
                @Override
                public void onError3(int code, String message) {
                    if (callback != null) {
                        callback.onError3(code, message);
                    }
                }

                @Override
                public void onSuccess(List<BinderFeed> binderFeeds) {
                    List<Page> result = new ArrayList<>(3);
                    List<Page> menu_items;
                    // A null feed list produces an empty result rather than an error, and feeds
                    // that toFeedData rejects are skipped.
                    if (binderFeeds != null) {
                        for (BinderFeed feed : binderFeeds) {
                            menu_items = toFeedData(feed);
                            if (menu_items != null && !menu_items.isEmpty()) {
                                result.addAll(menu_items);
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                }
            });
        }
    }

    /**
     * Same flow as fetchBinderFeeds, but over the manager's fetchFeeds, which takes no binder.
     */
    public static void fetchAllFeeds(Callback<List<Page>> callback) {
        GeneralSubscriptionManager generalSubscriptionManager = CoreManager.getInstance().getNotificationManager();
        if (generalSubscriptionManager != null) {
            generalSubscriptionManager.fetchFeeds(new Callback<List<BinderFeed>>() {
                @Override
                public void onError3(int code, String message) {
                    if (callback != null) {
                        callback.onError3(code, message);
                    }
                }

                @Override
                public void onSuccess(List<BinderFeed> binderFeeds) {
                    List<Page> result = new ArrayList<>(3);
                    List<Page> menu_items;
                    if (binderFeeds != null) {
                        for (BinderFeed feed : binderFeeds) {
                            menu_items = toFeedData(feed);
                            if (menu_items != null && !menu_items.isEmpty()) {
                                result.addAll(menu_items);
                            }
                        }
                    }

                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                }
            });
        }
    }

}
