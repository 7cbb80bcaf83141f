/*
 * Lists two fixed options followed by one thumbnail per URI: position 0 is a colour option,
 * position 1 is an image option, and each position n from 2 on shows uris[n - 2]. A tap moves the
 * selected position, reports the old and new positions to PageChangeListener and rebinds every row
 * so the indicator moves.
 */
package com.belrazo.mepsdk.cobrowse

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.resources.ColorIds
import app.resources.LayoutRes
import app.res.ResourceIdsMain
import app.resources.StringRes
import theme.ThemeColors

internal class ThumbnailAdapter(private val listener: PageChangeListener) : RecyclerView.Adapter<MemberViewHolder>() {
    var uris: List<Uri> = emptyList()

    /**
     * This is an adapter position, not a URI index, so 3 means uris[1].
     */
    var selected = 0

    // Two fixed entries come before the image URIs
    override fun getItemCount(): Int = uris.size + 2

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(LayoutRes.thumbnailItem, parent, false)
        return MemberViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: MemberViewHolder, position: Int) {
        val imageView = holder.avatar
        // The view tag remembers the position last drawn, so rebinding the same holder at the same
        // position, as happens after each tap, skips reloading the image.
        if (imageView.tag != position) {
            when (position) {
                0 -> imageView.setImageDrawable(ColorDrawable(ThemeColors.requireColor(imageView, ColorIds.colorOptionBackground)))
                1 -> imageView.setImageResource(ResourceIdsMain.imageOptionThumbnail)
                else -> imageView.setImageURI(uris[position - 2])
            }
            imageView.tag = position
        }
        val titleView = holder.name
        if (titleView.tag != position) {
            // Only the two fixed options show a label, and URI thumbnails hide it.
            when (position) {
                0 -> {
                    titleView.visibility = View.VISIBLE
                    titleView.setText(StringRes.colorOptionLabel)
                    titleView.setTextColor(ThemeColors.requireColor(titleView, ColorIds.colorOptionText))
                }
                1 -> {
                    titleView.visibility = View.VISIBLE
                    titleView.setText(StringRes.imageOptionLabel)
                    titleView.setTextColor(Color.WHITE)
                }
                else -> titleView.visibility = View.GONE
            }
            titleView.tag = position
        }
        val indicatorView = holder.indicator
        if (selected == position) {
            indicatorView.visibility = View.VISIBLE
        } else {
            // INVISIBLE keeps the indicator's space so the items do not shift.
            indicatorView.visibility = View.INVISIBLE
        }
        holder.itemView.setOnClickListener {
            // Repeat taps on the selected item do nothing. Otherwise, with selected at 1 and a tap
            // on 3, the listener receives (1, 3).
            if (selected != position) {
                val oldPosition = selected
                selected = position
                listener.onPageChanged(oldPosition, selected)
                notifyDataSetChanged()
            }
        }
    }
}
