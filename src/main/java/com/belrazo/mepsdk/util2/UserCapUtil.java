/*
 * Reads account capability values through UserCapInteractorImpl and enforces them as limits on
 * meet duration, meet and board participant counts, upload sizes, total cloud usage and allowed
 * file types. Getters whose names end in Cached read capability type 0, and the others read type
 * 1; booleans are stored as longs, and any nonzero value means true. A cap of zero means no limit
 * in every check, and session users default to 9999 when unset. When a limit is hit, the checks
 * report through the MeetEventListener held by FeatureConfigHolder, through alert dialogs, or by
 * posting an ActionResult code on the EventBus; the upload size check also stores the cap on
 * ApplicationDelegate first.
 */
package com.belrazo.mepsdk.util2;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.UserCapInteractorImpl;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.feed.model.ActionResult;
import app.ApplicationDelegate;
import dialog.AlertDialogBuilder;
import org.greenrobot.eventbus.EventBus;
import app.feature.BaseMeetListener;
import app.feature.FeatureConfigHolder;
import app.feature.MeetEventListener;
import app.feature.MeetFeatureConfig;
import files.FileInfo;
import app.resources.StringRes;
import util.ListenerSet;

public class UserCapUtil {
    private static List<String> getConfigStringList(String key) {
        // Type 1 is the same capability set that getConfigLongDefault and getBooleanConfig read.
        return UserCapInteractorImpl.getInstance().getStringListCap(1, key);
    }

    public static boolean isMeetVoipAllowed() {
        // The capability counts as allowed when it is unset.
        return getBooleanConfig("allow_meet_voip", true);
    }

