package com.belrazo.mepsdk.acknowledge

import app.ui.BaseView
import com.belrazo.binder.model.entity.Binder2

/**
 * Implemented by the fragment; the add, refresh and remove calls may receive null lists.
 */
interface AcknowledgeReviewView : BaseView {
    fun setAttachments(attachments: List<Binder2>)
    fun addAttachments(attachments: List<Binder2>?)
    fun refreshAttachments(attachments: List<Binder2>?)
    fun removeAttachments(attachments: List<Binder2>?)
}
