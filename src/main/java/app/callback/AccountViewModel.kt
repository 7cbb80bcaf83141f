/*
 * Drives deletion of the current user's account. It can first request a verification code by email
 * or phone, then leaves any live meet before asking the terms interactor to delete the account.
 * Each operation posts REQUESTING, then COMPLETED or FAILED, to its own LiveData through
 * postValue, so results from callback threads still reach observers. Deletion sets the account
 * manager's switching flag before any work starts and clears it only when deletion fails. The
 * group and user properties read through to their managers on every access rather than caching.
 */
package app.callback

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.chatmodel.AsyncResult
import app.chatmodel.AsyncResult.RequestState
import app.feed.GroupManager
import com.belrazo.binder.model.entity.GroupObject
import com.belrazo.binder.model.entity.Member
import com.belrazo.binder.model.interactor.BinderSettingsInteractor
import com.belrazo.binder.model.interactor.TermsInteractor
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.meetsdk.MeetCallback
import com.belrazo.meetsdk.MeetError
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.util.Log

class AccountViewModel(
    private val loginInteractor: TermsInteractor,
    private val profileInteractor: BinderSettingsInteractor,
    private val groupManager: GroupManager,
    private val accountManager: AccountManager,
    private val liveMeetManager: LiveMeetManager
) : ViewModel() {

    private val verificationCodeResult = MutableLiveData<AsyncResult<Void>>()
    /**
     * Returns the backing instance itself, so verificationResult and verificationCodeResult are
     * the same object and the posts below reach the same observers.
     */
    val verificationResult: MutableLiveData<AsyncResult<Void>> get() = verificationCodeResult

    private val deleteAccountResult = MutableLiveData<AsyncResult<Void>>()
    val deleteResult: MutableLiveData<AsyncResult<Void>> get() = deleteAccountResult


    val groupObject: GroupObject
        get() = groupManager.currentGroup

    val currentUser: Member
        get() = profileInteractor.currentUser

    ///////////////////////////////////////////////////////////////
    ///
    /// To deactivate account
    ///

    fun requestVerificationCode(email: String?, phoneNumber: String?) {
        verificationResult.postValue(AsyncResult(RequestState.REQUESTING))
        // Email takes priority: a null or empty email falls to the phone branch, so email "" with
        // a phone number sends a phone code, and a null phone number is passed through unchanged.
        if (email?.isNotEmpty() == true) {
            // Both branches post identical results, so an observer cannot tell from the result
            // which channel was used.
            loginInteractor.sendEmailVerificationCode(null, null,
                email, null, 1,
                object : Callback<Void> {
                    override fun onSuccess(result: Void?) {
                        Log.d(TAG, "requestVerificationCode() onCompleted")
                        verificationResult.postValue(AsyncResult(RequestState.COMPLETED))
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.e(TAG, "requestVerificationCode() onError, errorCode=$errorCode, message=$message")
                        verificationResult.postValue(AsyncResult(RequestState.FAILED, errorCode, message))
                    }
                })
        } else {
            loginInteractor.sendPhoneVerificationCode(null, null,
                phoneNumber, null, 1,
                object : Callback<Void> {
                    override fun onSuccess(result: Void?) {
                        Log.d(TAG, "requestVerificationCode() onCompleted")
                        verificationResult.postValue(AsyncResult(RequestState.COMPLETED))
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.e(TAG, "requestVerificationCode() onError, errorCode=$errorCode, message=$message")
                        verificationResult.postValue(AsyncResult(RequestState.FAILED, errorCode, message))
                    }
                })
        }
    }

    fun leaveMeetAndDelete(email: String?, phoneNumber: String?, verificationCode: String?) {
        deleteAccountResult.postValue(AsyncResult(RequestState.REQUESTING))
        // Set before the meet check so it covers the whole deletion; on success it is never reset
        // here.
        accountManager.setSwitchingInProgress(true)
        // Checked through the class rather than the injected liveMeetManager instance.
        if (LiveMeetManager.isMeetInProgress()) {
            Log.d(TAG, "leaveOrEndMeet()")
            liveMeetManager.leaveMeetSafely(object : MeetCallback<Void> {
                override fun onSuccess(result: Void?) {
                    Log.d(TAG, "leaveOrEndMeet() onCompleted")
                    doDeleteMyAccount(email, phoneNumber, verificationCode)
                }

                // A failed leave is only logged, and deletion goes ahead anyway, so the outcome
                // reported to observers depends solely on deleteAccount.
                override fun onError(error: MeetError?) {
                    Log.w(TAG, "leaveOrEndMeet() onError, errorCode=${error?.code}, message=${error?.message}")
                    doDeleteMyAccount(email, phoneNumber, verificationCode)
                }
            })
        } else {
            doDeleteMyAccount(email, phoneNumber, verificationCode)
        }
    }

    /**
     * Common final step for all three paths of leaveMeetAndDelete; the caller has already posted
     * REQUESTING.
     */
    private fun doDeleteMyAccount(email: String?, phoneNumber: String?, verificationCode: String?) {
        loginInteractor.deleteAccount(email, phoneNumber, verificationCode, object : Callback<Void> {
            override fun onSuccess(result: Void?) {
                Log.d(TAG, "doDeleteMyAccount() onCompleted")
                deleteAccountResult.postValue(AsyncResult(RequestState.COMPLETED))
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "doDeleteMyAccount() onError, errorCode=$errorCode, message=$message")
                // Cleared before FAILED is posted, so the flag is already false when observers see
                // the failure.
                accountManager.setSwitchingInProgress(false)
                deleteAccountResult.postValue(AsyncResult(RequestState.FAILED, errorCode, message))
            }
        })
    }

    companion object {
        private const val TAG = "AccountViewModel"
    }
}
