/*
 * Receives notice of co-browse tabs being added or removed.
 */
package com.belrazo.mepsdk.cobrowse

import com.belrazo.mxcb.TabItem

interface CoBrowseTabListener {
    fun onTabAdded(tabItem: TabItem)
    fun onTabRemoved(tabItem: TabItem)
}
