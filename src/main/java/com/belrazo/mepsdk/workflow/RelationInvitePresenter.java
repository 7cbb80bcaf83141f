/*
 * Runs the resend-invite flow for a UserRelation that is passed in directly, so there is nothing
 * to load and attachView shows the relation at once. initialize must run before attachView and
 * showResultDialog, because it creates the invite interactor and stores the relation. On submit, a
 * plain contact row is resent as it is. Typed input is first checked against group members, then
 * saved onto the relation, and only then invited. Callbacks report to the view only while it is
 * attached.
 */
package com.belrazo.mepsdk.workflow;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.BizGroupInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserRelationInteractorImpl;
import com.belrazo.util.Log;

import app.feed.CoreManager;

import app.util2.StringUtils;

public class RelationInvitePresenter implements MemberSettingsView {

    /**
     * Stays null when initialize receives anything other than a UserRelation.
     */
    private UserRelation relation;
    private MemberListView view;
    private UserRelationInteractorImpl inviteInteractor;

    /**
     * Saves the typed contact onto the relation and sends the invite only from the success
     * callback, so a failed save reports its code and sends nothing.
     */
    private void createRelation(String email, String phoneNumber) {
        CoreManager.getInstance().getUserManager().updateMemberEmailPhone(relation, email, true, phoneNumber, true, new Callback<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                sendInvite(email, phoneNumber);
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                if (view != null) {
                    view.setMemberCount(errorCode);
                }
            }

        });
    }

    /**
     * Each channel flag is true only for a non-empty string, and the fourth argument is true here.
     * Success lets the view finish with isSuccess true; failure goes to setMemberCount.
     */
    private void sendInvite(String email, String phoneNumber) {

        inviteInteractor.resendInvitation(relation, !StringUtils.isNullOrEmpty(email), !StringUtils.isNullOrEmpty(phoneNumber), true, new Callback<String>() {
            @Override
            public void onSuccess(String result) {
                if (view != null) {
                    view.setLoading(true);
                }
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                if (view != null) {
                    view.setMemberCount(errorCode);
                }
            }



        });

    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public boolean isOwner() {
        return CoreManager.getInstance().getUserManager().getCurrentUser().isOwner();
    }

    @Override
    public void initialize(Object object) {
        inviteInteractor = new UserRelationInteractorImpl();
        inviteInteractor.init(SdkManager.getSdk(), null);
        if (object instanceof UserRelation) {
            relation = (UserRelation) object;
        }
    }

    /**
     * Shows the relation right away with no entity, so the view must be non-null and initialize
     * must have run; the fragment attaches only after it has found its views.
     */
    @Override
    public void attachView(MemberListView memberListView) {
        this.view = memberListView;
        this.view.showMemberRole(null, relation);
    }

    /**
     * Releases the interactor; the field keeps its reference afterwards.
     */
    @Override
    public void cleanup() {
        if (inviteInteractor != null) {
            inviteInteractor.cleanup();
        }
    }

    @Override
    public boolean isLoading() {
        return CoreManager.getInstance().getUserManager().getCurrentUser().isLoading();
    }

    private static final String TAG = "ResendInvitePresenterForRelation";

    /**
     * A null email ends without any view callback. A found member goes to onMemberAdded; no
     * member, or a failed lookup, still saves the email with an empty phone and invites.
     */
    public void checkEmail(final String email) {
        if (email == null) {
            return;
        }
        BizGroupInteractorImpl interactor = new BizGroupInteractorImpl();
        interactor.getGroupMember(email, new Callback<BizGroupMember>() {


            @Override
            public void onSuccess(BizGroupMember bizGroupMember) {
                Log.i(TAG, "checkEmail() onCompleted, bizGroupMember={}", bizGroupMember);
                if (bizGroupMember != null) {
                    if (view != null) {
                        view.onMemberAdded(bizGroupMember);
                    }
                } else {
                    createRelation(email, "");
                }
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                Log.d(TAG, "checkEmail() onError, errorCode={}, message={}", errorCode, errorMessage);
                createRelation(email, "");
            }

        });
    }

    /**
     * A found member goes to onMemberRemoved; a miss or a lookup error saves the phone with an
     * empty email and invites.
     */
    public void checkPhoneNumber(final String phoneNumber) {
        if (phoneNumber == null) {
            return;
        }
        BizGroupInteractorImpl interactor = new BizGroupInteractorImpl();
        interactor.findGroupMember(phoneNumber, new Callback<BizGroupMember>() {


            @Override
            public void onSuccess(BizGroupMember bizGroupMember) {

                Log.i(TAG, "checkPhoneNumber() onCompleted, bizGroupMember={}", bizGroupMember);
                if (bizGroupMember != null) {
                    if (view != null) {
                        view.onMemberRemoved(bizGroupMember);
                    }
                } else {
                    createRelation("", phoneNumber);
                }
            }

            @Override
            public void onError3(int errorCode, String errorMessage) {
                Log.d(TAG, "checkPhoneNumber() onError, errorCode={}, message={}", errorCode, errorMessage);
                createRelation("", phoneNumber);
            }

        });
    }

    /**
     * A non-empty email is checked; otherwise the phone is, and a null phone ends with no callback
     * at all.
     */
    public void checkInviteInput(boolean emailSelected, String email, String phoneNumber) {
        if (!StringUtils.isNullOrEmpty(email)) {
            checkEmail(email);
        } else {
            checkPhoneNumber(phoneNumber);
        }
    }

    /**
     * There is no status check here. A false emailSelected resends the given texts directly, and a
     * true one sends the typed input through the lookup first.
     */
    @Override
    public void showResultDialog(boolean emailSelected, String emailText, String phoneText) {
        if (!emailSelected) {
            sendInvite(emailText, phoneText);
        } else {
            checkInviteInput(emailSelected, emailText, phoneText);
        }
    }


}
