/*
 * Records one user activity on the server. submitRequest turns an action group, an action id, a
 * client address and an optional board, sender and detail into a single POST_USER_ACTIVITY request
 * for the signed-in user. It sends the request asynchronously and reports the response status to
 * the caller's callback.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.util.Log;

import java.util.UUID;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import rpc.BinderService;

public class ActivityLogInteractor implements RequestInteractor {
    private static final String TAG = "ActivityLogInteractorImpl";

    /**
     * The shared client from SdkManager; its user id becomes the request target.
     */
    private BinderService apiClient = SdkManager.getSdk();

    @Override
    public void submitRequest(final String senderId, String actionGroupId, String actionId, String clientIp,
                              String boardId, String detail, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("POST_USER_ACTIVITY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setTargetId(apiClient.getUserId());
        req.put("action_group_id", actionGroupId);
        req.put("action_type_id", actionId);
        req.put("platform", "Android");
        req.put("client_ip", clientIp);
        if (!TextUtils.isEmpty(boardId)) {
            req.put("board_id", boardId);
        }


        if (!TextUtils.isEmpty(senderId)) {
            req.put("account_id", senderId);
        }

        if (TextUtils.equals(actionId, "TO_DO_CREATED")) {
            req.put("todo_name", detail);
        } else if (TextUtils.equals(actionId, "TRANSACTION_CREATED")) {
            // A non-numeric or null detail is logged, and the request is still sent, only without
            // transaction_sequence; e.g. "12" sends 12 and "abc" sends nothing for that field.
            try {
                req.put("transaction_sequence", Integer.valueOf(detail));
            } catch (NumberFormatException e) {
                Log.w(TAG, "", e);
            }
        } else {
            req.put("detail", detail);
        }

        Log.i(TAG, "subscribe: req={}", req);
        apiClient.startRequestAsync(req, new BinderService.RequestCallback() {
            // Every response arrives here; a SUCCESS status calls onSuccess with null, and
            // anything else passes the server's error code and message on.
            @Override
            public void onError(ApiResponse response, String errMsg) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    callback.onSuccess(null);
                } else {
                    callback.onError3(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }


    @Override
    public void cancelRequests() {
    }
}
