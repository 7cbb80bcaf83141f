package feed.text

import com.belrazo.binder.model.entity.BinderTransaction

interface RequestDetails {
    fun getTitle(): String

    fun getLabel(): String

    fun getTextResId(): Int

    fun setTransaction(transaction: BinderTransaction?)

    /**
     * Stores the transaction through setTransaction and returns the same instance, so details can
     * be configured inline in a call chain.
     */
    fun withTransaction(transaction: BinderTransaction?): RequestDetails {
        setTransaction(transaction)
        return this
    }

    /**
     * return the label of the edit action.
     */
    fun getEditLabel(): String

    /**
     * return subtitle for the request item.
     */
    fun getSubtitle(): String

    /**
     * Return the new title of the request details page.
     */
    fun getNewTitle(): String

    /**
     * Return section title for the request details page.
     */
    fun getDetailsTitle(): String

}
