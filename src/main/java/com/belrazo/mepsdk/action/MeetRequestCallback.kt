package com.belrazo.mepsdk.action

import com.belrazo.mepsdk.contact2.ContactInfo

/**
 * The host of a meeting request's details: confirms the picked time and shows the participants.
 */
interface MeetRequestCallback {
    fun onMeetRequestConfirmed(postponeTime: Long)

    fun setItems(list: List<ContactInfo<*>>?)
}
