/*
 * Lists an MrAvailability's slots as cards whose selection state comes from an optional
 * SelectionTracker keyed by the slot strings. Assigning availability submits its slots to an
 * AsyncListDiffer. The row count and binding read the differ's current list, and each row formats
 * its slot through the availability. A click selects that row's slot and rebinds the row.
 */
package com.belrazo.mepsdk.meeting

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.resources.R
import com.google.android.material.card.MaterialCardView
import com.belrazo.binder.ui.util.UiUtils
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.ItemDetailsLookup
import com.google.android.material.color.MaterialColors

class SlotAdapter : RecyclerView.Adapter<SlotAdapter.SlotViewHolder>() {
    private val callback = SlotDiffCallback()
    val differ: AsyncListDiffer<String> = AsyncListDiffer(this@SlotAdapter, callback)
    /**
     * Unless the availability is enabled, at most its first 10 slots are shown: 14 slots give 10
     * rows while disabled and 14 when enabled. Setting null keeps the old list.
     */
    var availability: MrAvailability? = null
        set(value) {
            field = value
            value?.let {
                if (!value.isEnabled && value.slots.size > 10) {
                    differ.submitList(value.slots.subList(0, 10))
                } else {
                    differ.submitList(value.slots)
                }
            }
        }

    var selectable = true

    var selection: SelectionTracker<String>? = null

    /**
     * The differ updates currentList after its background diff, so the count can lag just behind a
     * newly assigned availability.
     */
    override fun getItemCount(): Int {
        return differ.currentList.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SlotViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.slot_item, parent, false)
        return SlotViewHolder(itemView)
    }
    override fun onBindViewHolder(holder: SlotViewHolder, position: Int) {
        holder.bind(availability, position)
    }

    private class SlotDiffCallback : DiffUtil.ItemCallback<String>() {
        /**
         * Items match only when they are the same String instance; areContentsTheSame then
         * compares the text.
         */
        override fun areItemsTheSame(oldItem: String, newItem: String): Boolean {
            return oldItem === newItem
        }

        override fun areContentsTheSame(oldItem: String, newItem: String): Boolean {
            return TextUtils.equals(oldItem, newItem)
        }
    }

    inner class SlotViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * The root is cast to MaterialCardView in bind, so slot_item's root must be one.
         */
        private val card: View = itemView
        private val titleView: TextView = itemView.findViewById(R.id.title)
        private val iconView: ImageView = itemView.findViewById(R.id.icon)
        /**
         * Holds the key of the slot last bound. It is null before the first bind and is read by
         * getItemKey and by clicks.
         */
        private var slot: String? = null

        init {
            itemView.setOnClickListener { view -> handleClick(this@SlotAdapter, this, view) }
        }

        fun getItemKey(): ItemDetailsLookup.ItemDetails<String> {
            return object : ItemDetailsLookup.ItemDetails<String>() {
                override fun getPosition(): Int {
                    return bindingAdapterPosition
                }

                override fun getSelectionKey(): String? {
                    return slot
                }
            }
        }

        fun bind(availability: MrAvailability?, position: Int) {
            // This indexes the list the differ currently shows, so positions match the rows on
            // screen. A null availability leaves the views as a previous bind set
            // them.
            slot = availability?.let { differ.currentList[position] }
            slot?.let {
                card.tag = slot
                titleView.text = availability?.formatSlot(it)
                val selected = selection?.isSelected(it) ?: false
                // When selected, the row shows the icon, a 1dp stroke and the selected background
                // attribute. Otherwise the icon is gone and the stroke is 0.
                if (selected) {
                    iconView.visibility = View.VISIBLE
                } else {
                    iconView.visibility = View.GONE
                }
                val cardView = card as MaterialCardView
                if (selected) {
                    cardView.strokeWidth = UiUtils.dpToPx(cardView.context, 1.0f)
                    cardView.setCardBackgroundColor(MaterialColors.getColor(cardView, R.attr.slotSelectedBackground))
                } else {
                    cardView.strokeWidth = 0
                    cardView.setCardBackgroundColor(MaterialColors.getColor(cardView, R.attr.slotBackground))
                }
            }
        }

        /**
         * Only adds to the selection and never removes from it. notifyItemChanged re-runs bind so
         * the icon and stroke follow the tracker. Nothing happens while selectable is false or
         * before a bind.
         */
        private fun handleClick(adapter: SlotAdapter, holder: SlotViewHolder, v: View?) {
            if (adapter.selectable) {
                val slot = holder.slot
                slot?.let {
                    adapter.selection?.select(it)
                    adapter.notifyItemChanged(holder.bindingAdapterPosition)
                }
            }
        }
    }
}
