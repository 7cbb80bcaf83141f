/*
 * Represents a comment or file item of a binder as a chat item, reading its name, text, creation
 * time and first page from stored properties. getName falls back to the first page's name, and
 * getFirstPage keeps one Page object per first_page id. getRoster sends GET_COMMENT_ROSTER when
 * type is 1 and GET_FILE_ROSTER otherwise. Its response callback replaces or clears the cached
 * roster, while getRoster returns the roster as it stands when the request is sent.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.meetsdk.MeetParticipant2;
import com.belrazo.meetsdk.ChatItem;

import rpc.BinderService;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;

import java.util.Objects;
import java.util.UUID;

public class Comment extends EntityBase implements ChatItem {
    private Page firstPage;
    private MeetParticipant2 roster;
    /**
     * Chooses the roster request: 1 asks for a comment roster, and any other value asks for a file
     * roster.
     */
    private int type;

    public Comment(BinderService client, String id, String objectId, int type) {
        super(client, id, objectId);
        this.type = type;
    }

    public String getName() {
        // Example: with an empty name property and a first page named X, the result is X. With no
        // first page, the empty or null value read from name is returned.
        String name = super.getString("name");
        if (TextUtils.isEmpty(name)) {
            Page page = getFirstPage();
            if (page != null) {
                name = page.getName();
            }
        }

        return name;
    }

    public Page getFirstPage() {
        String pageId = super.getString("first_page");
        if (!TextUtils.isEmpty(pageId)) {
            // Rebuilds the cached Page only when the id has changed, so repeated calls with the
            // same first_page return the same object; an empty id clears the cache.
            if (firstPage == null || !Objects.equals(pageId, firstPage.getId())) {
                firstPage = new Page();
                firstPage.setId(pageId);
                firstPage.setObjectId(objectId);
            }
        } else {
            firstPage = null;
        }

        return firstPage;
    }

    public String getText() {
        // With no client the text is the empty string and no property is read.
        if (client == null) {
            return "";
        }

        return getString("text");
    }

    public MeetParticipant2 getRoster() {
        if (type == 1) {
            ApiRequest request = new ApiRequest("GET_COMMENT_ROSTER");
            request.setRequestId(UUID.randomUUID().toString());
            request.setObjectId(objectId);
            request.addParam("comment_id", id);

            client.startRequestAsync(request, new BinderService.RequestCallback() {
                @Override
                public void onError(ApiResponse accessToken, String type) {
                    if (accessToken.isSuccess()) {
                        ResponseData data = accessToken.getData();
                        String rosterId = data.getString("roster_id");
                        // On success a SessionRoster is made only when none is cached or the
                        // roster_id differs; any other status clears the roster. The cast holds
                        // because this class stores only SessionRoster objects in roster.
                        if (roster == null
                                || !Objects.equals(((SessionRoster) roster).getId(), rosterId)) {
                            roster = new SessionRoster(client, objectId, rosterId);
                        }
                    } else {
                        roster = null;
                    }
                }
            });
        } else {
            ApiRequest request = new ApiRequest("GET_FILE_ROSTER");
            request.setRequestId(UUID.randomUUID().toString());
            request.setObjectId(objectId);
            request.addParam("file_id", id);

            client.startRequestAsync(request, new BinderService.RequestCallback() {
                @Override
                public void onError(ApiResponse accessToken, String type) {
                    if (accessToken.isSuccess()) {
                        ResponseData data = accessToken.getData();
                        String rosterId = data.getString("roster_id");
                        if (roster == null
                                || !Objects.equals(((SessionRoster) roster).getId(), rosterId)) {
                            roster = new SessionRoster(client, objectId, rosterId);
                        }
                    } else {
                        roster = null;
                    }
                }
            });
        }

        // Returns the roster cached at this moment; the callback of the request just sent updates
        // it for later calls.
        return roster;
    }

    @Override
    public long getCreatedTime() {
        return super.getLong2("created_time");
    }

    public int getType() {
        return type;
    }
}
