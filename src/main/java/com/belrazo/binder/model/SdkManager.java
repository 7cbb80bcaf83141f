/*
 * Holds a single process-wide BinderService, backed by an UploadService, plus a static Context and
 * server URL that callers set and read. getSdk creates the service lazily on first use, with
 * double-checked locking on the BinderService class. initSdk also installs a native log listener
 * that forwards tracer output to Log.
 */
package com.belrazo.binder.model;

import android.content.Context;

import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.MXTracer;
import com.belrazo.mxtracer.OnNativeLogListener;
import com.belrazo.util.Log;

import rpc.BinderService;
import upload.UploadService;

public class SdkManager {

    /**
     * volatile so that the unlocked null check in getSdk sees a fully published instance.
     */
    private volatile static BinderService sdk = null;

    private static Context context;

    private static String serverUrl;

    public static BinderService initSdk() {
        synchronized (BinderService.class) {
            UploadService service = new UploadService();
            MXTracer.setNativeLogListener(new OnNativeLogListener() {
                @Override
                public void onOutputLocalLog(String tag, MXLogLevel level, String message) {
                    // Any level not matched by these cases is not logged.
                    switch (level) {
                        case Info:
                            Log.d(tag, message);
                            break;
                        case Warn:
                            Log.w(tag, message);
                            break;
                        case Error:
                            Log.e(tag, message);
                            break;
                    }
                }
            });
            sdk = service;
            return service;
        }
    }

    public static BinderService getSdk() {
        if (sdk == null) {
            synchronized (BinderService.class) {
                // Rechecked under the lock so that concurrent first callers build only one
                // service.
                if (sdk == null) {
                    sdk = initSdk();
                }
            }
        }
        return sdk;
    }

    public static Context getContext() {
        return context;
    }

    public static String getServerUrl() {
        return serverUrl;
    }

    public static void setContext(Context cxt) {
        context = cxt;
    }

    public static void setServerUrl(String baseVoiceUrl) {
        serverUrl = baseVoiceUrl;
    }
}
