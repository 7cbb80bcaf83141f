/*
 * Answers feature and permission questions for the current user by combining two sources.
 * Organization-level flags come from the GroupObject held by GroupManager, and the member's role
 * comes from the UserRole kept in permissions. The constructor attaches groupListener to the group
 * and userBoardListener to the settings interactor. A role change replaces permissions and then
 * notifies listeners, while a group update notifies groupListeners only. refreshUserBoard can
 * replace permissions asynchronously with the group's guest role. reset empties both listener sets
 * and detaches both internal listeners, so no further change notifications are delivered
 * afterwards.
 */
package app.feed;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserRole;
import com.belrazo.binder.model.interactor.BinderSettingsInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public final class AclManager {
    private static final String TAG = "ACLManager";

    /**
     * Notified on role changes. LinkedHashSet keeps registration order and ignores a second
     * registration of the same listener.
     */
    private final Set<ChangeListener> listeners = new LinkedHashSet<>();
    /**
     * Notified only when the group reports an update, not on role changes.
     */
    private final Set<ChangeListener> groupListeners = new LinkedHashSet<>();
    private final GroupManager binder;
    private final BinderSettingsInteractor session;
    /**
     * The role read by every permission-based check. It starts as session.getBinderStatus() and is
     * replaced by status callbacks and by refreshUserBoard. None of the checks test it for null.
     */
    private UserRole permissions;
    /**
     * The group captured at construction or delivered by the refresh. Unlike getGroup(), it is not
     * re-read, so isDiscoverable, isSecure and isVisibleInGroup see this instance even if
     * GroupManager later holds another.
     */
    private GroupObject group;
    private final BinderSettingsInteractor.StatusListener userBoardListener =
            new BinderSettingsInteractor.StatusListener() {
        @Override
        public void onStatusChanged(UserRole role) {
            // permissions is assigned before notifying, so listeners that re-query the checks see
            // the new role. The listener set is copied first, so a listener may add or remove
            // itself inside onChanged without a ConcurrentModificationException.
            permissions = role;
            Collection<ChangeListener> listeners = new ArrayList<>(AclManager.this.listeners);
            for (ChangeListener listener : listeners) {
                listener.onChanged();
            }
        }
    };

    private final GroupObject.GroupListener groupListener =
            new GroupObject.GroupListener() {
        @Override
        public void onGroupSubscribed() {
        }

        @Override
        public void onGroupUpdated() {
            // Copied for the same reason as the role listeners: listeners may unregister during
            // onChanged.
            Collection<ChangeListener> listeners = new ArrayList<>(AclManager.this.groupListeners);
            for (ChangeListener listener : listeners) {
                listener.onChanged();
            }
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
        }
    };

    AclManager(GroupManager binder, BinderSettingsInteractor session) {
        this.binder = binder;
        // An empty object id triggers a refresh that replaces the group on success. groupListener
        // is attached to the group in use, after the refresh when one is needed.
        this.group = binder.getCurrentGroup();
        if (TextUtils.isEmpty(group.getObjectId())) {
            binder.refreshGroup(new Callback<GroupObject>() {
                @Override
                public void onSuccess(GroupObject result) {
                    group = result;
                    // If the refresh fails, the original group stays in the field and no group
                    // listener is attached.
                    group.addListener(groupListener);
                }

                @Override
                public void onError3(int errorCode, String errorMessage) {
                }
            });
        } else {
            group.addListener(groupListener);
        }

        // session must be set before refreshUserBoard, because that method's callbacks read it.
        // The initial permissions value is assigned first so that a later refresh result
        // overwrites it rather than the other way round.
        this.session = session;
        Member settings = session.getSettings();
        this.permissions = session.getBinderStatus();
        // A missing settings object or an empty user id means the role may not be loaded yet, so
        // it is fetched through the group.
        if (settings == null || TextUtils.isEmpty(settings.getUserId())) {
            refreshUserBoard();
        }
        // Attached last, after the initial role is in place.
        session.addStatusListener(userBoardListener);
    }

    /**
     * Both of these return true in every state.
     */
    public boolean isEnabledOrVisible() {
        return true;
    }

    public boolean isEnabledByDefault() {
        return true;
    }

    void reset() {
        listeners.clear();
        groupListeners.clear();
        // Detaches from the instance in the group field, which is the one the listener was added
        // to.
        group.removeListener(groupListener);
        session.removeStatusListener(userBoardListener);
    }

    private GroupObject getGroup() {
        // Re-reads the group from GroupManager on each call, so the checks that use it follow any
        // replacement of the current group.
        return binder.getCurrentGroup();
    }

    /**
     * The dashboard shows unless the org hides the client dashboard.
     */
    public boolean isDashboardEnabled() {
        return !getGroup().isHideClientDashboard();
    }

    public boolean isContentLibraryAvailable() {
        return getGroup().isContentLibraryEnabled();
    }

    public boolean isLocked() {
        return permissions.canDownloadFile();
    }

    public boolean isArchived() {
        return permissions.canInviteFromContact();
    }

    public boolean isPrivate() {
        return permissions.canOwnerRemoveMember();
    }

    public boolean isDiscoverable() {
        return group.isIdleAlertEnabled();
    }

    public boolean isSecure() {
        return group.isCalendarEnabled();
    }

    public boolean canAddAssignees() {
        return getGroup().isCallEnabled();
    }

    public boolean canAnnotate() {
        // Checks of this shape need both the organization flag and the role permission. For
        // example, acknowledgement enabled for the org with canCreateAcknowledge false gives
        // false.
        return getGroup().isAcknowledgementEnabled() && permissions.canCreateAcknowledge();
    }

    public boolean canBeSearched() {
        return permissions.canShowReadReceipt();
    }

    public boolean canComment() {
        return permissions.canViewAllClients();
    }

    public boolean canCreateForm() {
        return getGroup().isJumioEnabled();
    }

    public boolean canEditMembers() {
        return permissions.canSendMessage();
    }

    public boolean canEditTitle() {
        // Reads the same flag as isContentLibraryAvailable, so the two answers always match.
        return getGroup().isContentLibraryEnabled();
    }

    public boolean canExport() {
        return getGroup().isShowMeetShareScreen() && permissions.canShareFile();
    }

    public boolean canForward() {
        return permissions.canAddSpotComment();
    }

    public boolean canHide() {
        return permissions.canCreateLocation();
    }

    public boolean canInvite() {
        return getGroup().isVoiceMessageEnabled() && permissions.canSendMessage();
    }

    public boolean canManageLinks() {
        return getGroup().isMeetingFileSharingAllowed() && permissions.canShareScreen();
    }

    public boolean canPublish() {
        return getGroup().isCallEnabled() && permissions.canStartInstantMeet();
    }

    public boolean canPrint() {
        return getGroup().isApprovalEnabled() && permissions.canCreateApproval();
    }

    public boolean isVisibleInGroup() {
        // With no group field only the role decides; otherwise the copy-to flag and
        // canShareInternally must both hold.
        return group == null ? permissions.canShareInternally() : group.isCopyToEnabled() && permissions
                .canShareInternally();
    }

    public boolean canReadHistory() {
        return getGroup().isShowAddFile();
    }

    public boolean canRemove() {
        return permissions.canStartChat() && permissions.canInviteFromContact();
    }

    public boolean canReply() {
        return permissions.canAddFile();
    }

    public boolean canRequestReview() {
        return getGroup().isFileRequestEnabled() && permissions.canCreateFileRequest();
    }

    public boolean canSign() {
        return getGroup().isDocuSignEnabled() && permissions.canCreateSign();
    }

    public boolean canStream() {
        return getGroup().isWeblinkUploadEnabled();
    }

    public boolean canSubmitRequest() {
        return getGroup().isESignEnabled() && permissions.canCreateSign();
    }

    public boolean canTranslate() {
        return getGroup().isVcfEnabled();
    }

    public boolean canCreateMeet() {
        // All three must hold: calls enabled, the schedule-meeting UI enabled, and the role
        // allowing scheduling.
        return getGroup().isCallEnabled() && getGroup().isScheduleMeetingUiEnabled() && permissions.canScheduleMeet();
    }

    public boolean canViewVersions() {
        return getGroup().isFormEnabled() && permissions.canCreateForm();
    }

    public boolean canEditShare() {
        return permissions.canAcceptAcd();
    }

    public boolean canViewAllClients() {
        return permissions.canViewAllClients();
    }

    public boolean canAccessBusinessDirectory() {
        return permissions.canAccessBusinessDirectory();
    }

    public void addGroupListener(ChangeListener l) {
        groupListeners.add(l);
    }

    public void removeGroupListener(ChangeListener l) {
        groupListeners.remove(l);
    }

    public void addListener(ChangeListener l) {
        listeners.add(l);
    }

    public void removeListener(ChangeListener l) {
        listeners.remove(l);
    }

    public void refreshUserBoard() {
        // Without a GroupManager there is nothing to fetch, so permissions stays as it is.
        if (binder == null) {
            return;
        }
        binder.getGroupObject(new Callback<GroupObject>() {

            @Override
            public void onSuccess(GroupObject group) {
                // The guest role is preferred, and session.getBinderStatus() is the fallback when
                // the group has none or the request fails. This path assigns permissions without
                // notifying listeners.
                permissions = group.getGuestRole();
                if (permissions == null) {
                    permissions = session.getBinderStatus();
                }
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                permissions = session.getBinderStatus();
            }
        });
    }

    public boolean canUseChat() {
        return permissions.canCreateWhiteboard();
    }

    public boolean canDownload() {
        // Shares canAccessBusinessDirectory's role flag, so the two always agree.
        return permissions.canAccessBusinessDirectory();
    }

    public boolean canEditFile() {
        return permissions.canCreateFolder();
    }

    public boolean canChangeRole() {
        return getGroup().isShowMeetVideo() && permissions.canTurnOnCamera();
    }

    public boolean canRecordMeet() {
        // Needs recording enabled for the org and auto-recording on; either one false gives false.
        return isRecordingEnabled() && isAutoRecordMeetEnable();
    }

    public boolean isSignEnabled() {
        return getGroup().isESignEnabled() && permissions.canSignFiles();
    }

    public boolean canExportAudit() {
        return getGroup().isMeetRequestEnabled() && permissions.canCreateMeetRequest();
    }

    public boolean hasAdminRights() {
        return permissions.canStartChat();
    }

    public boolean canUseSharing() {
        return permissions.canCreateNote();
    }

    public long getRetentionTime() {
        return getGroup().getEffectiveEditableInterval();
    }

    public boolean isRecordingEnabled() {
        return getGroup().isRecordingMeetingsEnabled();
    }

    public boolean hasSubscription() {
        return getGroup().isShowMeetLink();
    }

    public boolean isAutoRecordMeetEnable() {
        boolean autoRecording;
        // An explicit auto-recording setting wins when the group has one. Only in its absence does
        // start-with-recording decide; for example, with no setting and start-with-recording true,
        // the result is true.
        if (getGroup().hasEnableMeetAutoRecording()) {
            autoRecording = getGroup().isMeetAutoRecordingEnabled();
            Log.d(TAG, "isAutoRecordMeetEnable enable_meet_auto_recording exist autoRecording = {}", autoRecording);
        } else {
            autoRecording = getGroup().isStartWithRecording();
            Log.d(TAG, "isAutoRecordMeetEnable enable_meet_auto_recording not exist autoRecording = {}", autoRecording);
        }
        return autoRecording;
    }

    public boolean isAutoRecordingLocked() {
        return getGroup().isMeetAutoRecordingLocked();
    }

    public boolean canSendDigest() {
        return permissions.isTemplateOne();
    }

    public boolean canSaveTemplate() {
        return getGroup().isShowBinderEmailAddress();
    }

    public boolean canSearchMessages() {
        return getGroup().isShowTodo() && permissions.canCreateTodo();
    }

    public boolean canLock() {
        return permissions.canCreateClip();
    }

    /**
     * Carries no data; listeners re-read whichever checks they need after onChanged.
     */
    public interface ChangeListener {

        void onChanged();
    }

    public boolean isFlowAvailable() {
        return getGroup().isFlowTemplateLibraryEnabled();
    }

    public boolean isAssignmentAllowed() {
        return permissions.canSignFiles();
    }

    public boolean isRouteEnabled() {
        return getGroup().isRouteEnabled();
    }

    public boolean isReady() {
        return getGroup().isReady();
    }

    public boolean isMeetRoleRequestEnabled() {
        return getGroup().isMeetRoleRequestEnabled();
    }

    public boolean isMeetOnBehalfRequestEnabled() {
        return getGroup().isMeetOnBehalfRequestEnabled();
    }

    public boolean isEsignEnabled() {
        return getGroup().isESignEnabled();
    }

    /**
     * Retention applies while the org's content editable interval is a positive time.
     */
    public boolean isRetentionEnabled() {
        // An interval of 0 or below gives false; any positive value such as 3600 gives true.
        return getRetentionTime() > 0;
    }

    /*
     * Whether the member's role allows the files of each page kind: audio and video, whiteboards
     * (type 0), notes (20), video clips (70) and locations (90).
     */
    public boolean isPlayableAllowed() {
        // Reads the same role flag as isPageType70Allowed and canLock.
        return permissions.canCreateClip();
    }

    public boolean isPageType0Allowed() {
        return permissions.canCreateWhiteboard();
    }

    public boolean isPageType20Allowed() {
        return permissions.canCreateNote();
    }

    public boolean isPageType70Allowed() {
        return permissions.canCreateClip();
    }

    public boolean isPageType90Allowed() {
        return permissions.canCreateLocation();
    }

    public boolean canCopyFiles() {
        return getGroup().isCopyToEnabled();
    }

    public boolean canShareFiles() {
        return permissions.canShareFile();
    }

    public boolean isAddFileAllowed() {
        return permissions.canAddFile();
    }

    /** A member who may send messages may delete them (the live chat's delete action). */
    public boolean isDeleteAllowed() {
        return permissions.canSendMessage();
    }

    public boolean isVideoEnabled() {
        return getGroup().isShowMeetVideo() && permissions.canTurnOnCamera();
    }

    public boolean isLimitedMode() {
        return getGroup().isRestrictedOrg();
    }

    /**
     * Marks meet now as set up in the user's settings, so isMeetNowConfigured holds from then on.
     */
    public void configureMeetNow() {
        try {
            // The JSON holds only this one key. A JSONException is logged and nothing else
            // changes.
            session.updateSettingsJson(new JSONObject().put("is_meet_now_configured", true), null);
        } catch (JSONException e) {
            Log.e(TAG, "configureMeetNow: {}", e.getMessage());
        }
    }

    public boolean isReassignEnabled() {
        return getGroup().isReassignEnabled();
    }

    public boolean isFlipCameraEnabled() {
        return getGroup().isFlipCameraEnabled();
    }

    public boolean isSocialEnabled() {
        // Same role flag as canReply and isAddFileAllowed.
        return permissions.canAddFile();
    }

    public boolean isCameraEnabled() {
        return permissions.canTurnOnCamera();
    }
}
