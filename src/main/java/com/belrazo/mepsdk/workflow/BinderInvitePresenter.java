/*
 * Runs the resend-invite flow for a UserBinder: it loads the binder, shows the member's details in
 * the attached MemberListView and sends the invitation when the view submits. initialize must run
 * first, since it creates the interactors and resolves the relation from the binder; attachView
 * then starts the load and reports back through a binder listener. On submit, a contact already on
 * the relation is resent straight away. A newly typed email or phone is first looked up among
 * group members, then written to the relation, and only then invited. Each callback that touches
 * the view checks the view field first, and detachView clears that field.
 */
package com.belrazo.mepsdk.workflow;

import com.belrazo.binder.model.SdkManager;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.BizGroupInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserRelationInteractorImpl;
import com.belrazo.util.Log;

import app.feed.CoreManager;
import app.feed.RelationManager;

import app.util2.StringUtils;

public class BinderInvitePresenter implements MemberSettingsView {

    private static final String TAG = "B";

    /**
     * Set only when initialize receives a UserBinder; attachView and showResultDialog use it
     * without a null check, so initialize must be given a binder first.
     */
    private UserBinder binder;

    /**
     * Stays null unless RelationManager reports the binder as a relation binder; it is the
     * relation that createRelation updates and sendInvite invites.
     */
    private UserRelation relation;

    private MemberListView view;

    /**
     * Loads the binder and reports back through the listener that attachView adds.
     */
    private BinderInteractor conversationInteractor;

    private UserRelationInteractorImpl binderInteractor;

    private RelationManager relationManager;

    /**
     * Carries only the binder id and is passed to the view as the entity whose name and time label
     * are shown.
     */
    private BinderEntity userBinderModel;

    /**
     * Each channel flag is true only when its string is non-empty, so ("", "+15550100") passes
     * false, true. On success the view finishes with isSuccess true; on failure the error code
     * goes to setMemberCount.
     */
    private void sendInvite(String email, String phoneNumber) {
        binderInteractor.resendInvitation(relation, !StringUtils.isNullOrEmpty(email), !StringUtils.isNullOrEmpty(phoneNumber), false, new Callback<String>() {
            @Override
            public void onSuccess(String successMessage) {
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

    /**
     * The invite is sent only from the success callback of the contact update, so a failed update
     * reports its code to the view and sends nothing.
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
        conversationInteractor = new BinderInteractor2();
        binderInteractor = new UserRelationInteractorImpl();
        binderInteractor.init(SdkManager.getSdk(), null);
        relationManager = CoreManager.getInstance().getSyncStatus();
        if (object instanceof UserBinder) {
            binder = (UserBinder) object;
            userBinderModel = new BinderEntity();
            userBinderModel.setId(binder.getBinderId());
            if (RelationManager.isRelationBinder(binder)) {
                relation = relationManager.findRelationOf(binder);
            }
        }

    }

    /**
     * The view gets the member details only when the listener's onOfflineChanged fires, and that
     * call also hides the loading state shown here.
     */
    @Override
    public void attachView(MemberListView memberListView) {
        this.view = memberListView;
        if (this.view != null) {
            this.view.showLoading();
        }
        conversationInteractor.addBinderListener(new BinderInteractor.EmptyBinderListener() {
            @Override
            public void onOfflineChanged(boolean isOffline) {
                if (view != null) {
                    view.showMemberRole(userBinderModel, relation);
                    view.hideLoading();
                }
            }
        });
        conversationInteractor.loadUserBinder(binder, null);
    }

    /**
     * Releases both interactors and nulls them, so sendInvite and attachView must not run
     * afterwards; the null checks make a second cleanup harmless.
     */
    @Override
    public void cleanup() {
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
        if (conversationInteractor != null) {
            conversationInteractor.clearListeners();
            conversationInteractor = null;
        }
    }

    @Override
    public boolean isLoading() {
        return CoreManager.getInstance().getUserManager().getCurrentUser().isLoading();
    }

    /**
     * A null email returns without any view callback, so the view's progress state is left as it
     * was. A found group member goes to onMemberAdded. No member, or a failed lookup, goes on to
     * createRelation with an empty phone, so a lookup error does not stop the invite.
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
     * Does nothing unless the binder status is 0. When emailSelected is false, the given texts are
     * resent directly; when it is true, the typed input is first checked and saved through
     * inviteByEmailOrPhone.
     */
    @Override
    public void showResultDialog(boolean emailSelected, String emailText, String phoneText) {
        if (binder.getStatus() != 0) {
            return;
        }
        if (!emailSelected) {
            sendInvite(emailText, phoneText);
        } else {
            inviteByEmailOrPhone(emailSelected, emailText, phoneText);
        }
    }

    /**
     * Same as checkEmail for a phone number, except that a found member goes to onMemberRemoved
     * and the relation is updated with an empty email.
     */
    public void checkPhoneNumber(String phoneNumber) {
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
     * A non-empty email takes precedence, so when both are set only the email is checked.
     * Otherwise the phone is checked, and a null phone ends with no callback at all.
     */
    public void inviteByEmailOrPhone(boolean emailSelected, String email, String phoneNumber) {
        if (!StringUtils.isNullOrEmpty(email)) {
            checkEmail(email);
        } else {
            checkPhoneNumber(phoneNumber);
        }
    }

}
