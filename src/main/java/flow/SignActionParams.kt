package flow

import com.belrazo.binder.model.entity.BaseTask
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.SignatureFile

/**
 * The temp board an action was prepared in, its view token and the prepared object, sent along
 * when the action becomes a flow step.
 */
class SignActionParams(
    val boardId: String? = null,
    val viewToken: String? = null,
    val entity: EntityBase? = null,
    val customData: String? = null,
    val title: String? = null,
    val subType: String? = null,
) {
    val todo: BaseTask?
        get() = entity as? BaseTask

    val signatureFile: SignatureFile?
        get() = entity as? SignatureFile

    val transaction: BinderTransaction?
        get() = entity as? BinderTransaction
}
