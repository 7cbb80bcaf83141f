/*
 * Feeds an action's file list to a RecyclerView, reading the view model's fileInfos on every call
 * and, when showFailedFiles is off, leaving out files that have an entry in failedUploads. Each
 * position gets view type 10 or 20, onCreateViewHolder inflates the matching layout, and every
 * holder shares the same view model and listener and is bound with the editable flag.
 */
package com.belrazo.mepsdk.action

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import app.resources.LayoutRes

import com.belrazo.util.Log

import files.FileInfo

/**
 * The [RecyclerView.Adapter] for the file list of an [ActionViewModel].
 */
class ActionListAdapter(
    private val context: Context,
    private val viewModel: ActionViewModel<*>,
    private val editable: Boolean = true,
    private val listener: FileActionListener? = null,
    private val showFailedFiles: Boolean = true
) : RecyclerView.Adapter<FileItemViewHolder>() {

    /**
     * Rebuilt from the view model on each access, so counts and positions follow the current
     * lists; nothing is cached between getItemCount and onBindViewHolder.
     */
    private val visibleItems: List<FileInfo>
        get() = viewModel.fileInfos.filter { showFailedFiles || viewModel.failedUploads[it.uuid] == null }

    override fun getItemCount(): Int {
        return visibleItems.size
    }

    override fun getItemViewType(position: Int): Int {
        val item = visibleItems[position]
        // With showFailedFiles off, failed files are already filtered out, so every visible item
        // takes type 10.
        return if (!showFailedFiles || viewModel.failedUploads[item.uuid] == null) {
            10 // action item
        } else {
            20 // failed item
        }
    }

    override fun onBindViewHolder(holder: FileItemViewHolder, position: Int) {
        holder.bind(visibleItems[position], editable)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileItemViewHolder {
        var v: View? = null
        when (viewType) {
            10 -> v = LayoutInflater.from(context).inflate(LayoutRes.fileItem, parent, false)
            20 -> v = LayoutInflater.from(context).inflate(LayoutRes.failedFileItem, parent, false)
        }
        return FileItemViewHolder(context, viewModel, v!!, listener)
    }

    init {
        Log.d("NewActionFragment", "showFailedFiles = $showFailedFiles")
    }
}
