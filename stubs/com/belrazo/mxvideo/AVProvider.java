package com.belrazo.mxvideo;

import android.content.Context;
import android.net.Uri;

/**
 * Stand-in for the maker's audio/video engine (camera capture and encoding, with its virtual
 * background), of which the project uses the shared instance, the virtual background settings
 * and the engine's error codes. No engine runs here: it keeps the settings it is given and
 * reports that virtual backgrounds are not supported on this device.
 */
public class AVProvider {
    /** The virtual background kinds: none, a strong blur, or an image. */
    public enum VideoVBType {
        None,
        BigBlur,
        Image
    }

    /** The errors the engine reports. */
    public enum AVErrorCode {
        NO_ERROR,
        INVALID_PARAM,
        TIMEOUT_JOINSERVER,
        NETWORK_PROXY_FAILED,
        NETWORK_PROXY_PASSWD,
        ERR_VIDEO_NO_DEVICE,
        INTERNAL_SERVER,
        INTERNAL
    }

    private static AVProvider instance;

    private final Context context;
    private String vvbSoPath;
    private Uri backgroundUri;
    private VideoVBType backgroundType = VideoVBType.None;

    private AVProvider(Context context) {
        this.context = context;
    }

    /** The shared engine, made on first use; listener hears the engine's events (none here). */
    public static synchronized AVProvider getInstance(Context context, Object listener) {
        if (instance == null) {
            instance = new AVProvider(context);
        }
        return instance;
    }

    public static synchronized void releaseInstance() {
        instance = null;
    }

    /** Whether the device can replace the camera background: not without the engine. */
    public boolean canSupportVirtualBackground() {
        return false;
    }

    /** The segmentation library the virtual background runs on. */
    public void setVVBSoPath(String path) {
        this.vvbSoPath = path;
    }

    /** The background to put behind the camera picture: the image at uri when type is Image. */
    public void setBackgroundBitmap(Uri uri, VideoVBType type) {
        this.backgroundUri = uri;
        this.backgroundType = type != null ? type : VideoVBType.None;
    }
}
