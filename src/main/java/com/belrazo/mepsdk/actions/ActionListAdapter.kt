/*
 * Shows a mixed list of ActionEntity rows in a RecyclerView, covering section headers, a bottom
 * row, a guide banner, an empty-state row, load-more rows, and action rows for tasks, binder
 * transactions and signature files. getItemViewType maps each row's type string to an int,
 * onCreateViewHolder inflates one layout per int, and onBindViewHolder fills the shared holder
 * according to the type string. Callers fill the public actions list and must call a notify method
 * themselves. User taps go out through the optional listener.
 */
package com.belrazo.mepsdk.actions

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ApplicationDelegate
import app.resources.DimenRes
import app.resources.LayoutRes
import app.res.ResourceIdsMain
import app.resources.StringRes
import app.resources.ViewIds
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.Task
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.ui.branding.widget.WorkFlowIndicator
import com.belrazo.mepsdk.actionfilter.ActionEntity
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.util2.BinderActionUtil
import com.belrazo.mepsdk.util2.DateFormatter
import com.belrazo.mepsdk.util2.PreferenceUtil
import com.belrazo.mepsdk.widget.CoverViews
import com.belrazo.mepsdk.widget.MXCoverView
import feed.text.FeedIconStyle
import feed.text.FeedItemFactoryImpl

/**
 * The context is nullable, but binding an action row dereferences it with !!, so it must be set
 * while Task or SignatureFile rows are bound.
 */
class ActionListAdapter(private var context: Context?, private val compact: Boolean = false) : RecyclerView.Adapter<ActionListAdapter.ActionViewHolder>() {
    /**
     * When no listener is set, every click handler below does nothing.
     */
    var listener: ActionListener? = null
    /**
     * The list is owned and mutated by callers; the only mutation made here is the guide row's
     * dismissal, which removes index 0.
     */
    val actions: MutableList<ActionEntity> = ArrayList()

