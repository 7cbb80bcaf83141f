/*
 * Holds the settings the chat screen reads: colors, text size, input style and on/off switches for
 * features such as files, annotations, forwarding and location. Within this class only forwarding,
 * location, read receipts and tabs have setters, and applyRestrictions switches off four editing
 * rights in one call; every other field keeps its declared default. Three checks
 * (isLocationAllowed, isForwardEnabled, isSupported) do more than read a field. They consult
 * global singletons for restricted mode, the current org, profile settings and feature flags, so
 * their answers can change between calls even when this object does not.
 */
package app.chat.settings;

import android.view.View;

import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.util.Log;

import java.util.List;
import java.util.Objects;

import app.feature.MeetFeatureConfig;
import app.feed.CoreManager;
import app.flags.FlagManager;
import app.resources.ChatFeature;
import app.resources.FeatureFlags;

public class ChatConfig {

    private boolean mImportFromOtherChatEnabled = true;

    public boolean isTabsEnabled() {
        return mTabsEnabled;
    }

    private boolean mTabsEnabled = true;

    public boolean isShareFileEnabled() {
        return mShareFileEnabled;
    }

    private boolean mChatCreationFeedEnabled = true;

    private boolean mVoiceMessageEnabled = true;

    /**
     * Color fields start at 0 and have no setter here, so the color getters return 0 unless code
     * in this class assigns them.
     */
    private int mChatActorNameTextColor = 0;

    private int mChatBackgroundColor = 0;

    private int mIncomingChatMessageBackgroundColor = 0;

    private int mIncomingChatMessageTextColor = 0;

    private int mOutgoingChatMessageBackgroundColor = 0;

    private int mOutgoingChatMessageTextColor = 0;

    private boolean mLocationEnabled = false;

    private InputLayoutStyle mInputLayout = InputLayoutStyle.STYLE_DEFAULT;

    private int mSystemMessageTextColor = 0;

    private boolean mEmojiEnabled = false;

    private boolean mReadReceiptEnabled = false;

    /**
     * -1 is the declared default, and getModifyExpireTime returns it unchanged.
     */
    private int mModifyExpireTime = -1;

    private boolean mShareFileEnabled = true;

    private boolean mAddFileEnabled = true;

    private boolean mAnnotationEnabled = true;

    private int mAnnotationToolsConfig = -1;
    /**
     * Read-only is on by default, so applyRestrictions leaves this switch as it was and changes
     * only the three file switches.
     */
    private boolean mReadOnlyMode = true;
    private boolean mDeleteEnabled = true;
    /**
     * -1 is the default size, and getChatTextSize returns it as is.
     */
    private int mChatTextSize = -1;
    private boolean mFavoriteEnabled = false;
    private boolean mCalriZoEnabled = true;
    /**
     * This is the one color field whose default is not 0.
     */
    private int mAnnotationColor = 0xFFFFFFFF;
    private boolean mCommentsEnabled = true;
    /**
     * Menu entries for the chat. getListeners hands out this list itself and not a copy.
     */
    private List<ChatMenuItem> listeners;
    private int mUnreadCount = 0;
    private int mPinnedCount = 0;
    private boolean mForwardEnabled = true;
    /**
     * This switch, and not mLocationEnabled, is what isLocationAllowed combines with the flag. It
     * has no setter here, so it stays true.
     */
    private boolean importAllowed = true;

    public int getAnnotationToolsConfig() {
        return mAnnotationToolsConfig;
    }

    public int getChatActorNameTextColor() {
        return mChatActorNameTextColor;
    }

    public int getBackgroundColor() {
        return mChatBackgroundColor;
    }

    public int getAnnotationColor() {
        return mAnnotationColor;
    }

    /**
     * A caller that changes the returned list changes this config's list.
     */
    public List<ChatMenuItem> getListeners() {
        return listeners;
    }

    public int getChatTextSize() {
        return mChatTextSize;
    }

    public int getIncomingBackgroundColor() {
        return mIncomingChatMessageBackgroundColor;
    }

