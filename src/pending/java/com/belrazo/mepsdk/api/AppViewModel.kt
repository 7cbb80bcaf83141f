package com.belrazo.mepsdk.api

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.z_2
import app.chatmodel.AsyncResult

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val events = z_2<AsyncResult<Any>>()
    /**
     * LinkedHashMap keeps entries in insertion order.
     */
    private val extras = LinkedHashMap<String, Any>()

}
