/*
 * Deletes the DocuSign envelope tied to a transaction: for a type-75 transaction that carries
 * DocuSign JSON, it builds auth info from that JSON, reads the envelope id and hands both to
 * DocuSignClient. The client reports back through success and failure lambdas, and both of them
 * only log.
 */
package com.belrazo.mepsdk.docusign

import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.mepsdk.model.IntegrationInfo
import com.belrazo.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope

class DocuSignUtil {



    companion object {
        @JvmStatic
        fun handleTransaction(scope: CoroutineScope?, transaction: BinderTransaction) {
            if (transaction.type == 75) {
                val json = transaction.docuSignData
                if (json != null) {
                    val authInfo = IntegrationInfo(json)
                    // A missing envelope_id yields an empty string, which is still passed on to
                    // deleteEnvelope.
                    val envelopeId = json.optString("envelope_id", "")
                    DocuSignClient.deleteEnvelope(
                        scope ?: MainScope(), envelopeId,
                        authInfo, {
                            Log.d("DocuSignUtil", "deleteEnvelope success")
                        }, { errorCode, message ->
                            Log.e("DocuSignUtil", "deleteEnvelope failed errorCode=$errorCode,message=$message")
                        }
                    )
                }
            }
        }
    }
}
