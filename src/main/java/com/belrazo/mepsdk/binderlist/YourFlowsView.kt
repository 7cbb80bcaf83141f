package com.belrazo.mepsdk.binderlist

import app.ui.BaseView
import com.belrazo.binder.model.entity.UserBinder

/**
 * View used to manage flows
 *
 */
interface YourFlowsView : BaseView {
    /**
     * Show flow list
     *
     */
    fun showFlows(list: Collection<UserBinder>)
    /**
     * Show flow list and the members
     *
     */
    fun showFlowsAndMembers(flows: List<UserBinder>?, members: List<UserBinder>)
    /**
     * schedule filter
     *
     */
    fun scheduleFilter()
}
