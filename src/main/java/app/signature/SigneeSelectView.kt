/*
 * Declares view callbacks for showing a signature file, an empty state and a warning.
 */
package app.signature

import app.ui.BaseView
import com.belrazo.binder.model.entity.SignatureFile

interface SigneeSelectView : BaseView {
    fun showSignatureFile(file: SignatureFile)
    fun showEmptyState()
    fun setWarningVisible(visible: Boolean)
}
