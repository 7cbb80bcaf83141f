package config;

/**
 * Device layout settings the UI reads. No setting forces the tablet layout, so the resource value
 * decides.
 */
public final class DeviceConfig {

    private DeviceConfig() {
    }

    public static boolean isTabletForced() {
        return false;
    }
}
