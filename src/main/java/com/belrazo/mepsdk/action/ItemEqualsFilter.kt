/*
 * Predicate that is true for any Document2 equal, by ==, to the captured document.
 */
package com.belrazo.mepsdk.action

import com.belrazo.binder.model.entity.Document2

internal class ItemEqualsFilter(private val document: Document2) : Function1<Document2, Boolean> {
    override fun invoke(it: Document2): Boolean {
        return it == document
    }
}