    public int getIncomingTextColor() {
        return mIncomingChatMessageTextColor;
    }

    public InputLayoutStyle getInputLayoutStyle() {
        return mInputLayout;
    }

    public int getModifyExpireTime() {
        return mModifyExpireTime;
    }

    public int getOutgoingBackgroundColor() {
        return mOutgoingChatMessageBackgroundColor;
    }

    public int getOutgoingTextColor() {
        return mOutgoingChatMessageTextColor;
    }

    public int getSystemMessageTextColor() {
        return mSystemMessageTextColor;
    }

    public boolean isAddFileEnabled() {
        return mAddFileEnabled;
    }

    public boolean isAnnotationEnabled() {
        return mAnnotationEnabled;
    }

    public boolean isChatCreationFeedEnabled() {
        return mChatCreationFeedEnabled;
    }

    public boolean isCommentsEnabled() {
        return mCommentsEnabled;
    }

    // Always off in restricted mode; otherwise also gated by the feature flag when flags apply
    public boolean isLocationAllowed() {
        if (FeatureFlags.isRestrictedMode()) {
            return false;
        }
        // With flags on and LOCATION off, the result is false even though importAllowed is true.
        // With flags off, only importAllowed counts. isLocationEnabled is a separate check that
        // reads mLocationEnabled.
        if (MyProfileInteractorImpl.getInstance().getSettings().isFeatureFlagsEnabled()) {
            return FlagManager.getInstance().isEnabled(ChatFeature.LOCATION) && importAllowed;
        }
        return importAllowed;
    }

    /**
     * This check ignores every field and depends only on MeetFeatureConfig.
     */
    public boolean isSupported() {
        return MeetFeatureConfig.isMeetLinkAllowed();
    }

    public boolean isDeleteEnabled() {
        return mDeleteEnabled;
    }

    public boolean isEmojiEnabled() {
        return mEmojiEnabled;
    }

    public boolean isFavoriteEnabled() {
        return mFavoriteEnabled;
    }

    /**
     * The checks run in order: the org, then the flags, then the local switch. An org that forbids
     * copying wins over everything else and logs a warning.
     */
    public boolean isForwardEnabled() {

        GroupObject org = CoreManager.getInstance().getUserManager().getCurrentOrg();
        // With no current org, the org check is skipped and the decision moves on to the flags.
        if (org != null && !org.isCopyToEnabled()) {
            Log.w("ChatConfig", "isForwardMessageEnabled: disabled in org level");
            return false;
        }

        // For example, with flags on, FORWARD_MESSAGE enabled and mForwardEnabled false, the
        // result is false. The flag and the local switch must both be true.
        if (MyProfileInteractorImpl.getInstance().getSettings().isFeatureFlagsEnabled()) {
            return FlagManager.getInstance().isEnabled(ChatFeature.FORWARD_MESSAGE) && mForwardEnabled;
        }
        return mForwardEnabled;
    }

    public boolean isLocationEnabled() {
        return mLocationEnabled;
    }

    public boolean isReadOnly() {
        return mReadOnlyMode;
    }

    public boolean isVoiceMessageEnabled() {
        return mVoiceMessageEnabled;
    }

    public boolean isCalriZoEnabled() {
        return mCalriZoEnabled;
    }

    public boolean isReadReceiptEnabled() {
        return mReadReceiptEnabled;
    }

    /**
     * This sets only the local switch, so isForwardEnabled can still return false because of the
     * org or a flag.
     */
    public void setForwardMessageEnabled(boolean forwardEnabled) {
        this.mForwardEnabled = forwardEnabled;
    }

    /**
     * This affects isLocationEnabled only, not isLocationAllowed.
     */
    public void setLocationEnabled(boolean enabled) {
        this.mLocationEnabled = enabled;
    }

    public void setReadReceiptEnabled(boolean enabled) {
        this.mReadReceiptEnabled = enabled;
    }

