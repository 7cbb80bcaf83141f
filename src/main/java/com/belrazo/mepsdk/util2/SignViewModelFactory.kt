/*
 * Builds the app's ViewModels with their dependencies through one shared
 * ViewModelProvider.Factory. create picks a constructor by testing the requested class against a
 * fixed list of ViewModel types in order. Each call creates fresh interactors and fetches managers
 * from their singletons, and any unlisted class throws. The companion keeps one factory per
 * process, created lazily with double-checked locking, and it holds the Application given on first
 * creation.
 */
package com.belrazo.mepsdk.util2

import app.callback.AccountViewModel
import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.ApplicationDelegate
import com.belrazo.binder.model.interactor.AccountInteractorImpl
import com.belrazo.binder.model.interactor.BinderInteractorImpl
import com.belrazo.binder.model.interactor.MentionsInteractorImpl
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.mepsdk.account.AccountManager
import com.belrazo.mepsdk.account.MultiAccountViewModel
import com.belrazo.mepsdk.api.AppViewModel
import com.belrazo.mepsdk.chat3.BinderInviteViewModel
import com.belrazo.mepsdk.cobrowse.WaitingRoomViewModel
import com.belrazo.mepsdk.datastore.MXDataStoreImpl
import com.belrazo.mepsdk.helpers.MembersCountViewModel
import com.belrazo.mepsdk.helpers.SsoViewModel
import app.feed.CoreManager
import app.binder.support.InteractorFactory
import joinmeeting.JoinMeetingViewModel
import app.mentions.MentionsViewModel

/**
 * The private constructor forces every caller through getOrCreateInstance or defaultInstance.
 */
class SignViewModelFactory private constructor(private val application: Application) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom is true when the listed class equals modelClass or extends it. If a
        // requested class matches several branches, the first match in this order decides which
        // ViewModel is built.
        val viewModel: ViewModel = if (modelClass.isAssignableFrom(MentionsViewModel::class.java)) {
            val interactor = MentionsInteractorImpl()
            val myProfileInteractor = MyProfileInteractorImpl.getInstance()
            val sessionManager = CoreManager.getInstance().sessionManager
            MentionsViewModel(application, interactor, myProfileInteractor, sessionManager)
        } else if (modelClass.isAssignableFrom(MembersCountViewModel::class.java)) {
            val myProfileInteractor = MyProfileInteractorImpl.getInstance()
            val teamMemberManager = CoreManager.getInstance().teamMemberManager
            MembersCountViewModel(application, myProfileInteractor, teamMemberManager)
        } else if (modelClass.isAssignableFrom(BinderInviteViewModel::class.java)) {
            // Interactor implementations are created fresh inside each branch, so ViewModels built
            // here do not share those interactor objects.
            val binderInteractor = BinderInteractorImpl()
            BinderInviteViewModel(application, binderInteractor)
        } else if (modelClass.isAssignableFrom(AccountViewModel::class.java)) {
            val loginInteractor = InteractorFactory.getInstance().termsInteractor
            val myProfileInteractor = MyProfileInteractorImpl.getInstance()
            val groupManager = CoreManager.getInstance().userManager
            val accountManager = AccountManager.getInstance()
            val liveMeetManager = LiveMeetManager.getInst()
            AccountViewModel(loginInteractor, myProfileInteractor, groupManager, accountManager, liveMeetManager)
        } else if (modelClass.isAssignableFrom(MultiAccountViewModel::class.java)) {
            val interactor = AccountInteractorImpl()
            val accountManager = AccountManager.getInstance()
            MultiAccountViewModel(application, interactor, accountManager)
        } else if (modelClass.isAssignableFrom(WaitingRoomViewModel::class.java)) {
            val binderInteractor = BinderInteractorImpl()
            WaitingRoomViewModel(binderInteractor)
        } else if (modelClass.isAssignableFrom(JoinMeetingViewModel::class.java)) {
            val binderInteractor = BinderInteractorImpl()
            val groupManager = CoreManager.getInstance().userManager
            val liveMeetManager = LiveMeetManager.getInst()
            val userBindersInteractor = InteractorFactory.getInstance().binderInteractor
            val myProfileInteractor = MyProfileInteractorImpl.getInstance()
            JoinMeetingViewModel(binderInteractor, groupManager, liveMeetManager, userBindersInteractor, myProfileInteractor)
        } else if (modelClass.isAssignableFrom(SsoViewModel::class.java)) {
            val loginInteractor = InteractorFactory.getInstance().termsInteractor
            val dataStore = MXDataStoreImpl(application)
            SsoViewModel(application, loginInteractor, dataStore)
        } else if (modelClass.isAssignableFrom(AppViewModel::class.java)) {
            AppViewModel(application)
        } else {
            // Any class not listed fails at runtime instead of returning null.
            throw RuntimeException("unknown class ${modelClass.name}")
        }
        // The unchecked cast holds because each branch builds the exact class tested in its
        // condition, which is modelClass itself or a subclass of it.
        return viewModel as T
    }

    companion object {
        /**
         * Marked volatile so that a factory published by one thread is seen fully built by threads
         * reading it outside the lock.
         */
        @Volatile
        private var instance: SignViewModelFactory? = null

        @JvmStatic
        val defaultInstance: SignViewModelFactory
            get() {
                // The Application is looked up on every access but is used only when no factory
                // exists yet.
                val application = ApplicationDelegate.getInstance().application
                return getOrCreateInstance(application)
            }

        @JvmStatic
        fun getOrCreateInstance(application: Application): SignViewModelFactory {
            // The unlocked read skips synchronization once the factory exists. The second read
            // inside the lock stops two threads from each building one. After creation, later
            // application arguments are ignored.
            var i = instance
            if (i == null) {
                synchronized(SignViewModelFactory::class.java) {
                    i = instance
                    if (i == null) {
                        i = SignViewModelFactory(application)
                        instance = i
                    }
                }
            }
            return i!!
        }
    }
}
