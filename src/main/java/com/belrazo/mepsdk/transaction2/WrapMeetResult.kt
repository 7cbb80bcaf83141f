/*
 * Mutable pair of a UserBinder, possibly null, and a deletion flag defaulting false.
 */
package com.belrazo.mepsdk.transaction2

import com.belrazo.binder.model.entity.UserBinder

data class WrapMeetResult(
    var meet: UserBinder?,
    var isDelete: Boolean = false
)
