/*
 * Holds one process-wide client of the native Binder SDK and the settings it is created with. init
 * must run first: it sets the context and creates the cache directory, whose path createSdk passes
 * on and getCachePath returns. createSdk builds the SDK config from the server factory, the native
 * library folder and a user-agent string. It then registers this object as the client's bundle
 * callback, so each bundle the client reports is rebroadcast inside the app by onResult. cleanup
 * releases the client.
 */
package app.push;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import app.BinderSdkListener;
import app.BizServerFactory;
import app.flags.FlagManager;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.isdk.BinderSdkCertConfig;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.mxtracer.MXLogLevel;
import com.belrazo.mxtracer.MXTracer;
import com.belrazo.mxtracer.OnNativeLogListener;
import com.belrazo.util.Log;

import dalvik.system.BaseDexClassLoader;

import java.io.File;

import notification.NotificationHelper;

import rpc.BinderService;

public class BinderSdkManager implements BinderService.BundleCallback {
    private static final String logTag = "g";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile BinderSdkManager instance = null;
    private Context context;
    private BinderService binderClient;
    private String cachePath;
    private BizServerFactory bizServerFactory;

    private boolean initialized = false;

    /**
     * Asks the app's dex class loader for the full path of a native library; any other kind of
     * class loader yields null.
     */
    private String findNativeLibrary(String libName) {
        Context ctx = context.getApplicationContext();
        ClassLoader cl = ctx.getClassLoader();
        if (cl instanceof BaseDexClassLoader) {
            return ((BaseDexClassLoader) cl).findLibrary(libName);
        }
        return null;
    }

    private void initCachePath() {
        // The directory sits under the app's private files dir, and mkdirs also creates any
        // missing parents.
        File dir = new File(context.getFilesDir(), "binder.data.remote");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        cachePath = dir.getAbsolutePath();
    }

    private String nativeLibraryDir() {
        // Takes the folder holding the core native library, the parent of the path findLibrary
        // returns. It is null when the library is not found, and createSdk then falls back to the
        // app's native library dir.
        String libFile = findNativeLibrary("mxisdkcore");
        if (libFile == null) {
            return null;
        }
        File f = new File(libFile);
        return f.getParent();
    }

    /**
     * Reads the singleton's field directly, so getInstance and init must have run first. Before
     * getInstance it throws; before init it returns null.
     */
    static String getCachePath() {
        return instance.cachePath;
    }

    public static BinderSdkManager getInstance() {
        if (instance == null) {
            synchronized (BinderSdkManager.class) {
                if (instance == null) {
                    instance = new BinderSdkManager();
                }
            }
        }
        return instance;
    }

    // appName/sdkVersion/language/model/osRelease
    private String buildUserAgent() {
        // With a factory whose app name is "App" and language "en", this yields "App/9.6.2/en/"
        // followed by the device model, a slash and the OS release. Without a factory, the first
        // and third segments are empty.
        StringBuffer sb = new StringBuffer();
        if (bizServerFactory != null)
            sb.append(bizServerFactory.getServerConfig().getAppName());
        sb.append("/").append("9.6.2");
        sb.append("/");
        if (bizServerFactory != null) sb.append(bizServerFactory.getServerConfig().getLanguage());
        sb.append("/").append(Build.MODEL).append("/").append(Build.VERSION.RELEASE);
        return sb.toString();
    }

    @Override
    public void onResult(Bundle bundle) {
        // The broadcast is limited to this app's package, so only its own receivers get it.
        Intent intent = new Intent("com.belrazo.push.intent.RECEIVE");
        intent.setPackage(context.getPackageName());
        intent.putExtra("belrazo", "");
        // The bundle is added after the "belrazo" marker, so a bundle key of that name replaces it.
        intent.putExtras(bundle);

        context.sendBroadcast(intent);
    }

    /**
     * Releases the SDK client.
     */
    public void cleanup() {
        Log.e(logTag, "cleanup");
        if (binderClient != null) {
            // The client is released and dropped, so createSdk has to run again before a client
            // exists.
            binderClient.release();
            binderClient = null;
        }
        NotificationHelper.initialize();
    }

    void init(Context context){
        this.context = context;
        initCachePath();
    }

    /**
     * Creates and initializes the SDK client for the given server factory.
     *
     * @param bizFactory The implementation of BizServerFactory
     */
    public void createSdk(Context context, BizServerFactory bizFactory) {
        this.context = context;
        this.bizServerFactory = bizFactory;
        // The factory is stored even when null, and the method then returns without creating a
        // client.
        if (bizFactory == null) {
            Log.e(logTag, "createBinderSDK: no BizServerFactory implementation!");
            return;
        }

        FlagManager.getInstance().setContext(context);
        MXTracer.setNativeLogListener(new OnNativeLogListener() {
            @Override
            public void onOutputLocalLog(String module, MXLogLevel level, String log) {
                // Native log lines go to the matching app log level; levels other than Info, Warn
                // and Error are dropped.
                switch (level) {
                    case Info:
                        Log.d(module, log);
                        break;
                    case Warn:
                        Log.w(module, log);
                        break;
                    case Error:
                        Log.e(module, log);
                        break;
                }
            }
        });
        BinderSdkConfig config = new BinderSdkConfig();
        BinderSdkCertConfig certConfig = new BinderSdkCertConfig();
        certConfig.ignorBadCert = false;
        config.certConfig = certConfig;
        config.appName = buildUserAgent();
        config.nativeLibraryDir = nativeLibraryDir();
        if (config.nativeLibraryDir == null) {
            config.nativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
        }
        config.cachePath = cachePath;
        config.domainUrl = this.bizServerFactory.getServerConfig().getDomainUrl();
        config.domainWss = this.bizServerFactory.getServerConfig().getDomainWss();
        binderClient = SdkManager.getSdk();
        binderClient.setBinderListener(new BinderSdkListener(this.context));
        binderClient.init(context, config);
        // Registering this object as the bundle callback is what routes the client's bundles to
        // onResult.
        binderClient.setBundleCallback(this);
    }
}
