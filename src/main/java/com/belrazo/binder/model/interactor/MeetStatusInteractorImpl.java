/*
 * Tracks a meet's join status by sending a subscribe request keyed by meetKey and turning the
 * named events in each response into calls on a MeetStatusListener. init has to run first, because
 * subscribe reads meetKey and the response handler reads listener. subscribe stores a fresh UUID
 * as requestId, and unsubscribe uses that id to send the matching unsubscribe request and then
 * clears it. stop does the same as unsubscribe.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.util.Log;
import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import rpc.BinderService;
import util.StringUtils2;

import java.util.List;
import java.util.UUID;

public class MeetStatusInteractorImpl implements MeetStatusInteractor {
    private static final String logTag = "MeetStatusInteractorImpl";
    /**
     * Fetched once, when the object is built.
     */
    private BinderService client = SdkManager.getSdk();

    private String meetKey;

    private MeetStatusInteractor.MeetStatusListener listener;
    /**
     * Not null only between subscribe and unsubscribe; unsubscribe checks it to decide whether it
     * has anything to undo.
     */
    private String requestId;

    @Override
    public void stop() {
        unsubscribe();
    }

    /**
     * Registers the response handler with the client under the new requestId first, and only then
     * passes the request to setLoginRequest.
     */
    @Override
    public void subscribe() {
        ApiRequest req = new ApiRequest("SUBSCRIBE_MEET_JOIN_STATUS");
        requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.putParam("meet_key", this.meetKey);

        Log.i(logTag, "subscribe: req={}", req);
        client.fetchData(requestId, new BinderService.RequestFailureCallback() {
            @Override
            public void onError(ApiResponse apiResponse, String s) {
                // Responses come in through this onError method; only those with status SUCCESS
                // are read. Each item in the "event" list is matched by name, and names it does
                // not recognise are skipped.
                if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    ResponseData data = apiResponse.getData();
                    if (data != null) {
                        List<ResponseData> eventList = data.getDataList("event");
                        if (eventList != null) {
                            for (ResponseData event : eventList) {
                                String eventName = event.getString("name");
                                int rsvpStatus = event.getInt("rsvp_status");
                                Log.d(logTag, "subscribe: eventName={}, rsvpStatus={}", eventName, rsvpStatus);
                                // For the not-joined event, rsvp_status is passed along with a
                                // fixed second argument of 0. Each listener call is guarded, so a
                                // null listener drops events.
                                if ("MEET_STATUS_USER_NOT_JOINED".equals(eventName)) {
                                    if (listener != null) {
                                        listener.onUserNotJoined(rsvpStatus, 0);
                                    }
                                } else if ("MEET_ENDED".equals(eventName)) {
                                    if (listener != null) {
                                        listener.onMeetEnded();
                                    }
                                } else if ("MEET_STATUS_USER_DID_DECLINED".equals(eventName)) {
                                    if (listener != null) {
                                        listener.onUserDeclined();
                                    }
                                } else if ("MEET_STATUS_USER_DID_JOINED".equals(eventName)) {
                                    if (listener != null) {
                                        listener.onUserJoined();
                                    }
                                } else if ("MEET_RSVP_STATUS_UPDATED".equals(eventName)) {
                                    if (listener != null) {
                                        listener.onRsvpStatusUpdated(rsvpStatus);
                                    }
                                }
                            }

                        }
                    }

                }
            }

            // Failed requests are not passed to the listener.
            @Override
            public void onRequestFailed(ApiResponse apiResponse, String s) {

            }
        });

        client.setLoginRequest(req);
    }

    @Override
    public void unsubscribe() {
        // Does nothing if subscribe was never called or unsubscribe already ran. Clearing
        // requestId at the end makes a second call do nothing too.
        if (!StringUtils2.isEmpty(requestId)) {
            ApiRequest req = new ApiRequest("UNSUBSCRIBE_MEET_JOIN_STATUS");
            req.setRequestId(requestId);
            req.putParam("meet_key", this.meetKey);

            // Sent without a callback, so any reply to the unsubscribe request is ignored.
            client.startRequestAsync(req, null);
            client.setSessionToken(requestId);
            requestId = null;
        }
    }

    /**
     * Only stores the values; it sends no request. Call it before subscribe, so that the request
     * carries this meetKey.
     */
    @Override
    public void init(String meetKey, MeetStatusInteractor.MeetStatusListener listener) {
        this.meetKey = meetKey;
        this.listener = listener;
    }
}
