/*
 * Loads and updates the signed-in user's call logs through the shared BinderService client.
 * subscribeCallLogs sends a list retrieval, and handleCallLogsResponse turns the response into
 * CallLog objects. It reuses instances cached by id, so repeated loads hand back the same objects.
 * The two updateCallLog overloads send a status change for one log; the second also carries
 * optional board and session values. Every public call first checks that a current user exists
 * and, if not, returns silently without calling the callback.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.CallLog;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import rpc.BinderService;
import util.StringUtils2;

public class UserCallLogInteractorImpl implements CallLogInteractor {
    private static final String TAG = "UserCallLogsInteractorImpl";

    /**
     * Maps a log id to its CallLog; entries are added, never removed, and all access is
     * synchronized on the map itself.
     */
    private final Map<String, CallLog> callLogCache = new HashMap<>();
    private final BinderService apiClient = SdkManager.getSdk();

    /** The signed-in user, whose call logs these are. */
    private User2 currentUser() {
        // Read anew on each call rather than kept, so checkUserValid and the request builders see
        // the current profile.
        return MyProfileInteractorImpl.getInstance().getSettings();
    }

    private void handleCallLogsResponse(ApiResponse response,
                                        Callback<List<CallLog>> callback) {
        // A null response ends here without calling the callback, so the caller gets neither
        // success nor error.
        if (null == response) {
            Log.w(TAG, "handleCallLogsResponse: no response content!");
            return;
        }

        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<CallLog> callLogs = null;

            ResponseData data = response.getData();
            // Without data, or without a call_logs list, success is reported with a null list
            // rather than an empty one.
            if (null != data) {
                List<ResponseData> respLogs = data.getList("call_logs");
                if (null != respLogs) {
                    // Parse the response message and re-map the call logs.
                    callLogs = new ArrayList<>();
                    synchronized (callLogCache) {
                        for (ResponseData respLog : respLogs) {
                            String logId = respLog.getString("id");
                            // A cache hit returns the same instance; only a new id creates a
                            // CallLog tied to the current user's id. E.g. a first load of A,B
                            // creates two; a second load of B,C reuses B and adds C, while A stays
                            // cached.
                            CallLog callLog = callLogCache.get(logId);
                            if (null == callLog) {
                                callLog = new CallLog();
                                callLog.setId(logId);

                                String userId = MyProfileInteractorImpl.getInstance().
                                        getSettings().getObjectId();
                                callLog.setObjectId(userId);
                                callLogCache.put(logId, callLog);
                            }

                            callLogs.add(callLog);
                        }
                    }
                }
            }

            if (null != callback) {
                callback.onSuccess(callLogs);
            }
        } else {
            if (null != callback) {
                callback.onError3(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    private boolean checkUserValid() {
        // False when there is no current user; callers then return before sending anything, and
        // their callback is never called.
        if (null == currentUser()) {
            Log.w(TAG, "checkUserValid: current user object is null!");
            return false;
        }

        return true;
    }

    @Override
    public void subscribeCallLogs(Callback<List<CallLog>> callback) {
        if (!checkUserValid()) {
            return;
        }

        // Asks for the call_logs property of the current user's object; every response, success or
        // not, goes to handleCallLogsResponse.
        ApiRequest apiRequest = new ApiRequest("RETRIEVE_LIST");
        apiRequest.setRequestId(UUID.randomUUID().toString());
        apiRequest.setTargetId(currentUser().getObjectId());
        apiRequest.put("property", "call_logs");
        Log.i(TAG, "subscribeCallLogs: req={}", apiRequest);
        apiClient.startRequestAsync(apiRequest, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String errMsg) {
                handleCallLogsResponse(response, callback);
            }
        });
    }

    @Override
    public void updateCallLog(CallLog log, final int newStatus,
                          final Callback<Void> callback) {
        // A null log also returns silently, without calling the callback.
        if (null == log) {
            Log.w(TAG, "updateCallLog: <log> cannot be null!");
            return;
        }

        if (!checkUserValid()) {
            return;
        }

        ApiRequest apiRequest = new ApiRequest("USER_UPDATE_CALL_LOG");
        apiRequest.setRequestId(UUID.randomUUID().toString());
        apiRequest.setEntityId(log.getId());
        apiRequest.setTargetId(currentUser().getObjectId());
        apiRequest.put("call_status", newStatus);
        // Both overloads send the same fixed client type, 10.
        apiRequest.put("call_client_type", 10);
        Log.i(TAG, "updateCallLog: req={}", apiRequest);
        apiClient.startRequestAsync(apiRequest, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String errMsg) {
                Log.i(TAG, "updateCallLog: response={}", response);
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (null != callback) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void updateCallLog(CallLog log, int callStatus, String sessionKey, String attachBoardId,
                              Callback<Void> callback) {
        if (null == log) {
            Log.w(TAG, "updateCallLog: <log> cannot be null!");
            return;
        }

        if (!checkUserValid()) {
            return;
        }

        ApiRequest apiRequest = new ApiRequest("USER_UPDATE_CALL_LOG");
        apiRequest.setRequestId(UUID.randomUUID().toString());
        apiRequest.setEntityId(log.getId());
        apiRequest.setTargetId(currentUser().getObjectId());
        apiRequest.put("call_status", callStatus);

        // Board and session values are added only when non-empty; with both empty, the request
        // matches the shorter overload's.
        if (!StringUtils2.isEmpty(attachBoardId)) {
            apiRequest.put("board_id", attachBoardId);
        }

        if (!StringUtils2.isEmpty(sessionKey)) {
            apiRequest.put("session_key", sessionKey);
        }

        apiRequest.put("call_client_type", 10);
        Log.i(TAG, "updateCallLog: req={}", apiRequest);
        apiClient.startRequestAsync(apiRequest, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String errMsg) {
                // Same status handling as the other overload: SUCCESS gives onSuccess(null), and
                // anything else passes on the server's code and message; a null callback is
                // allowed.
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (null != callback) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (null != callback) {
                        callback.onError3(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }
}
