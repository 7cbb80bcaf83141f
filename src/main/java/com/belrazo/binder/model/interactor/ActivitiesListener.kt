package com.belrazo.binder.model.interactor

import com.belrazo.binder.model.entity.BinderFeed

/**
 * Listener for the activities related operations.
 */
public interface ActivitiesListener {
    /**
     * <p>
     * Called when activities were updated.
     *
     * @param feeds the updated [BinderFeed] objects
     */
    fun onActivitiesUpdated(feeds: List<BinderFeed>?)

    /**
     * <p>
     * Called when activities were deleted.
     *
     * @param feeds the deleted [BinderFeed] objects
     */
    fun onActivitiesDeleted(feeds: List<BinderFeed>?)

    /**
     * <p>
     * Called when activities were added.
     *
     * @param feeds the added [BinderFeed] objects
     */
    fun onActivitiesAdded(feeds: List<BinderFeed>?)
}
