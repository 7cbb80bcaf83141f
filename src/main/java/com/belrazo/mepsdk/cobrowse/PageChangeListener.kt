/*
 * Listener told the total page count and the current page number.
 */
package com.belrazo.mepsdk.cobrowse

interface PageChangeListener {
    fun onPageChanged(pageCnt: Int, pageNo: Int)
}
