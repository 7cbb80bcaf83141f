package com.belrazo.mepsdk.timeline

import app.timeline.SearchState

internal interface TimelineView {
    /**
     * The grouped presenters call this with forceReset left false.
     */
    fun onModeDataUpdated(state: SearchState, forceReset: Boolean = false)
}
