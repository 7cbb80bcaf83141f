/*
 * Row holder that inflates the action item layout and looks up its icon, title and subtitle views
 * once. bind fills those views from resource ids and sets a click listener on the whole row when
 * one is given.
 */
package com.belrazo.mepsdk.members

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import app.resources.LayoutRes
import app.resources.ViewIds

class ActionViewHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(
            parent.context
        ).inflate(
            LayoutRes.action_item,
            parent, false
        )
    ) {

    private val iconView: ImageView = itemView.findViewById(ViewIds.iv_icon)
    private val titleView: TextView = itemView.findViewById(ViewIds.tv_title)
    private val subtitleView: TextView = itemView.findViewById(ViewIds.tv_subtitle)

    /**
     * The icon is a drawable id and both texts are string ids, which the views resolve themselves.
     * A null listener marks the row as not clickable instead of setting a handler.
     */
    fun bind(@DrawableRes icon: Int, @StringRes title: Int, @StringRes text: Int, listener: View.OnClickListener?) {
        iconView.setImageResource(icon)
        titleView.setText(title)
        subtitleView.setText(text)

        if (listener != null) {
            itemView.setOnClickListener(listener)
        } else {
            itemView.isClickable = false
        }
    }
}
