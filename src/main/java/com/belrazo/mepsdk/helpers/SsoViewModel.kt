/*
 * Android view model that holds a terms interactor and a data store. It also holds an SSO option
 * LiveData, an atomic slot for a pending callback and an atomic loading flag that starts false.
 */
package com.belrazo.mepsdk.helpers

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.belrazo.binder.model.entity.SsoOption
import com.belrazo.binder.model.interactor.TermsInteractor
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.mepsdk.datastore.MXDataStore
import java.util.concurrent.atomic.AtomicReference

class SsoViewModel(
    application: Application,
    private val loginInteractor: TermsInteractor,
    private val dataStore: MXDataStore
) : AndroidViewModel(application) {
    private val ssoOptionLiveData = MutableLiveData<SsoOption>()
    private var ssoRequest = AtomicReference<Callback<SsoOption>?>()
    private var loadingFlag = AtomicReference<Boolean>(false)

    companion object
}
