/*
 * Backs an invite form where a person is entered by name plus either an email or a phone number,
 * exposing the form as observable fields and LiveData for a view to bind. Before sending,
 * checkEmail2 or checkPhoneNumber2 looks up an existing group member and fills mAccountStatus and
 * mMatchedMember. submitInvite and submitInternalInvite re-run that lookup when the contact
 * changed since it was last checked, and send only when no member matched. Sending either confirms
 * a preset existing relation or creates or internally invites a new one, with possible follow-ups,
 * and ends in mSendState SUCCESS or FAILED. Results come back only through these shared fields,
 * never as return values.
 */
package com.belrazo.mepsdk.provision;

import android.app.Application;
import android.text.TextUtils;

import androidx.databinding.ObservableField;
import androidx.databinding.ObservableInt;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.BinderItemInteractor;
import com.belrazo.binder.model.interactor.BinderQueryInteractor2;
import com.belrazo.binder.model.interactor.BinderFeedsInteractor;
import com.belrazo.binder.model.interactor.BizGroupInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.RelationInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserRelationInteractorImpl;
import com.belrazo.binder.model.interactor.UserTeamsInteractorImpl;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.StringHelper;
import com.belrazo.util.Log;

import app.binder.support.InteractorFactory;
import app.chatmodel.AsyncResult;
import app.feed.CoreManager;
import app.livechat.MEPClientDelegate;
import app.resources.ClientInternal;
import app.resources.FeatureFlags;
import app.resources.StringRes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class UserProvisionViewModel extends AndroidViewModel {

    private static final String TAG = "UserProvisionViewModel";

    /**
     * Last email or E.164 number whose lookup finished, whether it found a member or not;
     * isContactChanged and the check methods compare input against these so an unchanged value is
     * not looked up again.
     */
    private String mCheckedEmail;
    private String mCheckedPhoneNumber;
    private String mChatId;
    /**
     * Only read by updateAccountRegisteredStatus, where true skips the managed-client branch so a
     * client match is reported as an email or phone already in use.
     */
    private boolean mInviteInternal; // Invite internal?
    /**
     * Passed as is to inviteInternal, and ORed into the emailOff flag that createRelation2
     * computes.
     */
    private boolean mEmailOff = false;
    private boolean mCreateBlankWorkflowEnabled = false; // Workflow feature
    private boolean mInviteContactOnly = false; // Invite as contact only
    private ObservableField<String> mName = new ObservableField<>();
    private ObservableField<String> mCompanyName = new ObservableField<>();
    private ObservableField<String> mEmail = new ObservableField<>();
    private ObservableField<String> mForwardText = new ObservableField<>();
    /**
     * Lookups set SENDING and then null, while sends end in SUCCESS or FAILED, so null means no
     * request is running.
     */
    private ObservableField<InviteState> mSendState = new ObservableField<>();
    /**
     * Error code of the last failed send; every send start resets it to 0.
     */
    private ObservableInt mErrorCode = new ObservableInt();
    private ObservableField<Boolean> mInviteEnabled = new ObservableField<>();
    /**
     * Member from the last lookup whose account status needs the user's attention; null means no
     * lookup ran, nothing was found, or nothing blocks. The submit methods send only while this is
     * null.
     */
    private ObservableField<BizGroupMember> mMatchedMember = new ObservableField<>();
    /**
     * Starts as NONE, but each lookup sets it to null first, and updateAccountRegisteredStatus may
     * leave it null, which callers read as no blocking status.
     */
    private ObservableField<AccountStatus> mAccountStatus = new ObservableField<>(AccountStatus.NONE);
    private RelationInteractor mRelationInteractor;
    /**
     * When set, lookups are skipped and sendInvite confirms this relation instead of creating a
     * new one.
     */
    private UserRelation mExistingRelation;
    /**
     * Relation from the latest successful create or confirm.
     */
    private UserRelation mCreatedRelation;
    private MutableLiveData<Phonenumber.PhoneNumber> mPhoneNumber = new MutableLiveData<>();
    /**
     * Chooses between phone and email mode; the constructor sets it to false because
     * isSubmittable, isContactChanged and the send methods unbox it without a null check.
     */
    private MutableLiveData<Boolean> mUsePhoneNumber = new MutableLiveData<>();
    /**
     * Teams offered for selection, already sorted by name when published as COMPLETED.
     */
    MutableLiveData<AsyncResult<List<UserTeam>>> managedUserGroups = new MutableLiveData<>();
    /**
     * Binder from the last createBlankWorkflow; cleared when that starts and set only when it had
     * a relation to invite.
     */
    MutableLiveData<UserBinder> createdUserBinder = new MutableLiveData<>();
    /** The chat of a confirmed relation: its id when confirmed, the error code when not. */
    public MutableLiveData<AsyncResult<String>> channelResult = new MutableLiveData<>();
    private final SingleLiveEvent<Void> mUserDeactivatedEvent = new SingleLiveEvent<>();
    private BinderQueryInteractor2 mTeamsInteractor;
    /**
     * Teams that a newly created relation is assigned to; an empty list means no assignment.
     */
    private final List<UserTeam> mSelectedTeams = new ArrayList<>();
    /**
     * Orders teams by group name ignoring case, so "alpha" sorts before "Beta".
     */
    private Comparator mTeamComparator = (Comparator<UserTeam>) (team1, team2) -> UserProvisionViewModel.this.compareByName(team1, team2);

    public enum AccountStatus {
        CLIENT_ALREADY_ASSIGNED_TO_YOU, // The user is already your managed client.
        USER_ALREADY_EXISTS_WITH_DIFF_NAME, // The client already exists with a different name.
        USER_ALREADY_EXISTS_IN_CONTACTS, // The user is already in your contacts.
        EMAIL_ALREADY_IN_USE, // The email is already in use by a different user.
        PHONE_ALREADY_IN_USE, // The phone number is already in use by a different user.
        USER_DEACTIVATED, // The user with same email/Phone already exists but was deactivated.
        UNKNOWN, // Other registered status.
        NONE, // Reset / Initial status.
    }

    /**
     * Both interactors are built once here and reused by every send and team request; the relation
     * interactor is initialised with the SDK before any use.
     */
    public UserProvisionViewModel(Application application){
        super(application);

        mMatchedMember.set(null);
        mAccountStatus.set(AccountStatus.NONE);
        mUsePhoneNumber.setValue(false);
        mRelationInteractor = new UserRelationInteractorImpl();
        mRelationInteractor.init(SdkManager.getSdk(), null);
        mTeamsInteractor = new UserTeamsInteractorImpl();
    }

    public void setEmailOff(boolean emailOff) {
        this.mEmailOff = emailOff;
    }

    /**
     * Setting this before submitting bypasses the contact check, so submitInvite goes straight to
     * confirming the relation.
     */
    void setExistingRelation(UserRelation relation) {
        this.mExistingRelation = relation;
    }

    public void setInviteContactOnly(boolean inviteContactOnly) {
        this.mInviteContactOnly = inviteContactOnly;
    }

    public enum InviteState {
        SENDING,
        SUCCESS,
        FAILED,
    }

    /**
     * Restores the default invitation text, which confirmRelation3 forwards into the new chat when
     * the org enables forwarding.
     */
    void resetForwardText() {
        mForwardText.set(ClientInternal.getInvitationMessage());
    }

    /**
     * Affects only how a lookup classifies a found member; the internal invite itself is chosen by
     * calling submitInternalInvite.
     */
    void setInviteInternal(boolean inviteInternal) {
        Log.d(TAG, "setInviteInternal: inviteInternal={}", inviteInternal);
        this.mInviteInternal = inviteInternal;
    }

    ObservableField<BizGroupMember> getMatchedMember() {
        return mMatchedMember;
    }

    ObservableField<AccountStatus> getAccountStatus() {
        return mAccountStatus;
    }

    UserRelation getCreatedRelation() {
        return mCreatedRelation;
    }

    ObservableField<String> getEmail() {
        return mEmail;
    }

    int getErrorCode() {
        return mErrorCode.get();
    }

    /**
     * Human-readable international form with country code and spacing, for display; returns null
     * until a number has been parsed.
     */
    String getFormattedPhoneNumber() {
        if (mPhoneNumber.getValue() == null) {
            return null;
        }
        return PhoneNumberUtil.getInstance().format(mPhoneNumber.getValue(), PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    ObservableField<String> getName() {
        return mName;
    }

    ObservableField<InviteState> getSendState() {
        return mSendState;
    }

    ObservableField<Boolean> getInviteEnabled() {
        return mInviteEnabled;
    }

    ObservableField<String> getForwardText() {
        return mForwardText;
    }

    /**
     * Compact form with a leading plus and no spacing; this is the value stored in
     * mCheckedPhoneNumber and sent in requests, and it is null when no number is parsed.
     */
    String getE164PhoneNumber() {
        if (mPhoneNumber.getValue() == null) {
            return null;
        }
        return PhoneNumberUtil.getInstance().format(mPhoneNumber.getValue(), PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    boolean isTeamFeatureEnabled() {
        return FeatureFlags.isTeamFeatureEnabled();
    }

    MutableLiveData<Phonenumber.PhoneNumber> getPhoneNumber() {
        return mPhoneNumber;
    }

    /**
     * True only for a non-blank trimmed name plus a valid contact for the current mode: in phone
     * mode a parsed number that libphonenumber accepts, otherwise a non-empty string that
     * StringHelper accepts as an email. A name of only spaces fails; the contact of the other mode
     * is ignored.
     */
    boolean isSubmittable() {
        boolean nameValid = getName().get() != null
                && !TextUtils.isEmpty(getName().get().trim());

        if (mUsePhoneNumber.getValue()) {
            boolean phoneValid = getPhoneNumber().getValue() != null
                    && PhoneNumberUtil.getInstance().isValidNumber(getPhoneNumber().getValue());
            return nameValid && phoneValid;
        } else {
            boolean emailValid = !TextUtils.isEmpty(getEmail().get())
                    && StringHelper.isEmail(getEmail().get());
            return nameValid && emailValid;
        }
    }

    MutableLiveData<Boolean> getUsePhoneNumber() {
        return mUsePhoneNumber;
    }

    /** Fires once when the user confirms that the matched account is deactivated. */
    SingleLiveEvent<Void> getUserDeactivatedEvent() {
        return mUserDeactivatedEvent;
    }

    /**
     * Publishes REQUESTING at once, then COMPLETED with a name-sorted list or FAILED with the code
     * and message. Org admins get the groups from BizGroupInteractorImpl, keeping only those whose
     * type is 20; everyone else gets the teams from mTeamsInteractor with no filter.
     */
    void retrieveManagedUserGroups() {
        Log.d(TAG, "retrieveManagedUserGroups: ");
        managedUserGroups.setValue(new AsyncResult<>(AsyncResult.RequestState.REQUESTING));
        if (MyProfileInteractorImpl.getInstance().getSettings().isOrgAdmin()) {
            BizGroupInteractorImpl bizGroupInteractor = new BizGroupInteractorImpl();
            bizGroupInteractor.getGroups(new Callback<Collection<UserTeam>>() {
                @Override
                public void onSuccess(Collection<UserTeam> teams) {
                    if (teams != null) {
                        // Removes entries in place through the iterator, so the collection handed
                        // to the callback is itself changed.
                        for (Iterator<UserTeam> it = teams.iterator(); it.hasNext();) {
                            UserTeam team = it.next();
                            if (team.getType() != 20) {
                                it.remove();
                            }
                        }
                    }
                    // Copied into a list so it can be sorted with the shared comparator.
                    List<UserTeam> result = new ArrayList<>(teams);
                    Collections.sort(result, mTeamComparator);
                    managedUserGroups.setValue(new AsyncResult<>(result, AsyncResult.RequestState.COMPLETED));
                }

                @Override
                public void onError3(int code, String message) {
                    managedUserGroups.setValue(new AsyncResult<>(AsyncResult.RequestState.FAILED, code, message));
                }
            });
        } else {
            mTeamsInteractor.retrieveTeams(new Callback<Collection<UserTeam>>() {
                @Override
                public void onSuccess(Collection<UserTeam> teams) {
                    List<UserTeam> result = new ArrayList<>(teams);
                    Collections.sort(result, mTeamComparator);
                    managedUserGroups.setValue(new AsyncResult<>(result, AsyncResult.RequestState.COMPLETED));
                }

                @Override
                public void onError3(int code, String message) {
                    managedUserGroups.setValue(new AsyncResult<>(AsyncResult.RequestState.FAILED, code, message));
                }
            });
        }
    }

    ObservableField<String> getSecondaryName() {
        return mCompanyName;
    }

    /**
     * The confirm path sets SENDING and clears the error code here because confirmRelation3 does
     * not, while createRelation2 does both itself.
     */
    void sendInvite() {
        Log.i(TAG, "sendInvite: mExistingRelation={}", mExistingRelation);
        if (mExistingRelation != null) {
            mSendState.set(InviteState.SENDING);
            mErrorCode.set(0);
            confirmRelation3(mExistingRelation);
        } else {
            createRelation2();
        }
    }

    void clearEmailCheck() {
        mCheckedEmail = null;
    }

    void clearPhoneCheck() {
        mCheckedPhoneNumber = null;
    }

    /**
     * Has three outcomes. A changed contact only starts a lookup, and the caller must submit again
     * after it resolves. No matched member sends the invite. A matched member re-fires its
     * observers via notifyChange so the UI can show the match again without the value changing.
     */
    void submitInvite() {
        if (isContactChanged()) {
            recheckContact();
        } else if (mMatchedMember.get() == null) {
            sendInvite();
        } else {
            mMatchedMember.notifyChange();
        }
    }

    /**
     * Same three outcomes as submitInvite, but the send step invites the person as an internal
     * user.
     */
    void submitInternalInvite() {
        if (isContactChanged()) {
            recheckContact();
        } else if (mMatchedMember.get() == null) {
            inviteInternalUser();
        } else {
            mMatchedMember.notifyChange();
        }
    }


    boolean isContactChanged() {
        if (mExistingRelation != null) {
            // Existing UserRelation won't be checked.
            return false;
        } else {
            return mUsePhoneNumber.getValue()
                    ? !TextUtils.equals(getE164PhoneNumber(), mCheckedPhoneNumber)
                    : !TextUtils.equals(mEmail.get(), mCheckedEmail);
        }
    }

    /**
     * Runs the lookup for the current mode; the check methods do nothing when the value is null,
     * so no parsed number means no request.
     */
    void recheckContact() {
        if (mUsePhoneNumber.getValue()) {
            checkPhoneNumber2(getE164PhoneNumber());
        } else {
            checkEmail2(mEmail.get());
        }
    }

    public boolean isCreateBlankWorkflowEnabled() {
        return mCreateBlankWorkflowEnabled;
    }

    /**
     * Read from the current org on each call rather than cached.
     */
    boolean isManagedClientEnabled() {
        return CoreManager.getInstance().getUserManager().getCurrentOrg().isManagedClientEnabled();
    }

    /**
     * Only logs and relays the lookup result to the given callback, which may be null; unlike
     * checkEmail2 it changes no view-model state.
     */
    void findByEmailAddress2(String email, Callback<BizGroupMember> callback) {
        BizGroupInteractorImpl bizGroupInteractor = new BizGroupInteractorImpl();
        bizGroupInteractor.getGroupMember(email, new Callback<BizGroupMember>() {
            @Override
            public void onSuccess(BizGroupMember result) {
                Log.i(TAG, "findByEmailAddress() onCompleted, bizGroupMember={}", result);
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.d(TAG, "findByEmailAddress() onError, errorCode={}, message={}", errorCode, message);
                if (callback != null) {
                    callback.onError3(errorCode, message);
                }
            }
        });
    }

    /**
     * Phone counterpart of findByEmailAddress2; it relays the result and changes no view-model
     * state.
     */
    void findByPhoneNumber2(String phoneNumber, Callback<BizGroupMember> callback) {
        BizGroupInteractorImpl bizGroupInteractor = new BizGroupInteractorImpl();
        bizGroupInteractor.findGroupMember(phoneNumber, new Callback<BizGroupMember>() {
            @Override
            public void onSuccess(BizGroupMember result) {
                Log.i(TAG, "findByPhoneNumber() onCompleted, bizGroupMember={}", result);
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.d(TAG, "findByPhoneNumber() onError, errorCode={}, message={}", errorCode, message);
                if (callback != null) {
                    callback.onError3(errorCode, message);
                }
            }
        });
    }

    /**
     * Copies the elements into the held list, so later changes to the caller's list do not affect
     * which teams are assigned.
     */
    void setSelectedTeams(List<UserTeam> newTeams) {
        Log.d(TAG, "setSelectedTeams: newTeams={}", newTeams);
        mSelectedTeams.clear();
        mSelectedTeams.addAll(newTeams);
    }

    public void setCreateBlankWorkflowEnabled(boolean enabled) {
        Log.d(TAG, "setCreateBlankWorkflowEnabled: {}", enabled);
        mCreateBlankWorkflowEnabled = enabled;
    }

    void clearSelectedTeams() {
        Log.d(TAG, "clearSelectedTeams: ");
        mSelectedTeams.clear();
    }

    private static int compareByName(UserTeam a, UserTeam b) {
        return a.getGroupName().compareToIgnoreCase(b.getGroupName());
    }

    /**
     * Trims the name and splits it into first and last names with ActorNames, and trims company
     * and email. Only the contact of the current mode is sent; the other is an empty string. Sets
     * SENDING and a zero error code, then SUCCESS, or FAILED with the error code. Unlike
     * createRelation2 it records no relation and runs no team or workflow follow-up.
     */
    private void inviteInternalUser() {
        Log.d(TAG, "createRelation()");
        String name = mName.get();
        String firstName, lastName = null;

        name = name != null ? name.trim() : null;
        firstName = ActorNames.getFirstName(name);
        lastName = ActorNames.getLastName(name);

        String companyName = mCompanyName.get();
        companyName = companyName != null ? companyName.trim() : null;

        String email = mEmail.get();
        String phoneNumber = null;

        email = email != null ? email.trim() : null;
        // Null when no number is parsed; in email mode it is replaced by an empty string just
        // below.
        phoneNumber = getE164PhoneNumber();
        // When inviting by phone number the email is left empty, otherwise the phone number is.
        if (mUsePhoneNumber.getValue()) {
            email = "";
        } else {
            phoneNumber = "";
        }

        if (mRelationInteractor != null) {
            mSendState.set(InviteState.SENDING);
            mErrorCode.set(0);
            mRelationInteractor.inviteInternal(name, firstName, lastName, email, phoneNumber, companyName, mEmailOff,
                    new Callback<Void>() {
                        @Override
                        public void onSuccess(Void result) {
                            Log.i(TAG, "invite internal: success");
                            UserProvisionViewModel.this.mSendState.set(InviteState.SUCCESS);
                        }

                        @Override
                        public void onError3(int errorCode, String message) {
                            UserProvisionViewModel.this.mErrorCode.set(errorCode);
                            Log.e(TAG, "invite internal: errorCode={}, message={}", errorCode, message);
                            UserProvisionViewModel.this.mSendState.set(InviteState.FAILED);
                        }
                    });
        }
    }

    /**
     * Titles the binder from a string resource filled with the relation's name, creates it from a
     * template, then invites the relation's user and publishes the binder. Both callbacks set
     * SUCCESS, so the invite result does not depend on how the workflow step went.
     */
    private void createBlankWorkflow(UserRelation relation) {
        Log.i(TAG, "createBlankWorkflow: relation={}", relation);
        createdUserBinder.setValue(null);
        String title = ClientInternal.getApplication().getString(StringRes.blank_workflow_title,
                ActorNames.getNameOrEmpty(relation));
        InteractorFactory.getInstance().getBinderInteractor().createBinderFromTemplate(title, "", new Callback<UserBinder>() {
            @Override
            public void onSuccess(UserBinder binder) {
                if (relation != null) {
                    InviteesVO invitees = new InviteesVO();
                    List<String> invitee = new ArrayList<>();
                    invitee.add(relation.getUserId());
                    invitees.setUserIds(invitee);
                    // Fired with no callback, and the binder is published right after, without
                    // waiting for this invitation to finish.
                    InteractorFactory.getInstance().getBinderInteractor().inviteMembers2(binder, invitees, 200, null, false, false, null);
                    createdUserBinder.setValue(binder);
                }
                UserProvisionViewModel.this.mSendState.set(InviteState.SUCCESS);
            }

            @Override
            public void onError3(int errorCode, String message) {
                UserProvisionViewModel.this.mSendState.set(InviteState.SUCCESS);
            }
        });
    }

    /**
     * Disabled members become USER_DEACTIVATED. For a client in a non-internal invite, a known
     * relation with that user id gives CLIENT_ALREADY_ASSIGNED_TO_YOU, else a trimmed typed name
     * differing case-sensitively from the member's gives USER_ALREADY_EXISTS_WITH_DIFF_NAME, else
     * the status is left as is. Other members give EMAIL_ or PHONE_ALREADY_IN_USE according to the
     * flags. For example, typed " Ann Lee " matching client "Ann Lee" with no relation leaves the
     * status null.
     */
    private void updateAccountRegisteredStatus(BizGroupMember bizGroupMember, boolean isEmail, boolean isPhoneNum) {
        String name = mName.get();
        name = name != null ? name.trim() : null;
        Log.d(TAG, "updateAccountRegisteredStatus: name = {}", name);

        if (bizGroupMember.isDisabled()) {
            mAccountStatus.set(AccountStatus.USER_DEACTIVATED);
        } else if (bizGroupMember.isClient() && !mInviteInternal) { // for client only
            UserRelation relation = CoreManager.getInstance().getRelationManager().findRelationByUserId(bizGroupMember.getUserId());
            if (relation != null) {
                mAccountStatus.set(AccountStatus.CLIENT_ALREADY_ASSIGNED_TO_YOU);
            } else if (!TextUtils.equals(name, bizGroupMember.getName())) {
                mAccountStatus.set(AccountStatus.USER_ALREADY_EXISTS_WITH_DIFF_NAME);
            }
        } else {
            if (isEmail) {
                mAccountStatus.set(AccountStatus.EMAIL_ALREADY_IN_USE);
            } else if (isPhoneNum) {
                mAccountStatus.set(AccountStatus.PHONE_ALREADY_IN_USE);
            }
        }
        Log.d(TAG, "updateAccountRegisteredStatus: new status = {}", mAccountStatus.get());
    }

    /**
     * Prepares name, company and contact the same way as inviteInternalUser, then creates the
     * relation. On success it stores the relation and runs exactly one follow-up: team assignment
     * if any teams are selected, else a blank workflow if enabled, else SUCCESS at once. Errors
     * record the code and set FAILED.
     */
    private void createRelation2() {
        String name = mName.get();
        String firstName, lastName = null;

        name = name != null ? name.trim() : null;
        firstName = ActorNames.getFirstName(name);
        lastName = ActorNames.getLastName(name);
        Log.d(TAG, "createRelation(), name={}, firstName={}, lastName={}", name, firstName, lastName);

        String companyName = mCompanyName.get();
        companyName = companyName != null ? companyName.trim() : null;

        String email = mEmail.get();
        String phoneNumber = null;
        email = email != null ? email.trim() : null;

        phoneNumber = getE164PhoneNumber();

        // When inviting by phone number the email is left empty, otherwise the phone number is.
        if (mUsePhoneNumber.getValue()) {
            email = "";
        } else {
            phoneNumber = "";
        }

        if (mRelationInteractor != null) {
            mSendState.set(InviteState.SENDING);
            mErrorCode.set(0);
            boolean emailOff = mEmailOff;
            boolean invitedByEmailPrivacy = CoreManager.getInstance().getUserManager().getCurrentOrg().hasEmailPrivacy();
            boolean invitedByHideClientTab = CoreManager.getInstance().getUserManager().getCurrentOrg().isHideClientDashboard();
            // Without email privacy, email is turned off unless inviting as contact only
            emailOff = emailOff || (!invitedByEmailPrivacy && !mInviteContactOnly);
            Log.d(TAG, "createRelation(), emailOff={} hasEmailPrivacy={} hideClientDashboard={} inviteContactOnly={}", emailOff, invitedByEmailPrivacy, invitedByHideClientTab, mInviteContactOnly);
            // Worked cases for emailOff: mEmailOff false, no email privacy and not contact-only
            // gives true; with email privacy it gives false; with no privacy but contact-only it
            // gives false; mEmailOff true always gives true.
            mRelationInteractor.createRelation(name, firstName, lastName, companyName, email, null, phoneNumber, null, emailOff,
                    new Callback<UserRelation>() {
                        @Override
                        public void onSuccess(UserRelation relation) {
                            Log.i(TAG, "createRelation: success");
                            mCreatedRelation = relation;
                            if (!mSelectedTeams.isEmpty()) {
                                assignToClientGroups(relation, mSelectedTeams);
                            } else if (UserProvisionViewModel.this.mCreateBlankWorkflowEnabled) {
                                createBlankWorkflow(relation);
                            } else {
                                UserProvisionViewModel.this.mSendState.set(InviteState.SUCCESS);
                            }
                        }

                        @Override
                        public void onError3(int errorCode, String message) {
                            UserProvisionViewModel.this.mErrorCode.set(errorCode);
                            Log.e(TAG, "createRelation: errorCode={}, message={}", errorCode, message);
                            UserProvisionViewModel.this.mSendState.set(InviteState.FAILED);
                        }
                    });
        }
    }

    /**
     * Does nothing for a null number or one already checked, and clears the match when an existing
     * relation is set. A found member gets its status computed and the number recorded. A null
     * status then clears the match and still notifies observers, so they see the lookup end, while
     * any other status publishes the member. A null result goes through onError3.
     */
    private void checkPhoneNumber2(String phoneNumber) {
        if (mExistingRelation != null) {
            mMatchedMember.set(null);
            return;
        }
        if (phoneNumber == null) {
            return;
        }
        if (TextUtils.equals(phoneNumber, mCheckedPhoneNumber)) {
            // Already checked for this number, wouldn't send request again.
            return;
        }
        mSendState.set(InviteState.SENDING);
        // Null rather than NONE, so an untouched status after the lookup means no blocking
        // condition was found.
        mAccountStatus.set(null); // reset before request
        BizGroupInteractorImpl bizGroupInteractor = new BizGroupInteractorImpl();
        bizGroupInteractor.findGroupMember(phoneNumber, new Callback<BizGroupMember>() {
            @Override
            public void onSuccess(BizGroupMember result) {
                Log.i(TAG, "checkPhoneNumber() onCompleted, bizGroupMember={}", result);
                UserProvisionViewModel.this.mSendState.set(null);
                if (null != result) {
                    UserProvisionViewModel.this.updateAccountRegisteredStatus(result, false, true);
                    mCheckedPhoneNumber = phoneNumber;
                    if (mAccountStatus.get() == null) {
                        // force observers to refresh
                        mMatchedMember.set(null);
                        mMatchedMember.notifyChange();
                    } else {
                        mMatchedMember.set(result);
                    }
                } else {
                    // Calls this callback's own onError3, so "not found" and request errors share
                    // one path.
                    onError3(404, "Phone number not found");
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.d(TAG, "checkPhoneNumber() onError, errorCode={}, message={}", errorCode, message);
                UserProvisionViewModel.this.mSendState.set(null);
                // Recorded even on failure, so the same number is not requested again until it
                // changes or clearPhoneCheck runs.
                mCheckedPhoneNumber = phoneNumber;
                if (mMatchedMember.get() != null) {
                    mMatchedMember.set(null);
                } else {
                    // The value is already null, so set would not notify; notifyChange makes
                    // observers react to the lookup having ended.
                    mMatchedMember.notifyChange();
                }
            }
        });
    }

    /**
     * Confirms with guest chat off. On success it publishes the chat id to channelResult even when
     * blank, then sets SUCCESS only for a non-blank id and FAILED otherwise. When the org enables
     * forward text, the current forward text is posted into that chat. The forward outcome is only
     * logged, since the send state is already SUCCESS.
     */
    private void confirmRelation3(UserRelation relation) {
        Log.d(TAG, "confirmRelation()");
        if (mRelationInteractor != null) {
            boolean isGuestChatOff = false;
            mRelationInteractor.confirmRelation(relation, isGuestChatOff, new Callback<String>() {
                @Override
                public void onSuccess(String chatID) {
                    Log.i(TAG, "createBelrazoChannel: chatID={}", chatID);
                    mChatId = chatID;
                    mCreatedRelation = relation;
                    channelResult.setValue(new AsyncResult<>(chatID, AsyncResult.RequestState.COMPLETED));
                    if (!StringHelper.isBlank(chatID)) {
                        mSendState.set(InviteState.SUCCESS);
                        if (CoreManager.getInstance().getUserManager().getCurrentOrg().isForwardTextEnabled()) {
                            BinderItemInteractor itemInteractor = new BinderFeedsInteractor();
                            // The entity carries only the chat id; it is registered with the
                            // interactor before forwardTextMessage, whose own arguments name no
                            // chat.
                            BinderEntity binder = new BinderEntity();
                            binder.setObjectId(chatID);
                            itemInteractor.addItemsListener(binder, null);
                            itemInteractor.addEventListener(MEPClientDelegate.getChatContentHandler());
                            itemInteractor.forwardTextMessage(getForwardText().get(),
                                    null, null, null, null, new Callback<Void>() {
                                        @Override
                                        public void onSuccess(Void result) {
                                            Log.i(TAG, "forwardTextMessage: success");
                                        }

                                        @Override
                                        public void onError3(int errorCode, String message) {
                                            Log.e(TAG, "forwardTextMessage: errorCode={}, message={}", errorCode, message);
                                        }
                                    });
                        }
                    } else {
                        mSendState.set(InviteState.FAILED);
                    }
                }

                @Override
                public void onError3(int errorCode, String message) {
                    Log.e(TAG, "createBelrazoChannel: errorCode={}, message={}", errorCode, message);
                    mErrorCode.set(errorCode);
                    channelResult.setValue(new AsyncResult<>(AsyncResult.RequestState.FAILED, errorCode, message));
                    mSendState.set(InviteState.FAILED);
                }
            });
        }
    }

    /**
     * Sends one assign request per team, all sharing one callback. The latch is never awaited and
     * only counts outstanding replies, so whichever reply brings it to zero sets SUCCESS, and
     * errors are counted the same as successes. For example, with three teams, two successes and
     * one error set SUCCESS on the third reply. createRelation2 calls this only with a non-empty
     * list, so the count starts at one or more.
     */
    private void assignToClientGroups(UserRelation relation, List<UserTeam> teams) {
        Log.d(TAG, "assignToClientGroups: ");
        final CountDownLatch latch = new CountDownLatch(teams.size());
        Callback<Void> callback = new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                latch.countDown();
                if (latch.getCount() == 0) {
                    UserProvisionViewModel.this.mSendState.set(InviteState.SUCCESS);
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.d(TAG, "assignToClientGroup: errorCode={}, message={}", errorCode, message);
                latch.countDown();
                if (latch.getCount() == 0) {
                    UserProvisionViewModel.this.mSendState.set(InviteState.SUCCESS);
                }
            }
        };
        for (UserTeam team : teams) {
            mTeamsInteractor.assignToClientGroup(Collections.singletonList(relation.getUserId()), team, callback);
        }
    }

    /**
     * Email counterpart of checkPhoneNumber2 with the same guards, status reset and result
     * handling, comparing and recording the email as given, untrimmed, so a trailing space counts
     * as a different email.
     */
    private void checkEmail2(String email) {
        Log.d(TAG, "checkEmail(), email={}", email);
        if (mExistingRelation != null) {
            mMatchedMember.set(null);
            return;
        }
        if (email == null) {
            return;
        }
        if (TextUtils.equals(email, mCheckedEmail)) {
            // Already checked for this email, wouldn't send request again.
            return;
        }
        mSendState.set(InviteState.SENDING);
        mAccountStatus.set(null); // reset before request
        BizGroupInteractorImpl bizGroupInteractor = new BizGroupInteractorImpl();
        bizGroupInteractor.getGroupMember(email, new Callback<BizGroupMember>() {
            @Override
            public void onSuccess(BizGroupMember result) {
                Log.i(TAG, "checkEmail() onCompleted, bizGroupMember={}", result);
                UserProvisionViewModel.this.mSendState.set(null);
                if (null != result) {
                    UserProvisionViewModel.this.updateAccountRegisteredStatus(result, true, false);
                    mCheckedEmail = email;
                    if (mAccountStatus.get() == null) {
                        // force observers to refresh
                        mMatchedMember.set(null);
                        mMatchedMember.notifyChange();
                    } else {
                        mMatchedMember.set(result);
                    }
                } else {
                    onError3(404, "Email not found");
                }
            }

            @Override
            public void onError3(int errorCode, String message) {
                Log.d(TAG, "checkEmail() onError, errorCode={}, message={}", errorCode, message);
                UserProvisionViewModel.this.mSendState.set(null);
                // Recorded even on failure, so the same email is not requested again until it
                // changes or clearEmailCheck runs.
                mCheckedEmail = email;
                if (mMatchedMember.get() != null) {
                    mMatchedMember.set(null);
                } else {
                    mMatchedMember.notifyChange();
                }
            }
        });
    }
}
