/*
 * Receives the downloaded file, hides the progress indicator, and opens a preview fragment inside
 * a stack activity, passing the document name and the file path as arguments.
 */
package com.belrazo.mepsdk.action

import android.os.Bundle
import com.talmelor.service.docusign.FlowPreviewFragment
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.alerts.ProgressHelper
import com.belrazo.mepsdk.model.DocumentTemplate
import java.io.File

class OpenSignedFileLambda(
    private val document: DocumentTemplate.Document,
    private val holder: ActionDetailsViewHolder
) : (File?) -> Unit {
    override fun invoke(file: File?) {
        ProgressHelper.dismiss2()
        val args = Bundle().apply {
            putString("doc_name", document.name)
            // A null file puts a null file_path into the bundle.
            putString("file_path", file?.path)
        }
        UiUtils.startFragmentActivity(
            holder.itemView.context, MXStackActivity::class.java,
            FlowPreviewFragment::class.java, args
        )
    }
}