    public static boolean isMeetDurationExceeded(long meetElapsedTime) {
        // Example: with a cap of 3,600,000, an elapsed time of 3,600,001 reports exceeded and
        // passes the cap to onTick when the listener is a BaseMeetListener. Other listener types
        // get no callback, but the result is still true.
        long nMeetDurationMax = getMeetDurationMax();
        if (nMeetDurationMax > 0L && meetElapsedTime > nMeetDurationMax) {
            if (FeatureConfigHolder.getMeetEventListener() != null) {
                MeetEventListener listener = FeatureConfigHolder.getMeetEventListener();
                if (listener instanceof BaseMeetListener) {
                    ((BaseMeetListener)listener).onTick(nMeetDurationMax);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    public static boolean areFileTypesAllowed(List<String> types) {
        // A null or empty list allows everything; otherwise the loop stops at the first type that
        // isFileTypeAllowed rejects.
        if (types != null && !types.isEmpty()) {
            Iterator iterator = types.iterator();

            String file;
            do {
                if (!iterator.hasNext()) {
                    return true;
                }

                file = (String)iterator.next();
            } while(isFileTypeAllowed(file));

            return false;
        } else {
            return true;
        }
    }

    public static boolean checkMeetSessionUsers(boolean isBindingEnded, long nUsersCount) {
        long nGroupMeetUsersMax = getSessionUsersMax();
        // During an active meet the cached cap replaces the current one.
        if (LiveMeetManager.hasActiveMeet()) {
            nGroupMeetUsersMax = getSessionUsersMaxCached();
        }

        // This fires one below the cap: with a cap of 10, a count of 9 returns true and, when
        // isBindingEnded is set, reports onRange(10, 10), which passes the count plus one.
        if (nGroupMeetUsersMax > 0L && nUsersCount >= nGroupMeetUsersMax - 1L) {
            if (isBindingEnded && FeatureConfigHolder.getMeetEventListener() != null) {
                FeatureConfigHolder.getMeetEventListener().onRange(nGroupMeetUsersMax, nUsersCount + 1L);
            }

            return true;
        } else {
            return false;
        }
    }

    public static List<String> getAllowedFileTypes() {
        return getConfigStringList("client_allowed_file_types");
    }

    public static String getAllowedFileTypesText() {
        StringBuilder result = new StringBuilder();
        List<String> serverTypes = MeetFeatureConfig.getPresenceStore().getAllowedExtensions();
        List<String> appConfigTypes = getAllowedFileTypes();
        // Example: server types [".PDF", "docx"] and app config ["pdf"] give "PDF". If either
        // source is empty the other is listed alone, and with both empty the text is empty.
        String[] availableTypes = intersectFileTypes(serverTypes, appConfigTypes);

        for(int i = 0; i < availableTypes.length; ++i) {
            result.append(availableTypes[i].toUpperCase(Locale.getDefault()));
            if (i != availableTypes.length - 1) {
                result.append(", ");
            }
        }

        return result.toString();
    }

    public static long getHistoryElapsedTime() {
        // Starts from the later of the device clock and the user binder's update time, then
        // subtracts the history cap. A cap of 1,000 with a start of 5,000 gives 4,000, while a
        // zero cap or a start below the cap gives 0.
        long now = System.currentTimeMillis();
        UserBinder ub = ApplicationDelegate.getInstance().getUserBinder();
        if (ub != null) {
            long bloadTime = ub.getUpdatedTime();
            now = Math.max(now, bloadTime);
        }

        long historyMax = getBoardHistoryMax();
        return historyMax != 0L && now >= historyMax ? now - historyMax : 0L;
    }

    public static long getBoardUsersMax() {
        return getConfigLongDefault("board_users_max", 0L);
    }

    public static long getClientMaxBodySize() {
        return getConfigLongDefault("client_max_body_size", 0L);
    }

    public static long getMeetDurationMax() {
        return getConfigLongDefault("meet_duration_max", 0L);
    }

    public static boolean isMeetRecordingAllowedCached() {
        return getBooleanConfigByType(0, "allow_meet_recording", true);
    }

    public static boolean isMeetTelephonyAllowedCached() {
        return getBooleanConfigByType(0, "allow_meet_telephony", true);
    }

    public static boolean isMeetVoipAllowedCached() {
        return getBooleanConfigByType(0, "allow_meet_voip", true);
    }

    public static long getMeetDurationMaxCached() {
        return getConfigLong(0, "meet_duration_max", 0L);
    }

    public static long getBoardHistoryMax() {
        return getConfigLongDefault("board_history_max", 0L);
    }

    public static long getSessionUsersMax() {
        // Unlike the other caps, this one defaults to 9999 rather than zero when unset.
        return getConfigLongDefault("session_users_max", 9999L);
    }

    public static long getSessionUsersMaxCached() {
        return getConfigLong(0, "session_users_max", 9999L);
    }

    public static long getUserCloudMax() {
        return getConfigLongDefault("user_cloud_max", 0L);
    }

    private static long getConfigLong(int type, String key, long defaultValue) {
        return UserCapInteractorImpl.getInstance().getLongCap(type, key, defaultValue);
    }

    public static void showErrorDialog(Context context) {
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setMessageRes(StringRes.alert_message)
                .setPositiveButton(StringRes.positive_button, null);
        builder.showDialog();
    }

    public static void showUserLimitDialog(Context context, int nAttendeeCount, long nBinderUsersMax,
                                           int i) {
        // The title is formatted with the attendee count and the cap; an i of zero selects the
        // default message resource, and any other value is used as the message resource id itself.
        String message = context.getResources().getString(StringRes.user_limit_title, nAttendeeCount,
                nBinderUsersMax);
        AlertDialogBuilder builder = new AlertDialogBuilder(context);
        builder.setTitle(message)
                .setMessageRes(i == 0 ? StringRes.user_limit_message : i)
                .setPositiveButton(StringRes.positive_button, null);
        builder.showDialog();
    }

    public static boolean isMeetRecordingAllowed() {
        return getBooleanConfig("allow_meet_recording", true);
    }

    public static boolean handleBoardUsersError(int error) {
        // Errors 413 and 120 are consumed here and report true even when no cap is set.
        if (error != 413 && error != 120) {
            return false;
        } else {
            long nBinderUsersMax = getBoardUsersMax();
            // Passing the cap itself as the count makes checkBoardUsersLimit fire
            // onBoardUsersLimitReached whenever a positive cap is configured.
            checkBoardUsersLimit(nBinderUsersMax);
            return true;
        }
    }

    private static boolean getBooleanConfigByType(int type, String key, boolean defaultValue) {
        // The boolean default is encoded as 1 or 0, so an unset key keeps it.
        return UserCapInteractorImpl.getInstance().getLongCap(type, key, defaultValue ? 1L : 0L) != 0L;
    }

    public static boolean checkBoardUsersLimit(long nUsersCount) {
        long nBinderUsersMax = getBoardUsersMax();
        // The count only has to reach the cap: with a cap of 5, a count of 5 passes 5 > 4 and
        // reports the limit, while 4 does not.
        if (nBinderUsersMax > 0L && nUsersCount > nBinderUsersMax - 1L) {
            if (FeatureConfigHolder.getMeetEventListener() != null) {
                FeatureConfigHolder.getMeetEventListener().onBoardUsersLimitReached();
            }

            return true;
        } else {
            return false;
        }
    }

    public static boolean alwaysAllowed() {
        return true;
    }

    public static boolean isBoardUsersLimitReached(Context context, int attendeeCount) {
        return isBoardUsersAtLimit(context, attendeeCount, 0);
    }

    public static boolean checkBoardUsersExceeded(Context context, int attendeeCount, int i) {
        long nBinderUsersMax = getBoardUsersMax();
        Log.d("UserCapUtil", "checkBoardUsersNumLimitation: attendeeCount={}, nBinderUsersMax={}", attendeeCount, nBinderUsersMax);
        // Only a count strictly above the cap is refused here, unlike isBoardUsersAtLimit: with a
        // cap of 5, five attendees pass here but are refused there.
        if (nBinderUsersMax > 0L && attendeeCount > nBinderUsersMax) {
            showUserLimitDialog(context, attendeeCount, nBinderUsersMax, i);
            return true;
        } else {
            return false;
        }
    }

    public static boolean isFileSizeExceeded(String sFilePath) {
        // Web URLs are never measured; local files go through the same body-size and cloud checks
        // as other uploads.
        if (LinkUtil.isWebUrl(sFilePath)) {
            return false;
        } else {
            int fileSize = FileUtils.getFileSize(sFilePath);
            return checkUploadSizeLimit(fileSize);
        }
    }

    public static boolean handleMeetUserError(String conversationId, int error) {
        if (error != 413 && error != 130) {
            return false;
        } else {
            long nGroupMeetUsersMax = getSessionUsersMax();
            // Non-hosts are measured against the cached cap.
            if (!LiveMeetManager.getInstance().isHost()) {
                nGroupMeetUsersMax = getSessionUsersMaxCached();
            }

            // The chosen cap is passed on as the user count. Each callee re-reads its own cap, so
            // it reports the limit whenever that count reaches it.
            if (LiveMeetManager.getInstance().isHost()) {
                checkSessionUsersLimit(true, nGroupMeetUsersMax);
            } else {
                checkMeetUsersLimit(conversationId, nGroupMeetUsersMax);
            }

            return true;
        }
    }

    /**
     * Non-hosts are measured against the cached cap. Hosts always get onRange.
     * Others get onMessage with the binder id when the listener is a
     * BaseMeetListener.
     */
    public static boolean checkMeetUsersLimit(String nBinderID, long nUsersCount) {
        long nGroupMeetUsersMax = getSessionUsersMax();
        if (!LiveMeetManager.getInstance().isHost()) {
            nGroupMeetUsersMax = getSessionUsersMaxCached();
        }

        // Example: with a cap of 50, a count of 50 passes 50 > 49, and a host's listener receives
        // onRange(50, 51).
        if (nGroupMeetUsersMax > 0L && nUsersCount > nGroupMeetUsersMax - 1L) {
            MeetEventListener listener = FeatureConfigHolder.getMeetEventListener();
            if (listener != null) {
                if (LiveMeetManager.getInstance().isHost()) {
                    listener.onRange(nGroupMeetUsersMax, nUsersCount + 1L);
                } else if (listener instanceof BaseMeetListener) {
                    ((BaseMeetListener)listener).onMessage(nBinderID, nGroupMeetUsersMax);
                } else {
                    listener.onRange(nGroupMeetUsersMax, nUsersCount + 1L);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    private static boolean getBooleanConfig(String key, boolean defaultValue) {
        // Reads from type 1, the set used by the getters without the Cached suffix.
        return UserCapInteractorImpl.getInstance().getLongCap(1, key, defaultValue ? 1L : 0L) != 0L;
    }

    public static boolean checkFilesExceedLimit(List<String> paths) {
        if (paths == null) {
            return false;
        } else {
            long usedSpace = 0L;
            int fileSize;
            // Each size is added in the loop's update clause, so it runs only after that file
            // passes the per-file check. The first failing file ends the loop, and that check has
            // already posted its own event.
            for(Iterator iterator = paths.iterator(); iterator.hasNext(); usedSpace += (long)fileSize) {
                String sFilePath = (String)iterator.next();
                if (isFileSizeExceeded(sFilePath)) {
                    return true;
                }

                fileSize = FileUtils.getFileSize(sFilePath);
            }

            // Example: a cloud cap of 100 with files of 60 and 40 gives a total of 100, which
            // meets the cap and posts code 191; a zero cap skips this step.
            if (getUserCloudMax() != 0L && usedSpace >= getUserCloudMax()) {
                ActionResult result = new ActionResult(191);
                EventBus.getDefault().post(result);
                return true;
            } else {
                return false;
            }
        }
    }

    public static boolean isSessionUsersAtCapacity(boolean isBindingEnded, long nActiveUsersCount) {
        // Always uses the cached cap and, like checkMeetSessionUsers, fires one below it.
        long nGroupMeetUsersMax = getSessionUsersMaxCached();
        if (nGroupMeetUsersMax > 0L && nActiveUsersCount >= nGroupMeetUsersMax - 1L) {
            if (isBindingEnded && FeatureConfigHolder.getMeetEventListener() != null) {
                FeatureConfigHolder.getMeetEventListener().onRange(nGroupMeetUsersMax, nActiveUsersCount + 1L);
            }

            return true;
        } else {
            return false;
        }
    }

    // Normalizes both lists (no leading dot, lower case) and intersects them; if one is empty, the other is used.
    private static String[] intersectFileTypes(List<String> serverTypes, List<String> appConfigTypes) {
        ListenerSet<String> mergedTypes = new ListenerSet<>(3);
        ListenerSet<String> typeFromAppConfig = new ListenerSet<>(3);
        Iterator iterator;
        String type;
        if (serverTypes != null) {
            iterator = serverTypes.iterator();

            while(iterator.hasNext()) {
                type = (String)iterator.next();
                // ".PDF" and "PDF" both become "pdf" before the sets are compared.
                if (type.startsWith(".")) {
                    mergedTypes.add(type.substring(1).toLowerCase(Locale.getDefault()));
                } else {
                    mergedTypes.add(type.toLowerCase(Locale.getDefault()));
                }
            }
        }

        if (appConfigTypes != null) {
            iterator = appConfigTypes.iterator();

            while(iterator.hasNext()) {
                type = (String)iterator.next();
                if (type.startsWith(".")) {
                    typeFromAppConfig.add(type.substring(1).toLowerCase(Locale.getDefault()));
                } else {
                    typeFromAppConfig.add(type.toLowerCase(Locale.getDefault()));
                }
            }
        }

        if (!mergedTypes.isEmpty() && !typeFromAppConfig.isEmpty()) {
            mergedTypes.retainAll(typeFromAppConfig);
            return mergedTypes.toArray(new String[0]);
        } else {
            return mergedTypes.isEmpty() ? typeFromAppConfig.toArray(new String[0]) : mergedTypes.toArray(new String[0]);
        }
    }

    private static long getConfigLongDefault(String key, long defaultValue) {
        return UserCapInteractorImpl.getInstance().getLongCap(1, key, defaultValue);
    }

    public static boolean isMeetTelephonyAllowed() {
        return getBooleanConfig("allow_meet_telephony", true);
    }

    public static boolean handleMeetError(int error) {
        if (error != 120 && error != 130) {
            return false;
        } else {
            long nGroupMeetUsersMax = getSessionUsersMax();
            // Only a non-host in an active meet is measured against the cached cap. As in
            // handleMeetUserError, the cap is then passed to checkSessionUsersLimit as the count.
            if (LiveMeetManager.hasActiveMeet() && !LiveMeetManager.getInstance().isHost()) {
                nGroupMeetUsersMax = getSessionUsersMaxCached();
            }

            checkSessionUsersLimit(true, nGroupMeetUsersMax);
            return true;
        }
    }

    public static boolean checkUploadSizeLimit(long fileSize) {
        // Zero or negative sizes are never checked against either cap.
        if (fileSize <= 0L) {
            return false;
        } else {
            long clientMaxBodySize = getClientMaxBodySize();
            long userCloudMax = getUserCloudMax();
            // The body-size cap is checked first, so a file over both caps reports only code 190,
            // and the cap is stored before the event is posted. Example: with caps of 10 and 50, a
            // size of 12 gives 190, a size of 60 also gives 190, and a size of 8 gives neither.
            if (clientMaxBodySize > 0L && fileSize > clientMaxBodySize) {
                ApplicationDelegate.getInstance().setClientMaxBodySize(clientMaxBodySize);
                ActionResult result = new ActionResult(190);
                EventBus.getDefault().post(result);
                return true;
            } else if (userCloudMax > 0L && fileSize > userCloudMax) {
                ApplicationDelegate.getInstance().setUserCloudMax(userCloudMax);
                ActionResult result = new ActionResult(191);
                EventBus.getDefault().post(result);
                return true;
            } else {
                return false;
            }
        }
    }

    public static boolean isBoardUsersAtLimit(Context context, int attendeeCount, int i) {
        long nBinderUsersMax = getBoardUsersMax();
        // Reaching the cap is enough: with a cap of 5, five attendees show the dialog and return
        // true.
        if (nBinderUsersMax > 0L && attendeeCount >= nBinderUsersMax) {
            showUserLimitDialog(context, attendeeCount, nBinderUsersMax, i);
            return true;
        } else {
            return false;
        }
    }

    public static boolean exceedsClientMaxBodySize(FileInfo fileInfo) {
        if (fileInfo == null) {
            return false;
        }
        long clientMaxBodySize = getClientMaxBodySize();
        // Checks only the body-size cap and posts no event and stores no value, unlike
        // checkUploadSizeLimit.
        return clientMaxBodySize > 0L && fileInfo.getSize() > clientMaxBodySize;
    }

    public static boolean checkEntrySize(FileInfo fileInfo) {
        if (fileInfo == null) {
            return false;
        } else {
            long entrySize = fileInfo.getSize();
            // A size of zero or less is treated as within limits by checkUploadSizeLimit.
            return checkUploadSizeLimit(entrySize);
        }
    }

    public static boolean isFileTypeAllowed(String sFilePath) {
        if (TextUtils.isEmpty(sFilePath)) {
            return true;
        } else {
            // The whole argument is treated as an extension: it is lower-cased and given a leading
            // dot, so "PDF" is looked up as ".pdf". The configured list is compared as is, so its
            // entries match only in that dotted lower-case form, and an empty list allows every
            // type.
            String sExt = sFilePath.toLowerCase();
            if (!sExt.startsWith(".")) {
                sExt = "." + sExt;
            }

            List<String> types = getAllowedFileTypes();
            if (!TextUtils.isEmpty(sExt) && !types.isEmpty() && !types.contains(sExt)) {
                return false;
            } else {
                return true;
            }
        }
    }

    public static boolean checkTotalCloudUsage(List<FileInfo> fileInfos) {
        if (fileInfos == null) {
            return false;
        } else {
            long allFileSize = 0L;
            long fileSize;
            // Follows checkFilesExceedLimit, but with FileInfo sizes: each entry is checked alone,
            // and may post its own event, before its size is added to the running total.
            for(Iterator iterator = fileInfos.iterator(); iterator.hasNext(); allFileSize += fileSize) {
                FileInfo fileInfo = (FileInfo)iterator.next();
                if (checkEntrySize(fileInfo)) {
                    return true;
                }

                fileSize = fileInfo.getSize();
            }

            // A zero cloud cap turns off the total check; a total equal to the cap already counts
            // as over.
            if (getUserCloudMax() != 0L && allFileSize >= getUserCloudMax()) {
                ActionResult result = new ActionResult(191);
                EventBus.getDefault().post(result);
                return true;
            } else {
                return false;
            }
        }
    }

    public static boolean checkSessionUsersLimit(boolean isBindingEnded, long nUsersCount) {
        long nGroupMeetUsersMax = getSessionUsersMax();
        // During an active meet the cached cap applies.
        if (LiveMeetManager.hasActiveMeet()) {
            nGroupMeetUsersMax = getSessionUsersMaxCached();
        }

        // Unlike checkMeetSessionUsers, this fires only once the count reaches the cap: with a cap
        // of 10, a count of 9 returns false, and 10 returns true with onRange(10, 11) when
        // isBindingEnded is set.
        if (nGroupMeetUsersMax > 0L && nUsersCount > nGroupMeetUsersMax - 1L) {
            if (isBindingEnded && FeatureConfigHolder.getMeetEventListener() != null) {
                FeatureConfigHolder.getMeetEventListener().onRange(nGroupMeetUsersMax, nUsersCount + 1L);
            }

            return true;
        } else {
            return false;
        }
    }
}
