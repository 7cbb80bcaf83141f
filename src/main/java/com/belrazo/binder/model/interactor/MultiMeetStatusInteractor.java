package com.belrazo.binder.model.interactor;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.util.Log;
import rpc.BinderService;
import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Polls meet status for one account every two seconds on the main looper until unsubscribe is
 * called.
 */
public class MultiMeetStatusInteractor implements MeetStatusInteractor {
    private final static String TAG = "MultiMeetStatusInteractorImpl";

    private final String accountId;
    private MeetStatusListener statusListener;

    private BinderService client;
    private AtomicReference<String> boardId = new AtomicReference<String>(null);
    private String meetKey;

    /**
     * Polls run on the main thread. Message code 100 must match the code queued after each
     * response.
     */
    private Handler pollHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                queryMeetStatus();
            }
        }
    };

    public MultiMeetStatusInteractor(String accountId) {
        this.accountId = accountId;
        client = SdkManager.getSdk();
    }

    @Override
    public void subscribe() {
        unsubscribe();
    }

    public void queryMeetStatus() {
        // account_id and meet_key are sent only when non-empty. meetKey is read at request time,
        // so a later init affects the next poll.
        ApiRequest req = new ApiRequest("QUERY_MEET_STATUS_BY_ACCOUNT");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(accountId)) {
            req.addParam("account_id", accountId);
        }
        if (!TextUtils.isEmpty(meetKey)) {
            req.addParam("meet_key", meetKey);
        }

        // Start the asynchronous request.
        client.startRequestAsync(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse resp, String mappingId) {
                if (resp.isSuccess()) {
                    ResponseData data = resp.getData();
                    if (data != null) {
                        // Board id comes from the first response that carries a non-empty one.
                        // Later responses never overwrite it.
                        if (TextUtils.isEmpty(boardId.get())) {
                            String binderId = data.getString("board_id");
                            boardId.set(binderId);
                        }
                        String status = data.getString("meet_status");
                        int aosmStatus = data.getInt("aosm_status");
                        long rsvpUpdatedTime = data.getLong("aosm_status_updated_time");
                        Log.d(TAG, "subscribe: status={}, aosmStatus={}, rsvpUpdatedTime={}", status, aosmStatus, rsvpUpdatedTime);
                        // Unknown statuses and failed responses fire no listener call, but the
                        // next poll is still queued.
                        if ("MEET_STATUS_USER_NOT_JOINED".equals(status)) {
                            if (statusListener != null) {
                                statusListener.onUserNotJoined(aosmStatus, rsvpUpdatedTime);
                            }
                        } else if ("MEET_ENDED".equals(status)) {
                            if (statusListener != null) {
                                statusListener.onMeetEnded();
                            }
                        } else if ("MEET_STATUS_USER_DID_JOINED".equals(status)) {
                            if (statusListener != null) {
                                statusListener.onUserJoined();
                            }
                        } else if ("MEET_STATUS_USER_DID_DECLINED".equals(status)){
                            if (statusListener != null) {
                                statusListener.onUserDeclined();
                            }
                        }
                    }
                }
                // Poll again after two seconds unless unsubscribed.
                if (pollHandler != null) {
                    pollHandler.sendEmptyMessageDelayed(100, 2000);
                }
            }
        });
    }

    @Override
    public void unsubscribe() {
        Log.d(TAG, "unsubscribe: ");
        // Drops queued polls and the handler itself. With the handler gone, an in-flight response
        // no longer queues another poll, and this instance never polls again.
        if (pollHandler != null) {
            pollHandler.removeCallbacksAndMessages(null);
            pollHandler = null;
        }
    }

    @Override
    public void init(String meetKey, MeetStatusListener listener) {
        this.meetKey = meetKey;
        this.statusListener = listener;
    }
}
