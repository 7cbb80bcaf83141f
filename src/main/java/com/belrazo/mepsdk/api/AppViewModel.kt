/*
 * Holds an application-scoped view model with a private live-data event holder and an
 * insertion-ordered map of extras.
 */
package com.belrazo.mepsdk.api

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.chatmodel.AsyncResult

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val events = MutableLiveData<AsyncResult<Any>>()
    private val extras = LinkedHashMap<String, Any>()

}
