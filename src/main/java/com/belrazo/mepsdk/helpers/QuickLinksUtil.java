/*
 * Builds lists of WebApp quick links from two sources: a JSON setting in the user's profile, and
 * binder feeds whose board comment carries a "quicklink" card. getQuickLinks parses the profile
 * setting chosen by whether the user is a client user. It then drops links not shown on Android
 * and links whose display options miss the requested flags. toQuickLinks unpacks one feed, and the
 * two fetch methods ask the note repository for feeds, convert each one and drop hidden links
 * before calling back. getQuickLinkComparator gives a shared ordering for the results.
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
import com.belrazo.binder.model.entity.Post;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.mepsdk.binderlist.WebApp;
import com.belrazo.util.Log;

import app.feed.CoreManager;
import app.feed.SubscriptionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickLinksUtil {

    /**
     * Sorts by ascending order number first. On equal numbers, if both links have an object id,
     * the later timestamp comes first; any other tie compares as equal. Example: order numbers 2
     * and 1 put the 1 link first whatever their times.
     */
    private static final Comparator<WebApp> quickLinkOrder = new Comparator<WebApp>() {
        @Override
        public int compare(WebApp o1, WebApp o2) {
            if (o1.getOrderNumber() > o2.getOrderNumber()) return 1;
            else if (o1.getOrderNumber() < o2.getOrderNumber()) return -1;
            if (!TextUtils.isEmpty(o1.getObjectId()) && !TextUtils.isEmpty(o2.getObjectId())) {
                if (o1.getTimestamp() > o2.getTimestamp())
                    return -1;
                else if (o1.getTimestamp() < o2.getTimestamp())
                    return 1;
            }
            return 0;
        }
    };

    public static Comparator<WebApp> getQuickLinkComparator() {
        return quickLinkOrder;
    }

    /**
     * Returns an immutable empty list when the profile JSON is null, the chosen key is missing or
     * empty, or the text fails to parse. Otherwise it returns a mutable list filtered in place.
     */
    public static List<WebApp> getQuickLinks(int flags) {
        JSONObject globalLinks = MyProfileInteractorImpl.getInstance().toJson();
        // Client users read Quick_Links_Client; all other users read Quick_Links_Internal.
        String quick_link_key = MyProfileInteractorImpl.getInstance().getSettings().isClientUser() ? "Quick_Links_Client" : "Quick_Links_Internal";
        if (globalLinks != null) {
            String json_str = globalLinks.optString(quick_link_key, "");
            if (!TextUtils.isEmpty(json_str)) {
                JsonParser jsonParser = new JsonParser();
                try {
                    JsonArray quick_links = jsonParser.parse(json_str).getAsJsonArray();
                    Gson gson = new Gson();
                    List<WebApp> links = new ArrayList<>();
                    for (JsonElement item : quick_links) {
                        WebApp link = gson.fromJson(item, WebApp.class);
                        links.add(link);
                    }

                    // Platform filtering runs before flag filtering. Both remove from the same
                    // list, so the returned list holds only links that pass both.
                    removeHiddenLinks(links);
                    filterByFlags(links, flags);

                    return links;
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * Returns null in these cases: a null feed, a missing comment, empty rich text, a card that is
     * absent or not of type quicklink, or a caught parse exception.
     */
    public static List<WebApp> toQuickLinks(BinderFeed feed) {
        String TAG = "QuickLinksUtil";

        if (feed == null) {
            Log.w(TAG, "toQuickLink: invalid feed!");
            return null;
        }

        Post comment = feed.getBoardComment();
        if (comment == null) {
            Log.w(TAG, "toQuickLink: invalid comment!");
            return null;
        }

        String richText = comment.getRichText();
        Log.d(TAG, "toQuickLink: richText={}", richText);
        if (TextUtils.isEmpty(richText)) {
            Log.w(TAG, "toQuickLink: invalid rich text");
            return null;
        }

        try {
            JSONObject root = new JSONObject(richText);
            JSONObject card = root.optJSONObject("card");
            Log.d(TAG, "toQuickLink: card={}", card);
            if (null != card && "quicklink".equals(card.optString("type"))) {
                JsonParser jsonParser = new JsonParser();
                try {
                    JsonArray quick_links = jsonParser.parse(card.optString("data")).getAsJsonArray();
                    Gson gson = new Gson();

                    List<WebApp> links = new ArrayList<>();
                    for (JsonElement item : quick_links) {
                        WebApp link = gson.fromJson(item, WebApp.class);
                        // Each link from one feed gets that feed's object id, feed id and creation
                        // time, plus source 1. The comparator's tie-break reads this timestamp,
                        // and this object id is what enables that tie-break.
                        link.setObjectId(feed.getObjectId());
                        link.setFeedId(feed.getId());
                        link.setTimestamp(feed.getCreatedTime());
                        link.setSource(1);
                        links.add(link);
                    }
                    return links;
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                } catch (JsonParseException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Uses the note repository, not the notification manager; when it is null, no callback runs.
     * Links from all feeds are gathered and hidden ones removed before success is reported. No
     * flag filtering happens here.
     */
    public static void fetchBinderQuickLinks(UserBinder binder, Callback<List<WebApp>> callback) {
        SubscriptionManager generalSubscriptionManager = CoreManager.getInstance().getNoteRepository();
        if (generalSubscriptionManager != null) {
            generalSubscriptionManager.fetchFeeds(binder, new Callback<List<BinderFeed>>() {
                @Override
                public void onError3(int code, String message) {
                    if (callback != null) {
                        callback.onError3(code, message);
                    }
                }

                @Override
                public void onSuccess(List<BinderFeed> binderFeeds) {
                    List<WebApp> result = new ArrayList<>(3);
                    List<WebApp> links;
                    if (binderFeeds != null) {
                        for (BinderFeed feed : binderFeeds) {
                            links = toQuickLinks(feed);
                            if (links != null && !links.isEmpty()) {
                                result.addAll(links);
                            }
                        }
                    }
                    removeHiddenLinks(result);
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                }
            });
        }
    }

    /**
     * Same flow as fetchBinderQuickLinks, but over fetchAllFeeds, which takes no binder.
     */
    public static void fetchAllQuickLinks(Callback<List<WebApp>> callback) {
        SubscriptionManager generalSubscriptionManager = CoreManager.getInstance().getNoteRepository();
        if (generalSubscriptionManager != null) {
            generalSubscriptionManager.fetchAllFeeds(new Callback<List<BinderFeed>>() {
                @Override
                public void onError3(int code, String message) {
                    if (callback != null) {
                        callback.onError3(code, message);
                    }
                }

                @Override
                public void onSuccess(List<BinderFeed> binderFeeds) {
                    Log.d("QuickLinksUtil", "fetchSubscriptionFeeds() omCompleted, response size={}", binderFeeds.size());
                    List<WebApp> links;
                    List<WebApp> result = new ArrayList<>(3);
                    for (BinderFeed feed : binderFeeds) {
                        links = toQuickLinks(feed);
                        if (links != null && !links.isEmpty()) {
                            result.addAll(links);
                        }
                    }

                    removeHiddenLinks(result);
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                }
            });
        }
    }

    /**
     * Removes in place each link that isVisibleOnAndroid rejects, and ignores a null list. When
     * any link is hidden, the list must support removal through its iterator.
     */
    public static void removeHiddenLinks(List<WebApp> links) {
        if (links != null) {
            for (Iterator<WebApp> iter = links.iterator(); iter.hasNext();) {
                if (!isVisibleOnAndroid(iter.next())) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * Keeps a link only if its display options share at least one bit with flags. Example: flags 2
     * keeps options 3 (binary 11) and drops options 1, while flags 0 drops every non-null link.
     * Null entries stay.
     */
    private static void filterByFlags(List<WebApp> links, int flags) {
        if (links != null) {
            for (Iterator<WebApp> iter = links.iterator(); iter.hasNext();) {
                WebApp link = iter.next();
                if (link != null && (link.getDisplayOptions() & flags) == 0) {
                    iter.remove();
                }
            }
        }
    }

    /**
     * A null link, or one with a null or empty platform list, counts as visible. Otherwise the
     * list must contain the exact string android, which is case-sensitive.
     */
    public static boolean isVisibleOnAndroid(WebApp link) {
        if (link != null) {
            List<String> platforms = link.getPlatforms();
            if (platforms != null && !platforms.isEmpty()) {
                return platforms.contains("android");
            }
        }
        return true;
    }
}
