/*
 * Wraps one binder's stored properties, which are read by key through the EntityBase getters, and
 * turns stored ids and id lists into related model objects such as members, workflows, sessions
 * and feeds. Several readers keep the objects they build, in fields or in id-keyed maps, and
 * rebuild a wrapper only when the stored id changes. A few methods go to the server instead.
 * getTags and queryBoardUser send requests through the inherited client and collect results in
 * their callbacks, and the cover and banner methods call retrieveProperty. getReferenceFiles
 * starts an async request and hands back a list that its response handler fills. Alias getters
 * near the end delegate to the primary readers.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.model.FileTransferCallbackAdapter;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import rpc.BinderService;
import org.json.JSONObject;
import org.json.JSONException;
import app.util.CollectionUtils;

/**
 * Class for Board Entity
 */
public class BinderEntity extends EntityBase {
    /**
     * Starts at -1 so getSequence knows it has not read "sequence" yet; a stored negative value
     * leaves it unread, so the property is read again on the next call.
     */
    private long sequence = -1;
    /**
     * Set once by getCreator and kept after that, so that getter does not pick up a later change
     * to the "creator" property.
     */
    private BoardUser creator;
    /**
     * Created lazily by getReferenceFiles; each response handler points it at that call's own list
     * before appending Document2 and Page entries.
     */
    private List<EntityBase> referenceFiles;

    /**
     * Last objects built from the "user_board", "owner", "self_member", "self_board_user" and
     * "last_feed" ids; each getter reuses its object while the stored id is unchanged and builds a
     * new one when it differs.
     */
    private UserBinder userBoard;
    private BoardUser owner;
    private BoardUser selfMember;
    private BoardUser selfBoardUser;
    private BinderFeed lastFeed;

    /**
     * Holds a random UUID from the moment a cover or banner request is sent; while set it blocks a
     * repeat request, and an error response clears it.
     */
    private String coverPath;
    private String bannerPath;

    /**
     * Keyed by id, so repeated calls to getFilteredMembers and getWorkflows hand back the same
     * BoardUser and Workflow objects; entries are added here and never removed.
     */
    private Map<String, BoardUser> memberCache = new HashMap<>();
    private Map<String, Workflow> workflowCache = new HashMap<>();

    public BinderEntity() {
    }

    public BinderEntity(String id) {
        super(id);
    }

    public BinderEntity(String id, String objectId) {
        super(id, objectId);
    }

    /**
     * The arguments are swapped in Long.compare, so a sort puts the latest updated time first:
     * times 5 and 9 end up ordered 9, 5.
     */
    private static int compareByUpdatedTime(BoardUser u1, BoardUser u2) {
        return Long.compare(u2.getUpdatedTime(), u1.getUpdatedTime());
    }

    public boolean isSupported() {
        return false;
    }

    public String getOriginalSessionKey() {
        return super.getString("original_session_key");
    }

    /**
     * There are three paths. A stored "owner" id gives a cached BoardUser that is rebuilt only
     * when the id changes. Without an id, the most recently updated active user is returned and
     * not cached. With no active users either, an empty BoardUser is stored and returned.
     */
    public BoardUser getOwner() {
        String owner_id = super.getString("owner");
        if (!TextUtils.isEmpty(owner_id)) {
            if (owner == null || !Objects.equals(owner.getId(), owner_id)) {
                owner = new BoardUser();
                owner.setId(owner_id);
                owner.setObjectId(objectId);
            }
        } else {
            List<BoardUser> users = getActiveUsers();
            if (!users.isEmpty()) {
                // Because the sort is descending, users.get(0) is the user updated last; for
                // example, updated times 3, 8 and 5 return the user at 8.
                Collections.sort(users, (u1, u2) -> compareByUpdatedTime(u1, u2));
                return users.get(0);
            } else {
                owner = new BoardUser();
            }
        }
        return owner;
    }

    /**
     * The long is cast to int, so a value outside the int range wraps around.
     */
    public int getPendingDelegateFeedCount() {
        return (int) super.getLong2("pending_delegate_feed_count");
    }

    public int getPinEditorType() {
        return super.getInt("pin_editor_type");
    }

