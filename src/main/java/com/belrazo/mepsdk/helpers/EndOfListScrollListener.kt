/*
 * Calls onLoadMore once when a downward scroll comes to rest with the last item of a
 * LinearLayoutManager list visible. onScrolled records the direction of the latest scroll, and the
 * idle-state handler checks that flag and then clears it.
 */
package com.belrazo.mepsdk.helpers

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class EndOfListScrollListener : RecyclerView.OnScrollListener() {
    private var scrollingDown = false

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)

        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            recyclerView.layoutManager.let {
                if (it is LinearLayoutManager) {
                    val visibleItemCount = it.findLastVisibleItemPosition()
                    // This is the last adapter position, so a list of 20 items triggers when
                    // position 19 is the last visible one.
                    val totalItemCount = it.itemCount - 1

                    // check if last item is displayed
                    if (scrollingDown && visibleItemCount == totalItemCount) {
                        onLoadMore()
                        // Cleared so that a later idle state without a new downward scroll does
                        // not load again.
                        scrollingDown = false
                    }
                }
            }
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        scrollingDown = dy > 0
    }

    abstract fun onLoadMore()
}
