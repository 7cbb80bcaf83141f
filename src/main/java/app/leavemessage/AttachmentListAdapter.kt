/*
 * Shows attachment names in a RecyclerView list and, while deletion is enabled, removes an item
 * when its delete icon is tapped. Every change calls notifyDataSetChanged, so the whole list
 * rebinds.
 */
package app.leavemessage

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import files.FileInfo
import app.resources.LayoutRes
import app.resources.ViewIds

class AttachmentListAdapter :
    RecyclerView.Adapter<AttachmentListAdapter.AttachmentViewHolder>() {

    class AttachmentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(ViewIds.attachment_name)
        val deleteButton: ImageView = itemView.findViewById(ViewIds.iv_delete)
    }

    private val fileInfos: MutableList<FileInfo> = mutableListOf()
    /**
     * Returns the adapter's own backing list, so later deletions show up through it.
     */
    fun getFileInfos(): List<FileInfo> {
        return this.fileInfos
    }

    private var canDelete = true

    fun addFile(fileInfo: FileInfo) {
        fileInfos.add(fileInfo)
        notifyDataSetChanged()
    }

    fun addFiles(fileInfos: List<FileInfo>?) {
        // A null list throws NullPointerException here through !!.
        this.fileInfos.addAll(fileInfos!!)
        notifyDataSetChanged()
    }

    fun setCanDelete(canDelete: Boolean) {
        this.canDelete = canDelete
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): AttachmentViewHolder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(LayoutRes.item_attachment, viewGroup, false)
        return AttachmentViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: AttachmentViewHolder, position: Int) {
        val fileInfo = fileInfos[position]
        viewHolder.nameView.text = fileInfo.name
        if (canDelete) {
            viewHolder.deleteButton.setOnClickListener {
                // Removes the first entry equal to the FileInfo captured at bind time, not the
                // entry at a position.
                fileInfos.remove(fileInfo)
                notifyDataSetChanged()
            }
        } else {
            // Replaces any listener left on a recycled holder, so a tap does nothing while
            // deletion is off.
            viewHolder.deleteButton.setOnClickListener { }
        }
    }

    override fun getItemCount(): Int {
        return fileInfos.size
    }
}
