/*
 * Static helpers for meets held in binders: recurrence queries, permission checks, navigation to
 * the meet details screen, and posting a join link into a board as a chat message. The recurrence
 * helpers work on copyWithOriginalRecurrent() of the binder, so occurrences come from the series'
 * rule, exdates, timezone and first start. They expand these with RecurrenceOccurrenceCalculator
 * over a time window and then compare the timestamps with the selected binder's own start or end.
 * Edit and delete checks consult the current group's trial and premium status before looking at
 * the binder. sendZoomInvitation fetches a link preview and then hands off to sendMeetInvitation,
 * which drives a short-lived feeds interactor.
 */
package com.belrazo.mepsdk.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.BinderFeedsInteractor;
import com.belrazo.binder.model.interactor.BinderFeedsInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractor4;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserMeetsInteractor;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.RepeatEntity;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.contact2.MeetInfo;
import com.belrazo.mepsdk.meetflow.MeetDetailsFragment;
import com.belrazo.mepsdk.meetflow.MemberItem;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.util2.LinkPreviewUtil;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.ApplicationDelegate;
import app.RepeatManager;
import app.feed.CoreManager;
import app.feed.GroupManager;
import app.livechat.MEPClientDelegate;
import app.recurrence.RecurrenceOccurrenceCalculator;
import app.resources.StringRes;
import app.callback.ResultCallback;
import dialog.AlertDialogBuilder;
import meeturl.MeetUrlBuilder;
import util.StringUtils2;

public class MeetUtils {
    private static final String TAG = "MEPMeetUtil";

    /**
     * True only for a recurring meet whose series has an end date and whose last computed
     * occurrence falls on the same day as this binder's start. A null binder, a non-recurring
     * binder or an open-ended series gives false.
     */
    public static boolean isLastMeetOccurrence(UserBinder binder) {
        if (binder == null) {
            return false;
        }
        boolean result = false;
        if (binder.isRecurringMeet()) {
            UserBinder recurrentBinder = binder.copyWithOriginalRecurrent();
            String rrule = recurrentBinder.getRrule();
            RepeatEntity repeatEntity = ApplicationDelegate.getInstance().getUiHost()
                    .getRecurrenceRule().fromRRule(rrule);
            Date endDate = repeatEntity.getEndDate();
            if (endDate == null) {
                return false;
            }
            // The Calendar round trips leave the millisecond values unchanged, so the window
            // simply runs from the series' first start to the rule's end date.
            Calendar scheduleStart = Calendar.getInstance();
            scheduleStart.setTimeInMillis(recurrentBinder.getScheduledStartTime());
            long timeFrom = scheduleStart.getTimeInMillis();

            Calendar scheduleEnd = Calendar.getInstance();
            scheduleEnd.setTimeInMillis(endDate.getTime());
            long timeTo = scheduleEnd.getTimeInMillis();

            final RecurrenceOccurrenceCalculator recurrenceOccurrenceCalculator = new RecurrenceOccurrenceCalculator();
            long[] timestamps = recurrenceOccurrenceCalculator.calculateOccurrences(recurrentBinder.getMeetTimezone(),
                    rrule,
                    recurrentBinder.getExdate(),
                    recurrentBinder.getScheduledStartTime(),
                    timeFrom,
                    timeTo,
                    true);

            // The last entry of the result is compared with this occurrence by calendar day
            // through CountFormatter.isSameDay, not by exact time. A null or empty result leaves
            // the answer false.
            if (timestamps != null && timestamps.length > 0) {
                long timestamp = timestamps[timestamps.length - 1];
                result = CountFormatter.isSameDay(timestamp, binder.getScheduledStartTime());
            }
        }

        return result;
    }

    /**
     * True when the current user owns the binder, the binder has exactly one member, and the
     * current user's settings report enabled. A null binder gives false.
     */
    public static boolean isRecurringOwnedByMe(UserBinder binder) {
        if (binder == null) {
            return false;
        }
        return binder.isOwner() && binder.getTotalMembers() == 1 && MyProfileInteractorImpl.getInstance().getSettings().isEnabled();
    }

