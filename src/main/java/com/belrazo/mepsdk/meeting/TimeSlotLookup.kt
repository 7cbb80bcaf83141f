/*
 * Finds the child view under a touch for the selection library and returns that SlotViewHolder's
 * item details. When no child is under the point, the result is null.
 */
package com.belrazo.mepsdk.meeting

import android.view.MotionEvent
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView

class TimeSlotLookup(
    private val recyclerView: RecyclerView
) : ItemDetailsLookup<String>() {

    override fun getItemDetails(event: MotionEvent): ItemDetails<String>? = recyclerView.findChildViewUnder(event.x,event.y)
        ?.let { view ->
        val viewHolder = recyclerView.getChildViewHolder(view)
        (viewHolder as SlotAdapter.SlotViewHolder).getItemKey()
    }
}
