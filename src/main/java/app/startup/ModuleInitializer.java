package app.startup;

import android.app.Application;

import com.belrazo.util.Log;

import app.module.ModuleManager;
import app.resources.ClientInternal;

/**
 * Loads, at start-up, the feature modules that ship inside the app, so that their screens find
 * them registered.
 */
public final class ModuleInitializer {
    private static final String TAG = "ModuleInitializer";

    private ModuleInitializer() {
    }

    public static void initialize(Application application) {
        for (String name : ModuleManager.getModuleNames()) {
            boolean loaded = ClientInternal.loadModule(name);
            Log.i(TAG, "initialize: module={}, loaded={}", name, Boolean.valueOf(loaded));
        }
    }
}
