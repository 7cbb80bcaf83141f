/*
 * Failure callback for downloads. It dismisses the progress indicator, then reports code 2083 as a
 * disconnected creator of the integration and any other code as a generic error.
 */
package com.belrazo.mepsdk.action

import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.alerts.ProgressHelper
import com.belrazo.mepsdk.model.IntegrationInfo

class SendErrorLambda(
    private val holder: ActionDetailsViewHolder,
    private val integration: IntegrationInfo
) : (Int, String?) -> Unit {
    override fun invoke(errorCode: Int, message: String?) {
        ProgressHelper.dismiss2()
        if (errorCode == 2083) {
            holder.showDisconnectedCreatorError(integration)
        } else {
            AndroidUtils.showErrorMessage(holder.itemView.context)
        }
    }
}
