package com.belrazo.mxcb;

import android.content.Context;
import android.webkit.WebView;

import com.belrazo.mxtp.NetworkProxy;

/**
 * Co-browsing library client Java API.
 */
public abstract class CobrowseClient {

    /**
     * One shared client for the whole process, created lazily by getInstance and cleared by
     * releaseInstance.
     */
    private static CobrowseClient instance;
    /**
     * Get the active co-browsing client instance, creating it on first use.
     *
     * @return CobrowseClient instance
     */
    public static CobrowseClient getInstance(Context context, CobrowseListener listener)
            throws Exception {
        // Once an instance exists, the context and listener of later calls are ignored and the
        // existing client is returned.
        if (instance == null) {
            // If the constructor throws, the exception propagates and instance stays null, so the
            // next call tries again.
            instance = new CobrowseClientImpl(context, listener);
        }

        return instance;
    }

    /**
     * Release the active co-browsing client instance and stop it.
     */
    public static void releaseInstance() {
        // The field is cleared before stop(), so a getInstance call during or after stopping
        // builds a new client instead of returning the stopped one. A second release does nothing.
        CobrowseClient client = instance;
        if (client != null) {
            instance = null;
            client.stop();
        }
    }

    public abstract WebView getWebView();

    /**
     * Start a co-browsing client session with join token.
     *
     * @param token    - join token for the co-browsing sesion
     * @param proxy    - network proxy instance needed for connection.
     * @param callback - callback instance for this API
     * @see NetworkProxy
     */
    public abstract void startSession(JoinToken token, NetworkProxy proxy, ActionCallback callback);

    /**
     * Stops the client.
     */
    public abstract void stop();

    /**
     * Sets a user's annotation draw color.
     *
     * @param color - annotation draw color for current user
     */
    public abstract void setColor(int color);

    public abstract void setMode(int mode);

    /**
     * Sets the current annotation tool for drawing.
     *
     * @param tool     - active annotation tool
     * @param callback - callback instance for this API
     * @see AnnotationTool
     */
    public abstract void setCurrentTool(AnnotationTool tool, ActionCallback callback);

    /**
     * Sends a message to the connected parties.
     *
     * @param data - message data
     * @param type - data type
     */
    public abstract void sendMessage(String data, int type);

    /**
     * Connects to a co-browsing session using the session id and join token.
     *
     * @param token    - join token for the co-browsing sesion
     * @param proxy    - network proxy instance needed for connection.
     * @param dsid     - unique session id for the co-browsing session
     * @param callback - callback instance for this API
     * @see NetworkProxy
     */
    public abstract void connect(JoinToken token, NetworkProxy proxy, String dsid, ActionCallback callback);

    public abstract void joinSession(String dsid, ActionCallback callback);

    public abstract void leaveSession(String dsid, ActionCallback callback);

    /**
     * Get the co-browsing shared session id
     *
     * @return session id
     */
    public abstract String getSessionId();

    /**
     * Pauses a co-browsing session.
     *
     * @param callback - callback instance for this API
     * @see ActionCallback
     */
    public abstract void pause(ActionCallback callback);

    /**
     * Resumes a co-browsing session.
     *
     * @param callback - callback instance for this API
     */
    public abstract void resume(ActionCallback callback);

    /**
     * Clears all current annotations.
     *
     * @param callback - callback instance for this API
     * @see ActionCallback
     */
    public abstract void clear(ActionCallback callback);

    /**
     * Sets a callback to receive changes in a co-browsing session.
     *
     * @param listener - co-browsing control listener callback
     * @see ControlListener
     */
    public abstract void setControlListener(ControlListener listener);

    /**
     * Get list of supported error codes.
     *
     * @return supported error code array
     */
    public abstract ErrorInfo[] getErrorCodes();

    public abstract void requestControl(ActionCallback callback);

    /**
     * ActionCallback response.
     */
    public interface ActionCallback {
        void onSuccess();

        void onError(ErrorCode errorCode);
    }

