/*
 * Subscribes to live-session board events through a BinderService and fans each event out to
 * whichever of seven optional listener types is set. subscribeEvents sends a SUBSCRIBE_BOARD
 * request under a fresh random id, and responses for it flow into onSubscribed, which either
 * records a board state or walks an event array and switches on each event name. Listeners are
 * plain fields set by setters; a null listener makes its events drop silently. cleanup
 * unsubscribes when a subscription id is held and clears the listeners and stored state.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.util.Log;

import java.util.UUID;

import rpc.BinderService;
import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;

public class SessionEventSubscriber {
    /**
     * Log tag used by the instance and by its anonymous response handlers; set once in the static
     * block below.
     */
    private static String TAG;

    /**
     * Id of the current SUBSCRIBE_BOARD request: set by subscribeEvents, cleared by
     * unsubscribeEvents, and tested by cleanup to decide whether an unsubscribe is needed.
     */
    private String requestId;
    private BinderService client;

    private ConnectionListener connectionListener;
    private DocumentShareListener documentShareListener;
    private RecordingListener recordingListener;
    private DocumentListener documentListener;
    private SessionListener sessionListener;
    private VideoListener videoListener;
    private AudioListener audioListener;

    /**
     * Last value of a response's state key; cleared by cleanup, and checked in onRequestFailed so
     * that a null-data response raises onStateReady only while it is not MEET_STATE_UPTODATE.
     */
    private String boardState;
    /**
     * Board id put on both the subscribe and the unsubscribe request; fixed at construction.
     */
    private String binderId;

    static {
        TAG = "LiveSessionEvents";
    }

    /**
     * Gets MEET_DISCONNECTED, MEET_TIMEOUT and MEET_RECONNECTED, one method each.
     */
    public interface ConnectionListener {
        void onDisconnected();

        void onTimeout();

        void onReconnected();
    }

    /**
     * Gets page-sharing, laser-pointer and video-status events; page ids, coordinates, status and
     * timestamp come straight from the event's fields.
     */
    public interface DocumentShareListener {
        void onLaserPointCleared(String pageId);

        void onLaserPointMoved(String pageId, long laserX, long laserY);

        void onPageSharingSwitched();

        void onPageSharingStopped();

        void onVideoStatusUpdated(String pageId, int status, long timestamp);
    }

    /**
     * Gets the raw int status of MEET_RECORDING_UPDATE unchanged.
     */
    public interface RecordingListener {
        void onRecordingStatusChanged(int status);
    }

    /**
     * onPageClosed, onPageChanged, onPageOpened and onDocumentShareStopped are reached through the
     * status codes of MEET_DS_STATUS_UPDATED, and onPageClosed also with null from
     * MEET_PAGE_SHARING_STOPPED.
     */
    public interface DocumentListener {
        void onPageClosed(String pageId);

        void onPageOpened();

        void onDocumentUpdated();

        void onDocumentShareStarted();

        void onDocumentShareStopped();

        void onDocumentConferenceEnded();

        void onPageChanged(String pageId);
    }

    /**
     * Besides its named events, this listener hears onSessionEnded when a subscribe response
     * fails, onStateReady from state responses, and onConferenceStarted from four different start
     * events.
     */
    public interface SessionListener {
        void onSessionEnded();

        void onLockStatusChanged();

        void onExpired();

        void onConferenceStarted();

        void onElapsedTime(long elapsedTime);

        void onHostChanged();

        void onPresenterChanged();

        void onStateReady();
    }

    public interface AudioListener {
        void onAudioConferenceStarted();

        void onAudioConferenceEnded();

        void onAudioConferenceUpdated();

        void onAudioMuted();

        void onAudioUnmuted();
    }

    public interface VideoListener {
        void onVideoConferenceStarted();
    }

    /**
     * Only stores the client and board id; nothing is sent until subscribeEvents is called.
     */
    public SessionEventSubscriber(BinderService client, String binderId) {
        Log.w(TAG, "binderId = " + binderId + " this=" + this);
        this.client = client;
        this.binderId = binderId;
    }

    /**
     * Handles one response payload: a state key wins over events, so a payload carrying both is
     * treated as a state update only and its events are never read.
     */
    private void onSubscribed(ResponseData dataResp) {
        Log.d(TAG, "onSubscribed dataResp = " + dataResp + " this=" + this);
        // A null payload is logged and ignored; no listener is told.
        if (dataResp == null) {
            Log.e(TAG, "onSubscribed dataResp IS NULL!");
            return;
        }
        String evtName;
        if (dataResp.hasKey("state")) {
            // Stored before the check so onRequestFailed can compare against it later, whatever
            // the check decides.
            this.boardState = dataResp.getString("state");
            Log.i(TAG, "onSubscribed: mBoardState= " + this.boardState);
            // Together the three string tests pass only when the state equals MEET_STATE_UPTODATE,
            // so onStateReady fires for that value alone and only with a session listener set; any
            // other state is just stored, and the method returns in both branches.
            if (!"BOARD_STATE_READY".equals(this.boardState) && !"BOARD_STATE_UPTODATE".equals(this.boardState) && "MEET_STATE_UPTODATE".equals(this.boardState) && this.sessionListener != null) {
                this.sessionListener.onStateReady();
                return;
            }
            return;
        }
        if (dataResp.hasKey("event")) {
            // Events are dispatched in array order, one switch per entry; names with no matching
            // case fall to default and are ignored. A switch on a null String throws
            // NullPointerException, so each entry needs a name.
            for (ResponseData eventData : dataResp.getArray("event")) {
                evtName = eventData.getString("name");
                Log.d(TAG, "onSubscribed eventName= " + evtName + " this=" + this);
                String status;
                String pageId;
                long laserpx;
                long laserpy;
                switch (evtName) {
                    case "MEET_PAGE_SHARING_SWITCHED":
                        if (this.documentShareListener != null) {
                            this.documentShareListener.onPageSharingSwitched();
                        }
                        break;
                    // Both listeners hear the stop, each under its own null check; onPageClosed
                    // gets null rather than a page id.
                    case "MEET_PAGE_SHARING_STOPPED":
                        if (this.documentShareListener != null) {
                            this.documentShareListener.onPageSharingStopped();
                        }
                        if (this.documentListener != null) {
                            this.documentListener.onPageClosed(null);
                        }
                        break;
                    case "MEET_VIDEO_STATUS_UPDATE":
                        if (this.documentShareListener != null) {
                            // Fields are read only when the listener is set; the variable status
                            // holds the page_id string here, while the numeric status travels in
                            // playStatus.
                            status = eventData.getString("page_id");
                            int playStatus = eventData.getInt("status");
                            this.documentShareListener.onVideoStatusUpdated(status, playStatus, eventData.getLong("timestamp"));
                        }
                        break;
                    case "MEET_LASER_POINT_MOVED":
                        if (this.documentShareListener != null) {
                            // The page id and both coordinates are read as they come and passed on
                            // unchanged.
                            pageId = eventData.getString("page_id");
                            laserpx = eventData.getLong("laser_px");
                            laserpy = eventData.getLong("laser_py");
                            this.documentShareListener.onLaserPointMoved(pageId, laserpx, laserpy);
                        }
                        break;
                    case "MEET_LASER_POINT_CLEARED":
                        if (this.documentShareListener != null) {
                            pageId = eventData.getString("page_id");
                            this.documentShareListener.onLaserPointCleared(pageId);
                        }
                        break;
                    case "MEET_AUDIO_MUTED_BY_HOST":
                        if (this.audioListener != null) {
                            this.audioListener.onAudioMuted();
                        }
                        break;
                    case "MEET_AUDIO_UNMUTED_BY_HOST":
                        if (this.audioListener != null) {
                            this.audioListener.onAudioUnmuted();
                        }
                        break;
                    // MEET_VIDEO_CONF_STARTED, MEET_AUDIO_CONF_STARTED, MEET_DS_CONF_STARTED and
                    // MEET_TELEPHONY_CONF_READY all raise sessionListener.onConferenceStarted,
                    // after the event's own listener where there is one, so a session listener
                    // sees a single callback for any of them.
                    case "MEET_VIDEO_CONF_STARTED":
                        if (this.videoListener != null) {
                            this.videoListener.onVideoConferenceStarted();
                        }
                        if (this.sessionListener != null) {
                            this.sessionListener.onConferenceStarted();
                        }
                        break;
                    case "MEET_HOST_CHANGED":
                        if (this.sessionListener != null) {
                            this.sessionListener.onHostChanged();
                        }
                        break;
                    case "MEET_PRESENTER_CHANGED":
                        if (this.sessionListener != null) {
                            this.sessionListener.onPresenterChanged();
                        }
                        break;
                    case "MEET_AUDIO_CONF_STARTED":
                        if (this.audioListener != null) {
                            this.audioListener.onAudioConferenceStarted();
                        }
                        if (this.sessionListener != null) {
                            this.sessionListener.onConferenceStarted();
                        }
                        break;
                    case "MEET_AUDIO_CONF_ENDED":
                        if (this.audioListener != null) {
                            this.audioListener.onAudioConferenceEnded();
                        }
                        break;
                    case "MEET_AUDIO_CONF_UPDATED":
                        if (this.audioListener != null) {
                            this.audioListener.onAudioConferenceUpdated();
                        }
                        break;
                    case "MEET_RECORDING_UPDATE":
                        // Unlike most cases, the status is read before the listener check, so it
                        // is read even when no recording listener is set.
                        int recordingStatus = eventData.getInt("status");
                        if (this.recordingListener != null) {
                            this.recordingListener.onRecordingStatusChanged(recordingStatus);
                        }
                        break;
                    case "MEET_DISCONNECTED":
                        if (this.connectionListener != null) {
                            this.connectionListener.onDisconnected();
                        }
                        break;
                    case "MEET_TIMEOUT":
                        if (this.connectionListener != null) {
                            this.connectionListener.onTimeout();
                        }
                        break;
                    case "MEET_RECONNECTED":
                        if (this.connectionListener != null) {
                            this.connectionListener.onReconnected();
                        }
                        break;
                    case "MEET_EXPIRED":
                        if (this.sessionListener != null) {
                            this.sessionListener.onExpired();
                        }
                        break;
                    case "MEET_ELAPSED_TIME":
                        // Read as an int, then widened to the long the listener takes; for example
                        // 125 arrives as 125L.
                        int elaspedTime = eventData.getInt("elapsed_time");
                        if (this.sessionListener != null) {
                            this.sessionListener.onElapsedTime((long) elaspedTime);
                        }
                        break;
                    case "MEET_ENDED":
                        if (this.sessionListener != null) {
                            this.sessionListener.onSessionEnded();
                        }
                        break;
                    case "MEET_DS_CONF_STARTED":
                        if (this.documentListener != null) {
                            this.documentListener.onDocumentShareStarted();
                        }
                        if (this.sessionListener != null) {
                            this.sessionListener.onConferenceStarted();
                        }
                        break;
                    case "MEET_TELEPHONY_CONF_READY":
                        if (this.sessionListener != null) {
                            this.sessionListener.onConferenceStarted();
                        }
                        break;
                    case "MEET_LOCK_STATUS_CHANGED":
                        if (this.sessionListener != null) {
                            this.sessionListener.onLockStatusChanged();
                        }
                        break;
                    case "MEET_DS_CONF_UPDATED":
                        if (this.documentListener != null) {
                            this.documentListener.onDocumentUpdated();
                        }
                        break;
                    case "MEET_DS_STATUS_UPDATED":
                        if (this.documentListener != null) {
                            // The long status is narrowed to int and matched: 0 calls onPageClosed
                            // with the page id, 10 calls onPageChanged with it, 20 calls
                            // onPageOpened and 25 calls onDocumentShareStopped; any other code
                            // does nothing. The variable status holds the page id string.
                            int pageStatus = (int) eventData.getLong("status");
                            status = eventData.getString("page_id");
                            switch (pageStatus) {
                                case 0:
                                    this.documentListener.onPageClosed(status);
                                    break;
                                case 10:
                                    this.documentListener.onPageChanged(status);
                                    break;
                                case 20:
                                    this.documentListener.onPageOpened();
                                    break;
                                case 25:
                                    this.documentListener.onDocumentShareStopped();
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case "MEET_DS_CONF_ENDED":
                        if (this.documentListener != null) {
                            this.documentListener.onDocumentConferenceEnded();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * A second call finds requestId null and sends no further unsubscribe. Listeners are nulled,
     * so any response still arriving for the old request reaches none of them; the client itself
     * is kept.
     */
    public void cleanup() {
        Log.w(TAG, "cleanup mReqIdSubscribed=" + this.requestId);
        // requestId is non-null only between subscribeEvents and unsubscribeEvents, so a board
        // that was never subscribed gets no unsubscribe request.
        if (this.requestId != null) {
            unsubscribeEvents();
        }
        this.audioListener = null;
        this.documentListener = null;
        this.sessionListener = null;
        this.connectionListener = null;
        this.documentShareListener = null;
        this.recordingListener = null;
        this.videoListener = null;
        this.boardState = null;
    }

    /**
     * Each setter replaces any earlier listener of its type; passing null stops that group of
     * events.
     */
    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    public void setDocumentShareListener(DocumentShareListener listener) {
        Log.d(TAG, "setOnDocumentShareEventCallback listener=" + listener);
        this.documentShareListener = listener;
    }

    public void setRecordingListener(RecordingListener listener) {
        this.recordingListener = listener;
    }

    public void setDocumentListener(DocumentListener listener) {
        this.documentListener = listener;
    }

    public void setSessionListener(SessionListener listener) {
        this.sessionListener = listener;
    }

    public void setVideoListener(VideoListener listener) {
        this.videoListener = listener;
    }

    public void setAudioListener(AudioListener listener) {
        this.audioListener = listener;
    }

    /**
     * Each call makes a new random id and overwrites requestId, so only the latest id is kept for
     * unsubscribing.
     */
    public void subscribeEvents() {
        Log.d(TAG, "subscribeEvents this=" + this);
        ApiRequest request = new ApiRequest("SUBSCRIBE_BOARD");
        String newRequestId = UUID.randomUUID().toString();
        this.requestId = newRequestId;
        request.setRequestId(newRequestId);
        request.setBinderId(this.binderId);
        // The response handler is registered under the same id the request carries.
        this.client.fetchData(this.requestId, new BinderService.RequestFailureCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.d(SessionEventSubscriber.TAG, "onResponse response=" + response + " requestId=" + requestId);
                // A successful response goes to onSubscribed; any other response is taken as the
                // session ending and reported to sessionListener if one is set.
                if (response.isSuccess()) {
                    SessionEventSubscriber.this.onSubscribed(response.getDatas());
                } else {
                    Log.e(SessionEventSubscriber.TAG, "onResponse response=" + response);
                    if (SessionEventSubscriber.this.sessionListener != null) {
                        Log.e(SessionEventSubscriber.TAG, "onResponse think it is session ended!");
                        SessionEventSubscriber.this.sessionListener.onSessionEnded();
                    }
                }
            }

            @Override
            public void onRequestFailed(ApiResponse response, String requestId) {
                // Three outcomes: data present but null raises onStateReady unless the stored
                // state is MEET_STATE_UPTODATE; non-null data goes to onSubscribed as a success
                // would; no data and not waiting counts as the session ending. A waiting response
                // with no data is ignored.
                if (response.hasDatas()) {
                    if (response.getDatas() == null) {
                        Log.i(SessionEventSubscriber.TAG, "onExecute response.getDatas() IS NULL!");
                        if (SessionEventSubscriber.this.sessionListener != null && !"MEET_STATE_UPTODATE".equals(SessionEventSubscriber.this.boardState)) {
                            SessionEventSubscriber.this.sessionListener.onStateReady();
                            return;
                        }
                        return;
                    }
                    SessionEventSubscriber.this.onSubscribed(response.getDatas());
                } else if (!response.isWaiting()) {
                    Log.e(SessionEventSubscriber.TAG, "onExecute response=" + response + " requestId=" + requestId);
                    if (SessionEventSubscriber.this.sessionListener != null) {
                        Log.e(SessionEventSubscriber.TAG, "onExecute think it is session ended!");
                        SessionEventSubscriber.this.sessionListener.onSessionEnded();
                    }
                }
            }
        });
        this.client.setLoginRequest(request);
    }

    /**
     * The stored id is cleared first, so a later cleanup sends no second request; the unsubscribe
     * request uses its own fresh id rather than the subscription's.
     */
    public void unsubscribeEvents() {
        Log.w(TAG, "unsubscribeEvents");
        // Passes the old subscription id before it is cleared on the next line; swapping the two
        // steps would pass null.
        this.client.setSessionToken(this.requestId);
        this.requestId = null;
        ApiRequest request = new ApiRequest("UNSUBSCRIBE_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setBinderId(this.binderId);
        // The outcome is only logged: success or failure leaves listeners and stored state
        // untouched, and nothing retries.
        this.client.startRequestAsync(request, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String requestId) {
                if (response.isSuccess()) {
                    Log.d(SessionEventSubscriber.TAG, "unsubscribeEvents onReponse response=" + response);
                } else {
                    Log.e(SessionEventSubscriber.TAG, "unsubscribeEvents onResponse response=" + response);
                }
            }
        });
    }
}
