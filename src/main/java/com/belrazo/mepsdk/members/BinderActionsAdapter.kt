/*
 * Adapter for a fixed three-row list of binder actions: a header with a share button, one row
 * telling whether the binder is shared, and a footer. The flags set through updateState choose the
 * action row's icon and texts, and decide whether tapping it edits. The list drops to zero rows
 * when it is disabled or when BinderUtil.needsReview reports the binder. View types 100, 200 and
 * 900 tie getItemViewType to onCreateViewHolder.
 */
package com.belrazo.mepsdk.members

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.res.ResourceIdsMain
import app.resources.StringRes
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.mepsdk.util2.BinderUtil

internal class BinderActionsAdapter(
    private val context: Context,
    private val binderObject: BinderEntity,
    private val onShareClickListener: View.OnClickListener,
    private val onEditClickListener: View.OnClickListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var isShared = false
    private var isEditable = false
    private var enabled = true

    /**
     * Three rows or none at all. For example, enabled but needing review still yields 0.
     */
    override fun getItemCount(): Int = if (enabled && !BinderUtil.needsReview(binderObject)) 3 else 0

    /**
     * Position 0 is the header and position 2 is the footer. Position 1 falls through to the
     * action row type 200.
     */
    override fun getItemViewType(pos: Int): Int = when (pos) {
        0 -> 100
        2 -> 900
        else -> 200
    }

    /**
     * Returns true only when at least one of the three flags differs from the stored value, and
     * leaves any refresh to the caller.
     */
    fun updateState(enabled: Boolean, isShared: Boolean, isEditable: Boolean): Boolean {
        if (this.enabled == enabled && this.isShared == isShared && this.isEditable == isEditable) return false

        this.enabled = enabled
        this.isShared = isShared
        this.isEditable = isEditable

        return true
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, pos: Int) {

        when (holder) {
            is HeaderViewHolder -> {
                val title = context.getString(StringRes.binder_actions_title)
                val actionText = context.getString(StringRes.share)

                holder.bind(title = title, actionText = actionText, action = onShareClickListener)
            }

            is ActionViewHolder -> {
                // Without edit rights the row gets a null listener, which ActionViewHolder turns
                // into a non-clickable row.
                val listener = if (isEditable) onEditClickListener else null

                if (isShared) {
                    holder.bind(ResourceIdsMain.ic_shared, StringRes.shared_title, StringRes.shared_subtitle, listener)
                } else {
                    holder.bind(ResourceIdsMain.ic_not_shared, StringRes.not_shared_title, StringRes.not_shared_subtitle, listener)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        100 -> HeaderViewHolder(parent)
        900 -> FooterViewHolder(parent)
        else -> ActionViewHolder(parent)
    }
}
