/*
 * Declares the asynchronous binder operations: listing, querying, creating, updating, inviting to,
 * archiving, deleting and restoring binders. Most calls return nothing and deliver their outcome
 * through a Callback typed by the result, such as a Collection of UserBinder for lists, a
 * UserBinder for create and update, and Void for plain actions. Three listener interfaces receive
 * list changes, batch changes and per-binder status changes, and VendorMeetServiceData carries the
 * vendor meeting details that the create methods take. cleanup is declared alongside them for
 * releasing what an implementation holds.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public interface BinderInteractor4 {

    void refresh();

    /**
     * Receives changes to the binder list, with the affected binders grouped into one list per
     * kind of change.
     */
    public interface BinderListListener {
        void onAdded(List<UserBinder> binders);

        void onUpdated(List<UserBinder> binders);

        void onRemoved(List<UserBinder> binders);
    }

    void addListListener(BinderInteractor4.BinderListListener listener);

    void addBatchListener(BinderInteractor4.BinderBatchListener listener);

    /**
     * Reports a status change for a single binder, together with an int value that accompanies the
     * change.
     */
    public interface BinderStatusListener {
        void onStatusChanged(UserBinder binder, int i);
    }

    void addStatusListener(BinderInteractor4.BinderStatusListener listener);

    /**
     * A second change listener for batches, with the same three kinds of change as
     * BinderListListener but its own method names.
     */
    public interface BinderBatchListener {
        void onLoaded2(List<UserBinder> binders);

        void onChanged2(List<UserBinder> binders);

        void onDeleted(List<UserBinder> binders);
    }

    void getBinders(Callback<Collection<UserBinder>> callback);

    /**
     * The two long values bound a time range; no unit or inclusiveness is fixed at this level.
     */
    void getBindersInRange(long startTime, long endTime, Callback<Collection<UserBinder>> callback);

    void queryBinders(String query, Callback<Collection<UserBinder>> callback);

    /**
     * An immutable holder, since all five fields are set only in the constructor and exposed only
     * through getters, so one instance can be passed to createBinder or createBinderFromTemplate
     * without being changed afterwards.
     */
    class VendorMeetServiceData {
        private String serviceType;
        private String startMeetUrl;
        private String joinMeetUrl;
        private String meetId;
        private String serviceOwner;

        /**
         * @param serviceType  The meet vendor service type
         * @param startMeetUrl The url which starts the meeting
         * @param joinMeetUrl  The join meeting url
         * @param meetId       The vendor meeting ID
         * @param serviceOwner The owner of the vendor service
         */
        public VendorMeetServiceData(String serviceType, String startMeetUrl, String joinMeetUrl,
                                     String meetId, String serviceOwner) {
            this.serviceType = serviceType;
            this.startMeetUrl = startMeetUrl;
            this.joinMeetUrl = joinMeetUrl;
            this.meetId = meetId;
            this.serviceOwner = serviceOwner;
        }

        public String getJoinMeetUrl() {
            return joinMeetUrl;
        }

        public String getMeetId() {
            return meetId;
        }

        public String getServiceOwner() {
            return serviceOwner;
        }

        public String getServiceType() {
            return serviceType;
        }

        public String getStartMeetUrl() {
            return startMeetUrl;
        }

        @Override
        public String toString() {
            // Every field except serviceType is wrapped in single quotes, and null fields print as
            // the word null.
            return "VendorMeetServiceData{" +
                    "serviceType=" + serviceType +
                    ", startMeetUrl='" + startMeetUrl + '\'' +
                    ", joinMeetUrl='" + joinMeetUrl + '\'' +
                    ", meetId='" + meetId + '\'' +
                    ", serviceOwner='" + serviceOwner + '\'' +
                    '}';
        }
    }

    boolean hasPendingRequests();

    void queryBindersByTime(long startTime, long endTime, String query, Callback<Collection<UserBinder>> callback);

    /**
     * Same range parameters as getBindersInRange, plus a flag that selects hidden binders.
     */
    void getBindersFiltered(long startTime, long endTime, boolean hidden, Callback<Collection<UserBinder>> callback);

    /**
     * Takes the same core values as createBinder, plus a templateId and a uid; its defaultMember
     * flag stands where createBinder has isPublic, and publicFlag comes later in the list.
     */
    void createBinderFromTemplate(String name, long startTime, long endTime,
                                  String externalType, String externalId, String tag, boolean defaultMember,
                                  String orgId, long timeZoneOffset,
                                  boolean meet, boolean sms, boolean email,
                                  Map<String, String> vendorExtraData,
                                  String templateId,
                                  boolean publicFlag, String uid,
                                  VendorMeetServiceData serviceData,
                                  Callback<UserBinder> callback);

    void createBinder(String name, long startTime, long endTime,
                      String externalType, String externalId, String tag, boolean isPublic,
                      String orgId, long timeZoneOffset, boolean meet, boolean sms, boolean email,
                      Map<String, String> vendorExtraData,
                      VendorMeetServiceData serviceData,
                      Callback<UserBinder> callback);

    void getBinderDetail(UserBinder binder, Callback<UserBinder> callback);

    void updateBinderTime(UserBinder binder, long startTime, Callback<Void> callback);

    /**
     * The boxed Boolean and Long parameters let a caller pass null where it has no value to give,
     * which primitive types would not allow.
     */
    void updateBinder(UserBinder binder, String name, long startTime, long endTime, String externalType, String externalId,
                      Boolean approved, String externalInfo, String roomId, Long finishedTime, Boolean isRecActive, Boolean isConfirm, Boolean isPublic, Callback<UserBinder> callback);

    void joinBinder(UserBinder binder, Callback<Void> callback);

    /**
     * Mixes primitive and boxed types, so isRecActive, defaultMember, startTime and endTime always
     * carry a value, while the Boolean and Long arguments may be null.
     */
    void updateBinderInfo(UserBinder binder, String binderName, String binderStatus, long startTime, long endTime, String bookId, String externalId, Boolean isConfirm,
                          String externalType, String orgId, boolean isRecActive, boolean defaultMember, Boolean publicFlag, Boolean dropoffFlag, Long finishedTime,
                          Boolean isRefundable, Boolean forceDelete, Boolean onlineFlag, Boolean closeChatFlag, Callback<UserBinder> callback);

    void restoreBinder(UserBinder binder, Callback<Void> callback);

    void inviteMembers(UserBinder binder, String message, InviteesVO invitees, boolean sendEmail, boolean sendSms, String inviteTextEntity, Callback<Void> callback);

    void addInvitees(UserBinder binder, String message, InviteesVO invitees, Callback<Void> callback);

    /**
     * Works on a member id and a permission id alone, without a binder argument.
     */
    void updateMemberPermission(String memberId, int permissionId, Callback<Void> callback);

    void updateBinderOwner(UserBinder binder, Callback<Void> callback);

    void archiveBinder(UserBinder binder, Callback<Void> callback);

    void deleteBinder(UserBinder binder, Callback<Void> callback);

    void getAllBinders(Callback<Collection<UserBinder>> callback);

    void cleanup();

    /**
     * Records sessionKey as the original session key of the binder's meet, the key its recurring
     * series goes by.
     */
    void updateOriginalSessionKey(UserBinder binder, String sessionKey, Callback<Void> callback);
}
