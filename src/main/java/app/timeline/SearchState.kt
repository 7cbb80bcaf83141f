package app.timeline

import com.belrazo.mepsdk.filter.NotificationFilter

/**
 * What the timeline shows for one update: the filter and search key it was made with and the
 * page it answers (page 0 starts the list over).
 */
abstract class SearchState(private val filterData: NotificationFilter,
                           private val searchKey: String,
                           private val updateBy: PagingState) {

    abstract val isEmpty: Boolean

    fun getFilter(): NotificationFilter {
        return filterData
    }

    fun getKey(): String {
        return searchKey
    }

    fun isSearching(): Boolean {
        return searchKey.isNotEmpty()
    }

    /**
     * True when any filter flag in an enabled scope is set.
     */
    fun isFiltered(): Boolean {
        return !filterData.shouldNotify()
    }

    fun isReset(): Boolean {
        return updateBy.page == 0
    }
}