    /**
     * Group status decides before the binder is examined: a trial group can never edit, and a
     * premium group always can, even with a null binder. A group reporting both is treated as
     * trial because that check runs first. For other groups only a non-private, password-protected
     * binder is editable.
     */
    public static boolean canEditMeet(UserBinder binder) {
        if (CoreManager.getInstance().getUserManager()
                .getCurrentGroup().isTrialGroup()) {
            return false;
        }

        if (CoreManager.getInstance().getUserManager()
                .getCurrentGroup().isPremiumGroup()) {
            return true;
        }

        if (binder == null) {
            return false;
        }

        if (binder.isPrivate()) {
            return false;
        }

        return binder.isPasswordProtected();
    }

    /**
     * Group status again comes first: a trial group returns true and a premium group returns false
     * whatever the binder, null included. For other groups only a private binder can be deleted.
     */
    public static boolean canDeleteMeet(UserBinder binder) {
        if (CoreManager.getInstance().getUserManager()
                .getCurrentGroup().isTrialGroup()) {
            return true;
        }

        if (CoreManager.getInstance().getUserManager()
                .getCurrentGroup().isPremiumGroup()) {
            return false;
        }

        if (binder == null) {
            return false;
        }

        return binder.isPrivate();
    }

    /**
     * True when a recurring binder is its own series copy (same reference), or matches it on a
     * non-empty board id and on identical scheduled start and end times. For example, a later
     * occurrence of a series has a different start than the series copy, so it gives false. A
     * non-recurring binder gives false.
     */
    public static boolean isSameBinder(UserBinder binder) {
        if (binder == null) {
            return false;
        }

        if (binder.isRecurringMeet()) {
            UserBinder recurrentBinder = binder.copyWithOriginalRecurrent();
            if (recurrentBinder == null) {
                return false;
            }

            if (binder == recurrentBinder) {
                return true;
            }

            return !StringUtils2.isEmpty(binder.getBoardId()) && !StringUtils2.isEmpty(recurrentBinder.getBoardId())
                    && binder.getBoardId().equals(recurrentBinder.getBoardId()) && binder.getScheduledStartTime() == recurrentBinder.getScheduledStartTime() &&
                    binder.getScheduledEndTime() == recurrentBinder.getScheduledEndTime();

        }

        return false;
    }

    //判断是不是只有一次会议
    public static boolean isSingleOccurrence(UserBinder binder) {
        if (binder == null) {
            return false;
        }

        boolean result = false;
        if (binder.isRecurringMeet()) {
            UserBinder recurrentBinder = binder.copyWithOriginalRecurrent();
            String rrule = recurrentBinder.getRrule();
            RepeatEntity repeatEntity = ApplicationDelegate.getInstance().getUiHost()
                    .getRecurrenceRule().fromRRule(rrule);
            Date endDate = repeatEntity.getEndDate();
            // An open-ended series returns false here, so it never counts as a single occurrence.
            if (endDate == null) {
                return false;
            }
            Calendar scheduleStart = Calendar.getInstance();
            scheduleStart.setTimeInMillis(recurrentBinder.getScheduledStartTime());
            long timeFrom = scheduleStart.getTimeInMillis();

            Calendar scheduleEnd = Calendar.getInstance();
            scheduleEnd.setTimeInMillis(endDate.getTime());
            long timeTo = scheduleEnd.getTimeInMillis();

            final RecurrenceOccurrenceCalculator recurrenceOccurrenceCalculator = new RecurrenceOccurrenceCalculator();
            long[] timestamps = recurrenceOccurrenceCalculator.calculateOccurrences(recurrentBinder.getMeetTimezone(),
                    rrule,
                    recurrentBinder.getExdate(),
                    recurrentBinder.getScheduledStartTime(),
                    timeFrom,
                    timeTo,
                    true);

            // Same expansion as isLastMeetOccurrence, from the first start to the rule's end date.
            // The result is true only when exactly one timestamp comes back.
            if (timestamps != null && timestamps.length == 1) {
                result = true;
            }
        }
        return result;
    }

    public static void removeBinder(UserBinder binder) {
        // Sends the value 10 for the binder's board with no callback, so the outcome is not
        // reported back. A null binder throws NullPointerException on getBoardId.
        new UserMeetsInteractor().updateMemberPermission(binder.getBoardId(), 10, null);
    }

