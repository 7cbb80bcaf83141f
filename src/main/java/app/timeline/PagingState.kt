package app.timeline

/**
 * What a timeline update answers: the page (0 starts the list over, 1 keeps a filtered list, 2
 * shows search results) and, within it, the change type (4 created, 8 updated, 12 deleted).
 */
class PagingState {
    /**
     * Changing page restarts the change type at 0.
     */
    var page = 0
        set(value) {
            field = value
            changeType = 0
        }

    var changeType = 0

    fun notifyChanged(type: Int) {
        changeType = type
    }

    fun resetTo(page: Int) {
        this.page = page
    }

    companion object
}
