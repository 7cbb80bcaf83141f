/*
 * Wraps one user's membership record of a binder and turns its stored properties into typed values
 * by key, through the inherited getString, getBoolean, getInt and getLong2 lookups. Many reads are
 * memoized in AtomicReference caches or nullable Boolean fields that keep the first value read.
 * The time, topic, owner and participant caches are used only while setCacheEnabled(true) is on,
 * and clearCaches resets them. Related entities such as the inner board, category and record
 * resource are built from ids and reused while the id stays the same. Network work goes through
 * client.sendRequest: tag and transaction lists, clearing the unread badge, and cover or banner
 * downloads tracked by a per-request token.
 */
package com.belrazo.binder.model.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.binder.model.FileTransferCallbackAdapter;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import apimodel.ApiRequest;
import apimodel.ApiResponse;
import apimodel.ResponseData;
import rpc.BinderService;

/**
 * The class to represent an UserBinder entity.
 *
 */
public class UserBinder extends EntityBase implements Parcelable {

    private final static String TAG = "UserBinder";
    /**
     * Request id of the cover_path download now pending; null or empty means none is pending, and
     * that is the only state in which addListener starts a new request.
     */
    private String coverToken;
    /**
     * Request id of the pending banner_path download, with the same null-or-empty rule as
     * coverToken, checked by updateBanner.
     */
    private String bannerToken;
    private Resource recordResource;
    /**
     * Filled from is_local on the first isLocal call and never reset; null means not read yet, and
     * the same lazy pattern holds for the transaction, acd, sr and subscription flags below.
     */
    private Boolean localFlag;
    /**
     * Unlike the other flags, isConversation reads again while this is null or true, so only a
     * false value sticks.
     */
    private Boolean conversationFlag;
    /**
     * isRelation reads again while this is null or false, so only a true value sticks.
     */
    private Boolean relationFlag;
    private Boolean transactionFlag;
    private Boolean acdFlag;
    private Boolean srFlag;
    private Boolean subscriptionFlag;
    private NamedSequencedEntity category;
    private AutoRecordBinderEntity innerBoard;
    /**
     * Filled from social_type on the first getSocialType call and never reset, not even by
     * clearCaches.
     */
    private Integer socialType;

    /**
     * A null entry in these caches means not read yet. The board id, inner board id, meet flag,
     * session key and board-type caches are used on every call, while the others are consulted
     * only when cacheEnabled2 is true. A string property that reads as null is looked up again on
     * every call, because null is also the empty marker.
     */
    private AtomicReference<String> boardIdCache = new AtomicReference<>();
    private AtomicReference<String> innerBoardIdCache = new AtomicReference<>();
    private AtomicReference<Boolean> meetCache = new AtomicReference<>();
    private AtomicReference<Long> lastFeedTimestampCache = new AtomicReference<>();
    private AtomicReference<String> meetTopicCache = new AtomicReference<>();
    private AtomicReference<Boolean> meetStartedCache = new AtomicReference<>();
    private AtomicReference<Boolean> meetEndedCache = new AtomicReference<>();
    private AtomicReference<Long> meetStartTimeCache = new AtomicReference<>();
    private AtomicReference<Long> meetEndTimeCache = new AtomicReference<>();
    private AtomicReference<Long> scheduledStartCache = new AtomicReference<>();
    private AtomicReference<Long> scheduledEndCache = new AtomicReference<>();
    private AtomicReference<BoardUser> meetRecordCache = new AtomicReference<>();
    private AtomicReference<String> meetSessionKeyCache = new AtomicReference<>();
    private AtomicReference<Integer> totalMembersCache = new AtomicReference<>();
    private AtomicReference<List<BoardUser>> participantsCache = new AtomicReference<>();
    private AtomicReference<Boolean> personalBoardCache = new AtomicReference<>();
    private AtomicReference<Boolean> board200Cache = new AtomicReference<>();
    private AtomicReference<Boolean> board500Cache = new AtomicReference<>();
    private AtomicReference<Boolean> board700Cache = new AtomicReference<>();
    /**
     * Off by default, so the gated getters read their property each time until
     * setCacheEnabled(true) is called.
     */
    private boolean cacheEnabled2 = false;

    // Listeners waiting for the cover path download
    private final LinkedHashSet<PropertyListener> listeners = new LinkedHashSet<>();

    // Forwards cover path events to a snapshot of all registered listeners
    private final PropertyListener forwardingListener = new PropertyListener() {
        @Override
        public void onStringProperty(String requestId, String path) {
            // Loops over a copy so that a listener calling addListener from inside its callback
            // does not change the set being iterated, which would otherwise throw
            // ConcurrentModificationException.
            for (PropertyListener listener : new ArrayList<>(listeners)) {
                listener.onStringProperty(requestId, path);
            }
        }

        @Override
        public void onLongProperty(String requestId, long bytes, long total) {
            for (PropertyListener listener : new ArrayList<>(listeners)) {
                listener.onLongProperty(requestId, bytes, total);
            }
        }

        @Override
        public void onIntProperty(String requestId, int code, String message) {
            for (PropertyListener listener : new ArrayList<>(listeners)) {
                listener.onIntProperty(requestId, code, message);
            }
        }
    };