    /**
     * 在rosters中找到我自己
     */
    public static SessionRoster findOwner(List<SessionRoster> audience) {
        // Returns the first roster with isMyself set, or null when none has it.
        for (SessionRoster roster : audience) {
            if (roster.isMyself()) {
                return roster;
            }
        }
        return null;
    }

    /**
     * 将当前binder的participants与session中的roster关联起来，以确定当前哪些人员在线。
     * <p>
     * 关联的规则：Session中的roster，我们将它的属性识别出来，如:userId，email，phoneNumber。在依照相同的属性在participants中
     * 进行搜索，如果找到就将presence设置为true。对于participants中未出现在roster，presence为false，对于roster中没出现在
     * participants，也将presence设置为true。
     *
     * @param participants meet的参与人员
     * @param rosters      session关联的roster，也就是连接服务器的具体情况。
     * @return 返回合并后的值
     */
    public static List<MemberItem> mergeMeetMembers(List<BoardUser> participants, List<SessionRoster> rosters) {
        List<MemberItem> memberItems = new ArrayList<>();
        Map<String, MemberItem> userIdMap = new HashMap<>();
        Map<String, MemberItem> emailMap = new HashMap<>();
        Map<String, MemberItem> phoneNumMap = new HashMap<>();

        // Each participant starts absent and is indexed by user id, and also by email and phone
        // when those are non-empty. A later participant with the same key replaces the earlier one
        // in that map, but both stay in the result list.
        for (BoardUser user : participants) {
            MemberItem<User2> itemOfUser = MemberItem.of(user);
            itemOfUser.setPresence(false);
            memberItems.add(itemOfUser);
            userIdMap.put(user.getUserId(), itemOfUser);

            if (!TextUtils.isEmpty(user.getEmail())) {
                emailMap.put(user.getEmail(), itemOfUser);
            }

            if (!TextUtils.isEmpty(user.getPhoneNumber())) {
                phoneNumMap.put(user.getPhoneNumber(), itemOfUser);
            }
        }

        //匹配audience中的用户
        for (SessionRoster roster : rosters) {
            MemberItem finalUser = null;
            String userId = roster.getUserId();
            String email = roster.getEmail();
            String phoneNumber = roster.getPhoneNumber();

            // Only one key is tried, in this priority: user id, then email, then phone. A roster
            // whose user id misses is not retried by its email even if that email belongs to a
            // participant.
            if (!TextUtils.isEmpty(userId)) {
                finalUser = userIdMap.get(userId);
            } else if (!TextUtils.isEmpty(email)) {
                finalUser = emailMap.get(email);
            } else if (!TextUtils.isEmpty(phoneNumber)) {
                finalUser = phoneNumMap.get(phoneNumber);
            }

            // Unmatched rosters are appended as present and indexed under their own keys, so a
            // repeat roster marks that item again instead of adding another. Example: participants
            // [A id 1, B id 2] and rosters [id 2, id 9, id 9] give [A absent, B present, 9
            // present], three items.
            if (finalUser != null) {
                finalUser.setPresence(true);
            } else {
                MemberItem itemUser = MemberItem.of(roster);
                itemUser.setPresence(true);
                memberItems.add(itemUser);

                if (!TextUtils.isEmpty(userId)) {
                    userIdMap.put(userId, itemUser);
                }

                if (!TextUtils.isEmpty(email)) {
                    emailMap.put(email, itemUser);
                }

                if (!TextUtils.isEmpty(phoneNumber)) {
                    phoneNumMap.put(phoneNumber, itemUser);
                }
            }

        }
        return memberItems;
    }

    public static void showConfirmDialog(Context context, DialogInterface.OnClickListener listener) {
        // Cancelable is false, so back presses and outside taps don't dismiss the dialog. The
        // single positive button is the way out, and it invokes listener.
        AlertDialog.Builder mBuilder = new AlertDialogBuilder(context);
        mBuilder.setTitle(StringRes.confirm_dialog_title)
                .setMessage(StringRes.confirm_dialog_message)
                .setPositiveButton(StringRes.confirm_dialog_positive, listener).setCancelable(false);

        mBuilder.show();
    }

