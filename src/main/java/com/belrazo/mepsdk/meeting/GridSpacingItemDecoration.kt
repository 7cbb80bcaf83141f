/*
 * Spaces a RecyclerView grid evenly by giving each item offsets based on its column and row.
 */
package com.belrazo.mepsdk.meeting

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class GridSpacingItemDecoration(
    private val spanCount: Int,
    private val spacing: Int,
    private val includeEdge: Boolean
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view) // item position
        val column = position % spanCount // item column
        if (includeEdge) {
            // For example, with includeEdge, spanCount 3 and spacing 30, the columns get
            // left/right offsets of 30/10, 20/20 and 10/30. Every inner gap is then 10+20=30 and
            // each outer edge is 30.
            outRect.left = spacing - column * spacing / spanCount
            outRect.right = (column + 1) * spacing / spanCount
            if (position < spanCount) { // top edge
                outRect.top = spacing
            }
            outRect.bottom = spacing // item bottom
        } else {
            outRect.left = column * spacing / spanCount
            outRect.right = spacing - (column + 1) * spacing / spanCount
            // Without edges, rows after the first get a top gap and no item gets a bottom offset.
            if (position >= spanCount) {
                outRect.top = spacing // item top
            }
        }
    }
}