    /**
     * Builds one BoardUser per "deleted_users" id and keeps only those that report limited access;
     * repeated ids are kept.
     */
    public List<BoardUser> getDeletedSrUsers() {
        List<BoardUser> deleted_users = new ArrayList<>();

        ArrayList<String> ids = super.getStringList("deleted_users");
        if (!CollectionUtils.isEmpty(ids)) {
            for (String id : ids) {
                BoardUser user = new BoardUser(objectId, id);
                if (user.isLimitedAccess()) {
                    deleted_users.add(user);
                }
            }
        }

        return deleted_users;
    }

    public long getRevision() {
        return super.getLong2("revision");
    }

    public long getAcdSrStatus() {
        long value = getLong2("acd_sr_status");
        // Only a stored 60 is remapped, to 40; every other value is returned unchanged.
        return value == 60L ? 40L : value;
    }

    /**
     * Returns an empty list when "sessions" has no ids. Each UserBinder pairs a session id with
     * the signed-in user's id from the profile settings, not with this binder's id.
     */
    public List<UserBinder> getSessions() {
        ArrayList<String> ids = super.getStringList("sessions");
        if (CollectionUtils.isEmpty(ids)) {
            return new ArrayList<>();
        }

        String user_id = MyProfileInteractorImpl.getInstance().getSettings().getUserId();
        List<UserBinder> sessions = new ArrayList<>(ids.size());
        for (String id : ids) {
            UserBinder user_binder = new UserBinder(user_id, id);
            sessions.add(user_binder);
        }

        return sessions;
    }

    public int getSocialType() {
        return super.getInt("social_type");
    }

