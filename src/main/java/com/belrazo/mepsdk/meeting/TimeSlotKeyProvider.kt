/*
 * Maps selection keys to positions through the adapter differ's current list of slot strings; an
 * unknown key gives -1.
 */
package com.belrazo.mepsdk.meeting

import androidx.recyclerview.selection.ItemKeyProvider

class TimeSlotKeyProvider(
    private val adapter: SlotAdapter
) : ItemKeyProvider<String>(SCOPE_CACHED) {

    override fun getKey(position: Int): String? = adapter.differ.currentList[position]

    override fun getPosition(key: String): Int = adapter.differ.currentList.indexOfFirst { it == key }
}
