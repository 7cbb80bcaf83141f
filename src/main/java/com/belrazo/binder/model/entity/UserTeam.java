/*
 * Wraps a team entity and reads its properties through EntityBase lookups and the client's
 * property store. Several getters keep the value they read in a field, but they read again
 * whenever loaded is false, so those fields act as a cache only after setLoaded(true).
 * getGroupAvatar uses the base cache map instead when cacheEnabled is set. Two methods talk to the
 * client through ApiRequest: loadGroupAvatar sends RETRIEVE_PROPERTY and reports through a
 * listener, while getMembers2 sends RETRIEVE_LIST and fills the list it returns from its callback.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import rpc.BinderService;
import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;

import com.belrazo.binder.model.FileTransferCallbackAdapter;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class UserTeam extends EntityBase {

    /**
     * While this is false, getGroupName, getGroupId, getMembersCount and hasGroupAvatar read again
     * on every call, and getGroupAvatar asks the client each time when the cache is off.
     */
    private boolean loaded = false;
    private static final String LOG_TAG = UserTeam.class.getSimpleName();

    private String groupName = null;
    private int membersCount = 0;
    private String groupId = null;
    private String groupAvatar = null;
    private Boolean hasAvatar = null;

    /**
     * Kept from the first getType call and, unlike the other fields, never refreshed according to
     * loaded.
     */
    private Integer type = null;

    public UserTeam() {
    }

    public UserTeam(String groupName, String groupId) {
        super(groupName, groupId);
    }

    /**
     * Returns null when there is no client. With cacheEnabled, the first call stores the client's
     * group_avatar value in cache under that key and later calls return the stored value.
     * Otherwise the value is fetched again whenever loaded is false.
     */
    public String getGroupAvatar() {
        if (client == null) {
            return null;
        }
        String groupId = getGroupId();
        if (cacheEnabled) {
            if (cache.containsKey("group_avatar")) {
                return (String) cache.get("group_avatar");
            } else {
                String retObj = client.getPropertyValue(groupId, "", "group_avatar");
                cache.put("group_avatar", retObj);
                return retObj;
            }
        } else {
            if (!loaded) {
                groupAvatar = client.getPropertyValue(groupId, "", "group_avatar");
            }
            return groupAvatar;
        }
    }

    /**
     * With no client, the listener is called at once with code 500 and "invalid sdk object".
     * Otherwise one RETRIEVE_PROPERTY request for group_avatar is sent, with a
     * FileTransferCallbackAdapter built around the listener.
     */
    public void loadGroupAvatar(PropertyListener listener) {
        if (client == null) {
            if (null != listener) {
                listener.onIntProperty(null, 500, "invalid sdk object");
            }
        } else {
            String requestId = UUID.randomUUID().toString();
            ApiRequest request = new ApiRequest("RETRIEVE_PROPERTY");
            request.setRequestId(requestId);
            request.setObjectId(getGroupId());

            // set the properties in the request
            request.setParam("properties", Collections.singletonList("group_avatar"));

            // A response is asked for only when there is a listener to receive it.
            if (null != listener) {
                request.setNeedResponse(true);
            }

            // create the callback for request
            BinderService.RequestCallback callback = new FileTransferCallbackAdapter(
                    "group_avatar", listener) {
                @Override
                public void onError(ApiResponse response, String error) {
                    super.onError(response, error);
                }
            };

            // send the request
            client.sendRequest(request, callback);
        }

    }

    public String getGroupDescription() {
        return super.getString("group_description");
    }

    /**
     * Reads again whenever the kept count is 0 or the team is not loaded, so a team with no
     * members is looked up on every call. The long value is cast to int, which keeps only its low
     * 32 bits.
     */
    public int getMembersCount() {
        if (membersCount == 0 || !loaded) {
            membersCount = (int) super.getLong2("group_members_count");
        }
        return membersCount;
    }

    /**
     * Sends RETRIEVE_LIST for group_users and returns the list that the callback appends to. Each
     * entry gets the user's id and this team's group id as its object id. Entries are added only
     * for a SUCCESS status with a non-null group_users list.
     */
    public List<OrganizationInfo> getMembers2() {
        final List<OrganizationInfo> members = new ArrayList<OrganizationInfo>();
        String requestId = UUID.randomUUID().toString();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setObjectId(getGroupId());
        request.setParam("property", "group_users");
        Log.i(LOG_TAG, "getMembers(), request={}", request);
        BinderService.RequestCallback callback = new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String err) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    List<ResponseData> ulist = response.getData().getList("group_users");
                    if (null != ulist) {
                        for (ResponseData item : ulist) {
                            String id = item.getString("id");
                            OrganizationInfo user = new OrganizationInfo();
                            user.setId(id);
                            user.setObjectId(getGroupId());
                            members.add(user);
                        }
                    }
                }
            }
        };
        client.sendRequest(request, callback);
        return members;
    }

    public String getGroupName() {
        // Reads again when the name is empty or the team is not loaded, so an empty name is never
        // kept as the answer.
        if (TextUtils.isEmpty(groupName) || !loaded) {
            groupName = super.getString("group_name");
        }
        return groupName;
    }

    public long getSequence() {
        return getLong2("sequence");
    }

    public String getGroupId() {
        // Same rule as the name: an empty id or a team that is not loaded triggers a fresh read of
        // group_id.
        if (TextUtils.isEmpty(groupId) || !loaded) {
            groupId = super.getString("group_id");
        }
        return groupId;
    }

    /**
     * A team is identified by its group id.
     */
    public String getTeamId() {
        return getGroupId();
    }

    /**
     * Uses the type key when getId is empty and group_type otherwise; the first result is kept for
     * good.
     */
    public int getType() {
        if (type == null) {
            if (TextUtils.isEmpty(getId())) {
                type = getInt("type");
            } else {
                type = getInt("group_type");
            }
        }
        return type;
    }

    public boolean hasGroupAvatar() {
        if (hasAvatar == null || !loaded) {
            hasAvatar = getBoolean("group_has_avatar");
        }
        return hasAvatar;
    }

    public boolean isAcdTeam() {
        return super.getBoolean("is_acd_team");
    }

    @Override
    public boolean equals(Object obj) {
        // Two teams are equal when both their object ids and their ids match, or when their group
        // ids match; if neither holds, EntityBase.equals decides.
        if (this == obj) {
            return true;
        }
        if (null == obj || getClass() != obj.getClass()) {
            return false;
        }

        UserTeam team = (UserTeam) obj;
        if (Objects.equals(getObjectId(), team.getObjectId()) && Objects.equals(getId(), team.getId())) {
            return true;
        }
        if (Objects.equals(getGroupId(), team.getGroupId())) {
            return true;
        }
        return super.equals(obj);
    }

    /**
     * True only when getType returns 20, so it shares getType's single read.
     */
    public boolean isAcdGroupType() {
        return (getType() == 20);
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isSrTeam() {
        return super.getBoolean("is_sr_team");
    }

    /**
     * Setting true lets the getters keep values they already hold, although getMembersCount still
     * reads again while its count is 0; setting false makes them all read again.
     */
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * A sequential team: SigneeAdapter and SelectedSignerAdapter pick the sequential-team
     * texts by it.
     */
    public boolean isSequence() {
        return super.getBoolean("is_sequential");
    }

    /**
     * Returns getGroupName, so it follows the same empty-or-not-loaded rule.
     */
    public String getName() {
        return getGroupName();
    }
}