    /**
     * Leaves objectId and id unset; copyWithOriginalRecurrent fills them in afterwards.
     */
    public UserBinder() {
    }

    public UserBinder(String objectId, String id) {
        super(objectId, id);
    }

    /**
     * Reads the two strings in the order writeToParcel writes them. Only objectId and id cross the
     * parcel, so every cache, flag and token starts empty on the receiving side.
     */
    protected UserBinder(Parcel in) {
        setObjectId(in.readString());
        setId(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor, or the two ids
        // arrive swapped.
        dest.writeString(objectId);
        dest.writeString(id);
    }

    public static final Creator<UserBinder> CREATOR = new Creator<UserBinder>() {
        @Override
        public UserBinder createFromParcel(Parcel in) {
            return new UserBinder(in);
        }

        @Override
        public UserBinder[] newArray(int size) {
            return new UserBinder[size];
        }
    };

    // Binder Item specific properties
    // Returns the binder id
    public String getBoardId() {
        // On a miss the value is read from board_id and stored. setBoardId can place a value here
        // that is then returned instead of the stored property, and clearCaches does not reset
        // this cache.
        String boardId = boardIdCache.get();
        if (boardId == null) {
            boardId = super.getString("board_id");
            boardIdCache.set(boardId);
        }
        return boardIdCache.get();
    }

    public void setBoardId(String boardId) {
        this.boardIdCache.set(boardId);
    }

    // Retrieve the inner binder id
    public String getInnerBoardId() {
        // Same miss-then-fill pattern as getBoardId. getInnerBoard, fetchTags, getWorkflow,
        // retrieveTransactions and getRecordResource all take their board id from here.
        String ib = innerBoardIdCache.get();

        if (ib == null) {
            ib = super.getString("inner_board_id");
            innerBoardIdCache.set(ib);
        }
        return innerBoardIdCache.get();
    }

    public void setInnerBoardId(String id) {
        this.innerBoardIdCache.set(id);
    }

    // Retrieve the category side item
    public NamedSequencedEntity getCategory() {
        // Keeps the same NamedSequencedEntity while the category id is unchanged and builds a new
        // one, given this item's objectId, when the id changes. A null or empty id drops the
        // cached entity and returns null.
        String categoryId = super.getString("category");
        if (!TextUtils.isEmpty(categoryId)) {
            if (category == null || !Objects.equals(category.getId(), categoryId)) {
                category = new NamedSequencedEntity();
                category.setId(categoryId);
                category.setObjectId(objectId);
            }
        } else {
            category = null;
        }
        return category;
    }

    // Retrieve the property indicating if the binder feed is inactive
    public boolean isInactive() {
        return getBoolean("is_inactive");
    }

    // Retrieve the time when the binder feed became inactive
    public long getInactiveTime() {
        return getLong2("inactive_time");
    }

    // Retrieve the time when the user dismissed the binder.
    public long getDismissedTime() {
        return getLong2("dismissed_time");
    }

    // Retrieve the time when the user accessed the binder.
    public long getAccessedTime() {
        return super.getLong2("accessed_time");
    }

    // Retrieve the property indicating if the UserBinder item is marked as favorite
    public boolean isFavorite() {
        return super.getBoolean("is_favorite");
    }

    // Retrieve the enabled time of the binder
    public long getEnabledTime() {
        return getLong2("enabled_time");
    }

    // Retrieve the binder feed sequence
    public long getFeedSequence() {
        return getLong2("feed_sequence");
    }

    // Retrieve the UserBinder item id
    public String getItemId() {
        return super.getString("item_id");
    }

    // Retrieve the UserBinder item type
    public String getItemType() {
        return super.getString("item_type");
    }

    /**
     * The int read from routing_channel is widened to long.
     */
    public long getRoutingChannel() {
        return getInt("routing_channel");
    }

    // Retrieve the unread feed (badge) count
    public int getFeedUnreadCount() {
        // An inactive binder item shows no unread badge
        if (isInactive()) {
            return 0;
        }
        // The long is narrowed to int. For example, a stored 2147483648 comes back as -2147483648.
        int badgeCount = (int) getLong2("feed_unread_count");
        return  badgeCount;
    }

    // Retrieve the first unread badge feed timestamp
    public long getFirstUnreadFeedTimestamp() {
        return super.getLong2("first_unread_feed_timestamp");
    }

    // Retrieve the property indicating if the user is owner of the binder
    public boolean isOwner() {
        return super.getBoolean("is_owner");
    }

    // Retrieve the property indicating if the binder is local
    public boolean isLocal() {
        if (localFlag == null) {
            localFlag = getBoolean("is_local");
        }
        return localFlag;
    }

    // Retrieve the property indicates if the UserBinder is a conversation
    public boolean isConversation() {
        // Example: while reads return true, each call looks the property up again; after a read
        // returns false, every later call returns false without a lookup.
        if (conversationFlag == null || conversationFlag) {
            conversationFlag = getBoolean("isconversation");
        }
        return conversationFlag;
    }

    // Retrieve the property indicates if the UserBinder is a inbox
    public boolean isInbox() {
        return super.getBoolean("is_inbox");
    }

    // Retrieve the the property indicates if the UserBinder is a relation
    public boolean isRelation() {
        // Example: while reads return false, each call looks the property up again; after a read
        // returns true, it is returned from then on without a lookup.
        if (relationFlag == null || !relationFlag) {
            relationFlag = getBoolean("is_relation");
        }
        return relationFlag;
    }

    // Retrieve the the property indicates if the UserBinder is a subscription binder
    public boolean isSubscription() {
        if (subscriptionFlag == null) {
            subscriptionFlag = getBoolean("is_subscription");
        }
        return subscriptionFlag;
    }

    // Retrieve the the property indicates if the UserBinder is a transaction binder
    public boolean isTransaction() {
        if (transactionFlag == null) {
            transactionFlag = getBoolean("is_transaction");
        }
        return transactionFlag;
    }

    // Retrieve the the property indicates if the UserBinder is a meet binder
    public boolean isMeet() {
        // Cached on every instance regardless of cacheEnabled2 and kept through clearCaches.
        // setMeetFlag can preload or replace the value, and getDisplayName depends on it.
        if (meetCache.get() == null) {
            meetCache.set(super.getBoolean("is_meet"));
        }
        return meetCache.get();
    }

    // Retrieve the property indicating if the meet is a recurring meet
    public boolean isRecurringMeet() {
        return getBoolean("is_recurring_meet");
    }

    // Retrieve the original recur rule
    public String getRrule() {
        return super.getString("rrule");
    }

    // Retrieve the original recur rule exdate property
    public String getExdate() {
        return super.getString("exdate");
    }

    // Retrieve the meet agenda
    public String getMeetAgenda() {
        return super.getString("meet_agenda");
    }

    // Retrieve the meet url
    public String getMeetUrl() {
        return super.getString("meet_url");
    }

    // Retrieve the vendor start meet url
    public String getVendorStartMeetUrl() {
        return getString("vendor_start_meet_url");
    }

    // Retrieve the vendor join meet url
    public String getVendorJoinMeetUrl() {
        return getString("vendor_join_meet_url");
    }

    // Retrieve the vendor meet id
    public String getVendorMeetId() {
        return getString("vendor_meet_id");
    }

    // Retrieve the meet time zone
    public String getMeetTimezone() {
        return super.getString("meet_timezone");
    }

    // Retrieve the vendor service type
    public int getVendorServiceType() {
        return getInt("vendor_service_type");
    }

    // Retrieve the original session key
    public String getOriginalSessionKey() {
        return super.getString("original_session_key");
    }

    // Create a UserBinder that refers to the original recurrent meet userboard
    public UserBinder copyWithOriginalRecurrent() {
        // The copy shares this item's objectId but takes its id from
        // original_recurrent_meet_userboard. None of this item's caches, flags or tokens are
        // carried over.
        UserBinder copy = new UserBinder();
        copy.setObjectId(getObjectId());
        copy.setId(super.getString("original_recurrent_meet_userboard"));
        return copy;
    }

    // Retrieve the property indicating if the meet exception meet
    public boolean isExceptionMeet() {
        // Short-circuits, so a non-recurring meet reports false even when is_exception_meet is
        // set.
        if (!isRecurringMeet()) {
            return false;
        }
        return super.getBoolean("is_exception_meet");
    }

    public boolean isSr() {
        if (srFlag == null) {
            srFlag = getBoolean("is_sr");
        }
        return srFlag;
    }

    // Retrieve the property indicating if the meet is external
    public boolean isExternalMeet() {
        return super.getBoolean("is_external_meet");
    }

    // Retrieve the value of external
    public boolean isExternal() {
        return getBoolean("is_external");
    }

    // Retrieve the property indicating if the meet for JBH
    public boolean isJbhMeet() {
        return super.getBoolean("is_jbh_meet");
    }

    // Retrieve the original meet board ID
    public String getMeetOriginalBoardId() {
        return super.getString("meet_original_board_id");
    }

    // Retrieve the property indicating if the meet started
    public boolean isMeetStarted() {
        // With caching on, the first read is kept until clearCaches or setCacheEnabled resets it.
        // With caching off, every call reads is_meet_started. The other gated getters below follow
        // the same pattern.
        if (cacheEnabled2) {
            if (meetStartedCache.get() == null) {
                meetStartedCache.set(super.getBoolean("is_meet_started"));
            }
            return meetStartedCache.get();
        } else {
            return super.getBoolean("is_meet_started");
        }

    }

    // Retrieve the property indicating if the meet ended
    public boolean isMeetEnded() {
        if (cacheEnabled2) {
            if (meetEndedCache.get() == null) {
                meetEndedCache.set(super.getBoolean("is_meet_ended"));
            }
            return meetEndedCache.get();
        } else {
            return super.getBoolean("is_meet_ended");
        }
    }

    // Retrieve the the property indicates if the UserBinder is a standard board (none of the special binder kinds)
    public boolean isStandard() {
        // Evaluates the kind checks left to right and stops at the first true one, so only the
        // checks reached fill their caches. Board types 500 and 700 are not among the checks.
        return !isAcd() && !isConversation() && !isInbox() && !isMeet() && !isRelation() && !isSr()
                && !isSubscription() && !isTransaction() && !isBoardType100() && !isBoardType200();
    }

    // Retrieve the property indicating if the binder type 100
    public boolean isBoardType100() {
        // The comparison result is cached on the first call whatever cacheEnabled2 is, and
        // clearCaches does not reset it. A board_type of 100 gives true here and false in the
        // three other type checks.
        if (personalBoardCache.get() == null) {
            personalBoardCache.set(super.getInt("board_type") == 100);
        }
        return personalBoardCache.get();
    }

    // Retrieve the property indicating if the binder type 200
    public boolean isBoardType200() {
        if (board200Cache.get() == null) {
            board200Cache.set(super.getInt("board_type") == 200);
        }
        return board200Cache.get();
    }

    // Retrieve the property indicating if the binder type 500
    public boolean isBoardType500() {
        if (board500Cache.get() == null) {
            board500Cache.set(super.getInt("board_type") == 500);
        }
        return board500Cache.get();
    }

    // Retrieve the property indicating if the binder type 700
    public boolean isBoardType700() {
        if (board700Cache.get() == null) {
            board700Cache.set(super.getInt("board_type") == 700);
        }
        return board700Cache.get();
    }

    /**
     * Reads board_type on every call, while the isBoardType checks keep the comparison from their
     * first call.
     */
    public int getBoardType() {
        return super.getInt("board_type");
    }

    // Retrieve the count of todos assigned to me in the inner board
    public int getInnerBoardType() {
        // Returns the inner board's getAssignToMeTodoCount, or 0 when getInnerBoard returns
        // nothing.
        int count = 0;
        BinderEntity ib = getInnerBoard();
        if (ib != null) {
            count = ib.getAssignToMeTodoCount();
        }
        return count;
    }

    // Retrieve the property indicating if relation is acd
    public boolean isAcd() {
        if (acdFlag == null) {
            acdFlag = getBoolean("is_acd");
        }
        return acdFlag;
    }

    // Retrieve the ACD service request status
    public long getAcdSrStatus() {
        return getLong2("acd_sr_status");
    }

    // Retrieve the status
    public int getStatus() {
        return super.getInt("status");
    }

    public long getCreatedTime() {
        return getLong2("created_time");
    }

    public long getUpdatedTime() {
        return getLong2("updated_time");
    }

    public long getReopenTime() {
        // The reopen time is stored in the API_REOPEN tag
        List<KeyValue> tags = fetchTags();
        if (tags != null) {
            for (KeyValue tag : tags) {
                if (tag != null && "API_REOPEN".equals(tag.getKey())) {
                    return tag.getIntValue();
                }
            }
        }
        return 0;
    }

    public long getMeetStartTime() {
        if (cacheEnabled2) {
            if (meetStartTimeCache.get() == null) {
                meetStartTimeCache.set(super.getLong2("meet_start_time"));
            }
            return meetStartTimeCache.get();
        } else {
            return super.getLong2("meet_start_time");
        }
    }

    public long getMeetEndTime() {
        if (cacheEnabled2) {
            if (meetEndTimeCache.get() == null) {
                meetEndTimeCache.set(super.getLong2("meet_end_time"));
            }
            return meetEndTimeCache.get();
        } else {
            return super.getLong2("meet_end_time");
        }
    }

    /**
     * Sends a RETRIEVE_LIST request for the tags property of the inner board and returns the same
     * list the callback fills. Entries are added only when the response reports success, each with
     * the tag id and the inner board id as objectId. A failure, missing data or a missing tags
     * list adds nothing.
     */
    public List<KeyValue> fetchTags() {
        List<KeyValue> vTags = new ArrayList<>();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        final String vBoardId = getInnerBoardId();
        req.setObjectId(vBoardId);
        req.addDataItem("property", "tags");

        // Both success and failure arrive through onError, so the status is checked inside it.
        client.sendRequest(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String errorMsg) {
                if (response.isSuccess()) {
                    ResponseData data = response.getData();
                    if (data != null) {
                        List<ResponseData> vTagList = data.getList("tags");
                        if (vTagList != null) {
                            for (ResponseData vData : vTagList) {
                                KeyValue vTag = new KeyValue();
                                vTag.setId(vData.getString("id"));
                                vTag.setObjectId(vBoardId);
                                vTags.add(vTag);
                            }
                        }
                    }
                }
            }
        });
        return vTags;
    }

    public boolean hasCallFlag() {
        // True when any tag has the API_MXCallFlag key, whatever its value. isCallFlagged also
        // requires the value to be true.
        List<KeyValue> tags = fetchTags();
        if (tags != null) {
            for (KeyValue tag : tags) {
                if (tag !=null && "API_MXCallFlag".equals(tag.getKey())) {
                    return true;
                }
            }
        }
        return false;
    }
    public boolean isCallFlagged() {
        List<KeyValue> tags = fetchTags();
        if (tags != null) {
            for (KeyValue tag : tags) {
                // The value is compared with Boolean.TRUE.toString(), the exact lowercase text
                // "true", so "TRUE" or "1" do not count.
                if (tag !=null && "API_MXCallFlag".equals(tag.getKey()) &&
                        Boolean.TRUE.toString().equals(tag.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }
    public boolean isSocialSuspended() {
        List<KeyValue> tags = fetchTags();
        if (tags != null) {
            for (KeyValue tag : tags) {
                // Decides on the first tag with this key: a value of "1" gives true and anything
                // else gives false. Later tags with the same key are never checked.
                if (tag !=null && "API_BELRAZO_SOCIAL_SUSPENDED".equals(tag.getKey())) {
                    return tag.getValue().equals("1");
                }
            }
        }
        return false;
    }
    /**
     * This check and the two after it fetch the tag list again on every call and are true only
     * when their key appears with the value "1".
     */
    public boolean isHostVideoOn() {
        List<KeyValue> tags = fetchTags();
        if (tags != null) {
            for (KeyValue tag : tags) {
                if (tag !=null && "API_host_video_on".equals(tag.getKey()) && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }
    public boolean isParticipantVideoOn() {
        List<KeyValue> tags = fetchTags();
        if (tags != null) {
            for (KeyValue tag : tags) {
                if (tag !=null && "API_participant_video_on".equals(tag.getKey()) && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }
    public boolean isAllVideoOn() {
        List<KeyValue> tags = fetchTags();
        if (tags != null) {
            for (KeyValue tag : tags) {
                if (tag !=null && "API_all_video_on".equals(tag.getKey()) && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Same fresh fetch and "1" test as the video checks, for the mute-on-entry tag.
     */
    public boolean isMuteParticipantsUponEntry() {
        List<KeyValue> tags = fetchTags();
        if (tags != null) {
            for (KeyValue tag : tags) {
                if (tag !=null && "API_mute_participants_upon_entry".equals(tag.getKey()) && tag.getValue().equals("1")) {
                    return true;
                }
            }
        }
        return false;
    }
    public boolean isAcdLeaveMessage() {
        List<KeyValue> tags = fetchTags();
        if (tags != null) {
            for (KeyValue tag : tags) {
                // Only the presence of the key matters here; its value is never read.
                if (tag !=null && "API_Is_ACD_Leave_Message".equals(tag.getKey())) {
                    return true;
                }
            }
        }
        return false;
    }


    // Retrieve the inner board entity
    public AutoRecordBinderEntity getInnerBoard() {
        // Reuses the cached entity while its objectId equals the inner board id and replaces it
        // when the id changes. With a null or empty id it builds a new entity without an objectId
        // on every call, so the result is never null.
        String ibid = getInnerBoardId();
        if (!TextUtils.isEmpty(ibid)) {
            if (innerBoard == null || !ibid.equals(innerBoard.getObjectId())) {
                innerBoard = new AutoRecordBinderEntity();
                innerBoard.setObjectId(ibid);
            }
        } else {
            innerBoard = new AutoRecordBinderEntity();
        }
        return innerBoard;
    }

    // Retrieve the property indication if host joined.
    public boolean isHostJoined() {
        return getBoolean("is_host_joined");
    }

    // Retrieve the inner board owner
    public BoardUser getBoardItem() {
        // With caching on, the owner from the first call is kept until the caches are cleared.
        // With caching off, the owner is taken from getInnerBoard on each call.
        BoardUser user = null;
        if (cacheEnabled2) {
            if (meetRecordCache.get() == null) {
                meetRecordCache.set(getInnerBoard().getOwner());
            }
            user = meetRecordCache.get();
        } else {
            user = getInnerBoard().getOwner();
        }
        return user;
    }

    public String getMeetSessionKey() {
        // Cached whatever cacheEnabled2 is, but clearCaches does reset it. A null meet_session_key
        // is read again on every call.
        String sessionKey = meetSessionKeyCache.get();
        if (sessionKey == null) {
            sessionKey = super.getString("meet_session_key");
            meetSessionKeyCache.set(sessionKey);
        }
        return meetSessionKeyCache.get();
    }

    /**
     * Passing null makes the next isMeet call read is_meet again. Passing a value makes isMeet
     * return it without a lookup.
     */
    public void setMeetFlag(Boolean flag) {
        meetCache.set(flag);
    }

    // Retrieve the push notification level
    public int getPushNotificationLevel() {
        return super.getInt("push_notification_level");
    }

    // Retrieve the access type
    public int getAccessType() {
        return super.getInt("access_type");
    }

    // Retrieve the property indicating if a push notification level is set
    public boolean hasPushNotificationLevel() {
        return super.getBoolean("has_push_notification_level");
    }

    // Retrieve the property indicating if the binder has a banner
    public boolean hasBanner() {
        return super.getBoolean("has_banner");
    }

    // Retrieve the property indicating if the binder has a cover
    public boolean hasCover() {
        return super.getBoolean("has_cover");
    }

    /**
     * Every caller joins the listener set, but only the first call, or the first after a request
     * finished, starts a cover_path request. While a request is pending the token is non-empty, so
     * no new request is sent and later listeners wait on the existing one.
     */
    public void addListener(PropertyListener listener) {
        listeners.add(listener);
        // A token set here stays in place until the adapter's onError sees a final status, so
        // calls made in between only add their listener.
        if (TextUtils.isEmpty(coverToken)) {
            coverToken = UUID.randomUUID().toString();
            retrieveProperty("cover_path", coverToken,
                    new FileTransferCallbackAdapter("cover_path", forwardingListener) {
                        @Override
                        public void onError(ApiResponse response, String errorMsg) {
                            super.onError(response, errorMsg);
                            // Any status other than failed or success leaves the token and
                            // listeners in place, so progress events from the same request keep
                            // reaching every listener.
                            if (response.isFailed() || response.isSuccess()) {
                                // Clearing the token lets the next addListener start a fresh
                                // request; clearing the set means listeners from the finished
                                // round receive no later events.
                                coverToken = null;
                                listeners.clear(); // drop all listeners once the request finished
                            }
                        }
                    });
        }
    }

    public String getMeetStatistics() {
        return getString("meet_statistics");
    }

    // Retrieve the currently configured cover path
    public String getCoverPath() {
        return super.getString("cover_path");
    }

    public void updateBanner(PropertyListener listener) {
        // The listener goes straight into the adapter rather than into a set, so a call made while
        // a banner request is pending sends nothing and its listener gets no events. The token is
        // cleared only on failure, so after a success later calls also send nothing.
        if (TextUtils.isEmpty(bannerToken)) {
            bannerToken = UUID.randomUUID().toString();
            retrieveProperty("banner_path", bannerToken,
                    new FileTransferCallbackAdapter("banner_path", listener) {
                        @Override
                        public void onError(ApiResponse response, String errorMsg) {
                            super.onError(response, errorMsg);
                            if (response.isFailed()) {
                                bannerToken = null;
                            }
                        }
                    });
        }
    }

    // Retrieve the revision of the UserBinder item
    public long getRevision() {
        return super.getLong2("revision");
    }

    // Retrieve is_org_public_board property
    public boolean isOrgPublicBoard() {
        return super.getBoolean("is_org_public_board");
    }

    public boolean isPasswordProtected() {
        return super.getBoolean("is_password_protected");
    }

    public boolean isPrivate() {
        return super.getBoolean("is_private");
    }

    public String getPassword() {
        return getString("password");
    }

    public void setLastFeedTimestamp(Long lastFeedTimestamp) {
        lastFeedTimestampCache.set(lastFeedTimestamp);
    }

    // Retrieve the last feed timestamp of the binder
    public long getLastFeedTimestamp() {
        // Same gated pattern as isMeetStarted. setLastFeedTimestamp writes into this cache
        // directly, but its value is returned only while caching is on.
        if (cacheEnabled2) {
            if (lastFeedTimestampCache.get() == null) {
                lastFeedTimestampCache.set(super.getLong2("last_feed_timestamp"));
            }
            return lastFeedTimestampCache.get();
        } else {
            return super.getLong2("last_feed_timestamp");
        }
    }

    public Workflow getWorkflow() {
        // Builds a new Workflow bound to the inner board id on each call when workflow is
        // non-empty, and returns null otherwise. isWorkflow relies on that null.
        String workflowId = super.getString("workflow");
        if (!TextUtils.isEmpty(workflowId)) {
            return new Workflow(getInnerBoardId(), workflowId);
        }
        return null;
    }

    public String getWorkflowTemplateName() {
        return getString("workflow_template_name");
    }

    public String getDisplayName() {
        // For a meet with a non-empty topic the topic wins. Otherwise, including a meet with a
        // null or empty topic, name is returned.
        if (isMeet()) {
            String meetTopic = getMeetTopic();
            if (!TextUtils.isEmpty(meetTopic)) {
                return meetTopic;
            }
            // in case of meeting, we use the meet topic as the display name.
        }
        return super.getString("name");
    }

    public long getUserReminderInterval() {
        // Returns -1 when has_user_reminder_interval is false, whatever user_reminder_interval
        // holds. getMeetReminderInterval does the same with its own flag.
        return hasUserReminderInterval() ? getLong2("user_reminder_interval") : -1;
    }

    public long getMeetReminderInterval() {
        return hasMeetReminderInterval() ? getLong2("meet_reminder_interval") : -1;
    }

    public long getReminderTime() {
        // The user interval takes priority over the meet interval. For example, with both flags
        // set, a user value of 600 and a meet value of 900 give 600; with neither flag set, the
        // result is -1.
        if (hasUserReminderInterval()) {
            return getUserReminderInterval();
        }
        if (hasMeetReminderInterval()) {
            return getMeetReminderInterval();
        }
        return -1;
    }

    public boolean hasUserReminderInterval() {
        return getBoolean("has_user_reminder_interval");
    }

    public boolean hasMeetReminderInterval() {
        return getBoolean("has_meet_reminder_interval");
    }

    public long getScheduledStartTime() {
        if (cacheEnabled2) {
            if (scheduledStartCache.get() == null) {
                scheduledStartCache.set(super.getLong2("scheduled_start_time"));
            }
            return scheduledStartCache.get();
        } else {
            return super.getLong2("scheduled_start_time");
        }
    }

    public long getScheduledEndTime() {
        if (cacheEnabled2) {
            if (scheduledEndCache.get() == null) {
                scheduledEndCache.set(super.getLong2("scheduled_end_time"));
            }
            return scheduledEndCache.get();
        } else {
            return super.getLong2("scheduled_end_time");
        }
    }

    public boolean hasParticipants() {
        return getBoolean("has_participants");
    }

    public boolean isWaitingRoomEnabled() {
        return getBoolean("enable_waiting_room");
    }

    public int getTotalMembers() {
        if (cacheEnabled2) {
            Integer count = totalMembersCache.get();
            if (count == null) {
                // total_members is read as a long and narrowed to int before caching. With caching
                // on, the first value stays until clearCaches runs.
                totalMembersCache.set((int) super.getLong2("total_members"));
            }
            return totalMembersCache.get();
        } else {
            int count = (int) super.getLong2("total_members");
            return count;
        }
    }

    public long getUserBoardWaitingSignatures() {
        return super.getLong2("user_board_waiting_signatures");
    }

    public long getBoardTotalSignatures() {
        return super.getLong2("board_total_signatures");
    }

    public long getLastModifiedTime() {
        return getLong2("last_modified_time");
    }

    public String getMeetTopic() {
        if (cacheEnabled2) {
            if (meetTopicCache.get() == null) {
                meetTopicCache.set(super.getString("meet_topic"));
            }
            return meetTopicCache.get();
        } else {
            return super.getString("meet_topic");
        }
    }

    public List<BoardUser> getParticipants() {
        List<BoardUser> members = null;
        if (cacheEnabled2) {
            List<BoardUser> vParticipants = participantsCache.get();
            if (vParticipants == null) {
                // The cached list is the same reference that the inner board returned, and it is
                // handed to every caller until the caches are cleared.
                participantsCache.set(getInnerBoard().getMembers());
            }
            members = participantsCache.get();
        } else {
            members = getInnerBoard().getMembers();
        }
        return members;
    }

    public int getSocialType() {
        if (socialType == null) {
            socialType = getInt("social_type");
        }
        return socialType;
    }

    public Resource getRecordResource() {
        // Looks up meet_record_resource for the inner board through client.getProperty on every
        // call. Keeps the same Resource while that id is unchanged, replaces it when the id
        // changes, and returns null when the id is null or empty.
        String boardId = getInnerBoardId();
        String id = client.getProperty(boardId, "", "meet_record_resource");
        if (!TextUtils.isEmpty(id)) {
            if (recordResource == null || !Objects.equals(recordResource.getId(), id)) {
                recordResource = new Resource();
                recordResource.setId(id);
                recordResource.setObjectId(boardId);
            }
        } else {
            recordResource = null;
        }
        return recordResource;
    }

    public int getRsvpStatus() {
        return getInt("rsvp_status");
    }

    public int getRsvpStatus(boolean mute) {
        // With mute set, reads rsvp_status_ignore_dismiss instead of rsvp_status.
        return mute ? getInt("rsvp_status_ignore_dismiss") : getRsvpStatus();
    }

    public int getTotalOpenTodos() {
        return (int) getLong2("total_open_todos");
    }

    public int getTotalTodos() {
        return (int) getLong2("total_todos");
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    public boolean isArchive() {
        return getBoolean("is_archive");
    }

    public void setCacheEnabled(boolean enabled) {
        // Setting the flag in either direction clears the gated caches, so values cached before
        // caching was turned off are not served after it is turned back on.
        this.cacheEnabled2 = enabled;
        clearCaches();
    }

    public void clearCaches() {
        // Resets the cacheEnabled2-gated entries plus the session key. The board id, inner board
        // id, meet flag and board-type caches, and the lazily read Boolean flags and social type,
        // keep their values.
        lastFeedTimestampCache.set(null);
        meetTopicCache.set(null);
        meetStartedCache.set(null);
        meetEndedCache.set(null);
        meetStartTimeCache.set(null);
        meetEndTimeCache.set(null);
        scheduledStartCache.set(null);
        scheduledEndCache.set(null);
        meetRecordCache.set(null);
        meetSessionKeyCache.set(null);
        totalMembersCache.set(null);
        participantsCache.set(null);
    }

    @Override
    public String toString() {
        // getBoardId may read board_id and cache it as a side effect of printing.
        return "UserBinder{" + "mItemId='" + id + '\'' + ", mBinderId='" + getBoardId() + '\'' + '}';
    }

    public String getClientsAndTeams() {
        return super.getString("clients_and_teams");
    }

    public void markAsRead(Callback<Void> callback) {
        markAsRead(false, callback);
    }

    public void markAsRead(boolean keepUnreadFeedTimestamp, Callback<Void> callback) {
        // An org public board clears its badge through OrgPublicBinder instead, and no
        // USER_CLEAR_USERBOARD_UNREAD_BADGE request is sent.
        if (isOrgPublicBoard()) {
            OrgPublicBinder.fromUserBinder(this).markAsRead(callback);
            return;
        }
        ApiRequest req = new ApiRequest("USER_CLEAR_USERBOARD_UNREAD_BADGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(objectId);
        req.addDataItem("userboard_id", this.id);
        // When true, the server is asked to keep the first-unread feed timestamp while clearing
        // the badge; the one-argument overload always sends false.
        req.addDataItem("keep_unread_feed_timestamp", keepUnreadFeedTimestamp);
        Log.d(TAG, "markAsRead(), req={}", req);
        client.sendRequest(req, new BinderService.RequestCallback() {
            @Override
            public void onError(ApiResponse response, String errorMsg) {
                // Only Status.SUCCESS counts as success. Any other status reaches callback.onError
                // with the response's code and message, and a null callback is skipped on both
                // paths.
                if (response.getStatus() == ApiResponse.Status.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    public List<UserBinderTransaction> retrieveTransactions() {
        final String tag = UserBinder.class.getSimpleName();
        // The set drops repeated transactions by equals while keeping arrival order. The list
        // returned at the end is a copy taken at that moment, so anything the callback adds later
        // is not in it.
        final LinkedHashSet<UserBinderTransaction> transactions = new LinkedHashSet<>();

        String vBoardId = getInnerBoardId();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(vBoardId);
        req.addDataItem("property", "transactions");

        Log.d(tag, "retrieveTransactions, req={}", req);
        client.sendRequest(req, new BinderService.RequestCallback() {
            // Turns each entry of the transactions list into a UserBinderTransaction bound to this
            // binder and its id. Missing data or a missing list gives an empty collection.
            private Collection<UserBinderTransaction> parseTransactions(ResponseData data) {
                Collection<UserBinderTransaction> transactions = new ArrayList<>();
                if (data !=null) {
                    List<ResponseData> datas = data.getList("transactions");
                    if (datas != null) {
                        for (ResponseData vData : datas) {
                            String vTransactionId = vData.getString("id");
                            UserBinderTransaction transaction =
                            UserBinderTransaction.create(UserBinder.this, vTransactionId);
                            transactions.add(transaction);
                        }
                    }
                }
                return transactions;
            }
            @Override
            public void onError(ApiResponse response, String errorMsg) {
                if (response.isSuccess()) {
                    Collection<UserBinderTransaction> transactionsRetrieved = parseTransactions(response.getData());
                    transactions.addAll(transactionsRetrieved);
                    Log.d(tag, "retrieveTransactions, transactions={}", transactions.toArray());
                } else {
                    // A failed request is only logged and adds nothing, so the caller gets an
                    // empty list.
                    Log.w(tag, "retrieveTransactions failed, code={}, msg={}", response.getErrorCode(),
                            response.getErrorMessage());
                }
            }
        });
        return new ArrayList<>(transactions);
    }

    /*
     * The same reads under the names most callers use.
     */

    public String getBinderId() {
        return getBoardId();
    }

    public int getBinderType() {
        return getBoardType();
    }

    public boolean isArchived() {
        return isArchive();
    }

    public boolean isStarted() {
        return isMeetStarted();
    }

    public boolean isEnded() {
        return isMeetEnded();
    }

    public String getTopic() {
        return getMeetTopic();
    }

    public int getUnreadCount() {
        return getFeedUnreadCount();
    }

    public long getFirstUnreadTime() {
        return getFirstUnreadFeedTimestamp();
    }

    public long getLastFeedTime() {
        return getLastFeedTimestamp();
    }

    /**
     * Like getEntity below, each call goes through getInnerBoard's id check and may return a new
     * entity if the inner board id has changed.
     */
    public AutoRecordBinderEntity getInnerBoard2() {
        return getInnerBoard();
    }

    public AutoRecordBinderEntity getEntity() {
        return getInnerBoard();
    }

    public BoardUser getOwner() {
        return getBoardItem();
    }

    public String getMeetId() {
        return getMeetSessionKey();
    }

    /*
     * Kinds of the inner board and this member's state in it, under the names callers use.
     */
    public boolean isSharedChannel() {
        return getEntity().isSharedChannel();
    }

    public boolean isSupportChat() {
        return getEntity().isSupportChat();
    }

    public boolean isChannel() {
        return getEntity().isChannel();
    }

    public boolean isWorkflow() {
        return getWorkflow() != null;
    }

    public boolean isWorkspace() {
        return getEntity().isWorkspace();
    }

    public boolean isGroupChat() {
        // A conversation counts as a group chat only with more than two members. For example, 3
        // members gives true and 2 gives false.
        return isConversation() && getTotalMembers() > 2;
    }

    public long getChannelId() {
        return getEntity().getChannelId();
    }

    public boolean isPeerChanged() {
        return getEntity().isPeerChanged();
    }

    public long getPeerChangeTime() {
        return getEntity().getPeerChangeTime();
    }

    public int getMemberCount() {
        return getTotalMembers();
    }

    public String getName() {
        return getDisplayName();
    }

    public boolean isJoined() {
        return super.getBoolean("is_joined");
    }

    public boolean isScheduled() {
        // Only a scheduled start above 0 counts, so 0 or a negative value gives false.
        return getScheduledStartTime() > 0;
    }

    public boolean isPersonal() {
        return getEntity().isPersonalRoom();
    }

    public BoardUser getSelfMember() {
        return getEntity().getSelfMember();
    }

    // Retrieve the property indicating if the binder's feed is hidden from its members
    public boolean isFeedHidden() {
        return super.getBoolean("is_feed_hidden");
    }

    public boolean isTeamChat() {
        return super.getBoolean("is_team_chat");
    }

    /** A binder where the current user takes part as a guest. */
    public boolean isGuest() {
        BoardUser self = getSelfMember();
        // False when the inner board has no self member, rather than failing on null.
        return self != null && self.isGuest();
    }

    /** The signed-in user's role in this binder (its own member's role), 0 without one. */
    public int getRole() {
        BoardUser self = getSelfMember();
        return self != null ? self.getRole() : 0;
    }
}
