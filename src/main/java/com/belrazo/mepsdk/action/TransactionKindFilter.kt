package com.belrazo.mepsdk.action

import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BinderTransaction

/**
 * Matches binder type 5 when the transaction type is 30, otherwise binder type 0.
 */
internal class TransactionKindFilter(private val transaction: BinderTransaction) : Function1<BinderEntity, Boolean> {
    override fun invoke(it: BinderEntity): Boolean {
        // Example: with transaction type 30 only binderType 5 passes; otherwise only binderType 0.
        return if (transaction.type == 30) it.binderType == 5
        else it.binderType == 0
    }
}