    /**
     * Client error code.
     */
    public enum ErrorCode {
        /**
         * Each constant carries a fixed int code, and fromValue looks constants up by that code,
         * so codes must stay unique.
         */
        PENDING_CALL(-2),
        INVALID_PARAM(-1),
        NO_ERROR(0),
        TIMEOUT_JOINSERVER(1),
        INVALID_STATE(2),
        NETWORK_PROXY_FAILED(9),
        NETWORK_PROXY_PASSWD(13),
        START_CB_DENIED(206),
        STOP_CB_DENIED(207),
        INVALID_DSID(208),
        INTERNAL_SERVER(500),
        UNKOWN_ERROR(1000),
        ;

        ErrorCode(int val) {
            mValue = val;
        }

        /**
         * Linear scan over all constants. A code not listed, for example 3, maps to UNKOWN_ERROR
         * rather than null.
         */
        public static ErrorCode fromValue(int val) {
            ErrorCode[] values = values();
            for (ErrorCode type : values) {
                if (type.getValue() == val) {
                    return type;
                }
            }

            return ErrorCode.UNKOWN_ERROR;
        }

        public int getValue() {
            return mValue;
        }

        private int mValue;
    }

    /**
     * Annotation tool type.
     */
    public enum AnnotationTool {
        NONE(0),
        PEN(1),
        ARROW(2),
        ERASER(3),
        ;

        AnnotationTool(int val) {
            mValue = val;
        }

        /**
         * An unknown code, for example 7, maps to NONE rather than null.
         */
        public static AnnotationTool fromValue(int val) {
            AnnotationTool[] types = values();
            for (AnnotationTool type : types) {
                if (type.getValue() == val) {
                    return type;
                }
            }

            return AnnotationTool.NONE;
        }

        public int getValue() {
            return mValue;
        }

        private int mValue;
    }

    /**
     * Join progress of a session, reported through onJoinStatusChanged. fromValue maps unknown
     * codes to None.
     */
    public enum JoinStatus {
        None(0),
        JOINING(1),
        JOINED(2),
        LEAVING(3),
        ;

        JoinStatus(int val) {
            mValue = val;
        }

        public static JoinStatus fromValue(int val) {
            JoinStatus[] values = values();
            for (JoinStatus state : values) {
                if (state.getValue() == val) {
                    return state;
                }
            }

            return JoinStatus.None;
        }

        public int getValue() {
            return mValue;
        }

        private int mValue;
    }

    /**
     * List of events which can occur in a co-browsing session.
     */
    public interface CobrowseListener {
        /**
         * Called when error occurs during co-browsing connection
         *
         * @param client    - co-browsing client instance
         * @param errorCode - error code
         */
        void onError(CobrowseClient client, ErrorCode errorCode);

        /**
         * Called when current annotation tool has changed for client.
         *
         * @param client - co-browsing client instance
         * @param tool   - current drawing tool
         */
        void onToolChanged(CobrowseClient client, AnnotationTool tool);

        /**
         * Called when co-browsing session has started.
         *
         * @param client - co-browsing client instance
         */
        void onStarted(CobrowseClient client);

        /**
         * Called when co-browsing session has stopped.
         *
         * @param client - co-browsing client instance
         */
        void onStopped(CobrowseClient client);

        /**
         * Called when control has been given to the current client.
         *
         * @param client      - co-browsing client instance
         * @param hasRequestd - true if request, false otherwise
         */
        void onControlChanged(CobrowseClient client, boolean hasRequestd);

        /**
         * Called when a message is received from another party.
         *
         * @param client  - co-browsing client instance
         * @param message - messages from other connected parties
         */
        void onMessage(CobrowseClient client, String message);

        /**
         * Called when the client's JoinStatus changes.
         */
        void onJoinStatusChanged(CobrowseClient client, JoinStatus status);
    }

    /**
     * A narrower callback set through setControlListener that carries only errors and tool
     * changes, without the client argument.
     */
    public interface ControlListener {
        /**
         * Called when error occurs during co-browsing connection
         *
         * @param errorCode - error code
         */
        void onError(ErrorCode errorCode);

        /**
         * Called when current annotation tool has changed for client.
         *
         * @param tool - current drawing tool
         */
        void onToolChanged(AnnotationTool tool);
    }
}
