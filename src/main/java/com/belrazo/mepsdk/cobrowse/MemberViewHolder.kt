/*
 * Holds a roster member row for a RecyclerView, looking up the avatar, name and indicator views
 * once when the holder is created.
 */
package com.belrazo.mepsdk.cobrowse

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.imageview.ShapeableImageView

import app.resources.ViewIds

class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val avatar = itemView.findViewById<ShapeableImageView>(ViewIds.member_avatar)
    val name = itemView.findViewById<TextView>(ViewIds.member_name)
    val indicator = itemView.findViewById<View>(ViewIds.member_indicator)
}
