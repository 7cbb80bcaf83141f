package app.module;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import app.factory.ItemFactory;

/**
 * Keeps the feature modules that are loaded, by name, and the host's installer that fetches a
 * module that is not there yet.
 */
public final class ModuleManager {

    public enum InstallState {
        INSTALLED,
        FAILED
    }

    public interface InstallCallback {
        void onResult(InstallState state);
    }

    /**
     * Fetches a module by name and reports the outcome.
     */
    public interface Installer {
        void install(String moduleName, InstallCallback callback);

        default void requestInstall(String moduleName, InstallCallback callback) {
            install(moduleName, callback);
        }

        default void installModule(String moduleName, InstallCallback callback) {
            install(moduleName, callback);
        }
    }

    /**
     * Each module's name and the factory type that its provider implements.
     */
    private static final Map<String, Class<?>> MODULE_CLASSES = new HashMap<>();
    private static final Map<String, FeatureModule> MODULES = new HashMap<>();
    private static Installer installer;

    static {
        MODULE_CLASSES.put("QRScanner", ItemFactory.class);
    }

    private ModuleManager() {
    }

    public static Set<String> getModuleNames() {
        return Collections.unmodifiableSet(MODULE_CLASSES.keySet());
    }

    public static Class<?> getModuleClass(String name) {
        return MODULE_CLASSES.get(name);
    }

    public static synchronized void registerModule(String name, FeatureModule module) {
        MODULES.put(name, module);
    }

    /**
     * The loaded module whose factory type is cls, or null.
     */
    public static synchronized FeatureModule getModule(Class<?> cls) {
        for (Map.Entry<String, Class<?>> e : MODULE_CLASSES.entrySet()) {
            if (e.getValue().equals(cls)) {
                return MODULES.get(e.getKey());
            }
        }
        return null;
    }

    public static void setInstallHandler(Installer handler) {
        installer = handler;
    }

    public static Installer getInstaller() {
        return installer;
    }

    public static Installer getLoader() {
        return installer;
    }
}
