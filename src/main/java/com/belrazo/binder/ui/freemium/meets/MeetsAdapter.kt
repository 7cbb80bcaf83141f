/*
 * Binds meets into RecyclerView rows that show the date, title, time range and at most one action
 * area. Rows come from AsyncListDiffer's current list, while the separate meets list only marks
 * which rows get a restart button. bind resets each recycled row and then picks a past, declined
 * or regular look. updateButtons then shows the first button set whose BinderUtil check passes.
 * Every clickable view shares one listener, and each row or button carries its meet in the view
 * tag, with buttons wrapping it in a BinderTag that has an action number.
 */
package com.belrazo.binder.ui.freemium.meets

import android.content.Context
import android.graphics.Paint
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.resources.ColorIds
import app.resources.ColorRes
import app.resources.LayoutRes
import app.res.ResourceIdsMain
import app.resources.StringRes
import app.resources.ViewIds
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.calendar.BinderViewHolder.BinderTag
import com.belrazo.mepsdk.util2.BinderUtil
import theme.ThemeColors
import java.util.Calendar
import java.util.Comparator

/**
 * The single clickListener serves the row and all three buttons, so handlers must read the view's
 * tag to tell them apart.
 */
class MeetsAdapter(
    private val context: Context,
    private val clickListener: View.OnClickListener?
) :
    RecyclerView.Adapter<MeetsAdapter.MeetViewHolder>() {

    private val diffCallback = DiffCallback()
    /**
     * New lists are handed to differ; getItemCount and onBindViewHolder read only
     * differ.currentList.
     */
    val differ = AsyncListDiffer(this, diffCallback)

    /**
     * A meet here is matched by equals against the bound meet; changes to this list show only once
     * rows are rebound.
     */
    val meets = mutableListOf<UserBinder>()

    /**
     * Items match by equals, and areContentsTheSame always returns false, so every item kept
     * between lists is rebound on each update and picks up changes to meets and to time-dependent
     * state.
     */
    class DiffCallback : DiffUtil.ItemCallback<UserBinder>() {
        override fun areItemsTheSame(
            oldItem: UserBinder,
            newItem: UserBinder
        ): Boolean = oldItem == newItem

        override fun areContentsTheSame(
            oldItem: UserBinder,
            newItem: UserBinder
        ): Boolean = false
    }

    override fun getItemCount(): Int {
        return differ.currentList.size
    }

    override fun onBindViewHolder(holder: MeetViewHolder, position: Int) {
        val meet = differ.currentList[position]
        holder.bind(meet)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MeetViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        val view = LayoutInflater.from(context)
            .inflate(LayoutRes.item_meet, parent, false)
        return MeetViewHolder(view)
    }

    inner class MeetViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Every view is nullable, so a layout that lacks one simply skips its updates.
         */
        private val titleView: TextView? = itemView.findViewById(ViewIds.tv_title)
        private val descriptionView: TextView? = itemView.findViewById(ViewIds.tv_time_range)
        private val primaryButton: Button? = itemView.findViewById(ViewIds.btn_action)
        private val statusView: View? = itemView.findViewById(ViewIds.layout_rsvp)
        private val secondaryButton: Button? = itemView.findViewById(ViewIds.btn_decline)
        private val tertiaryButton: Button? = itemView.findViewById(ViewIds.btn_accept)
        private val monthView: TextView? = itemView.findViewById(ViewIds.tv_month)
        private val dayView: TextView? = itemView.findViewById(ViewIds.tv_day)

        /**
         * Colors are resolved once per holder and reused across binds.
         */
        private val mutedColor = ThemeColors.getThemeColor(itemView, ColorIds.colorTextMuted)
        private val secondaryColor = ThemeColors.getThemeColor(itemView, ColorIds.colorSecondary)
        private val primaryColor = context.resources.getColor(ColorRes.meet_month)

        /**
         * Listeners are set once here, not on each bind; what a click means comes from the tags
         * that bind and updateButtons replace.
         */
        init {
            itemView.setOnClickListener(clickListener)
            primaryButton?.setOnClickListener(clickListener)
            secondaryButton?.setOnClickListener(clickListener)
            tertiaryButton?.setOnClickListener(clickListener)
        }

        fun bind(meet: UserBinder) {
            val isPast = BinderUtil.isEnded(meet)
            Log.d(TAG, "bind: meet=${meet}, isPast=${isPast}")

            // The row's tag is the meet itself, for the shared click listener.
            itemView.tag = meet
            titleView?.text = meet.displayName

            // The scheduled icon needs an active board member, a scheduled start above zero, no
            // recorded start, no participants and a meet that has not ended; any other case clears
            // the icon, so a recycled row drops it.
            if (meet.boardItem.isActiveBoardMember() && meet.getScheduledStartTime() > 0 && meet.meetStartTime <= 0 && !meet.hasParticipants() && !isPast) {
                titleView?.setCompoundDrawablesWithIntrinsicBounds(
                    ResourceIdsMain.ic_meet_scheduled,
                    0,
                    0,
                    0
                )
            } else {
                titleView?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }

            val startTime = BinderUtil.getStartTime(meet)
            val endTime = BinderUtil.getEndTime(meet)
            val startDate =
                DateUtils.formatDateTime(
                    context,
                    startTime,
                    DateUtils.FORMAT_SHOW_TIME or AndroidUtils.getTimeFormatFlag(context)
                )
            val endDate =
                DateUtils.formatDateTime(
                    context,
                    endTime,
                    DateUtils.FORMAT_SHOW_TIME or AndroidUtils.getTimeFormatFlag(context)
                )

            // %td prints the day of month with two digits, so the 5th shows as 05, and %tb prints
            // the default locale's abbreviated month name.
            val startTimeCal = Calendar.getInstance()
            startTimeCal.timeInMillis = startTime
            dayView?.text = String.format("%td", startTimeCal)
            monthView?.text = String.format("%tb", startTimeCal)

            // Reset before a branch is chosen, since a recycled holder may still show the previous
            // meet's button, RSVP area or strike-through.
            primaryButton?.visibility = View.GONE
            statusView?.visibility = View.GONE
            titleView?.also {
                it.paintFlags = it.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            }

            // Meets kept in [meets] are offered a restart instead of the regular buttons
            val callRecord = meets.find {
                it == meet
            }
            // An ended meet without a restart entry gets muted dates and its time range; if it has
            // a recording, the recording icon replaces any icon set above and is tinted.
            if (isPast && callRecord == null) {
                monthView?.setTextColor(mutedColor)
                dayView?.setTextColor(mutedColor)
                descriptionView?.text = context.getString(
                    StringRes.meet_time_range,
                    startDate,
                    endDate
                )
                if (meet.recordResource != null) {
                    titleView?.setCompoundDrawablesWithIntrinsicBounds(
                        ResourceIdsMain.ic_meet_recording,
                        0,
                        0,
                        0
                    )
                    titleView?.also {
                        // Index 0 of compoundDrawables is the left drawable that was just set.
                        it.compoundDrawables?.getOrNull(0)?.also { drawable ->
                            DrawableCompat.setTint(
                                drawable,
                                ThemeColors.getThemeColor(
                                    it,
                                    ColorIds.colorIconTint
                                )
                            )
                        }
                    }
                }
            } else if (meet.rsvpStatus == 20) {
                // This status gives muted dates, a struck-through title and the declined text in
                // place of the time range.
                monthView?.setTextColor(mutedColor)
                dayView?.setTextColor(mutedColor)
                titleView?.also {
                    it.paintFlags = it.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                }
                descriptionView?.text = context.getString(StringRes.declined)
            } else {
                // Any other meet, including an ended one found in meets, gets the month color
                // resource and the theme's secondary color.
                monthView?.setTextColor(primaryColor)
                dayView?.setTextColor(secondaryColor)
                descriptionView?.text = context.getString(
                    StringRes.meet_time_range,
                    startDate,
                    endDate
                )
            }

            // A match in meets switches the buttons to restart whatever the meet's state is.
            updateButtons(meet, callRecord != null)
        }

        /**
         * Branches are tried in order, and only the first match shows anything; if none matches,
         * both the primary button and the RSVP area stay hidden from bind's reset. Each tag pairs
         * the meet with its own action number.
         */
        private fun updateButtons(meet: UserBinder, restart: Boolean) {
            if (restart) {
                primaryButton?.apply {
                    visibility = View.VISIBLE
                    val tag = BinderTag().apply {
                        binder = meet
                        action = 4
                    }
                    this.tag = tag
                    setText(StringRes.restart)
                    Log.d(TAG, "refreshButtons: restart")
                }
            } else if (BinderUtil.canJoinMeet(meet, false, false)) {
                primaryButton?.apply {
                    visibility = View.VISIBLE
                    val tag = BinderTag().apply {
                        binder = meet
                    }
                    this.tag = tag
                    // A match on the live session key chooses rejoin over join.
                    if (LiveMeetManager.isCurrentMeet(meet.meetSessionKey)) {
                        tag.action = 2
                        setText(StringRes.rejoin)
                        Log.d(TAG, "refreshButtons: rejoin")
                    } else {
                        tag.action = 1
                        setText(StringRes.join)
                        Log.d(TAG, "refreshButtons: join")
                    }
                }
            } else if (BinderUtil.isJoinable(meet)) {
                primaryButton?.apply {
                    visibility = View.VISIBLE
                    setText(StringRes.start)
                    val tag = BinderTag().apply {
                        action = 0
                        binder = meet
                    }
                    this.tag = tag
                    Log.d(TAG, "refreshButtons: start")
                }
            } else if (BinderUtil.isMeetStartable(meet)) {
                // Accept and decline sit inside the RSVP area, and the primary button stays hidden
                // in this case.
                statusView?.apply {
                    visibility = View.VISIBLE

                    val acceptTag = BinderTag().apply {
                        action = 3
                        binder = meet
                    }
                    tertiaryButton?.tag = acceptTag

                    val declineTag = BinderTag().apply {
                        action = 5
                        binder = meet
                    }
                    secondaryButton?.tag = declineTag

                    Log.d(TAG, "refreshButtons: accept / decline")
                }
            }
        }
    }

    companion object {
        private const val TAG = "MeetsAdapter"

        /**
         * Always hands out the ascending order, smallest BinderUtil sort key first.
         */
        val comparator: Comparator<UserBinder>
            get() = ascendingComparator

        private val ascendingComparator: Comparator<UserBinder> =
            Comparator { a: UserBinder, b: UserBinder ->
                compareByStartTime(
                    a,
                    b
                )
            }
        private val descendingComparator: Comparator<UserBinder> =
            Comparator { a: UserBinder, b: UserBinder ->
                compareByStartTimeDescending(
                    a,
                    b
                )
            }

        private fun compareByStartTime(a: UserBinder, b: UserBinder): Int {
            return BinderUtil.getSortKey(a).compareTo(BinderUtil.getSortKey(b))
        }

        /**
         * Negates the ascending result, so the largest sort key comes first.
         */
        private fun compareByStartTimeDescending(a: UserBinder, b: UserBinder): Int {
            return -BinderUtil.getSortKey(a).compareTo(BinderUtil.getSortKey(b))
        }
    }
}
