/*
 * Header row holder that inflates the header layout. Its bind shows or hides the title, subtitle
 * and action views according to which arguments are supplied.
 */
package com.belrazo.mepsdk.members

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import app.resources.LayoutRes
import app.resources.ViewIds
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.mepsdk.util2.BinderUtil

class HeaderViewHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(
            parent.context
        ).inflate(
            LayoutRes.header_item,
            parent, false
        )
    ) {

    private val titleView: TextView = itemView.findViewById(ViewIds.tv_title)
    private val subtitleView: TextView = itemView.findViewById(ViewIds.tv_subtitle)

    /**
     * Left public, so code outside the holder can reach the action view.
     */
    val actionView: TextView = itemView.findViewById(ViewIds.tv_action)

    /**
     * Every parameter defaults to null, so callers pass only the parts they need. A null part
     * hides its view with GONE, which also frees its space.
     */
    fun bind(title: String? = null, @StringRes text: Int? = null, actionText: String? = null, action: View.OnClickListener? = null, binder: BinderEntity? = null) {
        if (title == null) {
            titleView.visibility = View.GONE
        } else {
            titleView.visibility = View.VISIBLE
            titleView.text = title
        }
        if (text == null) {
            subtitleView.visibility = View.GONE
        } else {
            subtitleView.visibility = View.VISIBLE
            subtitleView.setText(text)
        }
        // Because && binds tighter, this reads as actionText == null || (binder != null &&
        // needsReview(binder)). With text and no binder the action shows, and with a binder under
        // review it hides.
        if (actionText == null || binder != null && BinderUtil.needsReview(binder)) {
            actionView.visibility = View.GONE
        } else {
            actionView.visibility = View.VISIBLE
            actionView.text = actionText
            actionView.setOnClickListener(action)
        }
    }

}
