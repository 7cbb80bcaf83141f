/*
 * Upload states the name screen reacts to: idle, in progress, success with optional data, or
 * failure with an error code.
 */
package com.belrazo.binder.ui.pageview.sign.stamp

import com.belrazo.binder.model.entity.Stamp

sealed class StampResult<out T> {
    object Idle : StampResult<Nothing>()
    object Loading : StampResult<Nothing>()
    data class Success<out T>(val data: T? = null) : StampResult<T>()

    data class Error(val errorCode: Int, val message: String? = "", val stamp: Stamp? = null) : StampResult<Nothing>()
}
