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
 * through a ResultCallback. isLoaded and getLoadState are the declared ways to check whether
 * loading has finished.
 */
public interface BinderSettingsInteractor {
    void loadGroupMembers(ResultCallback<List<BizGroupMember>> resultCallback);

    void updateAvatar(String id, ResultCallback<Void> callback);

    void updateTitle(String title, ResultCallback<Void> callback);

    void release();

    void clearCache();

    /**
     * Six String parameters in a row, all positional, so a swapped pair such as groupId and
     * ownerId compiles unnoticed. The same holds for createBinder.
     */
    void updateBinderDetails(String title, String binderId, String details, String groupId, String ownerId, String labels, ResultCallback<Void> resultCallback);

    void loadGroup(String groupId, ResultCallback<GroupObject> resultCallback);

    void loadBinder(String binderId, ResultCallback<BinderEntity> resultCallback);

    void setInfoDirty(boolean dirty);

    void loadOwnerName(ResultCallback<String> stringResultCallback);

    void loadId(ResultCallback<String> callback);

    void setBinderInfo(BinderEntity binderInfo);

    String getBinderTitle();

    void updateOwner(String id, String name, ResultCallback<Void> callback);

    void removeMember(String id, ResultCallback<Void> callback);

    int getVersion();

    String getBinderDescription();

    UserRole getBinderStatus();

    void loadDescription(ResultCallback<String> descriptionCallback);

    int upgradeBinder(ResultCallback<Void> callback);

    String getBinderType();

    String getBinderId();

    Tag getTag(String key);

    void renameTag(String key, String value, ResultCallback<Void> callback);

    void updateTag(String key, String value, ResultCallback<Void> callback);

    void addTagListener(TagListener listener);

    void removeTagListener(TagListener listener);

    void updateProfileField(String fieldId, String sessionId, String accountId, ResultCallback<Void> callback);

    void getDisplayName(final String email, final ResultCallback<String> resultCallback);

    void setLocale(String newLabel);

    void setPublic(boolean isPublic, ResultCallback<Void> callback);

    void deleteSetting(String setting, ResultCallback<Void> callback);

    void updateSettingsJson(JSONObject json, ResultCallback<Void> callback);

    void loadSettings(ResultCallback<Void> callback);

    int countUnread(ResultCallback<Void> callback);

    void createBinder(String title, String clientId, String ownerId, String ownerAclName, String ownerName, String labels, ResultCallback<Void> callback);


    void refresh();

    boolean isSyncEnabled();

    void updateLabel(String title, String labels, ResultCallback<Void> callback);

    void updateEmail(String labels, ResultCallback<Void> callback);

    void setStatus(int status, ResultCallback<Void> callback);

    void addEntityListener(EntityBase.PropertyListener listener);

    Member getSettings();

    void removeEntityListener(EntityBase.PropertyListener listener);

    boolean isEditable();

    void setMemberRole(String id, int role, ResultCallback<Void> callback);

    void updateNote(String text, String checksum, ResultCallback<Void> callback);

    void attachTag(Tag t, String checksum, ResultCallback<Void> callback);

    UserBinder getUserBinder();

    /**
     * Has no failure value. A failed load is signalled through StateListener.onLoadFailed instead.
     */
    enum LoadState {
        LOADING, LOAD_COMPLETE
    }

    /**
     * No empty adapter is declared for this listener, so implementers must provide all three
     * callbacks.
     */
    interface TagListener {
        void onTagAdded(Tag tag);
        void onTagRemoved(Tag tag);
        void onTagChanged(Tag tag);
    }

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
     * A method added to StateListener must be stubbed here as well, or this concrete class stops
     * compiling.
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
     * Has a single abstract method, so a lambda or method reference can serve as the listener.
     */
    interface StatusListener {
        void onStatusChanged(UserRole state);
    }

    void removeStateListener(StateListener listener);

    void addStateListener(StateListener listener);

    boolean isArchived();

    void resolveName(String name, final ResultCallback<String> resultCallback);

    int getTagCount();

    List<Tag> getTags();

    /**
     * Returns a boxed Boolean. Unboxing a null result, as in an if condition, throws
     * NullPointerException.
     */
    Boolean getNotifyFlag();

    void refreshTags(ResultCallback<Void> callback);

    void checkPermission(Function1<Boolean, Unit> callback);

    boolean isDirty();

    String getOwnerId();

    UpgradeState getUpgradeState();

    boolean isLoaded();

    LoadState getLoadState();

    JSONObject toJson();

    void addStatusListener(StatusListener listener);

    void removeStatusListener(StatusListener listener);

    String getPrivilege();

    /**
     * Enum ordinals follow declaration order, here and in LoadState. Inserting or reordering
     * constants changes ordinal() and compareTo for any code that compares states.
     */
    enum UpgradeState{
        NONE, UPGRADING, UPGRADE_COMPLETED
    }
}
