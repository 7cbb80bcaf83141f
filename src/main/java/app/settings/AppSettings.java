/*
 * A single lazily created instance owns one branding store. Most getters read a path or an integer
 * setting from that store. Integer settings default to 1 (on unless set to 0) or 0 (off unless
 * set). A few methods instead read the current user or current group through CoreManager. Each
 * listener method passes its listener to one logo setter on the store.
 */
package app.settings;

import android.text.TextUtils;

import app.feed.CoreManager;
import app.flags.FlagManager;
import app.resources.ChatFeature;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.interactor.BrandingInteractorImpl;

/**
 * Process-wide facade over the org's branding store (BrandingInteractorImpl): its logo paths and
 * logo downloads, and integer settings read as flags where any nonzero value means true.
 */
public class AppSettings {
    /**
     * volatile keeps another thread from seeing a reference to a partly constructed instance under
     * double-checked locking.
     */
    private static volatile AppSettings _instance;
    private BrandingInteractorImpl store;

    private AppSettings() {
        store = new BrandingInteractorImpl();
    }

    public static AppSettings getInstance() {
        // The outer check skips locking once the instance exists; the inner one stops two threads
        // that both saw null from each creating an instance.
        if (_instance == null) {
            synchronized (AppSettings.class) {
                if (_instance == null) {
                    _instance = new AppSettings();
                }
            }
        }
        return _instance;
    }

    public boolean isFeatureEnabled() {
        // Short-circuits: the store is consulted only when the override flag is off.
        return FlagManager.getInstance().isEnabled(ChatFeature.FEATURE_OVERRIDE) || store.isBelrazoLogoHidden();
    }

    /**
     * This and the other listener methods, including those named remove or unregister, each hand
     * the listener to a different logo setter on the store.
     */
    public void addListener(EntityBase.PropertyListener propertyListener) {
        store.setWhitePowerbyLogo(propertyListener);
    }

    public void reset() {
        // Only clears the store's contents; the singleton and its store stay, so later reads go to
        // the cleared store.
        if (store != null) {
            store.clear();
        }
    }

    public void removeListener(EntityBase.PropertyListener propertyListener) {
        store.setDefaultProjectHeadImg(propertyListener);
    }

    public void removeCallback(EntityBase.PropertyListener propertyListener) {
        store.setMainWhiteRectangleLogo(propertyListener);
    }

    public boolean isAutoJoinAudioDisabled() {
        // Default 1: with no setting stored this returns true. Only an explicit 0 returns false.
        return store.getInt("Disable_Auto_Join_Meet_Audio", 1) != 0;
    }

    public String getEndpoint() {
        // Returns the store's record watermark path.
        return store.getRecordWaterMarkPath();
    }

    public void unregisterListener(EntityBase.PropertyListener propertyListener) {
        store.setMainWhiteSquareLogo(propertyListener);
    }

    public String getSessionId() {
        return store.getBinderCoverPath();
    }

    public void addObserver(EntityBase.PropertyListener propertyListener) {
        store.setMainColorRectangleLogo(propertyListener);
    }

    public String getDisplayName() {
        return store.getDefaultProjectHeadImgPath();
    }

    public void registerObserver(EntityBase.PropertyListener propertyListener) {
        store.setMainColorSquareLogo(propertyListener);
    }

    public String getDownloadLink() {
        // Null when the org has no Android download link configured.
        return store.getString("OrgConfig_DownloadLink_Android", null);
    }

    public String getCustomerUrl() {
        return store.getMainColorSquareLogoPath();
    }

    public String getSecondaryUrl() {
        return store.getMainWhiteSquareLogoPath();
    }

    public String getRegion() {
        // Unlike its neighbors, this reads the rectangle logo path by key through getLogoPath.
        return store.getLogoPath("branding_main_color_rectangle_logo_path");
    }

    public String getLocale() {
        return store.getMainWhiteRectangleLogoPath();
    }

    public boolean isNoteWatermarkShown() {
        // Default 0: false unless the org sets a nonzero value.
        return store.getInt("Show_Note_Watermark", 0) != 0;
    }

    public boolean hasNoteWatermarkImage() {
        return !TextUtils.isEmpty(store.getString("Note_Watermark_Image", null));
    }

    public boolean isMeetTelephonyEnabled() {
        return store.getInt("Enable_Meet_Telephony", 1) != 0;
    }

    public boolean isRecordingAllowed() {
        // Read from the current user, not from the branding store.
        return CoreManager.getInstance().getUserManager().getCurrentUser().isRecordingAllowed();
    }

    public boolean isMeetAudioShown() {
        return store.getInt("Show_Meet_Audio", 1) != 0;
    }

    public boolean isPresenceIndicatorShown() {
        return store.getInt("Show_Presence_Indicator", 1) != 0;
    }

    public boolean isGuestAccess() {
        return CoreManager.getInstance().getUserManager().getCurrentUser().isGuest();
    }

    public boolean isShareShown() {
        return store.getInt("Show_Share", 1) != 0;
    }

    public static void refreshWatermark() {
        // Continues only when the watermark setting is nonzero and a watermark image string is
        // non-empty.
        if (!AppSettings.getInstance().isNoteWatermarkShown() || !AppSettings.getInstance().hasNoteWatermarkImage()) {
            return;
        }
        AppSettings.getInstance().getEndpoint();
    }

    public boolean isMeetEnabled() {
        return store.getInt("Enable_Meet", 1) != 0;
    }

    public boolean isQrEntryHidden() {
        return store.getInt("Hide_QR_Entry", 0) != 0;
    }

    /*
     * Org settings read through this facade come from the current group.
     */
    public String getMeetServiceType() {
        return CoreManager.getInstance().getUserManager().getCurrentGroup().getSessionServiceType();
    }

    public boolean isUrlPreviewEnabled() {
        return CoreManager.getInstance().getUserManager().getCurrentGroup().isShowPreviewsForLinks();
    }

    public boolean isPasswordVisibilityToggleEnabled() {
        return CoreManager.getInstance().getUserManager().getCurrentGroup().isPasswordShowButtonEnabled();
    }

    public boolean isSrChannelEnabled() {
        return CoreManager.getInstance().getUserManager().getCurrentGroup().isServiceRequestEnabled();
    }

    public boolean isChannelEnabled() {
        return CoreManager.getInstance().getUserManager().getCurrentGroup().isChannelSubscriptionEnabled();
    }

    /** Whether teams are offered as meet invitees (org setting Enable_Team_Meet, off unless set). */
    public boolean isTeamMeetEnabled() {
        return store.getInt("Enable_Team_Meet", 0) != 0;
    }

    public boolean isTypingStatusEnabled() {
        // Default 1: typing status is shown unless the org sets 0.
        return store.getInt("Show_Typing_Status", 1) != 0;
    }
}
