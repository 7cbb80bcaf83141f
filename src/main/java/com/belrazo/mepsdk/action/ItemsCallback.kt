/*
 * Receives a replacement contact list, possibly null, or one id to remove.
 */
package com.belrazo.mepsdk.action

import com.belrazo.mepsdk.contact2.ContactInfo

interface ItemsCallback {
    fun setItems(items: List<ContactInfo<*>>?)
    fun removeItem(id: Long)
}
