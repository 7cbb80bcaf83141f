/*
 * Declares the presenter contract for creating a request from form fields, attachments and a due
 * date.
 */
package app.leavemessage

import files.FileInfo
import app.ui.Presenter

interface SrCreatePresenter : Presenter<SrCreateView, Void?> {
    fun createSr(
        topic: String,
        name: String,
        email: String,
        description: String,
        fileInfos: List<FileInfo>,
        dueDate: Long
    )
}