    /**
     * Copies the binder into a UserBinderVO wrapped with Parceler, then starts MeetDetailsFragment
     * for a result from the given fragment with code 133. isRestartFlag travels under
     * start_meet_is_restart_flag. A null meet does nothing.
     */
    public static void openMeetDetails(Context context, Fragment fragment, UserBinder meet, boolean isRestartFlag) {
        if (meet == null) {
            return;
        }

        UserBinderVO meetVO = new UserBinderVO();
        meetVO.copyFrom(meet);

        Bundle extras = new Bundle();
        extras.putParcelable("arg_meet_from_calendar", org.parceler.Parcels.wrap(meetVO));
        extras.putBoolean("start_meet_is_restart_flag", isRestartFlag);
        UiUtils.startFragmentForResult(context, fragment, 133, Navigator.getActivityClass(8), MeetDetailsFragment.class.getName(), extras, "MeetDetails");
    }

    /**
     * Uses the same meet argument as openMeetDetails but without the restart flag. It starts a
     * stacked activity instead of starting for a result.
     */
    public static void openMeetDetailsPage(Context context, UserBinder meet) {
        if (meet == null) {
            return;
        }

        UserBinderVO meetVO = new UserBinderVO();
        meetVO.copyFrom(meet);

        Bundle extras = new Bundle();
        extras.putParcelable("arg_meet_from_calendar", org.parceler.Parcels.wrap(meetVO));
        UiUtils.startStackActivityWithArg(context,
                Navigator.getActivityClass(8),
                MeetDetailsFragment.class.getName(),
                extras, "MeetDetails");
    }

    /**
     * The message text is built from the join URL once, and then a link preview is fetched. If the
     * preview loads, its Gson JSON becomes the extension; if it fails, the raw URL is the
     * extension. Either way the message goes to sendMeetInvitation. An empty URL skips sending and
     * reports 404 to the callback, if one is given.
     */
    public static void sendZoomInvitation(final Context context, final String boardId, final String joinMeetUrl,
                                          final ResultCallback<Void> callback) {
        Log.d(TAG, "sendZoomInvitationToWorkspace: joinMeetUrl={}", joinMeetUrl);
        if (!TextUtils.isEmpty(joinMeetUrl)) {
            final String msg = context.getString(StringRes.meet_invitation_message, joinMeetUrl);
            LinkPreviewUtil.fetchLinkPreview(joinMeetUrl, new LinkPreviewUtil.LinkPreviewCallback() {
                @Override
                public void onLoaded(LinkPreviewUtil.LinkPreview linkPreview) {
                    //支持link的预览
                    Log.d(TAG, "onParseSuccess: data={}", linkPreview);
                    final String extension = new Gson().toJson(linkPreview);
                    sendMeetInvitation(boardId, msg, extension, callback);
                }

                @Override
                public void onFailed() {
                    //直接使用url
                    Log.w(TAG, "onParseError: ");
                    sendMeetInvitation(boardId, msg, joinMeetUrl, callback);
                }
            });
        } else {
            //没有join url，所以不需要通知该board
            Log.w(TAG, "sendZoomInvitationToWorkspace: join url is empty!");
            if (null != callback) {
                callback.onFailed(404, "invalid join meet url");
            }
        }
    }

    // look up the meet binder with the same session key
    public static void fetchMeetBinder(UserBinder meetBinder, Callback<Collection<UserBinder>> callback) {
        // The range query is zero-width: both ends are the first upcoming occurrence time, which
        // is 0 when getFirstOccurrenceTime finds none in its window.
        long timeFrom = getFirstOccurrenceTime(meetBinder);

        BinderInteractor4 interactor = new UserMeetsInteractor();
        // The interactor is cleaned up inside each callback, so it stays alive until the query
        // answers.
        interactor.getBindersInRange(timeFrom, timeFrom, new Callback<Collection<UserBinder>>() {
            @Override
            public void onSuccess(Collection<UserBinder> collection) {
                // Iterates over a copy of the returned collection, and only the first binder with
                // a matching session key is reported. When nothing matches, the callback receives
                // neither success nor error.
                Collection<UserBinder> collection3 = new ArrayList<>(collection);
                for (UserBinder binder : collection3) {
                    if (TextUtils.equals(binder.getMeetSessionKey(), meetBinder.getMeetSessionKey())) {
                        if (callback != null) {
                            callback.onSuccess(Arrays.asList(binder));
                        }
                        // if found meet binder, stop searching
                        break;
                    }
                }
                // clean up interactor
                interactor.cleanup();
            }

            @Override
            public void onError3(int errorCode, String message) {
                if (callback != null) {
                    callback.onError3(errorCode, message);
                }
                // clean up interactor when get meet binder list failed
                interactor.cleanup();
            }
        });
    }