    /**
     * Sends a RETRIEVE_LIST request for this board's "tags" property under a fresh request id. The
     * callback appends one KeyValue per returned entry, carrying the entry's "id" and this
     * binder's object id, to the list this method returns.
     */
    public List<KeyValue> getTags() {
        List<KeyValue> tags = new ArrayList<>();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBoardId(objectId);
        request.put("property", "tags");
        client.send(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String action) {
                // Entries are added only when the response reports success and carries a "tags"
                // list; in every other case nothing is appended.
                if (response.isSuccess()) {
                    ResponseData board = response.getData();
                    if (board != null) {
                        List<ResponseData> list = board.getDataList("tags");
                        if (list != null) {
                            for (ResponseData r : list) {
                                KeyValue kv = new KeyValue();
                                kv.setId(r.getString("id"));
                                kv.setObjectId(objectId);
                                tags.add(kv);
                            }
                        }
                    }
                }
            }
        });
        return tags;
    }

    /**
     * Builds one BoardUser per "teams" id, scoped to this binder, in a new list on each call with
     * no caching.
     */
    public List<BoardUser> getTeams() {
        ArrayList<String> ids = super.getStringList("teams");
        if (CollectionUtils.isEmpty(ids)) {
            return new ArrayList<>();
        }

        List<BoardUser> teams = new ArrayList<>(ids.size());
        for (String id : ids) {
            BoardUser user = new BoardUser(objectId, id);
            teams.add(user);
        }

        return teams;
    }

    public String getCoverPath() {
        return super.getString("cover_path");
    }

    public long getArchiveAfter() {
        return super.getLong2("archive_after");
    }

    public long getUpdatedTime() {
        return super.getLong2("updated_time");
    }

    public long getTotalSize() {
        return super.getLong2("total_size");
    }

    /**
     * Unlike the other wrappers, this UserBinder takes the client's user id as its object id
     * rather than this binder's id. With no "user_board" id, a fresh empty UserBinder replaces the
     * cached one.
     */
    public UserBinder getUserBoard() {
        String user_board_id = super.getString("user_board");
        if (!TextUtils.isEmpty(user_board_id)) {
            if (userBoard == null || !Objects.equals(userBoard.getId(), user_board_id)) {
                userBoard = new UserBinder();
                userBoard.setId(user_board_id);
                userBoard.setObjectId(client.getUserId());
            }
        } else {
            userBoard = new UserBinder();
        }

        return userBoard;
    }

    /**
     * Scans the result of getTags for the "vendor_recording_type" key and returns that tag's
     * value, or "none" when no tag matches.
     */
    public String getVendorRecordingType() {
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue tag : tags) {
                if (tag != null && "vendor_recording_type".equals(tag.getKey())) {
                    return tag.getValue();
                }
            }
        }

        return "none";
    }

    /**
     * Returns an empty list when there are no ids. Otherwise workflows come back in stored id
     * order, each taken from workflowCache or created and cached the first time its id appears.
     */
    public List<Workflow> getWorkflows() {
        ArrayList<String> ids = super.getStringList("workflows");
        if (CollectionUtils.isEmpty(ids)) {
            return new ArrayList<>();
        }

        List<Workflow> workflows = new ArrayList<>(ids.size());
        for (String id : ids) {

            Workflow workflow = workflowCache.get(id);
            if (workflow == null) {
                workflow = new Workflow(objectId, id);
                workflowCache.put(id, workflow);
            }
            workflows.add(workflow);
        }

        return workflows;
    }

    /**
     * The workflow for the last id in "workflows" is returned, or null when the binder has none;
     * getWorkflow delegates here.
     */
    public Workflow getLastWorkflow() {
        List<Workflow> workflows = getWorkflows();
        if (!workflows.isEmpty()) {
            return workflows.get(workflows.size() - 1);
        }
        return null;
    }

    public String getWorkspaceId() {
        return super.getString("workspace_id");
    }

    public boolean hasBanner() {
        return super.getBoolean("has_banner");
    }

    public boolean hasCover() {
        return super.getBoolean("has_cover");
    }

    public boolean hasFile() {
        return super.getBoolean("has_file");
    }

    /**
     * Returns true only for a tag whose key is "API_host_video_on" and whose value is exactly "1";
     * a value such as "0" or "true" gives false. The other API_ tag checks below follow the same
     * rule with their own keys.
     */
    public boolean isApiHostVideoOn() {
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue tag : tags) {
                if (tag != null && "API_host_video_on".equals(tag.getKey()) && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isApiMuteParticipantsUponEntry() {
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue tag : tags) {
                if (tag != null && "API_mute_participants_upon_entry".equals(tag.getKey()) && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isApiParticipantVideoOn() {
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue tag : tags) {
                if (tag != null && "API_participant_video_on".equals(tag.getKey()) && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isAcd() {
        return super.getBoolean("is_acd");
    }

    public long getCreatedTime() {
        return super.getLong2("created_time");
    }

    public boolean isAnonymousBoard() {
        return super.getBoolean("is_anonymous_board");
    }

    public String getEntityId() {
        return super.getString("id");
    }

    public String getClientUuid() {
        return super.getString("client_uuid");
    }

    public String getDescription() {
        return super.getString("description");
    }

    /**
     * Both methods it combines read the "is_password_protected" property.
     */
    public boolean isProtected() {
        return isPasswordProtectedFlag() || isPasswordProtected();
    }

    /**
     * Does nothing while bannerPath is set, so a second call during a pending request sends
     * nothing. The UUID is created before retrieveProperty is called for "banner_path", and an
     * error response clears it so a later call can try again.
     */
    public void createBannerPath(PropertyListener l) {
        if (TextUtils.isEmpty(bannerPath)) {
            bannerPath = UUID.randomUUID().toString();
            super.retrieveProperty("banner_path", bannerPath, new FileTransferCallbackAdapter("banner_path", l) {

                @Override
                public void onError(ApiResponse error, String action) {
                    super.onError(error, action);

                    if (error.isError()) {
                        bannerPath = null;
                    }
                }
            });
        }
    }

    /**
     * Follows the same flow as createBannerPath, using "cover_path" and the coverPath field; that
     * field is separate from the stored property that getCoverPath reads.
     */
    public void createCoverPath(PropertyListener l) {
        if (TextUtils.isEmpty(coverPath)) {
            coverPath = UUID.randomUUID().toString();
            super.retrieveProperty("cover_path", coverPath, new FileTransferCallbackAdapter("cover_path", l) {

                @Override
                public void onError(ApiResponse error, String action) {
                    super.onError(error, action);

                    if (error.isError()) {
                        coverPath = null;
                    }
                }
            });
        }
    }

    public boolean isContentLibrary() {
        return super.getBoolean("is_content_library");
    }

    /**
     * Reads an int property and widens it to long.
     */
    public long getRoutingChannel() {
        return super.getInt("routing_channel");
    }

    public boolean isConversation() {
        return super.getBoolean("isconversation");
    }

    public int getAccessType() {
        return super.getInt("access_type");
    }

    public boolean isDefault() {
        return super.getBoolean("is_default");
    }

    /**
     * The long is cast to int, so a value outside the int range wraps around.
     */
    public int getAssignToMeTodoCount() {
        return (int) super.getLong2("assign_to_me_todo_count");
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    public boolean isInactive() {
        return super.getBoolean("is_inactive");
    }

    public boolean isInbox() {
        return super.getBoolean("is_inbox");
    }

    public boolean isLocal() {
        return super.getBoolean("is_local");
    }

    public boolean isApiSdkHideRecordingCtrl() {
        List<KeyValue> tags = getTags();
        if (tags != null) {
            for (KeyValue tag : tags) {
                if (tag != null && "API_sdk_hide_recording_ctrl".equals(tag.getKey()) && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isLocked() {
        return super.getBoolean("is_locked");
    }

    public boolean isOwnerDelegateEnabled() {
        return super.getBoolean("is_owner_delegate_enabled");
    }

    public boolean isPasswordProtected() {
        return super.getBoolean("is_password_protected");
    }

    public boolean isPasswordProtectedFlag() {
        return super.getBoolean("is_password_protected");
    }

    /**
     * With no "last_feed" id, a fresh empty BinderFeed replaces the cached one, so this never
     * returns null; getMessagesTimestamp relies on that.
     */
    public BinderFeed getLastFeed() {
        String last_feed = super.getString("last_feed");
        if (!TextUtils.isEmpty(last_feed)) {
            if (lastFeed == null || !Objects.equals(lastFeed.getId(), last_feed)) {
                lastFeed = new BinderFeed();
                lastFeed.setId(last_feed);
                lastFeed.setObjectId(objectId);
            }
        } else {
            lastFeed = new BinderFeed();
        }

        return lastFeed;
    }

    public boolean isPersonalRoom() {
        return super.getBoolean("is_personal_room");
    }


    public boolean isPrivate() {
        return super.getBoolean("is_private");
    }

    public boolean isRelation() {
        return super.getBoolean("is_relation");
    }

    /**
     * Each SessionRoster also receives the inherited client, unlike the other wrappers built from
     * id lists.
     */
    public List<SessionRoster> getRosters() {
        ArrayList<String> ids = super.getStringList("rosters");
        if (CollectionUtils.isEmpty(ids)) {
            return new ArrayList<>();
        }

        List<SessionRoster> rosters = new ArrayList<>(ids.size());
        for (String id : ids) {
            SessionRoster roster = new SessionRoster(client, objectId, id);
            rosters.add(roster);
        }

        return rosters;
    }

    public boolean isSr() {
        return super.getBoolean("is_sr");
    }

    public boolean isSubscription() {
        return super.getBoolean("is_subscription");
    }

    public boolean isTemp() {
        return super.getBoolean("istemp");
    }

    /**
     * Decided by the "access_" prefix on the object id, not by a stored property.
     */
    public boolean isAccessBinder() {
        if (getObjectId().startsWith("access_")) {
            return true;
        }
        return false;
    }

    public boolean isTransaction() {
        return super.getBoolean("is_transaction");
    }

    /**
     * Both type checks and getBinderType read the same "type" property, and the values 100 and 200
     * are compared as they stand.
     */
    public boolean isTypeUser() {
        return super.getInt("type") == 100;
    }

    public boolean isTypeSystem() {
        return super.getInt("type") == 200;
    }


    public String getPassword() {
        return super.getString("password");
    }

    public String getInviteCode() {
        return super.getString("invite_code");
    }

    public String getEmailAddress() {
        return super.getString("email_address");
    }

    public long getInactiveTime() {
        return super.getLong2("inactive_time");
    }

    public String getName() {
        return super.getString("name");
    }

    /**
     * Starts from the removed users with repeated ids dropped and keeps only those whose
     * isDisabled is true; the others are taken out of the returned list.
     */
    public List<BoardUser> getVisibleUsers() {
        List<BoardUser> members = getDistinctRemovedUsers();
        for (Iterator<BoardUser> iterator = members.iterator(); iterator.hasNext(); ) {
            BoardUser user = iterator.next();
            if (!user.isDisabled()) {
                iterator.remove();
            }
        }
        return members;
    }

    /**
     * Starts from all removed users, repeats included, and keeps only those that report limited
     * access; getOwner sorts this list when no owner id is stored.
     */
    public List<BoardUser> getActiveUsers() {
        List<BoardUser> removed_users = getRemovedUsers(false);
        for (Iterator<BoardUser> iterator = removed_users.iterator(); iterator.hasNext(); ) {
            BoardUser user = iterator.next();
            if (!user.isLimitedAccess()) {
                iterator.remove();
            }
        }
        return removed_users;
    }

    /**
     * getMembers, getUsers and getAllMembers each pass false, so none of them leaves out users of
     * type 100.
     */
    public List<BoardUser> getMembers() {
        return getFilteredMembers(false);
    }

    /**
     * Every user of the binder, as getMembers.
     */
    public List<BoardUser> getUsers() {
        return getFilteredMembers(false);
    }

    public List<BoardUser> getAllMembers() {
        return getFilteredMembers(false);
    }

    /**
     * Returns an empty list when "users" has no ids. When filtered is true, users whose type value
     * is 100 are left out of the result but are still cached.
     */
    public List<BoardUser> getFilteredMembers(boolean filtered) {
        ArrayList<String> ids = super.getStringList("users");
        if (CollectionUtils.isEmpty(ids)) {
            return new ArrayList<>();
        }

        List<BoardUser> users = new ArrayList<>(ids.size());
        for (String id : ids) {
            BoardUser user = memberCache.get(id);
            if (user == null) {
                user = new BoardUser(objectId, id);
                memberCache.put(id, user);
            }
            if (filtered && user.getUserTypeValue() == 100) {
                continue;
            }
            users.add(user);
        }

        return users;
    }

    /**
     * The long is cast to int; isGroupChat compares this count.
     */
    public int getMembersCount() {
        return (int) super.getLong2("members_count");
    }

    /**
     * Returns null, and drops the cached object, when "self_board_user" is empty; otherwise it
     * reuses the object while the id is unchanged.
     */
    public BoardUser getSelfBoardUser() {
        String self_board_user = super.getString("self_board_user");
        if (!TextUtils.isEmpty(self_board_user)) {
            if (selfBoardUser == null || !Objects.equals(selfBoardUser.getId(), self_board_user)) {
                selfBoardUser = new BoardUser();
                selfBoardUser.setId(self_board_user);
                selfBoardUser.setObjectId(objectId);
            }
        } else {
            selfBoardUser = null;
        }

        return selfBoardUser;
    }

    /**
     * Uses the same caching as getSelfBoardUser, keyed on "self_member"; getRole and the aliases
     * getMyMember, getCurrentMember and getMyself all pass its null through to their callers.
     */
    public BoardUser getSelfMember() {
        String self_member = super.getString("self_member");
        if (!TextUtils.isEmpty(self_member)) {
            if (selfMember == null || !Objects.equals(selfMember.getId(), self_member)) {
                selfMember = new BoardUser();
                selfMember.setId(self_member);
                selfMember.setObjectId(objectId);
            }
        } else {
            selfMember = null;
        }

        return selfMember;
    }

    public List<BoardUser> getDistinctRemovedUsers() {
        return getRemovedUsers(true);
    }

    /**
     * Users from "deleted_users" that are no longer members, newest first;
     * repeated ids are skipped when {@code duplicated} is true.
     */
    private List<BoardUser> getRemovedUsers(boolean duplicated) {
        List<BoardUser> removed_users = new ArrayList<>();

        ArrayList<String> ids = super.getStringList("deleted_users");
        if (!CollectionUtils.isEmpty(ids)) {
            // Current members are loaded first so that any id still listed in "users" is left out;
            // the check uses contains and therefore BoardUser equality.
            List<BoardUser> active_members = getMembers();
            // Reversing the stored order puts later entries first. For example, ids a, b, c, b
            // with no current members become b, c, b, a; with duplicated true the result is b, c,
            // a, provided equal ids compare as equal users.
            Collections.reverse(ids);
            for (String id : ids) {
                BoardUser user = new BoardUser(objectId, id);
                if (!active_members.contains(user)) {
                    if (!removed_users.contains(user) || !duplicated) {
                        removed_users.add(user);
                    }
                }
            }
        }

        return removed_users;
    }

    /**
     * Appends one BoardUser built from the response's "item_id" only when the response succeeded,
     * carries data and has a non-empty item id; otherwise the list is left unchanged.
     */
    private void addItemUser(List list, ApiResponse response, String action) {

        if (!response.isSuccess()) {
            return;
        }

        ResponseData data = response.getData();
        if (data == null) {
            return;
        }

        String item_id = data.getString("item_id");
        if (TextUtils.isEmpty(item_id)) {
            return;
        }

        list.add(new BoardUser(objectId, item_id));
    }

    /**
     * Returns null for an empty userId. Otherwise it reads the list right after send returns, so a
     * user is returned only if the QUERY_BOARD_USER callback has added one by then.
     */
    public BoardUser queryBoardUser(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return null;
        }

        BoardUser user = null;
        List list = new ArrayList(1);
        ApiRequest request = new ApiRequest("QUERY_BOARD_USER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBoardId(objectId);
        request.put("user_id", userId);
        client.send(request, (response, action) -> addItemUser(list, response, action));
        if (!list.isEmpty()) {
            user = (BoardUser) list.get(0);
        }

        return user;
    }

    /**
     * Maps "FILE" to a Document2 and "PAGE" to a Page, both scoped to this binder; entries of any
     * other type are dropped.
     */
    private void addReferenceFile(String type, String eid) {
        if ("FILE".equals(type)) {
            Document2 doc = new Document2();
            doc.setId(eid);
            doc.setObjectId(objectId);
            referenceFiles.add(doc);
        } else if ("PAGE".equals(type)) {
            Page page = new Page();
            page.setId(eid);
            page.setObjectId(objectId);
            referenceFiles.add(page);
        }
    }

    /**
     * Acts only on SUCCESS status with a "reference_files" list. The type argument is overwritten
     * by each entry's own "type", so only the per-entry value decides which class is built.
     */
    private void onReferenceFilesLoaded(ApiResponse resp, String type) {
        if (resp.getStatus() == ApiResponse.Status.SUCCESS) {
            ResponseData data = resp.getData();
            if (data != null) {
                List<ResponseData> list = data.getList("reference_files");
                if (list != null) {
                    for (ResponseData elem : list) {
                        String eid = elem.getString("id");
                        type = elem.getString("type");
                        addReferenceFile(type, eid);
                    }
                }
            }
        }
    }

    /**
     * Returns null while "creator" is empty and checks it again on each call until an id appears.
     */
    public final BoardUser getCreator() {
        if (creator == null) {
            String creatorId = super.getString("creator");
            if (!TextUtils.isEmpty(creatorId)) {
                creator = new BoardUser(objectId, creatorId);
            }
        }

        return creator;
    }

    /**
     * Returns null when "custom_data" is empty. Otherwise it parses the string as JSON and reads
     * "step", so {"step": 3} gives 3; malformed JSON or a missing "step" raises a JSONException,
     * which is rethrown as a RuntimeException.
     */
    public final Long getCustomStep() {
        Long step = null;

        String data = getString("custom_data");
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject obj = new JSONObject(data);
                step = obj.getLong("step");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        return step;
    }

    public List<EntityBase> getReferenceFiles() {
        if (referenceFiles == null) {
            referenceFiles = new ArrayList<>();
        }

        // Each call gets a list of its own, which only its own response handler fills.
        List<EntityBase> files = new ArrayList<>();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(objectId);
        req.setItemId(id);
        req.addParam("property", "reference_files");
        // The handler runs under the entity's lock and points referenceFiles at this call's list
        // before loading, so addReferenceFile appends into the same list this method returned.
        client.startRequestAsync(req, (resp, type) -> {
            synchronized (this) {
                referenceFiles = files;
                onReferenceFilesLoaded(resp, type);
            }
        });
        return files;
    }

    public final long getSequence() {
        if (sequence < 0) {
            sequence = getLong2("sequence");
        }

        return sequence;
    }

    public final int getBinderType() {
        return getInt("type");
    }

    public boolean isOriginalFileDeleted() {
        return super.getBoolean("is_original_file_deleted");
    }

    /*
     * The same reads under the names most callers use.
     */

    public UserBinder getUserBinder() {
        return getUserBoard();
    }

    public Workflow getWorkflow() {
        return getLastWorkflow();
    }

    public int getMemberCount() {
        return getMembersCount();
    }

    public String getBoardId() {
        return getObjectId();
    }

    public String getBinderId() {
        return getObjectId();
    }

    public boolean isLocalOnly() {
        return isLocal();
    }

    public String getTitle() {
        return getName();
    }

    public BoardUser getMyMember() {
        return getSelfMember();
    }

    public BoardUser getCurrentMember() {
        return getSelfMember();
    }

    public BoardUser getMyself() {
        return getSelfMember();
    }

    public void setBinderId(String binderId) {
        setObjectId(binderId);
    }

    public void setBoardId(String boardId) {
        setObjectId(boardId);
    }

    /*
     * Binder kinds and peer state that callers test on the entity.
     */
    public boolean isSharedChannel() {
        return super.getBoolean("is_shared_channel");
    }

    public boolean isSupportChat() {
        return super.getBoolean("is_support_chat");
    }

    public boolean isChannel() {
        return super.getBoolean("is_channel");
    }

    public boolean isMeet() {
        return super.getBoolean("is_meet");
    }

    public boolean isNote() {
        return super.getBoolean("is_note");
    }

    public boolean isFlowTemplate() {
        return super.getBoolean("is_flow_template");
    }

    /**
     * Returns true when "workflows" lists any id; the check also fills workflowCache along the
     * way.
     */
    public boolean isWorkflow() {
        return !getWorkflows().isEmpty();
    }

    public boolean isWorkspace() {
        return !TextUtils.isEmpty(getWorkspaceId());
    }

    /**
     * Requires both the conversation flag and more than two members: a count of 2 gives false, and
     * 3 gives true.
     */
    public boolean isGroupChat() {
        return isConversation() && getMembersCount() > 2;
    }

    /**
     * The owner comes from getOwner, so with no stored owner id this checks the most recently
     * updated active user.
     */
    public boolean isSelfOwned() {
        BoardUser owner = getOwner();
        return owner != null && owner.isMyself();
    }

    public long getChannelId() {
        return super.getLong2("channel_id");
    }

    public boolean isPeerChanged() {
        return super.getBoolean("is_peer_changed");
    }

    public long getPeerChangeTime() {
        return super.getLong2("peer_change_time");
    }

    public String getUserBoardId() {
        return super.getString("user_board");
    }

    public BinderEntity getEntity() {
        return this;
    }

    public boolean isTeamChat() {
        return super.getBoolean("is_team_chat");
    }

    public boolean hasAccessPrefix() {
        return super.getBoolean("has_access_prefix");
    }

    /**
     * Members invited to the binder who have not joined it yet.
     */
    public List<BoardUser> getInvitedMembers() {
        List<BoardUser> invited = new ArrayList<>();
        for (BoardUser user : getMembers()) {
            if (!user.isJoined()) {
                invited.add(user);
            }
        }
        return invited;
    }

    public boolean canAnyoneInvite() {
        return super.getBoolean("is_anyone_can_invite");
    }

    public int getPendingInviteCount() {
        return super.getInt("pending_invite_count");
    }

    /**
     * Any non-zero "social_type" counts as social.
     */
    public boolean isSocialBinder() {
        return getSocialType() != 0;
    }

    public boolean isClientBinder() {
        return super.getBoolean("is_client_binder");
    }

    public boolean isClosed() {
        return super.getBoolean("is_closed");
    }

    public boolean isPendingAccept() {
        return super.getBoolean("is_pending_accept");
    }

    public boolean isDeclined() {
        return super.getBoolean("is_declined");
    }

    public String getInviter() {
        return super.getString("inviter");
    }

    /** The signed-in user's role in this binder (its own member's role), 0 without one. */
    public int getRole() {
        BoardUser self = getSelfMember();
        return self != null ? self.getRole() : 0;
    }

    /**
     * The time of the board's latest message, 0 when it has none.
     */
    public long getMessagesTimestamp() {
        return getLastFeed().getCreatedTime();
    }

    public boolean isExternal() {
        return super.getBoolean("is_external");
    }
}
