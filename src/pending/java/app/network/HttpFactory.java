package app.network;

import a1.p_2;

import android.content.Context;

import b1.c_2;
import b1.q_2;
import b1.s_2;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import z0.b_2;

public class HttpFactory {
    private static a1.g_2.a_2 defaultClient, client;

    private static File cacheDir;

    private static b1.a_2 downloadCache;
    private static b_2 storage;

    /**
     * Built once and reused. Only the application context is kept, so no Activity outlives its
     * screen through these static fields.
     */
    public static synchronized a1.g_2.a_2 getClient(Context context) {
        if (client == null) {
            Context appContext = context.getApplicationContext();
            a1.g_2.a_2 factory = new p_2.a_2(appContext, getDefaultClient(appContext));
            c_2.c_3 config = buildConfig(factory, getDownloadCache(appContext));
            client = config;
        }
        return client;
    }

    private static c_2.c_3 buildConfig(a1.g_2.a_2 fetcher, b1.a_2 downloadCache) {
        return new c_2.c_3().d(downloadCache).g(fetcher).e(null).f(2);
    }

    private static synchronized b_2 getStorage(Context context) {
        if (storage == null) {
            // Created lazily so every download cache built here shares one storage instance.
            storage = new z0.c_2(context);
        }
        return storage;
    }

    private static synchronized b1.a_2 getDownloadCache(Context context) {
        if (downloadCache == null) {
            // The downloads cache sits in a "downloads" subfolder of the directory picked by
            // getCacheDir.
            File cacheDir = new File(getCacheDir(context), "downloads");
            downloadCache = new s_2(cacheDir, new q_2(), getStorage(context));
        }
        return downloadCache;
    }

    private static synchronized File getCacheDir(Context context) {
        if (cacheDir == null) {
            // getExternalFilesDir returns null when shared storage is unavailable, so app-private
            // internal storage is used instead.
            cacheDir = context.getExternalFilesDir(null);

            if (cacheDir == null) {
                cacheDir = context.getFilesDir();
            }
        }
        return cacheDir;
    }

    public static synchronized a1.g_2.a_2 getDefaultClient(Context context) {
        if (defaultClient == null) {
            // CookieHandler.setDefault is process-wide. ACCEPT_ORIGINAL_SERVER keeps only cookies
            // whose domain matches the server that set them.
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            CookieHandler.setDefault(cookieManager);
            defaultClient = new a1.q_2.b_2();
        }
        return defaultClient;
    }
}
