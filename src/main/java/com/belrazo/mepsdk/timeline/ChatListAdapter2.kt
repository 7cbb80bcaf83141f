/*
 * Shows a list of chat wrappers in a RecyclerView. Each row is inflated as a ChatViewHolder and
 * bound with the current keyword, both listeners, a highlight flag and the multi-select mode.
 * setWrappers replaces the list together with the keyword and mode, and appendWrappers adds to the
 * end. Neither of them notifies the adapter, so the caller has to trigger the refresh.
 * setHighlightedId refreshes only the previously highlighted row and the newly highlighted row.
 */
package com.belrazo.mepsdk.timeline

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.resources.LayoutRes
import app.timeline.ChatClickListener
import app.timeline.ChatViewHolder
import app.timeline.TimelineListener

class ChatListAdapter2(
    private val chatClickListener: ChatClickListener,
    private val chatActionListener: TimelineListener?
) : RecyclerView.Adapter<ChatViewHolder>() {

    private val wrappers: MutableList<ChatWrapper> = ArrayList()
    private var keyword: String? = null
    private var highlightedId: String? = null
    private var multiSelect: Boolean = false

    /**
     * The rows are located by id before the field is overwritten, so the old row can still be
     * found. notifyItemChanged only schedules a rebind for a later layout pass, so the assignment
     * at the end is already in place when onBindViewHolder compares ids. Ids not in the list are
     * skipped.
     */
    fun setHighlightedId(id: String?) {
        if (!highlightedId.isNullOrEmpty()) {
            val oldIndex = wrappers.indexOfFirst { it.id == highlightedId }
            if (oldIndex >= 0) {
                notifyItemChanged(oldIndex)
            }
        }
        if (!id.isNullOrEmpty()) {
            val newIndex = wrappers.indexOfFirst { it.id == id }
            if (newIndex >= 0) {
                notifyItemChanged(newIndex)
            }
        }
        highlightedId = id
    }

    /**
     * No notify call is made here, so the new rows appear only after the caller notifies the
     * adapter.
     */
    fun appendWrappers(wrappers: List<ChatWrapper>) {
        this.wrappers.addAll(wrappers)
    }

    /**
     * keyword and multiSelect are reset to their defaults unless they are passed again, so every
     * row picks up the new values on its next bind.
     */
    fun setWrappers(wrappers: List<ChatWrapper>, keyword: String? = null, multiSelect: Boolean = false) {
        this.keyword = keyword
        this.multiSelect = multiSelect
        this.wrappers.clear()
        this.wrappers.addAll(wrappers)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChatViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(LayoutRes.item_mode_chat, parent, false)
        return ChatViewHolder(view)
    }

    override fun getItemCount(): Int = wrappers.size

    override fun onBindViewHolder(holder: ChatViewHolder, position: Int) {
        val item = wrappers[position]
        holder.chatItemView.bind(item, keyword, chatClickListener, chatActionListener, item.id == highlightedId, multiSelect)
    }
}