    //检查repeatEnd是否已到期，如果到期的话，将repeat的结束日期清空掉
    public static void clearRepeatEndIfPassed(String rruleId, MeetInfo meetInfo) {
        RepeatManager repeatManager = ApplicationDelegate.getInstance().getUiHost();
        RepeatEntity repeatEntity = repeatManager.getRecurrenceRule().fromRRule(rruleId);
        // Rewrites the rule only when an end date exists and the meet starts strictly after it.
        // Example: end at 1000 ms and start at 2000 ms clears the date, sets the end type to 4,
        // and stores the rebuilt rule string through setHostEmail. A start equal to the end leaves
        // the rule unchanged.
        if (null != repeatEntity.getEndDate() && meetInfo.getStartDate().getTime() > repeatEntity.getEndDate().getTime()) {
            repeatEntity.setEndDate(null);
            repeatEntity.setEndType(4);
            meetInfo.setHostEmail(repeatManager.getRecurrenceRule().toRRule(repeatEntity));
        }
    }

    public static long getFirstOccurrenceTime(UserBinder meetBinder) {
        // The window starts now, or at the series' first start while now lies between that start
        // and its end plus BinderUtil.EIGHT_HOURS. The method returns the first timestamp found,
        // or 0 when there is none.
        UserBinder originalRecurrentBinder = meetBinder.copyWithOriginalRecurrent();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        long timeFrom = calendar.getTimeInMillis();
        //如果当前时间处于meet的时间内，则timeFrom=meet的开始时间
        if (timeFrom > originalRecurrentBinder.getScheduledStartTime()
                && timeFrom < originalRecurrentBinder.getScheduledEndTime() + BinderUtil.EIGHT_HOURS) {
            timeFrom = originalRecurrentBinder.getScheduledStartTime();
        }

        // The calendar still holds now, so the window always ends 31 days after now, even when
        // timeFrom was moved back to the series start.
        calendar.add(Calendar.DAY_OF_MONTH, 31);
        long timeTo = calendar.getTimeInMillis();

        final RecurrenceOccurrenceCalculator recurrenceOccurrenceCalculator = new RecurrenceOccurrenceCalculator();
        long timestamps[] = recurrenceOccurrenceCalculator.calculateOccurrences(originalRecurrentBinder.getMeetTimezone(),
                originalRecurrentBinder.getRrule(),
                originalRecurrentBinder.getExdate(),
                originalRecurrentBinder.getScheduledStartTime(),
                timeFrom,
                timeTo,
                true);
        if (timestamps != null && timestamps.length > 0) {
            return timestamps[0];
        }
        return 0;
    }

    public static void sendMeetInvitation(String boardId, String content, String extension,
                                          ResultCallback<Void> callback) {
        // An empty board id returns without calling the callback, so a caller waiting on it gets
        // no answer.
        if (TextUtils.isEmpty(boardId)) {
            Log.w(TAG, "sendMeetInvitationToWorkspace: invalid original binder id!");
            return;
        }

        Log.d(TAG, "sendMeetInvitationToWorkspace: ");
        // A new feeds interactor is created for each message and bound to the board through an
        // entity carrying only its id. The chat content handler is attached as its event listener.
        BinderFeedsInteractor interactor = new BinderFeedsInteractorImpl();
        BinderEntity entity = new BinderEntity();
        entity.setObjectId(boardId);
        interactor.addItemsListener(entity, null);
        interactor.addEventListener(MEPClientDelegate.getChatContentHandler());
        // Each outcome reports to the callback when one exists and then cleans up the interactor,
        // so an interactor lives for exactly one forward.
        interactor.forwardTextMessage(content, null, extension, null, null, new Callback<Void>() {

            @Override
            public void onError3(int errorCode, String message) {
                Log.e(TAG, "forwardTextMessage: errorCode={}, message={}", errorCode, message);
                if (null != callback) {
                    callback.onFailed(errorCode, message);
                }
                interactor.cleanup();
            }

            @Override
            public void onSuccess(Void result) {
                Log.i(TAG, "forwardTextMessage: success");
                if (null != callback) {
                    callback.onCompleted(null);
                }
                interactor.cleanup();
            }
        });
    }

