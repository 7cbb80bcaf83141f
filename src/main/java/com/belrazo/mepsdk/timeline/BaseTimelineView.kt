/*
 * Callback through which presenters push a newly built search state to the timeline view.
 */
package com.belrazo.mepsdk.timeline

import app.timeline.SearchState

interface BaseTimelineView {
    fun onModeDataUpdated(state: SearchState, forceReset: Boolean = false)
}
