/*
 * A UserBinder variant for an organization's public board. It takes ownership from the
 * is_board_owner property and reports itself as an org public board. markAsRead sends
 * UPDATE_ORG_PUBLIC_BOARD for the current user and this binder, and onUpdateResult turns the
 * response into the callback.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.interactor.Callback;

import apimodel.ApiRequest;
import apimodel.ApiResponse;

import java.util.UUID;

public class OrgPublicBinder extends UserBinder {

    public OrgPublicBinder(String binderId,
                           String userBinderId) {
        super(binderId, userBinderId);
    }

    /**
     * SUCCESS calls onSuccess(null); any other status goes to onError3 with the response's code
     * and message. A null callback is allowed and simply gets nothing.
     */
    private static void onUpdateResult(final Callback<Void> callback,
                                       final ApiResponse response,
                                       final String requestId) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onSuccess(null);
            }
        } else {
            if (callback != null) {
                callback.onError3(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Copies only the object id and the id; other state of src is not carried over.
     */
    public static OrgPublicBinder fromUserBinder(UserBinder src) {
        return new OrgPublicBinder(src.getObjectId(), src.getId());
    }

    @Override
    public boolean isOwner() {
        return getBoolean("is_board_owner");
    }

    @Override
    public void markAsRead(Callback<Void> callback) {
        ApiRequest apiRequest = new ApiRequest("UPDATE_ORG_PUBLIC_BOARD");
        apiRequest.setRequestId(UUID.randomUUID().toString());
        // The request targets the current user as the object, with this binder's id as the item.
        apiRequest.setObjectId(client.getUserId());
        apiRequest.setItemId(getId());
        apiRequest.putParam("accessed_time", 0L);
        client.sendRequest(apiRequest, (resp, requestId) -> onUpdateResult(callback, resp, requestId));
    }

    @Override
    public boolean isOrgPublicBoard() {
        return true;
    }
}