    public static void initSelectDays(TimeZone timeZone, long timeStart, RepeatEntity repeat) {
        // The timezone matters because the same instant can fall on a different weekday or date in
        // another zone.
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeZone(timeZone);
        calendar.setTimeInMillis(timeStart);
        List<String> selectDays = new ArrayList<>();
        // Freq type 2 stores the weekday name of the start day. Freq type 3 stores the day of
        // month as text, so a start on the 15th gives ["15"]. Any other type leaves repeat
        // untouched.
        if (repeat.getFreqType() == 2) {
            selectDays.add(AndroidUtils.getWeekdayName(calendar.get(Calendar.DAY_OF_WEEK)));
            repeat.setSelectDays(selectDays);
        } else if (repeat.getFreqType() == 3) {
            selectDays.add(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
            repeat.setSelectDays(selectDays);
        }
    }

    /**
     * Brings the meet in progress back to the front. The open meet is the one joined either way,
     * so join changes nothing here.
     */
    public static void returnToMeet(boolean join) {
        Navigator.openLiveMeet();
    }

    public static void showMeetStatusAlert(boolean isStartMeet) {
        // Chooses the start message or the other message from isStartMeet, and shows it with the
        // application context and no click listener.
        MXAlertDialog.showAlert(ApplicationDelegate.getContext(),
                ApplicationDelegate.getStringById(isStartMeet ? StringRes.meet_status_alert_start : StringRes.meet_status_alert_other), null);
    }

    public static boolean canEditMeetEntity(BinderEntity entity) {
        // Follows the same order and outcomes as canEditMeet: trial gives false, premium gives
        // true, then a non-private, password-protected entity. This version takes a BinderEntity
        // instead of a UserBinder.
        if (CoreManager.getInstance().getUserManager()
                .getCurrentGroup().isTrialGroup()) {
            return false;
        }

        if (CoreManager.getInstance().getUserManager()
                .getCurrentGroup().isPremiumGroup()) {
            return true;
        }

        if (entity == null) {
            return false;
        }

        if (entity.isPrivate()) {
            return false;
        }

        return entity.isPasswordProtected();
    }

    public static boolean isCurrentUserMember(UserBinder binder) {
        // The current user is taken from the profile settings, and membership is decided by
        // containsUser.
        User2 user = MyProfileInteractorImpl.getInstance().getSettings();
        return containsUser(user, binder);
    }

    public static boolean confirmStartEarly(final UserBinder binder, final Context context, final DialogInterface.OnClickListener runnable) {
        long scheduleStartTime = binder.getScheduledStartTime();
        long currentTime = System.currentTimeMillis();
        // 3600000 / 2 is 1,800,000 ms, which is 30 minutes. A start 31 minutes away (1,860,000 ms)
        // shows the dialog and returns true, with the positive button running runnable. A start 30
        // minutes away or less, or already past, shows nothing and returns false.
        if (scheduleStartTime - currentTime > 3600000 / 2) {
            AlertDialogBuilder mBuilder = new AlertDialogBuilder(context);
            mBuilder.setTitle(StringRes.start_early_title)
                    .setMessage(StringRes.start_early_message)
                    .setNegativeButton(StringRes.start_early_negative, null)
                    .setPositiveButton(StringRes.start_early_positive, runnable);
            mBuilder.show();
            return true;
        }
        return false;
    }

    public static boolean containsUser(User2 user, UserBinder binder) {
        // Matches only by user id against the binder's participants; a user whose id is null never
        // matches.
        if (null == binder || null == user) {
            return false;
        }

        List<BoardUser> audience = binder.getParticipants();
        for (BoardUser boardUser : audience) {
            String userId = user.getUserId();
            if (null != userId && userId.equals(boardUser.getUserId())) {
                return true;
            }
        }

        return false;
    }

    public static void openMeetHandler(Context context, UserBinder meet) {
        if (meet == null) {
            return;
        }

        // Builds the same meet argument as openMeetDetailsPage, with arg_handler set to true as
        // well.
        UserBinderVO meetVO = new UserBinderVO();
        meetVO.copyFrom(meet);

        Bundle extras = new Bundle();
        extras.putParcelable("arg_meet_from_calendar", org.parceler.Parcels.wrap(meetVO));
        extras.putBoolean("arg_handler", true);
        UiUtils.startStackActivityWithArg(context, Navigator.getActivityClass(8),
                MeetDetailsFragment.class.getName(),
                extras, "MeetDetails");
    }

    /**
     * 判断当前entity是否支持删除
     */
    public static boolean canDeleteMeetEntity(BinderEntity entity) {
        // Follows the same order and outcomes as canDeleteMeet: trial gives true and premium gives
        // false, both checked before the null entity test; otherwise only a private entity can be
        // deleted.
        if (CoreManager.getInstance().getUserManager()
                .getCurrentGroup().isTrialGroup()) {
            return true;
        }

        if (CoreManager.getInstance().getUserManager()
                .getCurrentGroup().isPremiumGroup()) {
            return false;
        }

        if (entity == null) {
            return false;
        }

        return entity.isPrivate();
    }

    public static String getMeetUrl(UserBinder meet) {
        if (meet == null) {
            return "";
        }

        // Any service type other than 1 builds a URL from the session key and the current group's
        // org domain. Type 1 returns the vendor start URL when BinderUtil.isJoinable(meet) is
        // true, and the vendor join URL otherwise. A null meet gives the empty string.
        int serviceType = meet.getVendorServiceType();
        Log.d(TAG, "getMeetUrl: serviceType={}", serviceType);
        if (serviceType != 1) {
            GroupManager groupManager = CoreManager.getInstance().getUserManager();
            final String sessionKey = meet.getMeetSessionKey();
            final String serverPath = groupManager.getCurrentGroup().getOrgDomain();
            return MeetUrlBuilder.build(sessionKey, serverPath);
        }

        if (BinderUtil.isJoinable(meet)) {
            return meet.getVendorStartMeetUrl();
        } else {
            return meet.getVendorJoinMeetUrl();
        }
    }

    public static Date getDayAfterStart(UserBinder selectBinder) {
        Date startDate = new Date(selectBinder.getScheduledStartTime());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startDate.getTime());
        // Adds one calendar day in the default timezone. Calendar.add keeps the wall-clock time,
        // so across a daylight-saving change the gap is not exactly 24 hours.
        calendar.add(Calendar.DATE, 1);
        return calendar.getTime();
    }