    /**
     * One holder class serves all seven layouts: findViewById returns null for ids a layout lacks,
     * so every field is nullable and binding code uses safe calls.
     */
    class ActionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleView: TextView? = itemView.findViewById<TextView>(ViewIds.gG)
        val headerView: TextView? = itemView.findViewById<TextView>(ViewIds.mB)
        val subtitleView: TextView? = itemView.findViewById<TextView>(ViewIds.OF)
        val iconView: ImageView? = itemView.findViewById<ImageView>(ViewIds.Oh)
        val assigneeView: TextView? = itemView.findViewById<TextView>(ViewIds.qG)
        val valueView: TextView? = itemView.findViewById<TextView>(ViewIds.hH)
        val timeView: TextView? = itemView.findViewById<TextView>(ViewIds.i9)
        val overdueView: TextView? = itemView.findViewById<TextView>(ViewIds.TB)
        val divider: View? = itemView.findViewById<View>(ViewIds.pI)
        val itemClickArea: View? = itemView.findViewById<View>(ViewIds.h0)
        val coverView: MXCoverView? = itemView.findViewById<MXCoverView>(ViewIds.b0)
        val statusIcon: ImageView? = itemView.findViewById<ImageView>(ViewIds.If)
        val progressLabel: TextView? = itemView.findViewById<TextView>(ViewIds.Iv)
        val workflowIndicator: WorkFlowIndicator? = itemView.findViewById<WorkFlowIndicator>(ViewIds.ZG)
        val loadMoreView: TextView? = itemView.findViewById<TextView>(ViewIds.yB)
        val progressIndicator: CircularProgressIndicator? = itemView.findViewById<CircularProgressIndicator>(ViewIds.yl)
    }

    /**
     * Receives row taps, load-more requests carrying the row's checked flag, and taps on the
     * bottom row.
     */
    interface ActionListener {
        fun onActionClicked(action: ActionEntity)
        fun onActionChecked(loadMore: Boolean)
        fun onBottomClicked()
    }

    override fun getItemCount(): Int {
        return actions.size
    }

    /**
     * Any type string not listed, including ordinary action rows, gets view type 2, which is the
     * only type that receives full action binding.
     */
    override fun getItemViewType(position: Int): Int {
        when (actions[position].type) {
            "header" -> return 1
            "bottom" -> return 3
            "guide" -> return 5
            "empty" -> return 4
            "load_more" -> return 6
            "data_load_more" -> return 7
        }
        return 2
    }

    /**
     * Each value getItemViewType can return (1 to 7) has a branch here, so view is non-null before
     * the !!.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActionViewHolder {
        var view: View? = null
        when (viewType) {
            1 -> view = LayoutInflater.from(parent.context).inflate(LayoutRes.Y3, parent, false)
            3 -> view = LayoutInflater.from(parent.context).inflate(LayoutRes.U3, parent, false)
            2 -> view = LayoutInflater.from(parent.context).inflate(LayoutRes.V3, parent, false)
            5 -> view = LayoutInflater.from(parent.context).inflate(LayoutRes.P6, parent, false)
            4 -> view = LayoutInflater.from(parent.context).inflate(LayoutRes.X3, parent, false)
            6 -> view = LayoutInflater.from(parent.context).inflate(LayoutRes.C8, parent, false)
            7 -> view = LayoutInflater.from(parent.context).inflate(LayoutRes.W3, parent, false)
        }
        return ActionViewHolder(view!!)
    }

    /**
     * Special rows return early after their own setup; all remaining rows fall through to the
     * action binding that follows the when.
     */
    override fun onBindViewHolder(holder: ActionViewHolder, position: Int) {
        val action = actions[position]
        // This BinderEntity is built from the row entity's objectId only to decide whether the
        // workflow indicator shows.
        val binder: BinderEntity = BinderEntity(action.entity?.objectId)
        bindFlagVisibility(binder, holder)
        when (action.type) {
            "header" -> {
                holder.titleView?.text = action.title
                // A subtitle of "4" is displayed as " (4)" next to the header title.
                holder.headerView?.text = String.format(" (%1\$s)", action.subtitle)
                return
            }
            "bottom" -> {
                holder.itemClickArea?.setOnClickListener { listener?.onBottomClicked() }
                return
            }
            "empty" -> {
                holder.titleView?.text = action.title
                return
            }
            "guide" -> {
                // Dismissing the guide stores false under the preference key and removes position
                // 0, so the guide row is expected to be first in the list.
                holder.statusIcon?.setOnClickListener {
                    PreferenceUtil.putPreference(holder.statusIcon?.context, "show_action_overview_guide_message", false)
                    actions.removeAt(0)
                    notifyDataSetChanged()
                }
                return
            }
            "data_load_more" -> {
                // Because holders are recycled, the label is made visible and the spinner hidden
                // on every bind. A tap swaps them and asks the listener for more data, passing
                // checked or false when it is null.
                holder.loadMoreView?.let {
                    it.visibility = View.VISIBLE
                    holder.progressIndicator?.visibility = View.GONE
                    it.setOnClickListener { view ->
                        holder.progressIndicator?.visibility = View.VISIBLE
                        view.visibility = View.GONE
                        val checked = action.checked ?: false
                        listener?.onActionChecked(checked)
                    }
                }
                return
            }
        }// any other type is an actual action
        // The whole row opens the action; itemClickArea gets the same handler further down.
        holder.itemView.setOnClickListener { listener?.onActionClicked(action) }

        // ents gathers the people shown in the cover grid. A date left at 0 means it is unset,
        // which the label helpers below treat as hidden.
        val ents: MutableList<EntityBase> = ArrayList()
        var date = 0L
        var acceptedDate = 0L
        var resolvedDate = 0L
        var actor: User2? = null
        var title: String = ""
        var assignee: String = ""
        var entity = action.entity
        // Any entity that is not one of these three types leaves the title and assignee empty, all
        // dates at 0 and the icon untouched.
        when (entity) {
            is Task -> {
                title = entity.name
                assignee = context!!.getString(StringRes.or)
                date = entity.createdTime
                actor = entity.creator
                // A completed task shows its update time as the resolved date; an open task
                // instead passes its due date to the countdown or overdue label.
                if (entity.isCompleted) {
                    // get resolved time
                    resolvedDate = entity.updatedTime
                } else {
                    acceptedDate = entity.dueDate
                }
                entity.assignee?.let {
                    ents.add(it)
                }
                holder.iconView?.setImageResource(ResourceIdsMain.a1)
            }
            is BinderTransaction -> {
                title = entity.title
                assignee = BinderActionUtil.getTransactionLabel(entity)
                if (FeedItemFactoryImpl.isIntegration(entity)) {
                    FeedItemFactoryImpl.loadIcon(context!!, entity, holder.iconView!!, FeedIconStyle.ACTION_ICON)
                } else {
                    holder.iconView?.setImageResource(BinderActionUtil.getTransactionTitleRes(entity))
                }
                date = entity.createdTime
                actor = entity.creator
                // A started transaction counts as resolved at its update time; otherwise its
                // expiration date drives the time label. Every step's assignee is added to the
                // grid.
                if (entity.isStarted) {
                    // get resolved time
                    resolvedDate = entity.updatedTime
                } else {
                    acceptedDate = entity.expirationDate
                }
                entity.steps.forEach {
                    it.assignee?.let { assignee ->
                        ents.add(assignee)
                    }
                }
            }
            is SignatureFile -> {
                title = entity.name
                assignee = context!!.getString(StringRes.k8)
                date = entity.createdTime
                actor = entity.creator
                // Pending and completed signature files both take the resolved branch; only the
                // remaining states show the due date.
                if (entity.isPending || entity.isCompleted) {
                    // get resolved time
                    resolvedDate = entity.updatedTime
                } else {
                    acceptedDate = entity.dueDate
                }

                entity.fetchSignees().forEach {
                    it.actor?.let { actor ->
                        ents.add(actor)
                    }
                }
                holder.iconView?.setImageResource(ResourceIdsMain.U0)
            }
        }
        // The grid is hidden when nobody was collected, for example when a task has no assignee.
        if (ents.isEmpty()) {
            holder.coverView?.visibility = View.GONE
        } else {
            holder.coverView?.visibility = View.VISIBLE
            CoverViews.showMemberGrid(holder.coverView!!, ents)
        }

        holder.titleView?.text = title
        holder.assigneeView?.text = assignee
        val creator = actor
        // The result reads as "<relative creation date> • <creator name>", with ActorNames
        // supplying a fallback when creator is null.
        holder.subtitleView?.text = String.format("%1\$s \u2022 %2\$s", DateFormatter.formatRelativeShort(date), ActorNames.getFallbackName(creator))
        bindTimeLabel(acceptedDate, holder)
        bindDueLabel(action, resolvedDate, holder)

        // A divider closes a group: it shows when the next row is not an action row. For example,
        // with five rows, row 2 followed by a header at row 3 shows it, while the last row never
        // does.
        if (position < itemCount - 1 && getItemViewType(position + 1) != 2) {
            holder.divider?.visibility = View.VISIBLE
        } else {
            holder.divider?.visibility = View.GONE
        }
        // show the assignee label only when the row is wide enough for it
        holder.progressLabel?.post {
            // Posting defers the check until layout has run, so measuredWidth is real. Tagging the
            // assignee view with the action skips repeated checks for the same action on the same
            // holder.
            val lengthOfTitle = holder.progressLabel?.measuredWidth
            val leastLengthNeeded = (context?.resources?.getDimension(DimenRes.I))?.toInt()
            if (action == holder.assigneeView?.tag) {
                return@post
            }
            holder.assigneeView?.tag = action
            // When the label is no wider than the minimum dimension, the assignee is hidden. It is
            // shown again only if it is currently hidden and the space left still exceeds the
            // minimum.
            if (lengthOfTitle!! <= leastLengthNeeded!!) {
                holder.assigneeView?.visibility = View.GONE
            } else if (holder.assigneeView?.visibility == View.GONE) {
                val lengthOfAssignee: Int = holder.assigneeView?.paint?.measureText(assignee)?.toInt()!!
                // Example: width 400, assignee text 120 and a Q dimension of 8 give 400 - (120 +
                // 16) = 264, which is visible when the minimum is 200.
                if ((lengthOfTitle - (lengthOfAssignee + ApplicationDelegate.getDimensionPixelSize2(DimenRes.Q) * 2)) > (leastLengthNeeded)) {
                    holder.assigneeView?.visibility = View.VISIBLE
                }
            }
        }
        // Taps on the click area raise the same callback as taps on the whole row.
        holder.itemClickArea?.setOnClickListener {
            listener?.onActionClicked(action)
        }
    }

    /**
     * A future time shows a countdown: a dedicated string for tomorrow, otherwise a formatted date
     * inside a template string. A time of 0 hides both views, and any other past time shows the
     * overdue view, with a separate string when it falls today.
     */
    private fun bindTimeLabel(time: Long, holder: ActionViewHolder) {
        val now = System.currentTimeMillis()
        if (time > now) {
            holder.overdueView?.visibility = View.GONE
            holder.timeView?.visibility = View.VISIBLE

            if (DateFormatter.isTomorrow(time)) {
                holder.timeView?.text = context?.resources?.getString(StringRes.b8)
            } else {
                holder.timeView?.text = context?.resources?.getString(
                    StringRes.e8,
                    DateFormatter.formatRelativeFull(time, false, true, false, true)
                )
            }
        } else if (time == 0L || time > System.currentTimeMillis()) {
            holder.overdueView?.visibility = View.GONE
            holder.timeView?.visibility = View.GONE
        } else {
            if (DateFormatter.isToday(time)) {
                holder.overdueView?.text = context?.resources?.getString(StringRes.a8)
            } else {
                holder.overdueView?.text = context?.resources?.getString(StringRes.Ij)
            }
            holder.overdueView?.visibility = View.VISIBLE
            holder.timeView?.visibility = View.GONE
        }
    }

    /**
     * The workflow indicator is visible only when the binder built from the row's objectId reports
     * isTypeUser.
     */
    private fun bindFlagVisibility(binder: BinderEntity, holder: ActionViewHolder) {
        if (binder.isTypeUser) {
            holder.workflowIndicator?.visibility = View.VISIBLE
        } else {
            holder.workflowIndicator?.visibility = View.GONE
        }
    }

    /**
     * The value view shows when the row is checked or has a resolved time. Only a positive time
     * sets the formatted date and the leading icon; a checked row with no time just clears the
     * icon.
     */
    private fun bindDueLabel(action: ActionEntity, time: Long, holder: ActionViewHolder) {
        if (action.checked == true || time > 0) {
            if (time > 0) {
                holder.valueView?.text = DateFormatter.formatYearAware(time)
                val drawable: Int = ResourceIdsMain.c1
                holder.valueView?.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0)
            } else {
                holder.valueView?.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
            }
            holder.valueView?.visibility = View.VISIBLE
        } else {
            holder.valueView?.visibility = View.GONE
        }
    }

}
