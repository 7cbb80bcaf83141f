package feed.text

import com.belrazo.binder.model.entity.BinderTransaction

interface RequestDetails {
    val title: String

    val label: String

    val textResId: Int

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
    val editLabel: String

    /**
     * return subtitle for the request item.
     */
    val subtitle: String

    /**
     * Return the new title of the request details page.
     */
    val newTitle: String

    /**
     * Return section title for the request details page.
     */
    val detailsTitle: String

}
