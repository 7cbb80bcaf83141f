package com.belrazo.mxcb;

import android.content.Context;
import android.webkit.WebView;

import com.belrazo.mxtp.NetworkProxy;

/**
 * Stand-in for the co-browse library's client (the maker's co-browse engine, which shares a web
 * page between the meeting's parties over its own servers): it keeps the session's local state
 * (session id, tool, colour, mode, paused) and answers each call at once, with no remote party.
 */
class CobrowseClientImpl extends CobrowseClient {
    private final Context context;
    private final CobrowseListener listener;
    private ControlListener controlListener;
    private WebView webView;
    private String sessionId;
    private AnnotationTool tool = AnnotationTool.NONE;
    private int color;
    private int mode;
    private boolean started;
    private boolean paused;

    CobrowseClientImpl(Context context, CobrowseListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public WebView getWebView() {
        if (webView == null) {
            webView = new WebView(context);
        }
        return webView;
    }

    @Override
    public void startSession(JoinToken token, NetworkProxy proxy, ActionCallback callback) {
        if (token == null) {
            fail(callback, ErrorCode.INVALID_PARAM);
            return;
        }
        started = true;
        if (callback != null) {
            callback.onSuccess();
        }
        if (listener != null) {
            listener.onStarted(this);
        }
    }

    @Override
    public void stop() {
        boolean wasStarted = started;
        started = false;
        sessionId = null;
        if (wasStarted && listener != null) {
            listener.onStopped(this);
        }
    }

    @Override
    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void setCurrentTool(AnnotationTool tool, ActionCallback callback) {
        this.tool = tool != null ? tool : AnnotationTool.NONE;
        if (callback != null) {
            callback.onSuccess();
        }
        if (listener != null) {
            listener.onToolChanged(this, this.tool);
        }
        if (controlListener != null) {
            controlListener.onToolChanged(this.tool);
        }
    }

    @Override
    public void sendMessage(String data, int type) {
        // No remote party receives it.
    }

    @Override
    public void connect(JoinToken token, NetworkProxy proxy, String dsid, ActionCallback callback) {
        if (token == null || dsid == null || dsid.isEmpty()) {
            fail(callback, dsid == null || dsid.isEmpty() ? ErrorCode.INVALID_DSID : ErrorCode.INVALID_PARAM);
            return;
        }
        joinSession(dsid, callback);
    }

    @Override
    public void joinSession(String dsid, ActionCallback callback) {
        if (dsid == null || dsid.isEmpty()) {
            fail(callback, ErrorCode.INVALID_DSID);
            return;
        }
        if (listener != null) {
            listener.onJoinStatusChanged(this, JoinStatus.JOINING);
        }
        sessionId = dsid;
        if (callback != null) {
            callback.onSuccess();
        }
        if (listener != null) {
            listener.onJoinStatusChanged(this, JoinStatus.JOINED);
        }
    }

    @Override
    public void leaveSession(String dsid, ActionCallback callback) {
        if (sessionId == null || !sessionId.equals(dsid)) {
            fail(callback, ErrorCode.INVALID_DSID);
            return;
        }
        if (listener != null) {
            listener.onJoinStatusChanged(this, JoinStatus.LEAVING);
        }
        sessionId = null;
        if (callback != null) {
            callback.onSuccess();
        }
        if (listener != null) {
            listener.onJoinStatusChanged(this, JoinStatus.None);
        }
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    public void pause(ActionCallback callback) {
        changePaused(true, callback);
    }

    @Override
    public void resume(ActionCallback callback) {
        changePaused(false, callback);
    }

    private void changePaused(boolean pause, ActionCallback callback) {
        if (!started) {
            fail(callback, ErrorCode.INVALID_STATE);
            return;
        }
        paused = pause;
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    public void clear(ActionCallback callback) {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    public void setControlListener(ControlListener listener) {
        this.controlListener = listener;
    }

    @Override
    public ErrorInfo[] getErrorCodes() {
        ErrorCode[] codes = ErrorCode.values();
        ErrorInfo[] infos = new ErrorInfo[codes.length];
        for (int i = 0; i < codes.length; i++) {
            infos[i] = new ErrorInfo(codes[i].getValue(), codes[i].name());
        }
        return infos;
    }

    @Override
    public void requestControl(ActionCallback callback) {
        if (!started) {
            fail(callback, ErrorCode.INVALID_STATE);
            return;
        }
        if (callback != null) {
            callback.onSuccess();
        }
        if (listener != null) {
            listener.onControlChanged(this, true);
        }
    }

    private void fail(ActionCallback callback, ErrorCode code) {
        if (callback != null) {
            callback.onError(code);
        }
    }
}