    public static long getNextOccurrenceTime(UserBinder selectedBinder) {
        UserBinder originalRecurrentBinder = selectedBinder.copyWithOriginalRecurrent();
        Calendar calendar = Calendar.getInstance();
        // Starting 1 ms after this occurrence ends excludes the occurrence itself. With the 31-day
        // window, a series whose next occurrence is further away than that gives 0.
        calendar.setTimeInMillis(selectedBinder.getScheduledEndTime() + 1);
        long timeFrom = calendar.getTimeInMillis();

        calendar.add(Calendar.DAY_OF_MONTH, 31);
        long timeTo = calendar.getTimeInMillis();

        final RecurrenceOccurrenceCalculator recurrenceOccurrenceCalculator = new RecurrenceOccurrenceCalculator();
        long timestamps[] = recurrenceOccurrenceCalculator.calculateOccurrences(originalRecurrentBinder.getMeetTimezone(),
                originalRecurrentBinder.getRrule(),
                originalRecurrentBinder.getExdate(),
                originalRecurrentBinder.getScheduledStartTime(),
                timeFrom,
                timeTo,
                true);
        if (timestamps != null && timestamps.length > 0) {
            return timestamps[0];
        }
        return 0;
    }

    /**
     * 获取下一时间occurrence时间
     */
    public static Date getNextOccurrenceDate(UserBinder selectedBinderItem) {
        long nextOcc = getNextOccurrenceTime(selectedBinderItem);
        Date lastDate = null;
        // A 0 from getNextOccurrenceTime maps to null. Otherwise the exact instant is returned,
        // not moved to the end of its day as getLastOccurrenceDate does.
        if (nextOcc != 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(nextOcc);
            lastDate = calendar.getTime();
        }
        return lastDate;
    }

