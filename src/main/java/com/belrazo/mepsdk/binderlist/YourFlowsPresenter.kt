package com.belrazo.mepsdk.binderlist

import app.ui.Presenter

/**
 * Presenter used to manage flows
 *
 */
interface YourFlowsPresenter : Presenter<YourFlowsView, Void> {
    /**
     * Set the archived mode.
     *
     * @param isArchived The value indicates if it is archived model.
     */
    fun setArchivedMode(isArchived: Boolean)

    /**
     * Filter the flows based by key word.
     *
     * @param query The key word for search.
     * @param isLoadMore The sign indicate it is loading more data
     */
    fun filterFlows(query: String, isLoadMore: Boolean)

    /**
     * When query key word is changed
     *
     * @param query The query key
     */
	fun onQueryChanged(query: String)
}
