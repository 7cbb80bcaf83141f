/*
 * Feeds a RecyclerView with chat rows and keeps which rows are selected in the selectedIds
 * LiveData. Each bound row shows a cover, the title (highlighted while a keyword is set), a
 * timeout icon when one applies, a relative last-active subtitle and a checkbox. updateWrappers
 * replaces or extends the rows and, when no keyword is set, drops selected ids whose chats are
 * gone. Row clicks toggle an id in the same shared set and assign it back so observers are
 * notified. editMode is read only while binding, so a change shows only on rows bound afterwards.
 */
package com.belrazo.mepsdk.timeline

import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import app.timeline.UnarchivedChatViewHolder
import app.ui2.HighlightBuilder
import app.resources.AttrRes
import app.resources.DrawableRes
import app.resources.LayoutRes
import app.resources.StringRes
import com.belrazo.mepsdk.helpers.MepUiUtil
import com.belrazo.mepsdk.widget.CoverViews
import theme.ThemeColors
import util.ListenerSet

internal class ChatListAdapter(private val context: Context) :
    RecyclerView.Adapter<UnarchivedChatViewHolder>() {

    companion object {
        /**
         * Milliseconds per minute, hour, day and week, used as the thresholds in formatLastActive.
         */
        private const val MINUTE_MILLIS = 60_000L
        private const val HOUR_MILLIS = 3_600_000L
        private const val DAY_MILLIS = 86_400_000L
        private const val WEEK_MILLIS = 604_800_000L
    }

    /**
     * When true, rows get no click listener and their checkbox is disabled.
     */
    var editMode = false

    private var chatWrappers = ArrayList<ChatWrapper>()
    private var searchKeyword = ""

    /**
     * Starts as an empty set, and the !! reads below rely on it never being set to null; the same
     * set instance is changed in place and then assigned again to notify observers.
     */
    val selectedIds = MutableLiveData<ListenerSet<String>>(ListenerSet())
    val hasKeyword: Boolean
        get() = !searchKeyword.isEmpty()

    /**
     * Transparent background (0) with the theme's highlightColor attribute as the text color,
     * falling back to 0 when the attribute is missing.
     */
    private val highlighter = HighlightBuilder().apply {
        setBackgroundColor(0).setForegroundColor(ThemeColors.getColor(context, AttrRes.highlightColor, 0))
    }

    /**
     * Picks the largest unit below its next threshold and rounds down: 30 s gives 1 minute,
     * 150,000 ms gives 2 minutes, 5 days gives 5 days, 20 days gives 2 weeks, and 28 days or more
     * gives a numeric date with the year; a timestamp in the future gives a negative difference
     * and so also shows 1 minute.
     */
    private fun formatLastActive(wrapper: ChatWrapper): String {
        val diff = System.currentTimeMillis() - wrapper.timestamp
        if (diff < MINUTE_MILLIS) {
            return context.getString(StringRes.lastActiveMinutes, 1)
        }
        if (diff < HOUR_MILLIS) {
            return context.getString(StringRes.lastActiveMinutes, Math.floorDiv(diff, MINUTE_MILLIS))
        }
        if (diff < DAY_MILLIS) {
            return context.getString(StringRes.lastActiveHours, Math.floorDiv(diff, HOUR_MILLIS))
        }
        if (diff < WEEK_MILLIS) {
            return context.getString(StringRes.lastActiveDays, Math.floorDiv(diff, DAY_MILLIS))
        }
        if (diff < 4 * WEEK_MILLIS) {
            return context.getString(StringRes.lastActiveWeeks, Math.floorDiv(diff, WEEK_MILLIS))
        }
        return context.getString(StringRes.lastActiveDate, DateUtils.formatDateTime(context, wrapper.timestamp,
            DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_DATE or
                    DateUtils.FORMAT_NUMERIC_DATE))
    }

    override fun getItemCount(): Int {
        return chatWrappers.size
    }

    /**
     * update the data set if needed
     *
     * @param clear true to reset the data with given list
     */
    fun updateWrappers(wrappers: List<ChatWrapper>, keyword: String = "", clear: Boolean = true) {
        // With clear false the new wrappers are appended after the old ones and duplicates are not
        // checked.
        if (clear) {
            chatWrappers.clear()
        }
        chatWrappers.addAll(wrappers)
        searchKeyword = keyword
        // While a keyword is set, selected ids are kept even if their chats are not in the list.
        if (!hasKeyword) {
            // remove out of date selected ids if nothing is searched
            val ids = selectedIds.value!!
            val newIds = ids.iterator()
            while (newIds.hasNext()) {
                val id = newIds.next()
                // Ids are checked against the whole list, so with clear false, ids of earlier
                // rows still shown are kept.
                if (chatWrappers.none { it.userBinder().id == id }) {
                    newIds.remove()
                }
            }
            // Assigning the same set again is what notifies observers of the removals.
            selectedIds.value = ids
        }
    }

    override fun onBindViewHolder(holder: UnarchivedChatViewHolder, position: Int) {
        val wrapper = chatWrappers[position]
        // Both covers get their visibility set on every bind because holders are recycled between
        // flow and non-flow rows.
        if (wrapper.isFlow) {
            holder.cover.isVisible = false
            holder.flowCover.isVisible = true
            CoverViews.showBinderInitials(holder.flowCover, wrapper.userBinder())
        } else {
            holder.cover.isVisible = true
            holder.flowCover.isVisible = false
            CoverViews.showBinderDefault(holder.cover, wrapper.userBinder())
        }
        if (hasKeyword) {
            highlighter.highlight(wrapper.displayTitle, searchKeyword).into(holder.titleView)
        } else {
            holder.titleView.text = wrapper.displayTitle
        }
        val timeoutDrawable = if (MepUiUtil.isTimeoutAppliedToBinder(wrapper.userBinder())) {
            ContextCompat.getDrawable(context, DrawableRes.timeoutIcon)
        } else {
            null
        }
        // Passing null clears any timeout icon left on a recycled holder.
        holder.titleView.setCompoundDrawablesWithIntrinsicBounds(timeoutDrawable, null, null, null)
        holder.subtitleView.text = formatLastActive(wrapper)
        holder.checkBox.isChecked = selectedIds.value!!.contains(wrapper.userBinder().id)
        holder.checkBox.isEnabled = !editMode
        // Hides the divider only under the last row: with 5 items, position 4 has none.
        holder.divider.isVisible = position != itemCount - 1
        if (editMode) {
            holder.itemView.setOnClickListener(null)
        } else {
            // The new state is the inverse of the checkbox's current state, and the id comes from
            // the wrapper captured at bind time.
            holder.itemView.setOnClickListener {
                val checkBox = holder.checkBox
                val checked = !checkBox.isChecked
                val newIds = selectedIds.value!!
                if (checked) {
                    newIds.add(wrapper.userBinder().id)
                } else {
                    newIds.remove(wrapper.userBinder().id)
                }
                selectedIds.value = newIds
                checkBox.isChecked = checked
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UnarchivedChatViewHolder {
        // Inflated against the parent for layout params but not attached, as RecyclerView attaches
        // it itself.
        val view = LayoutInflater.from(context).inflate(LayoutRes.conversation, parent, false)
        return UnarchivedChatViewHolder(view)
    }
}
