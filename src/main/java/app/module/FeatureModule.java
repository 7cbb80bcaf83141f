package app.module;

/**
 * A feature shipped as a separate module (such as the QR scanner), made by its factory and
 * registered with ModuleManager once loaded.
 */
public interface FeatureModule {
}
