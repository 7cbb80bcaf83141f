/*
 * Turns meeting and scheduled-board operations into ApiRequest objects, sends them through the
 * BinderService obtained from SdkManager, and reports each outcome to the caller's Callback.
 * One-shot calls build a request with a fresh random request id, send it, and map the response to
 * onSuccess or onError; a null callback leaves the outcome unreported. Two subscription paths
 * register handlers under request ids kept in subscriptionIds. Their replies fill the meetsById
 * and workspacesById caches and feed the list and batch listeners with added, updated and removed
 * entries. refresh hands each stored id to setSessionToken and empties the list, and cleanup also
 * resets the meet cache and listeners.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import rpc.BinderService;
import app.feed.CoreManager;
import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.util.Log;
import util.StringUtils2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User Meets Interactor
 */
public class UserMeetsInteractor implements BinderInteractor4 {

    private static final String TAG = "UserMeetsInteractor";
    /**
     * Service that every request and subscription goes through; it is set once, in the
     * constructor, from SdkManager.getSdk().
     */
    private BinderService meetService;
    private BinderListListener listListener;
    private BinderStatusListener statusListener;
    private BinderBatchListener batchListener;
    /**
     * Request ids of the subscriptions opened by subscribeMeets and subscribeScheduleWorkspaces;
     * each call appends one, and refresh empties the list after handing every id to
     * setSessionToken.
     */
    private List</* requestId */String> subscriptionIds = new ArrayList<>();
    /**
     * Starts true and is overwritten only by handleRetrieveMeetListResponse, from the
     * MEET_STATE_UPTODATE flag; hasPendingRequests returns it as is.
     */
    private boolean meetStateUpToDate = true;

    /**
     * Cache of meet entries by id, written by queryBinders, the meet list response, the meets
     * subscription and its updates. Most writers put a new instance, replacing any earlier one for
     * that id, while an ADD update reuses the cached instance.
     */
    private Map</* meetId */String, UserBinder> meetsById = new HashMap<>();
    /**
     * Same role for scheduled boards, filled from the scheduled_boards entries of the list
     * response, the workspace subscription and its updates.
     */
    private Map</* boardId */String, UserBinder> workspacesById = new HashMap<>();

    public UserMeetsInteractor() {
        meetService = SdkManager.getSdk();
    }

    @Override
    public void updateBinder(UserBinder userBinder, String topic, long startTime, long endTime, String timezone,
                             String agenda, Boolean autoRecording, String rrule,
                             String exdate, Long reminderInterval, Boolean isPrivate,
                             Boolean isPasswordProtected, Boolean enableWaitingRoom,
                             Callback<UserBinder> callback) {
        // Fixed arguments: no original board id, and resetMemberStatus and silent false. Because
        // hostVideoOn, participantVideoOn and muteParticipantsUponEntry are Boolean.FALSE rather
        // than null, sendUpdateMeetRequest always adds them to the request as false.
        updateBinderInfo(userBinder, null, topic, startTime, endTime, timezone,
                agenda, autoRecording, rrule, exdate, false, false, Boolean.FALSE, Boolean.FALSE,
                reminderInterval, Boolean.FALSE, isPrivate, isPasswordProtected, enableWaitingRoom, callback);
    }