    public static Date getPreviousDayEnd(UserBinder selectBinder) {
        // Example: a start at 10:00 on some day gives 23:59:59.999 of the previous day, in the
        // default timezone.
        Date startDate = new Date(selectBinder.getScheduledStartTime());
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(startDate.getTime());
        calendar.add(Calendar.DATE, -1);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    // 获取最后时间occurrence时间
    public static Date getLastOccurrenceDate(UserBinder selectedBinderItem) {
        long lastOcc = getLastOccurrenceTime(selectedBinderItem);
        Date lastDate = null;
        // Moves the previous occurrence to 23:59:59.999 of its day so the result covers that whole
        // day. A 0 result maps to null.
        if (lastOcc != 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(lastOcc);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 999);
            lastDate = calendar.getTime();
        }
        return lastDate;
    }

    public static long getLastOccurrenceTime(UserBinder selectedBinder) {
        // The window runs from the series' first start to 1 ms before this occurrence's start, so
        // this occurrence is excluded and the last entry returned precedes it. For the series'
        // first occurrence, timeTo is earlier than timeFrom.
        UserBinder originalRecurrentBinder = selectedBinder.copyWithOriginalRecurrent();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(originalRecurrentBinder.getScheduledStartTime());
        long timeFrom = calendar.getTimeInMillis();

        calendar.setTimeInMillis(selectedBinder.getScheduledStartTime() - 1);
        long timeTo = calendar.getTimeInMillis();

        final RecurrenceOccurrenceCalculator recurrenceOccurrenceCalculator = new RecurrenceOccurrenceCalculator();
        long timestamps[] = recurrenceOccurrenceCalculator.calculateOccurrences(originalRecurrentBinder.getMeetTimezone(),
                originalRecurrentBinder.getRrule(),
                originalRecurrentBinder.getExdate(),
                originalRecurrentBinder.getScheduledStartTime(),
                timeFrom,
                timeTo,
                true);
        if (timestamps != null && timestamps.length > 0) {
            return timestamps[timestamps.length - 1];
        }
        return 0;
    }

    public static boolean isFirstOccurrence(UserBinder meetBinder) {
        // Uses the same window as getFirstOccurrenceTime: from now, or from the series start while
        // its meeting is within its end plus EIGHT_HOURS, until 31 days after now.
        UserBinder originalRecurrentBinder = meetBinder.copyWithOriginalRecurrent();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        long timeFrom = calendar.getTimeInMillis();
        //如果当前时间处于meet的时间内，则timeFrom=meet的开始时间
        if (timeFrom > originalRecurrentBinder.getScheduledStartTime()
                && timeFrom < originalRecurrentBinder.getScheduledEndTime() + BinderUtil.EIGHT_HOURS) {
            timeFrom = originalRecurrentBinder.getScheduledStartTime();
        }

        calendar.add(Calendar.DAY_OF_MONTH, 31);
        long timeTo = calendar.getTimeInMillis();

        final RecurrenceOccurrenceCalculator recurrenceOccurrenceCalculator = new RecurrenceOccurrenceCalculator();
        long timestamps[] = recurrenceOccurrenceCalculator.calculateOccurrences(originalRecurrentBinder.getMeetTimezone(),
                originalRecurrentBinder.getRrule(),
                originalRecurrentBinder.getExdate(),
                originalRecurrentBinder.getScheduledStartTime(),
                timeFrom,
                timeTo,
                true);
        // True when the first timestamp in that window falls on the same day as this binder's
        // start. That timestamp is the first one from the window start, not necessarily the
        // series' very first occurrence.
        if (timestamps != null && timestamps.length > 0) {
            return CountFormatter.isSameDay(timestamps[0], meetBinder.getScheduledStartTime());
        }
        return false;
    }

    /** The session key of the meet the user last asked to join. */
    private static String joiningMeetKey;

    /**
     * Remembers the meet as the one being joined.
     */
    public static void markJoining(UserBinder meet) {
        // Each call overwrites the key, so only the latest join is kept. A null meet throws
        // NullPointerException.
        joiningMeetKey = meet.getMeetSessionKey();
    }
}
