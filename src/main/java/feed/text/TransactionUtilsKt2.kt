/*
 * Extension getters that locate a feed's transaction and read string fields from a transaction's
 * integrationData, defaulting to empty strings.
 */
package feed.text

import com.belrazo.binder.model.entity.BinderFeed
import com.belrazo.binder.model.entity.BinderTransaction

val BinderFeed.feedTransaction: BinderTransaction?
    get() {
        // The local copy enables the smart cast; when a workflow step exists its baseObject alone
        // decides, so a non-transaction base object yields null even if transaction is set.
        val workflowStep = workflowStep
        return if (workflowStep != null) {
            val baseObject = workflowStep.baseObject
            if (baseObject is BinderTransaction) {
                baseObject
            } else {
                null
            }
        } else {
            transaction
        }
    }

val BinderTransaction.appId: String
    get() {
        // A missing key falls back to the empty default and a null integrationData to the elvis
        // empty string; the getters below repeat this.
        return integrationData?.optString("app_id", "") ?: ""
    }

val BinderTransaction.appName: String
    get() {
        return integrationData?.optString("app_name", "") ?: ""
    }

val BinderTransaction.authId: String
    get() {
        return integrationData?.optString("auth_id", "") ?: ""
    }

val BinderTransaction.creatorUserId: String
    get() {
        return integrationData?.optString("creator_user_id", "") ?: ""
    }

val BinderTransaction.creatorUserName: String
    get() {
        return integrationData?.optString("creator_user_name", "") ?: ""
    }

val BinderTransaction.displayId: String
    get() {
        return integrationData?.optString("display_id", "") ?: ""
    }