    @Override
    public void deleteBinder(UserBinder userBinder, Callback<Void> callback) {
        // Sends DISMISS_MEET for userBinder's board on behalf of the current user, with
        // dismissed_time 0; on success the callback gets null.
        ApiRequest apiRequest = new ApiRequest("DISMISS_MEET");
        // Each request in this class gets its own random UUID as request id; only the
        // subscriptions reuse theirs, to match replies to handlers.
        apiRequest.setRequestId(UUID.randomUUID().toString());
        apiRequest.setObjectId(meetService.getUserId());
        apiRequest.addDataItem("board_id", userBinder.getBoardId());
        apiRequest.addDataItem("dismissed_time", 0L);
        Log.d(TAG, "updateDismissedTime(), request={}", apiRequest);
        meetService.sendRequest(apiRequest, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse apiResponse, String error) {
                Log.d(TAG, "updateDismissedTime(), response={}", apiResponse);
                // Success and failure both arrive in this one handler, so the status decides which
                // callback method runs; the same pattern recurs in the one-shot requests below.
                if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void getBinders(Callback<Collection<UserBinder>> callback) {
        // Opens a subscription to scheduled_boards with both bounds 0, so no time range is sent
        // and the callback receives workspacesById.values().
        subscribeScheduleWorkspaces(0L, 0L, callback);
    }

    @Override
    public void getBindersInRange(long startTime, long endTime, Callback<Collection<UserBinder>> callback) {
        // Same list query as getBindersFiltered, with scheduled boards excluded and no board
        // filter.
        queryBindersByTime(startTime, endTime, null, callback);
    }

    @Override
    public void getBindersFiltered(long startTime, long endTime, boolean includeRecurringBinders, Callback<Collection<UserBinder>> callback) {
        // The flag is sent as include_schedule_boards; any boards returned are cached in
        // workspacesById and listed after the meets.
        retrieveMeetList(startTime, endTime, null, includeRecurringBinders, callback);
    }

    @Override
    public void getAllBinders(Callback<Collection<UserBinder>> callback) {
        // Unbounded subscription to the meets property; each call opens another subscription id.
        subscribeMeets(0L, 0L, callback);
    }

    @Override
    public boolean hasPendingRequests() {
        // Returns the MEET_STATE_UPTODATE value from the latest meet list response, or true before
        // any has arrived.
        return meetStateUpToDate;
    }

    @Override
    public void cleanup() {
        // refresh runs first, so the stored subscription ids are released before the caches and
        // listeners are reset. Only meetsById is cleared here; workspacesById and the batch
        // listener keep their contents.
        refresh();
        meetsById.clear();
        listListener = null;
        statusListener = null;
    }

    @Override
    public void refresh() {
        Log.d(TAG, "unsubscribe: ");
        if (subscriptionIds != null) {
            // Each stored subscription id is handed to setSessionToken in turn before the list is
            // emptied, so a second refresh with no new subscriptions loops over nothing.
            for (String requestId : subscriptionIds) {
                meetService.setSessionToken(requestId);
            }
            subscriptionIds.clear();
        }
    }

    @Override
    public void addListListener(BinderListListener listener) {
        // Each add method replaces the single stored listener rather than collecting several;
        // passing null detaches it.
        listListener = listener;
    }

    @Override
    public void addBatchListener(BinderBatchListener listener) {
        batchListener = listener;
    }

    @Override
    public void addStatusListener(BinderStatusListener listener) {
        statusListener = listener;
    }

    @Override
    public void getBinderDetail(UserBinder userBinder, Callback<UserBinder> callback) {
        // Sends DELETE_USERBOARD addressed to userBinder's object id, with its id as userboard_id;
        // on success the same userBinder instance is returned unchanged.
        ApiRequest apiRequest = new ApiRequest("DELETE_USERBOARD");
        apiRequest.setRequestId(UUID.randomUUID().toString());
        apiRequest.setObjectId(userBinder.getObjectId());
        apiRequest.addDataItem("userboard_id", userBinder.getId());
        Log.d(TAG, "deleteMeet(), request={}", apiRequest);
        meetService.sendRequest(apiRequest, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse apiResponse, String errorMsg) {
                if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(userBinder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void updateBinderTime(UserBinder userBinder, long lastNotificationTime, Callback<Void> callback) {
        // Sends CREATE_MEET_REMINDER for userBinder's board, carrying lastNotificationTime as the
        // reminder_interval value.
        ApiRequest apiRequest = new ApiRequest("CREATE_MEET_REMINDER");
        apiRequest.setRequestId(UUID.randomUUID().toString());
        apiRequest.setObjectId(meetService.getUserId());
        apiRequest.addDataItem("board_id", userBinder.getBoardId());
        apiRequest.addDataItem("reminder_interval", lastNotificationTime);
        Log.d(TAG, "createMeetReminder(), request={}", apiRequest);
        meetService.sendRequest(apiRequest, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse apiResponse, String error) {
                Log.d(TAG, "createMeetReminder(), response={}", apiResponse);
                if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void updateMemberPermission(String binderId, int status, Callback<Void> callback) {
        ApiRequest apiRequest = new ApiRequest("UPDATE_RSVP_STATUS");
        apiRequest.setRequestId(UUID.randomUUID().toString());
        // Targets binderId directly, with is_aosm true. updateRsvpStatus sends the same request
        // type with is_aosm false, a board id, start and end times, and an optional rule.
        apiRequest.setObjectId(binderId);
        apiRequest.addDataItem("is_aosm", Boolean.TRUE);
        apiRequest.addDataItem("rsvp_status", status);
        Log.d(TAG, "updateAOSMStatus(), request={}", apiRequest);
        // The response goes to handleAosmStatusResponse, which tests isSuccess() rather than
        // comparing the status field.
        meetService.sendRequest(apiRequest, (response, error) -> handleAosmStatusResponse(callback, response, error));
    }

    private static void handleAosmStatusResponse(Callback<Void> callback, ApiResponse response, String error) {
        Log.d(TAG, "updateAOSMStatus(), response={}", response);
        // With no callback there is nothing to report, so the response is only logged.
        if (callback == null) {
            return;
        }
        if (response.isSuccess()) {
            callback.onSuccess(null);
        } else {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    @Override
    public void archiveBinder(UserBinder b, Callback<Void> callback) {
        // Status 10 with b's own scheduled times and recurrence rule. joinBinder sends the same
        // status without the rule, so rrule is left out of its request.
        updateRsvpStatus(b, 10, b.getScheduledStartTime(), b.getScheduledEndTime(),
                b.getRrule(), callback);
    }

    @Override
    public void joinBinder(UserBinder b, Callback<Void> callback) {
        updateRsvpStatus(b, 10, b.getScheduledStartTime(), b.getScheduledEndTime(), null, callback);
    }

    @Override
    public void restoreBinder(UserBinder b, Callback<Void> callback) {
        // Status 20 with the recurrence rule; updateBinderOwner sends status 20 without it.
        updateRsvpStatus(b, 20, b.getScheduledStartTime(), b.getScheduledEndTime(), b.getRrule(), callback);
    }

    @Override
    public void updateBinderOwner(UserBinder binder, Callback<Void> callback) {
        updateRsvpStatus(binder, 20, binder.getScheduledStartTime(), binder.getScheduledEndTime(),
                null, callback);
    }

    @Override
    public void inviteMembers(UserBinder b, String sessionKey, InviteesVO inviteesVO,
                              boolean inviteDirectly, boolean needNotify,
                              String binderId, Callback<Void> callback) {
        // MEET_INVITE targets b's board and is marked as a member request when meetService reports
        // membership of that board.
        ApiRequest apiRequest = new ApiRequest("MEET_INVITE");
        apiRequest.setRequestId(UUID.randomUUID().toString());
        apiRequest.setObjectId(b.getBoardId());
        if (meetService.isMember(b.getBoardId())) {
            apiRequest.setMemberRequest(true);
        }
        List<String> emails = inviteesVO.getEmails();
        List<String> userIds = inviteesVO.getUserIds();
        List<String> teamIds = inviteesVO.getTeamIds();
        List<String> phoneNums = inviteesVO.getPhoneNums();
        List<String> uniqueIds = inviteesVO.getUniqueIds();
        // A null or empty binderId is sent as an empty string, so original_board_id is always
        // present.
        apiRequest.addDataItem("original_board_id", TextUtils.isEmpty(binderId) ? "" : binderId);
        apiRequest.addDataItem("emails", emails);
        apiRequest.addDataItem("user_ids", userIds);
        apiRequest.addDataItem("team_ids", teamIds);
        apiRequest.addDataItem("phone_nums", phoneNums);
        apiRequest.addDataItem("unique_ids", uniqueIds);
        apiRequest.addArgument("invite_directly", inviteDirectly);
        // needNotify is sent unchanged as silent, email_off and sms_off, so all three flags always
        // carry the same value.
        apiRequest.addArgument("silent", needNotify);
        apiRequest.addArgument("email_off", needNotify);
        apiRequest.addArgument("sms_off", needNotify);

        Log.d(TAG, "inviteToMeet(), request={}", apiRequest);
        meetService.sendRequest(apiRequest, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse apiResponse, String errorMsg) {
                if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void addInvitees(UserBinder b, String sessionKey, InviteesVO inviteesVO, Callback<Void> callback) {
        // Invites without invite_directly, with the three notification flags false and an empty
        // original_board_id.
        inviteMembers(b, sessionKey, inviteesVO, false, false, null, callback);
    }

    @Override
    public void queryBinders(String meetId, Callback<Collection<UserBinder>> callback) {
        // Looks up meets by original_session_key, the field that updateOriginalSessionKey writes
        // on a meet.
        ApiRequest apiRequest = new ApiRequest("QUERY_MEET_BY_ORIGINAL_SESSION_KEY");
        apiRequest.setRequestId(UUID.randomUUID().toString());
        apiRequest.setObjectId(meetService.getUserId());
        apiRequest.addDataItem("original_session_key", meetId);
        Log.d(TAG, "fetchAllMeetsHasSameMeetTag(), request={}", apiRequest);
        meetService.sendRequest(apiRequest, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse apiResponse, String errorMsg) {
                Log.d(TAG, "fetchAllMeetsHasSameMeetTag(), response={}", apiResponse);
                if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    List<UserBinder> userBinders = new ArrayList<>();
                    // A reply without a meets list still succeeds, with an empty list.
                    List<ResponseData> data = apiResponse.getData().getList("meets");
                    if (data != null) {
                        for (ResponseData resData : data) {
                            // Ids here come from userboard_id, not from id as in the other list
                            // handlers.
                            String meetId = resData.getString("userboard_id");
                            UserBinder userBinder = new UserBinder();
                            userBinder.setId(meetId);
                            userBinder.setObjectId(meetService.getUserId());
                            userBinders.add(userBinder);
                            // Each result replaces any cached entry with the same id. The callback
                            // gets its own list in response order, not a view of the cache.
                            meetsById.put(meetId, userBinder);
                        }
                    }
                    if (callback != null) {
                        callback.onSuccess(userBinders);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void createBinder(String topic, long startTime, long endTime, String timezone,
                             String originalBoardId, String agenda, boolean autoRecording,
                             String rrule, long reminderInterval, boolean isPrivate,
                             boolean isPasswordProtected, boolean enableWaitingRoom, Map<String, String> tags,
                             VendorMeetServiceData serviceData, Callback<UserBinder> callback) {
        // Delegates with no original meet id, silent false and no password, so no password field
        // is sent.
        createBinderFromTemplate(topic, startTime, endTime, timezone, originalBoardId, agenda,
                autoRecording, rrule, reminderInterval, isPrivate, isPasswordProtected, enableWaitingRoom, tags,
                null, false, null, serviceData, callback);
    }

    @Override
    public void createBinderFromTemplate(String topic, long startTime, long endTime, String timezone,
                                         String originalBoardId, String agenda, boolean autoRecording,
                                         String rrule, long reminderInterval, boolean isPrivate,
                                         boolean isPasswordProtected, boolean enableWaitingRoom,
                                         Map<String, String> tags, String originalMeetId,
                                         boolean silent, String password, VendorMeetServiceData vendorMeetServiceData,
                                         Callback<UserBinder> callback) {
        // sendScheduleMeetRequest validates before sending, so a missing topic or a zero time
        // throws IllegalArgumentException from this call, before any callback runs.
        sendScheduleMeetRequest(topic, startTime, endTime, timezone, originalBoardId, agenda, autoRecording,
                rrule, reminderInterval, isPrivate, isPasswordProtected, enableWaitingRoom, tags, originalMeetId,
                silent, password, vendorMeetServiceData, (response, error) -> handleScheduleMeetResponse(response, callback));
    }

    @Override
    public void queryBindersByTime(long startTime, long endTime, String binderId, Callback<Collection<UserBinder>> callback) {
        // Meets only: include_schedule_boards is sent as false, and binderId filters by
        // original_board_id when it is non-empty.
        retrieveMeetList(startTime, endTime, binderId, false, callback);
    }

    @Override
    public void updateBinderInfo(UserBinder binder, String originalBoardId, String topic,
                                 long startTime, long endTime, String timezone,
                                 String agenda, Boolean autoRecording,
                                 String rrule, String exdate, boolean resetMemberStatus, boolean silent,
                                 Boolean hostVideoOn, Boolean participantVideoOn, Long reminderInterval,
                                 Boolean muteParticipantsUponEntry, Boolean isPrivate,
                                 Boolean isPasswordProtected, Boolean enableWaitingRoom,
                                 Callback<UserBinder> callback) {
        // On success the callback receives the binder that was passed in, not data parsed from the
        // response.
        sendUpdateMeetRequest(binder, originalBoardId, topic, startTime, endTime, timezone,
                agenda, autoRecording, rrule, exdate, resetMemberStatus, silent,
                hostVideoOn, participantVideoOn, reminderInterval, muteParticipantsUponEntry,
                isPrivate, isPasswordProtected, enableWaitingRoom, (response, error) -> {
                    Log.d(TAG, "updateMeet(), response={}", response);
                    if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                        if (callback != null) {
                            callback.onSuccess(binder);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getErrorCode(), response.getErrorMessage());
                        }
                    }
                });
    }

    public void subscribeMeets(long startTime, long endTime, Callback<Collection<UserBinder>> callback) {
        // Only an inverted range throws. Bounds are sent only when both are positive: (0, 5000)
        // passes the check but asks for the whole list, like (0, 0).
        if (startTime > endTime) {
            throw new IllegalArgumentException("subscribeMeets(), <startTime> is greater than <endTime>");
        }
        final String requestId = UUID.randomUUID().toString();
        // Recorded before subscribing so refresh can release this subscription later.
        subscriptionIds.add(requestId);

        // The handlers are registered under requestId before the request carrying the same id is
        // sent below. Responses delivered through onError are applied as add, update and delete
        // changes; those delivered through onRequestFailed are read as the full list and answer
        // the callback.
        meetService.subscribe(requestId, new BinderService.RequestFailureCallback() {
            @Override
            public void onError(ApiResponse apiResponse, String errorMessage) {
                handleMeetsUpdate(apiResponse);
            }

            @Override
            public void onRequestFailed(ApiResponse apiResponse, String errorMessage) {
                handleMeetsSubscriptionData(apiResponse, "meets", meetsById, callback);
            }
        });

        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setSubscribe(true);
        request.setObjectId(meetService.getUserId());
        request.addDataItem("property", "meets");
        if (startTime > 0L && endTime > 0L) {
            request.addArgument("from_timestamp", startTime);
            request.addArgument("to_timestamp", endTime);
        }
        Log.d(TAG, "subscribeMeets(), request={}", request);
        meetService.sendSubscriptionRequest(request);
    }

    private void subscribeScheduleWorkspaces(long startTime, long endTime, Callback<Collection<UserBinder>> callback) {
        // Same range rule as subscribeMeets; getBinders always passes (0, 0), so no range
        // arguments are sent.
        if (startTime > endTime) {
            throw new IllegalArgumentException("subscribeScheduleWorkspaces(), <startTime> is greater than <endTime>");
        }
        final String requestId = UUID.randomUUID().toString();
        subscriptionIds.add(requestId);

        // Same pairing as in subscribeMeets, but changes go to handleWorkspacesUpdate and the full
        // list under scheduled_boards fills workspacesById.
        meetService.subscribe(requestId, new BinderService.RequestFailureCallback() {
            @Override
            public void onError(ApiResponse apiResponse, String errorMessage) {
                handleWorkspacesUpdate(apiResponse);
            }

            @Override
            public void onRequestFailed(ApiResponse apiResponse, String errorMessage) {
                handleMeetsSubscriptionData(apiResponse, "scheduled_boards", workspacesById, callback);
            }
        });

        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(requestId);
        request.setSubscribe(true);
        request.setObjectId(meetService.getUserId());
        request.addDataItem("property", "scheduled_boards");
        if (startTime > 0L && endTime > 0L) {
            request.addArgument("from_timestamp", startTime);
            request.addArgument("to_timestamp", endTime);
        }
        Log.d(TAG, "subscribeScheduleWorkspaces(), request={}", request);
        meetService.sendSubscriptionRequest(request);
    }

    private void sendScheduleMeetRequest(String topic, long startTime, long endTime, String timezone,
                                         String originalBoardId, String agenda, boolean autoRecording,
                                         String rrule, long reminderInterval, boolean isPrivate,
                                         boolean isPasswordProtected, boolean enableWaitingRoom,
                                         Map<String, String> tags, String originalMeetId,
                                         boolean silent, String password,
                                         VendorMeetServiceData vendorMeetServiceData,
                                         BinderService.RequestCallback callback) {
        // topic, startTime and endTime are mandatory fields.
        if (TextUtils.isEmpty(topic) || startTime == 0L || endTime == 0L) {
            // Only exact zero times are rejected here; a negative time passes this check and is
            // then left out of the request by the positive tests below.
            throw new IllegalArgumentException("<topic>, <startTime> or <endTime> must be specified");
        }

        ApiRequest apiRequest = new ApiRequest("SCHEDULE_MEET");
        apiRequest.setRequestId(UUID.randomUUID().toString());
        // silent is copied to email_off and sms_off as well.
        apiRequest.addArgument("silent", silent);
        apiRequest.addArgument("email_off", silent);
        apiRequest.addArgument("sms_off", silent);
        apiRequest.addDataItem("topic", topic);
        apiRequest.addDataItem("timezone", timezone);
        // Null or empty meet id, board id and agenda become empty strings, so these three fields
        // are always present.
        apiRequest.addDataItem("original_meet_id", TextUtils.isEmpty(originalMeetId) ? "" : originalMeetId);
        apiRequest.addDataItem("original_board_id", TextUtils.isEmpty(originalBoardId) ? "" : originalBoardId);
        apiRequest.addDataItem("agenda", TextUtils.isEmpty(agenda) ? "" : agenda);
        apiRequest.addDataItem("is_flexible", Boolean.TRUE); // always flexible
        apiRequest.addDataItem("is_private", isPrivate);
        apiRequest.addDataItem("is_password_protected", isPasswordProtected);
        apiRequest.addDataItem("enable_waiting_room", enableWaitingRoom);
        if (startTime > 0L) {
            apiRequest.addDataItem("scheduled_start_time", startTime);
        }
        if (endTime > 0L) {
            apiRequest.addDataItem("scheduled_end_time", endTime);
        }
        // reminder_interval is always sent, including 0.
        apiRequest.addDataItem("reminder_interval", reminderInterval);
        // Sent as the string "1" or "0", the same encoding that sendUpdateMeetRequest uses.
        apiRequest.addDataItem("auto_recording", autoRecording ? "1" : "0");
        if (!TextUtils.isEmpty(rrule)) {
            apiRequest.addDataItem("rrule", rrule);
        }
        if (!TextUtils.isEmpty(password)) {
            apiRequest.addDataItem("password", password);
        }

        // No vendor fields are added when vendorMeetServiceData is null or its type is
        // SERVICE_DEFAULT. A null type does not equal SERVICE_DEFAULT, so it passes this test and
        // is sent as type 20, as is any type other than the one compared next, which gets 1.
        if (vendorMeetServiceData != null && !Objects.equals(vendorMeetServiceData.getServiceType(), "SERVICE_DEFAULT")) {
            if ("SERVICE_ZOOM".equals(vendorMeetServiceData.getServiceType())) {
                apiRequest.addDataItem("vendor_service_type", 1);
            } else {
                apiRequest.addDataItem("vendor_service_type", 20);
            }
            // The URLs and the vendor meet id are added as given, even when null; only the owner
            // is skipped when empty.
            apiRequest.addDataItem("vendor_start_meet_url", vendorMeetServiceData.getStartMeetUrl());
            apiRequest.addDataItem("vendor_join_meet_url", vendorMeetServiceData.getJoinMeetUrl());
            apiRequest.addDataItem("vendor_meet_id", vendorMeetServiceData.getMeetId());
            if (!TextUtils.isEmpty(vendorMeetServiceData.getServiceOwner())) {
                apiRequest.addDataItem("vendor_service_owner", vendorMeetServiceData.getServiceOwner());
            }
        }

        // Entries with an empty key or value are dropped, so a map holding only such entries still
        // sends tags as an empty list.
        if ((tags != null) && (!tags.isEmpty())) {
            List<JSONObject> list = new ArrayList<>();
            try {
                for (Map.Entry<String, String> tag : tags.entrySet()) {
                    if (!TextUtils.isEmpty(tag.getKey()) && !TextUtils.isEmpty(tag.getValue())) {
                        JSONObject json = new JSONObject();
                        json.put("key", tag.getKey());
                        json.put("value", tag.getValue());
                        list.add(json);
                    }
                }
            } catch (JSONException e) {
                // A JSONException ends the loop but not the request; the entries built before it
                // are still sent.
                Log.w(TAG, "", e);
            }

            apiRequest.addDataItem("tags", list);
        }
        // the request holds the meeting password, so it is only logged without one
        Log.d(TAG, "sendScheduleMeetRequest(), request={}", TextUtils.isEmpty(password) ? apiRequest : "<redacted>");
        meetService.sendRequest(apiRequest, callback);
    }

    private void updateRsvpStatus(UserBinder b, int status, long startTime, long endTime, String rrule, Callback<Void> callback) {
        // Shared by archiveBinder, joinBinder, restoreBinder and updateBinderOwner. Targets b's
        // board with is_aosm false; dtstart and dtend are always sent, and the rule only when it
        // is non-empty.
        ApiRequest apiRequest = new ApiRequest("UPDATE_RSVP_STATUS");
        apiRequest.setRequestId(UUID.randomUUID().toString());
        apiRequest.setObjectId(b.getBoardId());
        apiRequest.addDataItem("is_aosm", Boolean.FALSE);
        apiRequest.addDataItem("rsvp_status", status);
        apiRequest.addDataItem("dtstart", startTime);
        apiRequest.addDataItem("dtend", endTime);
        if (!TextUtils.isEmpty(rrule)) {
            apiRequest.addDataItem("rrule", rrule);
        }
        Log.d(TAG, "updateRSVPStatus(), request={}", apiRequest);
        meetService.sendRequest(apiRequest, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse apiResponse, String errorMessage) {
                Log.d(TAG, "updateRSVPStatus(), response={}", apiResponse);
                // With a null callback the handler returns here, so the status listener is
                // notified only when a callback was given and the request succeeded.
                if (callback == null) {
                    return;
                }
                if (apiResponse.isSuccess()) {
                    callback.onSuccess(null);
                    // The listener hears of the change after the caller's callback, with the
                    // status value that was sent.
                    if (statusListener != null) {
                        statusListener.onStatusChanged(b, status);
                    }
                } else {
                    callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                }
            }
        });
    }

    private void retrieveMeetList(long startTime, long endTime, String binderId, boolean includeRecurringBinders, Callback<Collection<UserBinder>> callback) {
        // Sends USER_LOAD_DURATION_MEETINGS for the current user. As with the subscriptions, the
        // time window is added only when both bounds are positive; the board filter only when
        // binderId is non-empty; include_schedule_boards always.
        ApiRequest apiRequest = new ApiRequest("USER_LOAD_DURATION_MEETINGS");
        apiRequest.setRequestId(UUID.randomUUID().toString());
        apiRequest.setObjectId(meetService.getUserId());
        if (startTime > 0L && endTime > 0L) {
            apiRequest.addDataItem("from_timestamp", startTime);
            apiRequest.addDataItem("to_timestamp", endTime);
        }
        if (!TextUtils.isEmpty(binderId)) {
            apiRequest.addDataItem("original_board_id", binderId);
        }
        apiRequest.addDataItem("include_schedule_boards", includeRecurringBinders);
        Log.d(TAG, "retrieveMeetList(), request={}", apiRequest);
        meetService.sendRequest(apiRequest, (response, error) -> handleRetrieveMeetListResponse(callback, response, error));
    }

    private void sendUpdateMeetRequest(UserBinder binder, String originalBoardId, String topic, long startTime, long endTime,
                                       String timezone, String agenda, Boolean autoRecording,
                                       String rrule, String exdate, boolean resetMemberStatus, boolean silent,
                                       Boolean hostVideoOn, Boolean participantVideoOn, Long reminderInterval,
                                       Boolean muteParticipantsUponEntry, Boolean isPrivate,
                                       Boolean isPasswordProtected, Boolean enableWaitingRoom,
                                       BinderService.RequestCallback callback) {
        // Fields are added only when given, so the request carries only the values supplied:
        // strings by emptiness or null, times when positive, Booleans and reminderInterval when
        // non-null.
        ApiRequest apiRequest = new ApiRequest("UPDATE_MEET");
        apiRequest.setRequestId(UUID.randomUUID().toString());
        apiRequest.setObjectId(binder.getBoardId());
        if (meetService.isMember(binder.getBoardId())) {
            apiRequest.setMemberRequest(true);
        }
        // original_board_id is always sent, as an empty string when StringUtils2 reports the value
        // empty.
        apiRequest.addDataItem("original_board_id", StringUtils2.isEmpty(originalBoardId) ? "" : originalBoardId);
        if (!StringUtils2.isEmpty(topic)) {
            apiRequest.addDataItem("topic", topic);
        }
        if (!StringUtils2.isEmpty(timezone)) {
            apiRequest.addDataItem("timezone", timezone);
        }
        // agenda, rrule and exdate are tested for null only, so an empty string is still sent for
        // them, unlike topic and timezone.
        if (agenda != null) {
            apiRequest.addDataItem("agenda", agenda);
        }
        if (startTime > 0L) {
            apiRequest.addDataItem("scheduled_start_time", startTime);
        }
        if (rrule != null) {
            apiRequest.addDataItem("rrule", rrule);
        }
        if (exdate != null) {
            apiRequest.addDataItem("exdate", exdate);
        }
        if (endTime > 0L) {
            apiRequest.addDataItem("scheduled_end_time", endTime);
        }
        // recording can only be switched off when it is not locked
        if (autoRecording != null
                && (!CoreManager.getInstance().getBinderManager().isAutoRecordingLocked() || autoRecording)) {
            // Resulting cases: null adds nothing, TRUE is always sent, and FALSE is sent only when
            // isAutoRecordingLocked() returns false.
            apiRequest.addDataItem("auto_recording", autoRecording.booleanValue() ? "1" : "0");
        }
        if (reminderInterval != null) {
            apiRequest.addDataItem("reminder_interval", reminderInterval);
        }
        // These four arguments are always present; silent also fills email_off and sms_off.
        apiRequest.addArgument("reset_member_status", resetMemberStatus);
        apiRequest.addArgument("silent", silent);
        apiRequest.addArgument("email_off", silent);
        apiRequest.addArgument("sms_off", silent);
        if (hostVideoOn != null) {
            apiRequest.addDataItem("host_video_on", hostVideoOn);
        }
        if (participantVideoOn != null) {
            apiRequest.addDataItem("participant_video_on", participantVideoOn);
        }
        if (muteParticipantsUponEntry != null) {
            apiRequest.addDataItem("mute_participants_upon_entry", muteParticipantsUponEntry);
        }
        if (isPrivate != null) {
            apiRequest.addDataItem("is_private", isPrivate);
        }
        if (isPasswordProtected != null) {
            apiRequest.addDataItem("is_password_protected", isPasswordProtected);
        }
        if (enableWaitingRoom != null) {
            apiRequest.addDataItem("enable_waiting_room", enableWaitingRoom);
        }
        Log.d(TAG, "sendUpdateMeetRequest(), request={}", apiRequest);
        meetService.sendRequest(apiRequest, callback);
    }

    private void handleRetrieveMeetListResponse(Callback<Collection<UserBinder>> callback, ApiResponse apiResponse, String errorMsg) {
        if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<UserBinder> userBinders = new ArrayList<>();
            ResponseData data = apiResponse.getData();
            // A successful reply also refreshes meetStateUpToDate, the value hasPendingRequests
            // returns.
            meetStateUpToDate = data.getBoolean("MEET_STATE_UPTODATE");
            Log.d(TAG, "retrieveMeetList(), mMeetStateUpToDate={}", meetStateUpToDate);
            List<ResponseData> meetsData = data.getList("meets");
            if (meetsData != null) {
                for (ResponseData meetData : meetsData) {
                    String id = meetData.getString("id");
                    UserBinder meet = new UserBinder();
                    meet.setId(id);
                    meet.setObjectId(meetService.getUserId());
                    userBinders.add(meet);
                    meetsById.put(id, meet);
                }
            }
            // Scheduled boards are appended after the meets in the callback list and cached in
            // workspacesById rather than meetsById; in both maps a new instance replaces any
            // earlier one with that id.
            List<ResponseData> scheduleBoardsData = data.getList("scheduled_boards");
            if (scheduleBoardsData != null) {
                for (ResponseData workspaceData : scheduleBoardsData) {
                    String id = workspaceData.getString("id");
                    UserBinder wk = new UserBinder();
                    wk.setId(id);
                    wk.setObjectId(meetService.getUserId());
                    userBinders.add(wk);
                    workspacesById.put(id, wk);
                }
            }

            if (callback != null) {
                callback.onSuccess(userBinders);
            }
        } else {
            if (callback != null) {
                callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
            }
        }
    }

    /**
     * Applies one batch of scheduled-board changes. ADD reuses or creates and caches the entry,
     * UPDATE reuses a cached entry or builds an uncached one, and DELETE removes the entry, using
     * a bare placeholder when none was cached; other operations are ignored.
     */
    private void handleWorkspacesUpdate(ApiResponse apiResponse) {
        Log.d(TAG, "handleWorkspacesUpdate response = {}", apiResponse);
        if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData data = apiResponse.getData();
            List<ResponseData> boardsData = data.getList("scheduled_boards");
            if (boardsData != null) {
                // The lists stay null until an entry needs them, and each listener call below is
                // skipped when its list is null or empty.
                List<UserBinder> added = null;
                List<UserBinder> updated = null;
                List<UserBinder> removed = null;
                // Example: a batch of ADD x, UPDATE y (not cached) and DELETE x ends with x gone
                // from the map, added and removed both holding the same x instance, and updated
                // holding a new y that is never cached.
                for (ResponseData boardData : boardsData) {
                    String id = boardData.getString("id");
                    String operation = boardData.getString("operation");
                    if ("ADD".equals(operation)) {
                        UserBinder userBinder = workspacesById.get(id);
                        if (userBinder == null) {
                            userBinder = new UserBinder();
                            userBinder.setId(id);
                            userBinder.setObjectId(meetService.getUserId());
                            workspacesById.put(id, userBinder);
                        }

                        if (added == null) {
                            added = new ArrayList<>();
                        }
                        added.add(userBinder);
                    } else if ("UPDATE".equals(operation)) {
                        UserBinder userBinder = workspacesById.get(id);
                        // An UPDATE for an unknown id yields a new instance that is reported but
                        // not put into the map, so a later UPDATE for that id builds another.
                        if (userBinder == null) {
                            userBinder = new UserBinder();
                            userBinder.setId(id);
                            userBinder.setObjectId(meetService.getUserId());
                        }

                        if (updated == null) {
                            updated = new ArrayList<>();
                        }
                        // clearCaches runs on cached and newly built instances alike before they
                        // are reported.
                        userBinder.clearCaches();
                        updated.add(userBinder);
                    } else if ("DELETE".equals(operation)) {
                        // remove both drops the cache entry and returns it, so a cached entry
                        // reaches the listener as the same instance reported on ADD.
                        UserBinder userBinder = workspacesById.remove(id);
                        if (userBinder == null) {
                            userBinder = new UserBinder();
                            userBinder.setId(id);
                            userBinder.setObjectId(meetService.getUserId());
                        }
                        if (removed == null) {
                            removed = new ArrayList<>();
                        }
                        removed.add(userBinder);
                    }
                }

                // Listeners hear of changes in a fixed order, added then updated then removed, and
                // only when listListener is set; the cache changes either way.
                if (listListener != null) {
                    if (added != null && !added.isEmpty()) {
                        listListener.onAdded(added);
                    }
                    if (updated != null && !updated.isEmpty()) {
                        listListener.onUpdated(updated);
                    }
                    if (removed != null && !removed.isEmpty()) {
                        listListener.onRemoved(removed);
                    }
                }
            }
        }
    }

    /**
     * Mirror of handleWorkspacesUpdate for meets: the same per-operation rules applied to
     * meetsById, with the results sent to batchListener.
     */
    private void handleMeetsUpdate(ApiResponse apiResponse) {
        Log.d(TAG, "handleMeetsUpdate response = {}", apiResponse);
        if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData data = apiResponse.getData();
            List<ResponseData> meetsData = data.getList("meets");
            if (meetsData != null) {
                List<UserBinder> added = null;
                List<UserBinder> updated = null;
                List<UserBinder> removed = null;
                for (ResponseData updateData : meetsData) {
                    String id = updateData.getString("id");
                    String operation = updateData.getString("operation");
                    if ("ADD".equals(operation)) {
                        UserBinder userBinder = meetsById.get(id);
                        if (userBinder == null) {
                            userBinder = new UserBinder();
                            userBinder.setId(id);
                            userBinder.setObjectId(meetService.getUserId());
                            meetsById.put(id, userBinder);
                        }

                        if (added == null) {
                            added = new ArrayList<>();
                        }
                        added.add(userBinder);
                    } else if ("UPDATE".equals(operation)) {
                        UserBinder userBinder = meetsById.get(id);
                        if (userBinder == null) {
                            userBinder = new UserBinder();
                            userBinder.setId(id);
                            userBinder.setObjectId(meetService.getUserId());
                        }

                        if (updated == null) {
                            updated = new ArrayList<>();
                        }
                        userBinder.clearCaches();
                        updated.add(userBinder);
                    } else if ("DELETE".equals(operation)) {
                        UserBinder userBinder = meetsById.remove(id);
                        if (userBinder == null) {
                            userBinder = new UserBinder();
                            userBinder.setId(id);
                            userBinder.setObjectId(meetService.getUserId());
                        }
                        if (removed == null) {
                            removed = new ArrayList<>();
                        }
                        removed.add(userBinder);
                    }
                }
                // Calls follow the same order, loaded then changed then deleted, each only for a
                // non-empty list.
                if (batchListener != null) {
                    if (added != null && !added.isEmpty()) {
                        batchListener.onLoaded2(added);
                    }
                    if (updated != null && !updated.isEmpty()) {
                        batchListener.onChanged2(updated);
                    }
                    if (removed != null && !removed.isEmpty()) {
                        batchListener.onDeleted(removed);
                    }
                }
            }
        }

    }

    /**
     * Caches the binders listed under key (the meets, or the scheduled boards) in byId. A failure
     * reports error code 0 with the whole response text as the message.
     */
    private void handleMeetsSubscriptionData(ApiResponse apiResponse, String key, Map<String, UserBinder> byId,
                                             Callback<Collection<UserBinder>> callback) {
        if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData data = apiResponse.getData();
            List<ResponseData> meetsData = data.getList(key);
            if (meetsData != null) {
                for (ResponseData meetData : meetsData) {
                    String id = meetData.getString("id");
                    UserBinder meet = new UserBinder();
                    meet.setId(id);
                    meet.setObjectId(meetService.getUserId());
                    byId.put(id, meet);
                }
            }

            if (callback != null) {
                // values() is a live view of byId, so the caller's collection also holds
                // entries cached by earlier calls and follows later changes to the map. Each id
                // received here replaces any cached instance with a new one.
                callback.onSuccess(byId.values());
            }
        } else {
            if (callback != null) {
                callback.onError(0, apiResponse.toString());
            }
        }
    }

    private void handleScheduleMeetResponse(ApiResponse apiResponse, Callback<UserBinder> callback) {
        Log.d(TAG, "scheduleMeet(), response={}", apiResponse);
        if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData data = apiResponse.getData();
            // The new meet's id is read from the response's id field; the instance goes to the
            // caller but is not cached in meetsById.
            String meetId = data.getString("id");
            UserBinder userBinder = new UserBinder();
            userBinder.setId(meetId);
            userBinder.setObjectId(meetService.getUserId());
            if (callback != null) {
                callback.onSuccess(userBinder);
            }
        } else {
            if (callback != null) {
                callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
            }
        }
    }

    @Override
    public void updateOriginalSessionKey(UserBinder binder, String sessionKey, Callback<Void> callback) {
        // Reuses UPDATE_MEET with only original_session_key set, the field queryBinders searches
        // by; the member flag follows board membership as in sendUpdateMeetRequest.
        ApiRequest apiRequest = new ApiRequest("UPDATE_MEET");
        apiRequest.setRequestId(UUID.randomUUID().toString());
        apiRequest.setObjectId(binder.getBoardId());
        if (meetService.isMember(binder.getBoardId())) {
            apiRequest.setMemberRequest(true);
        }
        apiRequest.addDataItem("original_session_key", sessionKey);
        Log.d(TAG, "updateOriginalSessionKey(), request={}", apiRequest);
        meetService.sendRequest(apiRequest, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse apiResponse, String error) {
                if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
                    }
                }
            }
        });
    }
}
