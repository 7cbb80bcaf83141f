/*
 * Resends an invitation to a board member and reports the outcome to an attached InvitationView.
 * initialize must run first: it stores the binder and creates the BinderInteractor2 and relation
 * interactor that attachView and resendInvitation dereference with !!. attachView then registers a
 * listener and starts loading the user binder, and cleanup clears listeners and drops the
 * interactor. Results arrive through callbacks that check view for null, so a view detached before
 * the reply simply gets nothing.
 */
package com.belrazo.mepsdk.workflow

import app.feed.CoreManager
import app.util2.StringUtils
import com.belrazo.binder.model.SdkManager
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.entity.UserRelation
import com.belrazo.binder.model.interactor.BinderInteractor
import com.belrazo.binder.model.interactor.BinderInteractor2
import com.belrazo.binder.model.interactor.RelationInteractor
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.UserRelationInteractorImpl
import com.belrazo.util.Log

class ResendInvitationPresenter : InvitationPresenter {
    private var binderInteractor: BinderInteractor? = null
    private lateinit var mUserRelationInteractor: RelationInteractor
    private var binder: UserBinder? = null
    var view: InvitationView? = null
        private set

    /**
     * Overrides onOfflineChanged with an empty body, so offline changes during the load are
     * ignored.
     */
    private class SilentBinderListener : BinderInteractor.EmptyBinderListener() {
        override fun onOfflineChanged(offline: Boolean) {
        }
    }

    override fun detachView() {
        this.view = null
    }

    override fun cleanup() {
        binderInteractor?.clearListeners()
        binderInteractor = null
        // The lateinit property is only set by initialize, so this check lets cleanup run even
        // when initialize never did.
        if (::mUserRelationInteractor.isInitialized) {
            mUserRelationInteractor.cleanup()
        }
    }

    override fun attachView(invitationView: InvitationView?) {
        view = invitationView
        // Throws if initialize has not run, because binderInteractor and binder are still null.
        binderInteractor!!.addBinderListener(SilentBinderListener())
        binderInteractor!!.loadUserBinder(binder!!, null)
    }

    override fun resendInvitation(member: BoardUser) {
        // The channel follows the contact data: a member with a non-empty email gets "email", any
        // other member gets "sms", e.g. a member with only a phone number goes by sms.
        val type = if (!StringUtils.isNullOrEmpty(member.getEmail())) "email" else "sms"
        // Only a bot member that is removed, while the current binder is inactive, goes through a
        // relation invitation. Every other member goes through resendInvitation below.
        if (member.isBot && member.isRemoved && binder?.isInactive == true) {
            mUserRelationInteractor.createRelationAndSend(
                member.email,
                member.phoneNumber,
                object : Callback<UserRelation> {
                    override fun onError(errorCode: Int, message: String?) {
                        Log.e(TAG, "resendInvitation onError, errorCode=$errorCode, message=$message")
                        if (view != null) {
                            view!!.showResendError()
                        }
                    }

                    override fun onCompleted(userRelation: UserRelation?) {
                        Log.d(TAG, "resendInvitation onCompleted")
                        if (view != null) {
                            view!!.showResendSuccess()
                        }
                    }
                })
            return
        }
        // The channel computed above is only used on this path; the relation path passes both
        // email and phone number instead.
        binderInteractor!!.resendInvitation(
            member.userId,
            type,
            object : Callback<Void?> {
                override fun onCompleted(result: Void?) {
                    if (view != null) {
                        view!!.showResendSuccess()
                    }
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "errorCode = $errorCode message = $message")
                    if (view != null) {
                        view!!.showResendError()
                    }
                }
            })
    }

    override fun initialize(binder: UserBinder?) {
        this.binder = binder
        binderInteractor = BinderInteractor2()
        mUserRelationInteractor = UserRelationInteractorImpl().apply { init(SdkManager.getSdk(), null) }
    }

    companion object {
        private const val TAG = "ResendInvitationPresenter"
    }
}