    public void setTabsEnabled(boolean tabsEnabled) {
        this.mTabsEnabled = tabsEnabled;
    }

    /**
     * For a member with limited access: the chat is read-only and files can't be added, shared or
     * deleted.
     */
    public void applyRestrictions() {
        // Nothing in this class turns these rights back on, and calling the method again changes
        // nothing.
        mReadOnlyMode = true;
        mAddFileEnabled = false;
        mShareFileEnabled = false;
        mDeleteEnabled = false;
    }

    @Override
    public String toString() {
        // Only part of the fields are printed, so read-only, delete, forward, comments and text
        // size do not show in logs.
        return "ChatConfig{"
                + ", mImportFromOtherChatEnabled=" + mImportFromOtherChatEnabled
                + ", mTabsEnabled=" + mTabsEnabled
                + ", mChatCreationFeedEnabled=" + mChatCreationFeedEnabled
                + ", mVoiceMessageEnabled=" + mVoiceMessageEnabled
                + ", mChatActorNameTextColor=" + mChatActorNameTextColor
                + ", mChatBackgroundColor=" + mChatBackgroundColor
                + ", mIncomingChatMessageBackgroundColor=" + mIncomingChatMessageBackgroundColor
                + ", mIncomingChatMessageTextColor=" + mIncomingChatMessageTextColor
                + ", mOutgoingChatMessageBackgroundColor=" + mOutgoingChatMessageBackgroundColor
                + ", mOutgoingChatMessageTextColor=" + mOutgoingChatMessageTextColor
                + ", mLocationEnabled=" + mLocationEnabled
                + ", mInputLayout=" + mInputLayout.name()
                + ", mSystemMessageTextColor=" + mSystemMessageTextColor
                + ", mEmojiEnabled=" + mEmojiEnabled
                + ", mReadReceiptEnabled=" + mReadReceiptEnabled
                + ", mModifyExpireTime=" + mModifyExpireTime
                + ", mShareFileEnabled=" + mShareFileEnabled
                + ", mAddFileEnabled=" + mAddFileEnabled
                + ", mAnnotationEnabled=" + mAnnotationEnabled
                + ", mAnnotationToolsConfig=" + mAnnotationToolsConfig
                + ", mFavoriteEnabled=" + mFavoriteEnabled
                + ", mCalriZoEnabled=" + mCalriZoEnabled
                + "}";
    }

    /**
     * Two layouts for the message input. A new config starts with STYLE_DEFAULT.
     */
    public enum InputLayoutStyle {
        STYLE_DEFAULT,
        STYLE_CLASSIC
    }

    /**
     * One menu entry with an id, icon, title, subtitle and click handler. Of these, only the text
     * and the handler have setters.
     */
    public static class ChatMenuItem {

        private int id;
        private int iconRes;
        private String title;
        private String subtitle;
        private View.OnClickListener clickListener;

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public int getIconRes() {
            return iconRes;
        }

        public View.OnClickListener getClickListener() {
            return clickListener;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ChatMenuItem item = (ChatMenuItem) o;
            // Title and subtitle are ignored, so two items that differ only in text are equal. The
            // click listener is compared by identity.
            return getId() == item.getId() && getIconRes() == item.getIconRes() && getClickListener() == item.getClickListener();
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
        }

        /**
         * The listener takes part in equals and hashCode, so changing it after the item is in a
         * hash set or map makes the item hard to find there.
         */
        public void setClickListener(View.OnClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public int hashCode() {
            // This hashes the same three fields that equals compares, so equal items always get
            // equal hashes.
            return Objects.hash(getId(), getIconRes(), getClickListener());
        }
    }

    /** Window for deleting a message, in the unit of getModifyExpireTime; -1 sets none. */
    private long mDeleteTime = -1;

    /** Window for removing a file for good, likewise; -1 sets none. */
    private long mPurgeTime = -1;

    public long getDeleteTime() {
        return mDeleteTime;
    }

    public long getPurgeTime() {
        return mPurgeTime;
    }
}
