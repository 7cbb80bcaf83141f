/*
 * Callbacks the presenter uses to replace, add, redraw or remove the attachments a view shows.
 */
package com.belrazo.mepsdk.acknowledge

import app.ui.BaseView
import com.belrazo.binder.model.entity.BinderEntity

interface AcknowledgeReviewView : BaseView {
    fun setAttachments(attachments: List<BinderEntity>)
    fun addAttachments(attachments: List<BinderEntity>?)
    fun refreshAttachments(attachments: List<BinderEntity>?)
    fun removeAttachments(attachments: List<BinderEntity>?)
}
