/*
 * Builds attachment rows inside a LinearLayout. showFirstAttachment takes the entity's first
 * referenced file, or null when there are none, and passes it to addAttachmentView.
 * addAttachmentView inflates one row per call and appends it to the layout, then fills the title,
 * subtitle and thumbnail through FileItemViewHolder's companion helpers. Only Document2 refs get
 * content and a click listener that hands the ref to the feed listener. Any other ref leaves a
 * blank row, logs a warning and shows an alert, and a null ref adds no row.
 */
@file:JvmName("ActionAttachmentUtils")

package com.belrazo.mepsdk.action

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.feed2.BaseFeedViewHolder
import app.resources.R
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.Document2
import com.belrazo.binder.model.entity.ObjectRef
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.util.Log

fun showFirstAttachment(entity: BinderEntity, mContext: Context, mAttachmentListLayout: LinearLayout, mActionListener: BaseFeedViewHolder.FeedItemListener) {
    val files = entity.referenceFiles
    addAttachmentView(if (files.isNullOrEmpty()) null else files[0], mContext, mAttachmentListLayout, mActionListener)
}

fun addAttachmentView(fileOrPage: ObjectRef?, mContext: Context, mAttachmentListLayout: LinearLayout, mActionListener: BaseFeedViewHolder.FeedItemListener) {
    if (fileOrPage != null) {
        val attachmentView = LayoutInflater.from(mContext).inflate(R.layout.mepsdk_action_attachment_item, null)
        mAttachmentListLayout.addView(attachmentView)
        val name = attachmentView.findViewById<TextView>(R.id.title)
        val size = attachmentView.findViewById<TextView>(R.id.subtitle)
        val thumbnail = attachmentView.findViewById<ImageView>(R.id.thumbnail)

        // The subtitle is shown first, then hidden by either branch when there is nothing to
        // display. INVISIBLE keeps its space, so row height stays the same.
        size.visibility = View.VISIBLE
        if (fileOrPage is Document2) {
            val helper = FileItemViewHolder.Companion
            val sizeString = helper.getSubtitle(mContext, fileOrPage)
            if (sizeString.isNotEmpty()) {
                size.text = sizeString
            } else {
                size.visibility = View.INVISIBLE
            }
            name.text = helper.getFileName(mContext, fileOrPage)
            helper.bindThumbnail(fileOrPage, thumbnail)
            // The listener captures this ref, so tapping the row opens this exact document.
            attachmentView.setOnClickListener { view -> mActionListener.onEntityOpened(fileOrPage) }
        } else {
            size.visibility = View.INVISIBLE
            name.text = ""
            Log.w("ActionAttachmentUtils", "fileOrPage is not a BinderFile")
            AndroidUtils.showCallbackAlert(mContext, null)
        }
    }
}
