/*
 * Shows a persistent snackbar banner when chat members the user is about to reach are out of
 * office, offline or idle, based on their presence data. checkIfNeedShowAlert stores its
 * arguments, narrows the members to qualifying non-guest ones, and queries their presence
 * asynchronously. checkPresence then sends the result to either an out-of-office-only check or an
 * out-of-office/offline/idle check, which builds the text and passes it to the inner
 * PingUserAlertsDialog. A static JSON string records the presence modifiedTime last shown for each
 * user, so an unchanged presence is not alerted twice. While the banner is visible, a batch
 * presence listener is attached through the snackbar callback, and changes for shown users replay
 * the check through refreshOooBanner.
 */
package com.belrazo.mepsdk.alerts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.widget.MXBackupUserItemView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.ApplicationDelegate;
import app.branding.OrgBranding;
import app.feed.CoreManager;
import app.feed.PresenceManager;
import app.resources.FeatureFlags;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.util2.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class PingUserAlertsManager {
    private static final String TAG = "PingUserAlertsManager";
    /**
     * Filled by getEffectMembers with every non-guest member, keyed by user id, and never cleared,
     * so it also holds members from earlier calls; used to reject a backup contact who is already
     * a member.
     */
    private final Map<String, BoardUser> mMembersMap;
    private Context mContext;
    private View mAnchorView;
    /**
     * Reset at the start of each checkOfflineIdleStatus run, and set only when the binder owner's
     * presence carries a contact who is not a known member.
     */
    private User2 mBackupUser;
    /**
     * Set in checkOfflineIdleStatus and cleared when the snackbar is dismissed; the presence
     * listener compares incoming user ids against it.
     */
    private User2 mBinderOwner;

    /**
     * Created once in the constructor and reused, so the snackbar and its views carry over between
     * alerts.
     */
    private PingUserAlertsDialog mPingUserAlertsDialog;
    /**
     * This field and the three below hold the last arguments of checkIfNeedShowAlert, so
     * refreshOooBanner can replay the same check.
     */
    private UserBinder mBinder;
    private List<String> mUserIds;
    private List<BoardUser> mMembers;
    private BackupUserListener mListener;

    /**
     * JSON object text mapping user id to the presence modifiedTime, stored as a string, of the
     * last alert shown for that user. Being static, it is shared by every instance; empty means
     * nothing is recorded.
     */
    public static String sCacheValue = "";

    private final PresenceManager mPresenceManager;

    /**
     * Registered only while the snackbar is shown. An update is considered only when its user is
     * in the current alert and the banner is expanded.
     */
    private final PresenceManager.BatchStatusListener mPresenceListener = new PresenceManager.BatchStatusListener() {
        @Override
        public void onBatchStatusChanged(Collection<PresenceInteractor.PresenceData> presentities) {
            for (PresenceInteractor.PresenceData presenceData : presentities) {
                boolean canBeUpdated = mPingUserAlertsDialog != null && mPingUserAlertsDialog.isShowingUser(presenceData);
                Log.d(TAG, "onPresentitiesUpdated: presenceUserId={}, canUpdate={}", presenceData.userId, canBeUpdated);
                if (canBeUpdated) {
                    boolean messageChanged = mPingUserAlertsDialog.hasMessageChanged(presenceData);
                    Log.d(TAG, "onPresentitiesUpdated: binderOwner={}, msgChanged={}", mBinderOwner, messageChanged);
                    // For the binder owner, the banner is refreshed unless the contact matches the
                    // cached backup user and the text is unchanged. A null contact always leads to
                    // a refresh.
                    if (mBinderOwner != null && mBinderOwner.getUserId().equals(presenceData.userId)) {
                        // check if need to update backup user info
                        String cachedBackupUserId = mBackupUser == null ? "" : mBackupUser.getUserId();
                        User2 contact = presenceData.contact;
                        if (contact != null && Objects.equals(cachedBackupUserId, contact.getUserId()) && !messageChanged) {
                            continue;
                        }
                        refreshOooBanner();
                    } else if (messageChanged) {
                        refreshOooBanner();
                    }
                }
            }
        }
    };

    /**
     * Ties the presence listener's lifetime to the snackbar's visibility; createSnackbar attaches
     * it to each new snackbar.
     */
    private final Snackbar.Callback mSnackbarCallback = new Snackbar.Callback() {
        @Override
        public void onShown(Snackbar snackbar) {
            if (mPresenceManager != null) {
                mPresenceManager.addBatchStatusListener(mPresenceListener);
            }
        }

        @Override
        public void onDismissed(Snackbar snackbar, int event) {
            if (mPresenceManager != null) {
                mPresenceManager.removeBatchStatusListener(mPresenceListener);
            }
            mBinderOwner = null; // make sure cached data cleared also
        }
    };

    /**
     * The presence manager comes from the core team manager and is used both for presence queries
     * and for listener registration.
     */
    public PingUserAlertsManager(Context context, View anchor) {
        mContext = context;
        mAnchorView = anchor;
        mPresenceManager = CoreManager.getInstance().getTeamManager();
        mPingUserAlertsDialog = new PingUserAlertsDialog();
        mMembersMap = new HashMap<>();
    }

    /**
     * Returns the modifiedTime last recorded for the user, or -1 when the cache is empty or has no
     * entry. JSONObject.get throws JSONException for a missing key, which ends in -1. For example,
     * with a cache of {"u1":"1700"}, u1 gives 1700 and u2 gives -1. Callers alert when the current
     * modifiedTime differs from this value.
     */
    private long getLastShowTime(String userId) {
        Log.d(TAG, "getPingUserAlertLastShowTime: sCacheValue: {}", sCacheValue);
        if (!TextUtils.isEmpty(sCacheValue)) {
            try {
                JSONObject timeMap = new JSONObject(sCacheValue);
                String value = (String) timeMap.get(userId);
                Log.d(TAG, "getPingUserAlertLastShowTime: userId: {} -> value: {}", userId, value);
                return Long.parseLong(value);
            } catch (JSONException e) {
                e.printStackTrace();
                return -1;
            }
        }
        return -1;
    }

    /**
     * Removes guests from the caller's list in place; that list is also kept as mMembers. The size
     * test runs after this removal, so three members including one guest take the two-member
     * branch. There, the result is the non-self member if it qualifies; if neither member is
     * marked as self, the later one is used. Otherwise, the members matching mUserIds are taken in
     * that list's order, and an id listed twice adds its member twice. A null binder or member
     * list gives an empty list, and an empty id or id list gives null.
     */
    private List<BoardUser> getEffectMembers(UserBinder binder, List<String> mUserIds, List<BoardUser> members) {
        List<BoardUser> effectBoardUsers = new ArrayList<>();
        if (binder != null && members != null) {
            Iterator<BoardUser> iterator = members.iterator();
            while (iterator.hasNext()) {
                BoardUser user = iterator.next();
                // if guest user, ignore
                if (user.isGuest()) {
                    iterator.remove();
                } else {
                    mMembersMap.put(user.getUserId(), user);
                }
            }

            if (members.size() == 2) {
                BoardUser other = null;
                for (BoardUser user : members) {
                    if (TextUtils.isEmpty(user.getUserId())) {
                        return null;
                    }
                    if (!user.isMyself2()) {
                        other = user;
                    }
                }
                // In an Acd binder, a member whose status is 10 is also left out.
                if (other != null && other.isInternal() && !other.isRemoved() && !other.isGuest() && (!binder.isAcd() || other.getStatus() != 10)) {
                    effectBoardUsers.add(other);
                }
            } else {
                if (mUserIds == null || mUserIds.isEmpty()) {
                    return null;
                }
                Iterator<String> iterator1 = mUserIds.iterator();
                while (iterator1.hasNext()) {
                    String id = iterator1.next();
                    Iterator<BoardUser> iterator2 = members.iterator();
                    while (iterator2.hasNext()) {
                        BoardUser user = iterator2.next();
                        if (TextUtils.equals(id, user.getUserId()) && user.isInternal() && !user.isRemoved() && !user.isGuest()) {
                            effectBoardUsers.add(user);
                            break;
                        }
                    }
                }
            }
        }
        Log.d(TAG, "getEffectMemberForPingUserAlerts: {}", effectBoardUsers.toString());
        return effectBoardUsers;
    }

    /**
     * Drops every presence whose user is not in the current alert. With removeStale set, a refresh
     * can therefore keep or remove users already shown, but never add new ones.
     */
    private void filterPresence(List<PresenceInteractor.PresenceData> presentities) {
        Log.d(TAG, "filterPresenceData: before={}", presentities);
        Iterator<PresenceInteractor.PresenceData> iterator = presentities.iterator();
        while (iterator.hasNext()) {
            PresenceInteractor.PresenceData presence = iterator.next();
            if (mPingUserAlertsDialog != null && !mPingUserAlertsDialog.isInAlert(presence)) {
                iterator.remove();
            }
        }
        Log.d(TAG, "filterPresenceData: after={}", presentities);
    }

    /**
     * Collects status-400 presences whose modifiedTime differs from the recorded one. For a single
     * user, a non-negative status is turned into text by getStatusText, and a negative status
     * falls back to the presence message. For two or more users, a combined message is used, and
     * hasOfflineUser selects the offline icon. For example, status 1 gives the status text as the
     * detail, while status 5 gives empty text and the plain out-of-office message. The shown
     * presences are then recorded; if none remain and removeStale is set, the banner is hidden.
     */
    private void checkOooStatus(List<BoardUser> members, List<PresenceInteractor.PresenceData> presentities, UserBinder binder, boolean removeStale) {
        Log.d(TAG, "checkOOOStatus: presenceDataList:{}", presentities);
        List<PresenceInteractor.PresenceData> oooUsers = new ArrayList<>();
        for (PresenceInteractor.PresenceData presence : presentities) {
            if (isOooUser(presence) && presence.modifiedTime != getLastShowTime(presence.userId)) {
                oooUsers.add(presence);
            }
        }
        Log.d(TAG, "checkOOOStatus: oooList:{}", oooUsers);
        if (removeStale) {
            filterPresence(oooUsers);
        }

        if (!oooUsers.isEmpty()) {
            List<String> nameList = new ArrayList<>();
            for (PresenceInteractor.PresenceData presence : oooUsers) {
                // Names follow the order of the presence list. A presence with no matching member
                // adds no name.
                for (BoardUser user : members) {
                    if (TextUtils.equals(user.getUserId(), presence.userId)) {
                        nameList.add(ActorNames.getNameForBinderContext(user, binder));
                    }
                }
            }
            String message;
            String detail;
            boolean hasOfflineUser = false;
            if (oooUsers.size() == 1) {
                String status = oooUsers.get(0).status >= 0 ? getStatusText(oooUsers.get(0).status) :
                        TextUtils.isEmpty(oooUsers.get(0).message) ? "" : oooUsers.get(0).message;
                if (TextUtils.isEmpty(status)) {
                    message = mContext.getString(StringRes.ping_alert_ooo, String.join(", ", nameList));
                    detail = "";
                } else {
                    message = mContext.getString(StringRes.ping_alert_ooo_with_message, String.join(", ", nameList));
                    detail = status;
                }
            } else {
                hasOfflineUser = true;
                message = mContext.getString(StringRes.ping_alert_multiple_users, String.join(", ", nameList));
                detail = "";
            }
            // No backup user or owner is passed here, so updateBackupUserInfoView shows only the
            // close icon. This path never sets mBinderOwner.
            mPingUserAlertsDialog.showAlert(mContext, mAnchorView, message, detail, hasOfflineUser, false, null, null, oooUsers, Collections.emptyList(), Collections.emptyList(), mListener, mSnackbarCallback);
            // Recording only after the banner is shown means an alert that is never shown can
            // still fire on the next check.
            updateUserTag(oooUsers);
        } else if (removeStale) {
            dismiss();
        }
    }

    /**
     * Reads the current group's setting each time it is called, which happens once per idle
     * candidate in checkOfflineIdleStatus.
     */
    private boolean isIdleAlertEnabled() {
        boolean idleAlertEnabled = CoreManager.getInstance().getUserManager().getCurrentGroup().isIdleAlertEnabled();
        Log.d(TAG, "checkOrgConfig: idleAlertEnabled: {}", idleAlertEnabled);
        return idleAlertEnabled;
    }

    /**
     * Uses the same status as isOfflineUser; only isAccessible separates idle users from offline
     * ones.
     */
    private boolean isIdleUser(PresenceInteractor.PresenceData presence) {
        return presence.status == 300 && presence.isAccessible();
    }

    /**
     * Only status 1 maps to text. Every other status gives an empty string, which callers treat as
     * having no detail.
     */
    private static String getStatusText(int status) {
        switch (status) {
            case 1:
                return ApplicationDelegate.getStringById(StringRes.presence_status_text);
            default:
                return "";
        }
    }

    /**
     * Merges the given presences into the existing cache rather than replacing it. If the cached
     * text does not parse, it starts from an empty map and the earlier entries are lost. Values
     * are stored as strings, matching the String cast in getLastShowTime. For example,
     * {"u1":"1700"} plus u2 at 1800 becomes {"u1":"1700","u2":"1800"}.
     */
    private void updateUserTag(List<PresenceInteractor.PresenceData> presenceDataList) {
        JSONObject timeMap = new JSONObject();
        if (!TextUtils.isEmpty(sCacheValue)) {
            try {
                timeMap = new JSONObject(sCacheValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            for (PresenceInteractor.PresenceData presenceData : presenceDataList) {
                timeMap.put(presenceData.userId, String.valueOf(presenceData.modifiedTime));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String cacheData = timeMap.toString();
        Log.d(TAG, "updateUserTag, value: {}", cacheData);
        sCacheValue = cacheData;
    }

    /**
     * Sorts each presence into at most one list. Out of office is checked first; a status-300
     * presence is idle when accessible, and counted only if the org enables idle alerts; otherwise
     * it is offline. Each list needs a modifiedTime that differs from the recorded one. The same
     * loop also looks for a backup contact on the binder owner's presence. Names are gathered in
     * the order out of office, offline, idle, then the text is chosen and shown, and all listed
     * presences are recorded.
     */
    private void checkOfflineIdleStatus(List<BoardUser> members, List<PresenceInteractor.PresenceData> presentities, UserBinder binder, boolean removeStale) {
        Log.d(TAG, "checkOfflineIdleStatus: presenceDataList:{}", presentities);
        List<PresenceInteractor.PresenceData> oooList = new ArrayList<>();
        List<PresenceInteractor.PresenceData> offlineList = new ArrayList<>();
        List<PresenceInteractor.PresenceData> idleList = new ArrayList<>();
        // Cleared before the loop so a backup contact from an earlier run cannot carry over into
        // this alert.
        mBackupUser = null;
        mBinderOwner = binder.getBoardItem();
        boolean backupUserEnabled = MyProfileInteractorImpl.getInstance().getSettings().isBackupUserEnabled();
        for (PresenceInteractor.PresenceData presence : presentities) {
            if (isOooUser(presence) && presence.modifiedTime != getLastShowTime(presence.userId)) {
                oooList.add(presence);
            } else if (isOfflineUser(presence)) {
                if (isIdleUser(presence)) {
                    if (isIdleAlertEnabled() && presence.modifiedTime != getLastShowTime(presence.userId)) {
                        idleList.add(presence);
                        Log.d(TAG, "checkOfflineIdleOooStatus:idleList userId:{} updatedTime:{}", presence.userId, presence.modifiedTime);
                    }
                } else if (presence.modifiedTime != getLastShowTime(presence.userId)) {
                    offlineList.add(presence);
                    Log.d(TAG, "checkOfflineIdleOooStatus:offlineList userId:{} updatedTime:{}", presence.userId, presence.modifiedTime);
                }
            }
            // Runs for every presence, whichever list it landed in, so the owner's backup contact
            // is found even when the owner is not alerted.
            if (backupUserEnabled && BinderUtil.isDirectChat(binder) && presence.userId.equals(mBinderOwner.getUserId())) {
                if (presence.contact != null && !mMembersMap.containsKey(presence.contact.getUserId())) {
                    mBackupUser = presence.contact;
                }
            }
        }
        Log.d(TAG, "checkOfflineIdleOooStatus: oooList:{}", oooList);
        Log.d(TAG, "checkOfflineIdleOooStatus: offlineList:{}", offlineList);
        Log.d(TAG, "checkOfflineIdleOooStatus: idleList:{}", idleList);
        // Filtering after classification means a user whose presence changed category stays in the
        // alert, just under the new list.
        if (removeStale) {
            filterPresence(oooList);
            filterPresence(offlineList);
            filterPresence(idleList);
        }

        if (!oooList.isEmpty() || !offlineList.isEmpty() || !idleList.isEmpty()) {
            List<String> nameList = new ArrayList<>();
            for (PresenceInteractor.PresenceData presence : oooList) {
                for (BoardUser user : members) {
                    if (TextUtils.equals(user.getUserId(), presence.userId)) {
                        nameList.add(ActorNames.getNameForBinderContext(user, binder));
                    }
                }
            }
            for (PresenceInteractor.PresenceData presence : offlineList) {
                for (BoardUser user : members) {
                    if (TextUtils.equals(user.getUserId(), presence.userId)) {
                        nameList.add(ActorNames.getNameForBinderContext(user, binder));
                    }
                }
            }
            for (PresenceInteractor.PresenceData presence : idleList) {
                for (BoardUser user : members) {
                    if (TextUtils.equals(user.getUserId(), presence.userId)) {
                        nameList.add(ActorNames.getNameForBinderContext(user, binder));
                    }
                }
            }
            Log.d(TAG, "checkOfflineIdleOooStatus: nameList:{}", nameList.toString());
            String message;
            String detail;
            boolean hasOfflineUser = false;
            boolean hasIdleUser = false;

            // With exactly one entry, only one list is non-empty, and that list decides the text
            // and icon flags.
            if (oooList.size() + offlineList.size() + idleList.size() == 1) {
                if (idleList.size() == 1) {
                    // An idle user with an empty message gets the plain idle text; otherwise the
                    // message becomes the quoted detail.
                    if (TextUtils.isEmpty(idleList.get(0).message)) {
                        message = mContext.getString(StringRes.ping_alert_idle, String.join(", ", nameList));
                        detail = "";
                    } else {
                        message = mContext.getString(StringRes.ping_alert_with_message, String.join(", ", nameList));
                        detail = idleList.get(0).message;
                    }
                    hasIdleUser = true;
                } else if (offlineList.size() == 1) {
                    hasOfflineUser = true;
                    if (TextUtils.isEmpty(offlineList.get(0).message)) {
                        message = mContext.getString(StringRes.ping_alert_offline, String.join(", ", nameList));
                        detail = "";
                    } else {
                        message = mContext.getString(StringRes.ping_alert_with_message, String.join(", ", nameList));
                        detail = offlineList.get(0).message;
                    }
                } else if (oooList.size() == 1) {
                    String status = oooList.get(0).status >= 0 ? getStatusText(oooList.get(0).status) :
                            TextUtils.isEmpty(oooList.get(0).message) ? "" : oooList.get(0).message;
                    if (TextUtils.isEmpty(status)) {
                        // In a direct chat with a backup contact, the text names that contact; the
                        // status still becomes the detail in the branch below.
                        if (mBackupUser != null && BinderUtil.isDirectChat(binder)) {
                            message = mContext.getString(StringRes.ping_alert_ooo_with_backup, String.join(", ", nameList), ActorNames.getNameOrEmpty(mBackupUser));
                        } else {
                            message = mContext.getString(StringRes.ping_alert_ooo, String.join(", ", nameList));
                        }
                        detail = "";
                    } else {
                        if (mBackupUser != null && BinderUtil.isDirectChat(binder)) {
                            message = mContext.getString(StringRes.ping_alert_ooo_with_backup, String.join(", ", nameList), ActorNames.getNameOrEmpty(mBackupUser));
                        } else {
                            message = mContext.getString(StringRes.ping_alert_ooo_with_message, String.join(", ", nameList));
                        }
                        detail = status;
                    }
                } else {
                    message = "";
                    detail = "";
                }
            } else {
                // Two or more users, across any of the lists, always get the combined text and the
                // offline icon. The backup name is added whenever a backup contact was found.
                hasOfflineUser = true;
                if (mBackupUser != null && BinderUtil.isDirectChat(binder)) {
                    message = mContext.getString(StringRes.ping_alert_multiple_users_with_backup, String.join(", ", nameList), ActorNames.getNameOrEmpty(mBackupUser));
                } else {
                    message = mContext.getString(StringRes.ping_alert_multiple_users, String.join(", ", nameList));
                }
                detail = "";
            }

            // The lists stored in the entity are what isInAlert later matches against for presence
            // updates and stale filtering.
            mPingUserAlertsDialog.showAlert(mContext, mAnchorView, message, detail, hasOfflineUser, hasIdleUser, mBackupUser, mBinderOwner, oooList, offlineList, idleList, mListener, mSnackbarCallback);
            List<PresenceInteractor.PresenceData> presenceData = new ArrayList<>();
            presenceData.addAll(oooList);
            presenceData.addAll(offlineList);
            presenceData.addAll(idleList);
            updateUserTag(presenceData);
        } else if (removeStale) {
            dismiss();
        }
    }

    private boolean isOooUser(PresenceInteractor.PresenceData presence) {
        return presence.status == 400;
    }

    /**
     * The path depends on the current user's own profile setting, not on the members being
     * checked.
     */
    private void checkPresence(List<BoardUser> members, List<PresenceInteractor.PresenceData> presentities, UserBinder binder, boolean removeStale) {
        if (MyProfileInteractorImpl.getInstance().getSettings().isInternal()) {
            Log.d(TAG, "checkPresence: isInternalUser");
            // internal users: OOO only
            checkOooStatus(members, presentities, binder, removeStale);
        } else {
            Log.d(TAG, "checkPresence: isExternalUser");
            // external users: OOO, offline and idle
            checkOfflineIdleStatus(members, presentities, binder, removeStale);
        }
    }

    private boolean isOfflineUser(PresenceInteractor.PresenceData presence) {
        return presence.status == 300;
    }

    /**
     * Order matters. The callback is detached first, so onDismissed does not clear mBinderOwner.
     * The presence listener is removed once the presence dispatch calling this has finished, and
     * added again when a new banner is shown. The cache is then cleared, so users already in the
     * alert pass the updatedTime check again. Clearing it affects every instance, because the
     * cache is static.
     */
    private void refreshOooBanner() {
        Log.d(TAG, "refreshOooBanner: ");
        softDismiss();
        if (mPresenceManager != null) {
            new Handler(Looper.getMainLooper()).post(() -> mPresenceManager.removeBatchStatusListener(mPresenceListener));
        }
        sCacheValue = "";
        // Replays the last check with the stored arguments and removeStale set, so the new banner
        // can only contain users from the one just hidden.
        checkIfNeedShowAlert(mBinder, mUserIds, mMembers, mListener, true);
    }

    /**
     * Hides the banner with the manager callback detached, so onDismissed does not run for this
     * hide.
     */
    private void softDismiss() {
        Log.d(TAG, "softDismiss: ");
        if (mPingUserAlertsDialog != null) {
            mPingUserAlertsDialog.hideWithCallback();
        }
    }

    /**
     * Returns without storing anything when the feature flag is off. It also returns when no
     * member qualifies, in which case any banner already shown stays as it is. The presence query
     * is asynchronous; its result is checked against the same effective members used for name
     * lookup, and an error is only logged.
     */
    public void checkIfNeedShowAlert(UserBinder binder, List<String> mUserIds, List<BoardUser> members, BackupUserListener listener, boolean removeStale) {
        if (!FeatureFlags.isPingUserAlertEnabled()) {
            return;
        }
        mBinder = binder;
        this.mUserIds = mUserIds;
        mMembers = members;
        mListener = listener;
        List<BoardUser> effectMembers = getEffectMembers(binder, mUserIds, members);
        if (effectMembers == null || effectMembers.isEmpty()) {
            return;
        }
        mPresenceManager.queryPresenceList(effectMembers, new Callback<List<PresenceInteractor.PresenceData>>() {
            @Override
            public void onSuccess(List<PresenceInteractor.PresenceData> response) {
                checkPresence(effectMembers, response, binder, removeStale);
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.d(TAG, "checkIfNeedShowAlert mPresenceManager.queryList: errorCode {} message {}", errorCode, message);
            }
        });
    }

    /**
     * Keeps the callback attached, so onDismissed unregisters the presence listener and clears
     * mBinderOwner.
     */
    public void dismiss() {
        Log.d(TAG, "dismiss: ");
        if (mPingUserAlertsDialog != null) {
            mPingUserAlertsDialog.hide();
        }
    }

    /**
     * Returns the contact found by the latest checkOfflineIdleStatus run, or null when none was
     * found; checkOooStatus leaves the value unchanged.
     */
    public User2 getBackupUser() {
        return mBackupUser;
    }

    /**
     * Holds one banner's content. showAlert sets the three presence lists after construction, and
     * isInAlert reads them; toString leaves out the lists and the owner.
     */
    class AlertEntity {
        Context context;
        View view;
        String message;
        String detail;
        boolean hasOfflineUser;
        final boolean hasIdleUser;
        User2 backupUser;
        User2 binderOwner;
        List<PresenceInteractor.PresenceData> oooUsers;
        List<PresenceInteractor.PresenceData> offlineUsers;
        List<PresenceInteractor.PresenceData> idleUsers;

        public AlertEntity(Context context, View view, String message, String detail, boolean hasOfflineUser, boolean hasIdleUser, User2 backupUser, User2 binderOwner) {
            this.context = context;
            this.view = view;
            this.message = message;
            this.detail = detail;
            this.hasOfflineUser = hasOfflineUser;
            this.hasIdleUser = hasIdleUser;
            this.backupUser = backupUser;
            this.binderOwner = binderOwner;
        }

        @Override
        public String toString() {
            return "Entity{" +
                    "context=" + context +
                    ", view=" + view +
                    ", message='" + message + '\'' +
                    ", detail='" + detail + '\'' +
                    ", hasOfflineUser='" + hasOfflineUser + '\'' +
                    ", hasIdleUser='" + hasIdleUser + '\'' +
                    ", backupUser='" + backupUser + '\'' +
                    '}';
        }
    }

    /**
     * Owns at most one snackbar at a time, with a custom inflated layout. The view fields are
     * rebound whenever createSnackbar runs. The expanded flag is true from show until hide, and
     * isShowingUser depends on it.
     */
    class PingUserAlertsDialog {
        private static final String TAG = "PingUserAlertsDialog";

        private ImageView iconView;
        TextView messageText;
        TextView detailText;
        private TextView actionButton;
        private TextView dismissButton;
        private MXBackupUserItemView backupUserView;
        private ImageView expandIcon;
        private ImageView closeIcon;
        private AlertEntity entity;

        private Snackbar snackbar;
        private View anchor;

        private boolean expanded = false;

        private BackupUserListener listener;
        private Snackbar.Callback snackbarCallback;

        public PingUserAlertsDialog() {
        }

        /**
         * The callback is stored before showEntity runs, because createSnackbar attaches the
         * stored callback to a new snackbar.
         */
        private void showAlert(Context context, View view, String message, String detail, boolean hasOfflineUser, boolean hasIdleUser, User2 backupUser, User2 binderOwner,
                               List<PresenceInteractor.PresenceData> oooUsers, List<PresenceInteractor.PresenceData> offlineUsers, List<PresenceInteractor.PresenceData> idleUsers,
                               BackupUserListener listener, Snackbar.Callback callback) {
            entity = new AlertEntity(context, view, message, detail, hasOfflineUser, hasIdleUser, backupUser, binderOwner);
            entity.oooUsers = oooUsers;
            entity.offlineUsers = offlineUsers;
            entity.idleUsers = idleUsers;

            this.listener = listener;
            snackbarCallback = callback;
            showEntity(entity);
        }

        /**
         * When a snackbar is already expanded on the same anchor, the views are updated in place
         * and show is not called again. Otherwise, a new snackbar is created when none exists or
         * the anchor changed, then the views are filled and the snackbar is shown. An existing
         * snackbar on the same anchor that is no longer expanded is reused as is.
         */
        private void showEntity(AlertEntity entity) {
            if (snackbar != null && expanded && anchor == entity.view) {
                Log.d(TAG, "showEntity: isShown, entity={}", entity);
                if (messageText != null && !TextUtils.isEmpty(entity.message)) {
                    messageText.setText(entity.message);
                }
                if (detailText != null) {
                    detailText.setVisibility(View.GONE);
                    if (!StringUtils.isNullOrEmpty(entity.detail)) {
                        // The detail is wrapped in quotation marks; updateBackupUserInfoView may
                        // hide it again behind the expand icon.
                        detailText.setText("\"" + entity.detail + "\"");
                        detailText.setVisibility(View.VISIBLE);
                    }
                }
                iconView.setImageResource(getIconResId(entity));
                updateBackupUserInfoView(entity.binderOwner, entity.backupUser, !TextUtils.isEmpty(entity.detail));
                expanded = true;
            } else {
                Log.d(TAG, "showEntity: entity={}", entity);
                if (snackbar == null || anchor != entity.view) {
                    createSnackbar(entity);
                    anchor = entity.view;
                }
                if (messageText != null && !TextUtils.isEmpty(entity.message)) {
                    messageText.setText(entity.message);
                }
                if (detailText != null) {
                    detailText.setVisibility(View.GONE);
                    if (!StringUtils.isNullOrEmpty(entity.detail)) {
                        detailText.setText("\"" + entity.detail + "\"");
                        detailText.setVisibility(View.VISIBLE);
                    }
                }
                iconView.setImageResource(getIconResId(entity));
                updateBackupUserInfoView(entity.binderOwner, entity.backupUser, !TextUtils.isEmpty(entity.detail));
                expanded = true;
                snackbar.show();
            }
        }

        /**
         * Uses the outer mBinder rather than the entity to test for a direct chat. Without a
         * backup contact, only the close icon is offered. With one, the backup row and both
         * buttons replace the close icon, and any detail is collapsed behind the expand icon.
         */
        private void updateBackupUserInfoView(User2 binderOwner, User2 backupUser, boolean showExpandIcon) {
            Log.d(TAG, "updateBackupUserInfoView: backupUser={}, hasDetailMessage={}", backupUser, showExpandIcon);
            if (backupUser == null || !BinderUtil.isDirectChat(mBinder)) {
                backupUserView.setVisibility(View.GONE);
                dismissButton.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
                closeIcon.setVisibility(View.VISIBLE);
                expandIcon.setVisibility(View.GONE);
                return;
            }

            backupUserView.setVisibility(View.VISIBLE);
            dismissButton.setVisibility(View.VISIBLE);
            actionButton.setVisibility(View.VISIBLE);
            closeIcon.setVisibility(View.GONE);

            backupUserView.bind(backupUser, false);
            actionButton.setOnClickListener(v -> this.onBackupInviteClick(binderOwner, v));
            if (showExpandIcon) {
                detailText.setVisibility(View.GONE);
                expandIcon.setVisibility(View.VISIBLE);
                expandIcon.setOnClickListener(v -> this.onDetailToggled(v));
            } else {
                expandIcon.setVisibility(View.GONE);
            }
        }

        /**
         * Indefinite length keeps the banner up until it is dismissed in code or by a button. The
         * default content child is hidden, and the branded layout is inserted at index 0 in its
         * place. The expand icon starts at rotation 0, the collapsed state.
         */
        private Snackbar createSnackbar(AlertEntity entity) {
            Log.d(TAG, "createSnackbar: entity: {}", entity.toString());
            snackbar = Snackbar.make(entity.view, entity.message, Snackbar.LENGTH_INDEFINITE);
            Snackbar.SnackbarLayout snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
            View defaultSnackbarLayout = snackbarLayout.getChildAt(0);
            defaultSnackbarLayout.setVisibility(View.GONE);

            ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(entity.context, OrgBranding.getInstance().getThemeRes(entity.context));
            View customSnackbarLayout = LayoutInflater.from(entity.context).cloneInContext(contextThemeWrapper).inflate(LayoutRes.ping_user_alert_snackbar, null);

            messageText = customSnackbarLayout.findViewById(ViewIds.alert_message);
            detailText = customSnackbarLayout.findViewById(ViewIds.alert_detail);
            iconView = customSnackbarLayout.findViewById(ViewIds.alert_icon);
            backupUserView = customSnackbarLayout.findViewById(ViewIds.backup_user_view);
            dismissButton = customSnackbarLayout.findViewById(ViewIds.dismiss_button);
            actionButton = customSnackbarLayout.findViewById(ViewIds.action_button);
            closeIcon = customSnackbarLayout.findViewById(ViewIds.close_icon);
            expandIcon = customSnackbarLayout.findViewById(ViewIds.expand_icon);
            expandIcon.setRotation(0);

            closeIcon.setOnClickListener(this::onCloseClicked);
            dismissButton.setOnClickListener(this::onDismissClicked);

            snackbarLayout.setPadding(0, 0, 0, 0);
            snackbarLayout.addView(customSnackbarLayout, 0);

            // Added once per new snackbar; when showEntity reuses a snackbar it does not add the
            // callback again.
            snackbar.addCallback(snackbarCallback);
            return snackbar;
        }

        private void onCloseClicked(View v) {
            hide();
        }

        /**
         * With no connection the banner stays open and the listener is not called; otherwise the
         * listener receives the binder owner and then the banner hides.
         */
        private void onBackupInviteClick(User2 binderOwner, View v) {
            if (!AndroidUtils.checkConnectionAndBizReady(mContext)) {
                Log.w(TAG, "onClick: no internet connection!");
                return;
            }
            if (listener != null) {
                listener.onBackupUserClick(binderOwner);
            }
            hide();
        }

        private void onDismissClicked(View v) {
            hide();
        }

        /**
         * The out-of-office icon is used only when neither flag is set, so combined alerts, which
         * set hasOfflineUser, use the offline icon.
         */
        private int getIconResId(AlertEntity entity) {
            return !entity.hasOfflineUser && !entity.hasIdleUser ? ResourceIdsMain.ic_ping_alert_ooo : ResourceIdsMain.ic_ping_alert_offline;
        }

        /**
         * Rotation 0 marks the collapsed state and 90 the expanded state, matching the reset in
         * createSnackbar.
         */
        private void onDetailToggled(View view) {
            if (detailText.getVisibility() == View.VISIBLE) {
                detailText.setVisibility(View.GONE);
                expandIcon.setRotation(0);
            } else {
                detailText.setVisibility(View.VISIBLE);
                expandIcon.setRotation(90);
            }
        }

        /**
         * Setting snackbar to null forces the next showEntity to create a new one. expanded is
         * cleared even when no snackbar exists. If the callback is still attached, dismissing
         * triggers onDismissed.
         */
        public void hide() {
            if (snackbar != null && (snackbar.isShown() || expanded)) {
                snackbar.dismiss();
                snackbar = null;
            }
            expanded = false;
        }

        boolean isShowingUser(PresenceInteractor.PresenceData presence) {
            return isInAlert(presence) && expanded;
        }

        /**
         * Does nothing when no snackbar exists, leaving expanded unchanged.
         */
        public void hideWithCallback() {
            if (snackbar != null) {
                snackbar.removeCallback(snackbarCallback);
                hide();
            }
        }

        /**
         * Matches by user id across all three lists of the last entity. Because hide does not
         * clear the entity, it keeps reporting the users of the last banner after it is hidden.
         */
        boolean isInAlert(PresenceInteractor.PresenceData presenceData) {
            if (entity == null) {
                return false;
            }
            List<PresenceInteractor.PresenceData> presentities = entity.oooUsers;
            if (presentities != null) {
                for (PresenceInteractor.PresenceData presenceData1 : presentities) {
                    if (TextUtils.equals(presenceData.userId, presenceData1.userId)) {
                        return true;
                    }
                }
            }

            presentities = entity.offlineUsers;
            if (presentities != null) {
                for (PresenceInteractor.PresenceData presenceData1 : presentities) {
                    if (TextUtils.equals(presenceData.userId, presenceData1.userId)) {
                        return true;
                    }
                }
            }

            presentities = entity.idleUsers;
            if (presentities != null) {
                for (PresenceInteractor.PresenceData presenceData1 : presentities) {
                    if (TextUtils.equals(presenceData.userId, presenceData1.userId)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * Builds the text the same way as a single out-of-office detail and compares it with the
         * shown detail. With status -1 and an empty message, the text is null; TextUtils.equals
         * treats null and an empty detail as different, so this counts as changed.
         */
        boolean hasMessageChanged(PresenceInteractor.PresenceData presenceData) {
            int status = presenceData.status;
            String message = status >= 0 ? getStatusText(status) : !TextUtils.isEmpty(presenceData.message) ? presenceData.message : null;
            return !TextUtils.equals(message, entity.detail);
        }
    }

    /**
     * Called from the backup action button with the binder owner, and only when a connection is
     * available.
     */
    public interface BackupUserListener {
        void onBackupUserClick(User2 binderOwner);
    }
}
