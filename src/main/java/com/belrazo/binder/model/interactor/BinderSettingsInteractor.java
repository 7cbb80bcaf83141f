/*
 * Declares settings and profile operations for a binder and the current member: title,
 * description, owner, avatar, tags, labels, language, timezone, member roles, notes, upgrade and
 * load status. Getters read state the implementation already holds, while updates and loads report
 * through a Callback. Listener types, namely TagListener, StateListener, StatusListener and
 * EntityBase.PropertyListener, each have add and remove methods, so callers pair every add with
 * the matching remove. Default methods forward aliases: four member getters to getSettings and
 * loadGroupMembers to loadMembers, so implementations override only those two.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRole;

import java.util.List;

import kotlin.Unit;

import org.json.JSONObject;

import kotlin.jvm.functions.Function1;

/**
 * Mixes synchronous getters over already held state with asynchronous operations that report
 * through a Callback. isLoaded and getLoadState are the declared ways to check whether
 * loading has finished.
 */
public interface BinderSettingsInteractor {
    /**
     * loadGroupMembers forwards here, so overriding this changes both.
     */
    void loadMembers(Callback<List<BizGroupMember>> resultCallback);

    void updateAvatar(String id, Callback<Void> callback);

    void updateTitle(String title, Callback<Void> callback);

    void release();

    void clearCache();

    void updateBinderDetails(String title, String binderId, String details, String groupId, String ownerId, String labels, Callback<Void> resultCallback);

    void loadGroup(String groupId, Callback<GroupObject> resultCallback);

    void loadBinderInfo(String binderId, Callback<BinderEntity> resultCallback);

    void setSilent(boolean dirty);

    void loadOwnerName(Callback<String> stringResultCallback);

    void loadBinderId(Callback<String> callback);

    void setBinderInfo(BinderEntity binderInfo);

    String getBinderTitle();

    void updateOwner(String id, String name, Callback<Void> callback);

    void removeMember(String id, Callback<Void> callback);

    int getVersion();

    String getBinderDescription();

    UserRole getBinderStatus();

    void loadDescription(Callback<String> descriptionCallback);

    /**
     * Returns an int at once and also reports completion later through the callback; logout has
     * the same shape.
     */
    int upgradeBinder(Callback<Void> callback);

    String getProfileSummary();

    String getProfileDetail();

    Tag getTag(String key);

    void renameTag(String key, String value, Callback<Void> callback);

    void updateTag(String key, String value, Callback<Void> callback);

    /**
     * Pair with removeTagListener using the same instance.
     */
    void addTagListener(TagListener listener);

    void removeTagListener(TagListener listener);

    void updateProfileField(String fieldId, String sessionId, String accountId, Callback<Void> callback);

    /**
     * Asynchronous despite the get prefix: the name arrives through resultCallback, as with
     * resolveName.
     */
    void getDisplayName(final String email, final Callback<String> resultCallback);

    void setLocale(String newLabel);

    void setPublic(boolean isPublic, Callback<Void> callback);

    void deleteSetting(String setting, Callback<Void> callback);

    void updateSettingsJson(JSONObject json, Callback<Void> callback);

    void loadSettings(Callback<Void> callback);

    int logout(Callback<Void> callback);

    void createBinder(String title, String clientId, String ownerId, String ownerAclName, String ownerName, String labels, Callback<Void> callback);


    void refresh();

    boolean isSyncEnabled();

    void updateLabel(String title, String labels, Callback<Void> callback);

    void updateLanguage(String labels, Callback<Void> callback);

    void updateTimezone(String timezone, Callback<Void> callback);

    void setStatus(int status, Callback<Void> callback);

    void addEntityListener(EntityBase.PropertyListener listener);

    /**
     * Backs the four aliases below; each returns exactly this value.
     */
    Member getSettings();

    /*
     * The signed-in member under the names its callers use.
     */

    default Member getCurrentUser() {
        return getSettings();
    }

    default Member getCurrentMember() {
        return getSettings();
    }

    default Member getProfile() {
        return getSettings();
    }

    default Member getMyProfile() {
        return getSettings();
    }

    default void loadGroupMembers(Callback<List<BizGroupMember>> callback) {
        loadMembers(callback);
    }

    void removeEntityListener(EntityBase.PropertyListener listener);

    boolean isEditable();

    void setMemberRole(String id, int role, Callback<Void> callback);

    void updateNote(String text, String checksum, Callback<Void> callback);

    void attachTag(Tag t, String checksum, Callback<Void> callback);

    UserBinder getUserBinder();

    /**
     * Two states only; isLoaded and getLoadState are separate accessors.
     */
    enum LoadState {
        LOADING, LOAD_COMPLETE
    }

    interface TagListener {
        void onTagAdded(Tag tag);
        void onTagRemoved(Tag tag);
        void onTagChanged(Tag tag);
    }

    /**
     * Nine callbacks: load start, finish and failure, save, update, delete, an info change
     * carrying the BinderEntity, cancel and close.
     */
    interface StateListener {
        void onLoadStarted();
        void onLoadFinished();
        void onLoadFailed();
        void onSaved();
        void onUpdated();
        void onDeleted();
        void onInfoChanged(BinderEntity binder);
        void onCancelled();
        void onClosed();
    }

    /**
     * No-op bodies for all nine StateListener callbacks, so a subclass overrides only what it
     * needs.
     */
    class EmptyStateListener implements StateListener {
        @Override
        public void onLoadStarted() {
        }

        @Override
        public void onLoadFinished() {
        }

        @Override
        public void onLoadFailed() {
        }

        @Override
        public void onSaved() {
        }

        @Override
        public void onUpdated() {
        }

        @Override
        public void onDeleted() {
        }

        @Override
        public void onInfoChanged(BinderEntity binder) {
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onClosed() {

        }
    }
    /**
     * Receives the same UserRole type that getBinderStatus returns.
     */
    interface StatusListener {
        void onStatusChanged(UserRole state);
    }

    void removeStateListener(StateListener listener);

    void addStateListener(StateListener listener);

    boolean isArchived();

    void resolveName(String name, final Callback<String> resultCallback);

    int getTagCount();

    List<Tag> getTags();

    /**
     * A boxed Boolean, so the signature allows null and unboxing it unchecked can throw.
     */
    Boolean getNotifyFlag();

    void refreshTags(Callback<Void> callback);

    /**
     * Takes a Kotlin Function1 instead of a Callback; a Java lambda passed here must return
     * Unit.INSTANCE.
     */
    void checkPermission(Function1<Boolean, Unit> callback);

    boolean isDirty();

    String getOwnerId();

    UpgradeState getUpgradeState();

    boolean isLoaded();

    LoadState getLoadState();

    JSONObject toJson();

    void addStatusListener(StatusListener listener);

    void removeStatusListener(StatusListener listener);

    String getLocalId();

    /**
     * Three states reported through getUpgradeState.
     */
    enum UpgradeState{
        NONE, UPGRADING, UPGRADE_COMPLETED
    }

    /**
     * The user's stored signature: an image path, or base64 image data.
     */
    String getUpgradeMessage();

    String getProfileName();

    /** The current user's org alias; null for users without an org. */
    String getOrgAlias();
}
