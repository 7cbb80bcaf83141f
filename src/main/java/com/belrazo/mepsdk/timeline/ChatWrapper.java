/*
 * Wraps a UserBinder for the timeline lists and caches what those lists read from it: title, date
 * label, favorite flag, unread count, timestamp, member lists and an id index. Each cached value
 * is filled on its first read and kept for the life of the wrapper, so fresh binder data needs a
 * new wrapper. Team and client queries read a JSON document from the binder, which getExtraJson
 * parses once and shares among them. The date label is built from getTimestamp, which picks the
 * first positive time among three binder sources.
 */
package com.belrazo.mepsdk.timeline;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.DateFormatter;
import com.belrazo.mepsdk.util2.ItemStatusText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import collection.IndexedMap;
import util.ListenerSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatWrapper extends BinderItem {
    private String title;
    private String dateLabel;
    /**
     * The boxed fields use null to mean "not read yet", so a cached false or 0 is kept and not
     * fetched again.
     */
    private Boolean flag = null;
    private Integer count = null;
    private Long timestamp = null;

    private List<BoardUser> binderItems;

    private List<BoardUser> legacyItems;
    /**
     * Owned by the wrapper: setSelectedItems copies into it and getSelectedItems copies out of it,
     * so callers never hold this list.
     */
    private final List<BoardUser> selectedItems = new ArrayList<>();

    /**
     * Null until getExtraJson runs; after that it holds an empty object when the binder's JSON is
     * missing or malformed.
     */
    private JSONObject extraJson;

    /**
     * Null until loadItems builds it; it is not rebuilt afterwards, even if the board's members
     * change.
     */
    private IndexedMap<String, BoardUser> itemsById;


    ChatWrapper(@NonNull UserBinder binder) {
        super(binder);
    }

    /**
     * With ensureName true the title and date label are computed now rather than on first read.
     */
    static ChatWrapper create(@NonNull UserBinder binder, boolean ensureName) {
        ChatWrapper wrapper = new ChatWrapper(binder);
        if (ensureName) {
            wrapper.ensureTitle();
        }
        return wrapper;
    }

    /**
     * The title is filled only while null, but the date label is also recomputed when it is empty,
     * because TextUtils.isEmpty is true for both null and "".
     */
    @Override
    void ensureTitle() {
        super.ensureTitle();
        if (title == null) {
            title = ItemStatusText.getBinderStatusMessage(binder);
        }

        if (TextUtils.isEmpty(dateLabel)) {
            dateLabel = DateFormatter.formatRelative(getTimestamp(), true, true);
        }
    }

    @NonNull
    public List<BoardUser> getBinderItems() {
        // Cached on first call, so members added to the board later are not seen here; getMembers
        // reads the board on every call.
        if (binderItems == null) {
            binderItems = binder.getInnerBoard().getMembers();
        }
        return binderItems;
    }

    /**
     * Builds the id index once, then always returns a new list copy of it, never null. For
     * chat-type binders, teams are added first and the binder items (clients among them) after them,
     * so an item sharing a unique id with a team replaces it. Items that are not valid are
     * left out.
     */
    @NonNull
    public List<BoardUser> loadItems() {
        // Deleted entries are skipped both for teams and for members.
        if (itemsById == null) {
            itemsById = new IndexedMap<>();
            if (BinderUtil.isChatType(binder)) {
                for (BoardUser item : binder.getInnerBoard().getTeams()) {
                    if (!item.isDeleted()) {
                        itemsById.put(item.getUniqueId(), item);
                    }
                }
            }
            for (BoardUser item : getBinderItems()) {
                if (!item.isDeleted()) {
                    itemsById.put(item.getUniqueId(), item);
                }
            }
        }

        // A copy, so callers that edit the result cannot change the index.
        return new ArrayList<>(itemsById.values());
    }

    @Nullable
    public BoardUser getItemById(@NonNull String itemId) {
        // Called only so that itemsById exists; its returned copy is dropped. The result is null
        // for an unknown id and for any deleted entry.
        loadItems();
        return itemsById.get(itemId);
    }

    /**
     * Replaces the whole selection; passing an empty list clears it.
     */
    public void setSelectedItems(@NonNull List<BoardUser> items) {
        selectedItems.clear();
        selectedItems.addAll(items);
    }

    @NonNull
    public List<BoardUser> getSelectedItems() {
        return new ArrayList<>(selectedItems);
    }

    // Returns all the team ids the chat participants belong to
    @NonNull
    public List<String> getTeamIds() {
        JSONArray teams = getExtraJson().optJSONArray("teams");
        if (teams == null) {
            return Collections.emptyList();
        }

        // Sized for every entry, but the result can be shorter: entries that are not objects, and
        // objects whose "id" is missing or empty, are skipped. For example
        // [{"id":"a"},{"name":"x"},"s"] gives ["a"].
        List<String> ids = new ArrayList<>(teams.length());
        for (int i = 0; i < teams.length(); i++) {
            JSONObject team = teams.optJSONObject(i);
            if (team != null) {
                String id = team.optString("id");
                if (!TextUtils.isEmpty(id)) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    /**
     * The first team whose id matches wins; a matching team without a "name" gives "", while no
     * match at all gives null, so callers can tell the two apart.
     */
    @Nullable
    public String getTeamName(@NonNull String teamId) {
        JSONArray teams = getExtraJson().optJSONArray("teams");
        if (teams == null) {
            return null;
        }
        for (int i = 0; i < teams.length(); i++) {
            JSONObject team = teams.optJSONObject(i);
            if (team != null) {
                String id = team.optString("id");
                if (teamId.equals(id)) {
                    return team.optString("name", "");
                }
            }
        }
        return null;
    }

    /**
     * False both when no team matches and when the matching team has no "is_invite_by_team" value.
     */
    public boolean isInviteByTeam(@NonNull String teamId) {
        JSONArray teams = getExtraJson().optJSONArray("teams");
        if (teams == null) {
            return false;
        }
        for (int i = 0; i < teams.length(); i++) {
            JSONObject team = teams.optJSONObject(i);
            if (team != null) {
                String id = team.optString("id");
                if (teamId.equals(id)) {
                    return team.optBoolean("is_invite_by_team");
                }
            }
        }
        return false;
    }

    // Returns all the client team ids the chat participants belong to
    @NonNull
    public Map<String, Set<String>> getClientTeams() {
        JSONArray clients = getExtraJson().optJSONArray("clients");
        if (clients == null) {
            return Collections.emptyMap();
        }
        Map<String, Set<String>> map = new IndexedMap<>();
        for (int i = 0; i < clients.length(); i++) {
            JSONObject client = clients.optJSONObject(i);
            if (client != null) {
                String clientId = client.optString("id", "");
                if (!clientId.isEmpty()) {
                    final boolean isDeleted = client.optBoolean("is_deleted", false);
                    final boolean isDisabled = client.optBoolean("is_disabled", false);
                    // A deleted client is kept only when it is also disabled and the binder is a
                    // chat type. For example is_deleted true with is_disabled false is skipped;
                    // both true in a chat binder is kept with its teams.
                    if (isDeleted && !(isDisabled && BinderUtil.isChatType(binder))) {
                        continue; // skip deleted clients
                    }
                    // A client id that appears twice shares one set, so the teams of both entries
                    // are merged.
                    Set<String> teams = map.get(clientId);
                    if (teams == null) {
                        teams = new ListenerSet<>();
                        map.put(clientId, teams);
                    }
                    JSONArray clientTeams = client.optJSONArray("teams");
                    if (clientTeams != null) {
                        for (int j = 0; j < clientTeams.length(); j++) {
                            String id = clientTeams.optString(j, "");
                            if (!id.isEmpty()) {
                                teams.add(id);
                            }
                        }
                    }
                }
            }
        }
        return map;
    }

    @NonNull
    private JSONObject getExtraJson() {
        // Parsed once; a null string and a JSONException both leave an empty object, so the team
        // methods return empty results instead of throwing.
        if (extraJson == null) {
            String json = binder.getClientsAndTeams();

            if (json == null) {
                extraJson = new JSONObject();
            } else {
                try {
                    extraJson = new JSONObject(json);
                } catch (JSONException ex) {
                    extraJson = new JSONObject();
                }
            }

        }
        return extraJson;
    }
    @Nullable
    @Deprecated
    public List<BoardUser> getLegacyItems() {
        if (legacyItems == null) {
            legacyItems = binder.getInnerBoard().getUsers();
        }
        return legacyItems;
    }

    /** The chat's members, which the search row lists before its teams. */
    @NonNull
    public List<BoardUser> getMembers() {
        return binder.getInnerBoard().getMembers();
    }

    /** The chat's teams. */
    @NonNull
    public List<BoardUser> getTeams() {
        return binder.getInnerBoard().getTeams();
    }

    /** A workflow chat, shown with the flow cover and kept out by the flow filter. */
    public boolean isFlow() {
        return binder.isWorkflow();
    }

    /** The wrapped binder, under the name the timeline lists read it. */
    public UserBinder userBinder() {
        return getBinder();
    }

    /** The key the timeline lists and modes file this chat under. */
    public String getBinderId() {
        return getId();
    }

    /** The title the chat rows show. */
    public String getDisplayTitle() {
        return getTitle();
    }

    /**
     * Shares the title cache with ensureTitle, so whichever runs first fixes the value for both.
     */
    @NonNull
    final String getTitle3() {
        if (title == null) {
            title = ItemStatusText.getBinderStatusMessage(binder);
        }
        return title;
    }


    @NonNull
    final String getDateLabel() {
        if (TextUtils.isEmpty(dateLabel)) {
            dateLabel = DateFormatter.formatRelative(getTimestamp(), true, true);
        }
        return dateLabel;
    }

    /**
     * Read from the binder once; a later favorite change is not reflected by this wrapper.
     */
    final boolean getFlag() {
        if (flag == null) {
            flag = binder.isFavorite();
        }

        return flag;
    }

    /**
     * Cached on first read, like the flag, so later unread changes are not seen.
     */
    final int getCount() {
        if (count == null) {
            count = binder.getFeedUnreadCount();
        }

        return count;
    }

    final long getTimestamp() {
        // A source counts only when it is above zero. For example feed time 0 and messages time
        // 1700 give 1700. If neither is positive the updated time is cached as it is, even when it
        // is 0.
        if (timestamp == null) {
            long feedTime = binder.getLastFeedTimestamp();
            if (feedTime > 0) {
                timestamp = feedTime;// use the last feed timestamp firstly.
            } else {
                long time = binder.getInnerBoard().getMessagesTimestamp();
                if (time > 0) {
                    timestamp = time;// use the board messages timestamp then.
                } else {
                    timestamp = binder.getUpdatedTime();// use the latest updated time finally.
                }
            }
        }

        return timestamp;
    }

    @Override
    public String toString() {
        // The name part uses getTitle from BinderItem, not the getTitle3 cache.
        return "ChatWrapper[id=" + binder.getBoardId() +
                ", name=" + getTitle() +
                ", isConversation=" + binder.isConversation() + "]";
    }

}
