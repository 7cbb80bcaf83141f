/*
 * Builds process-wide Media3 data source factories lazily, each in a synchronized static getter so
 * the pieces are created once and shared. getClient wraps the default HTTP factory in a
 * DefaultDataSource.Factory. It then wraps that in a CacheDataSource.Factory that reads from a
 * SimpleCache in a "downloads" folder, indexed through a StandaloneDatabaseProvider. Only the
 * application context is passed on, so the cached objects hold no activity.
 */
package app.network;

import android.content.Context;

import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.Cache;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

public class HttpFactory {
    private static DataSource.Factory defaultClient, client;

    private static File cacheDir;

    private static Cache downloadCache;
    private static DatabaseProvider storage;

    public static synchronized DataSource.Factory getClient(Context context) {
        if (client == null) {
            Context appContext = context.getApplicationContext();
            DataSource.Factory factory = new DefaultDataSource.Factory(appContext, getDefaultClient(appContext));
            CacheDataSource.Factory config = buildConfig(factory, getDownloadCache(appContext));
            client = config;
        }
        return client;
    }

    private static CacheDataSource.Factory buildConfig(DataSource.Factory fetcher, Cache downloadCache) {
        // A null write sink factory makes this factory read-only. Cached content is served, but
        // fetched data is not written into the cache. FLAG_IGNORE_CACHE_ON_ERROR bypasses the
        // cache after a cache read error.
        return new CacheDataSource.Factory().setCache(downloadCache).setUpstreamDataSourceFactory(fetcher).setCacheWriteDataSinkFactory(null).setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    private static synchronized DatabaseProvider getStorage(Context context) {
        if (storage == null) {
            storage = new StandaloneDatabaseProvider(context);
        }
        return storage;
    }

    private static synchronized Cache getDownloadCache(Context context) {
        if (downloadCache == null) {
            File cacheDir = new File(getCacheDir(context), "downloads");
            // Media3 allows only one SimpleCache per folder, so this single instance must be
            // reused. NoOpCacheEvictor never removes entries.
            downloadCache = new SimpleCache(cacheDir, new NoOpCacheEvictor(), getStorage(context));
        }
        return downloadCache;
    }

    private static synchronized File getCacheDir(Context context) {
        if (cacheDir == null) {
            // The external files directory is null when shared storage is unavailable, so the
            // internal files directory is used instead.
            cacheDir = context.getExternalFilesDir(null);

            if (cacheDir == null) {
                cacheDir = context.getFilesDir();
            }
        }
        return cacheDir;
    }

    public static synchronized DataSource.Factory getDefaultClient(Context context) {
        if (defaultClient == null) {
            // Installs a process-wide default CookieHandler that accepts cookies only from the
            // original server. HttpURLConnection, which DefaultHttpDataSource uses, consults that
            // handler.
            CookieManager cookieManager = new CookieManager();
            cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
            CookieHandler.setDefault(cookieManager);
            defaultClient = new DefaultHttpDataSource.Factory();
        }
        return defaultClient;
    }
}
