/*
 * Adapts a success lambda and an error lambda to the binder Callback interface; a null lambda
 * silently drops its event.
 */
package com.belrazo.mepsdk.docusign

import com.belrazo.binder.model.interactor.Callback

class SaveResultCallback(private val successCallback: (() -> Unit)?,
                             private val errorCallback: ((Int, String?) -> Unit)?) : Callback<Void> {
    override fun onError3(errorCode: Int, msg: String?) {
        errorCallback?.invoke(errorCode, msg)
    }

    override fun onSuccess(vo: Void?) {
        successCallback?.invoke()
    }
}
