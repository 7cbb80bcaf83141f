package com.belrazo.mepsdk.profile.meetrequest

import android.view.View
import kotlin.jvm.internal.z_2

/**
 * Carries everything the shared day-toggle handler needs, so each day cell gets its own listener
 * keyed by index.
 */
class ItemClickListener(
    val owner: z_2,
    val host: WeekScheduleFragment,
    val callback: WeekScheduleFragment.DayViewHolder,
    val action: WeekScheduleFragment.WeekAdapter,
    val index: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        WeekScheduleFragment.WeekAdapter.handleDayToggle(owner, host, callback, action, index, view)
    }
}
