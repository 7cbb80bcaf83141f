/*
 * Keeps one lazily created, process-wide holder of meet add-on settings, reached through static
 * methods that each call getInstance before touching its fields. It stores the shared feature flag
 * object, a pairing of a binder entity with a folder, and an event listener that other code reads
 * back through getMeetEventListener. getInstance builds the holder on first use with no locking,
 * and the config getters only make sure that it exists.
 */
package app.feature;

import android.view.View;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Folder;

/**
 * Meet拓展功能配置
 */
public class FeatureConfigHolder {

    /**
     * Value pair built by setEntityPair; its fields are package-visible and have no getters.
     */
    public static class EntityPair {
        BinderEntity entity;
        Folder folder;

        public EntityPair(BinderEntity entity, Folder folder) {
            this.entity = entity;
            this.folder = folder;
        }
    }

    public enum AvatarSize {
        SMALL,

        NORMAL,

        LARGE,

        EXTRALARGE,

        SYSTEM;
    }

    /**
     * Filled on first use by getMeetConfig with the MeetFeatureFlags singleton, so the holder and
     * the flags class then hand out the same object.
     */
    private MeetFeatureFlags meetFlags;

    private EntityPair entityPair;
    private AvatarSize avatarSize = AvatarSize.SYSTEM;
    private MeetEventListener eventListener;

    private boolean compact = false;
    private boolean showHeader = true;
    private boolean fullscreen;
    private boolean recording;
    private View.OnClickListener clickListener = null;

    private static FeatureConfigHolder instance;

    /**
     * Protected, so outside code reaches the shared holder through getInstance while subclasses
     * can still construct one.
     */
    protected FeatureConfigHolder() {
    }

    /**
     * The first call stores MeetFeatureFlags.getInstance() here; later calls return that stored
     * object without another lookup.
     */
    public static MeetFeatureFlags getMeetConfig() {
        if (FeatureConfigHolder.getInstance().meetFlags == null) {
            FeatureConfigHolder.getInstance().meetFlags = MeetFeatureFlags.getInstance();
        }
        return FeatureConfigHolder.getInstance().meetFlags;
    }

    /**
     * Replaces any earlier pair, and clearEntityPair sets it back to null.
     */
    public static void setEntityPair(BinderEntity entity, Folder folder) {
        FeatureConfigHolder.getInstance().entityPair = new EntityPair(entity, folder);
    }

    public static void clearEntityPair() {
        FeatureConfigHolder.getInstance().entityPair = null;
    }

    /**
     * Stored as given with no null check, so passing null makes getMeetEventListener return null.
     */
    public static void setEventListener(MeetEventListener listener) {
        FeatureConfigHolder.getInstance().eventListener = listener;
    }

    public static FeatureConfigHolder getInstance() {
        if (instance == null) {
            instance = new FeatureConfigHolder();
        }
        return instance;
    }

    // The config getters below only make sure the holder exists; no such config is kept.
    public static Object getAvatarConfig() {
        getInstance();
        return null;
    }

    public static Object getChatConfig() {
        getInstance();
        return null;
    }

    public static Object getCallConfig() {
        getInstance();
        return null;
    }

    public static Object getRecordConfig() {
        getInstance();
        return null;
    }

    public static Object getShareConfig() {
        getInstance();
        return null;
    }

    public static Object getSearchConfig() {
        getInstance();
        return null;
    }

    public static Object getAvatarSize() {
        getInstance();
        return null;
    }

    public static Object getNotifyConfig() {
        getInstance();
        return null;
    }

    /**
     * Returns whatever setEventListener stored last, or null before any call.
     */
    public static MeetEventListener getMeetEventListener() {
        return getInstance().eventListener;
    }

    public static Object getLayoutConfig() {
        getInstance();
        return null;
    }

    public static boolean isFullscreen() {
        return getInstance().fullscreen;
    }

    public static boolean isRecording() {
        return getInstance().recording;
    }
}
