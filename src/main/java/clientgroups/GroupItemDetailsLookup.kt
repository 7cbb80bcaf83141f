/*
 * Maps a touch to the selection details of the group row under it, so the selection library knows
 * which team key was pressed; touches on empty space give null.
 */
package clientgroups

import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.selection.ItemDetailsLookup

/**
 * Gives information about the Adapter item that corresponds to the MotionEvent.
 */
class GroupItemDetailsLookup(private val recyclerView: RecyclerView) :
    ItemDetailsLookup<String>() {

    override fun getItemDetails(e: MotionEvent): ItemDetailsLookup.ItemDetails<String>? {
        val view = recyclerView.findChildViewUnder(e.x, e.y)
        return if (view != null) {
            // The cast assumes every child view is a group row.
            val viewHolder = recyclerView.getChildViewHolder(view) as GroupsAdapter.GroupViewHolder
            return viewHolder.createSelectionDetails()
        } else {
            null
        }
    }
}
