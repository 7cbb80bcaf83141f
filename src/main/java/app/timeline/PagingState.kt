package app.timeline

class PagingState {
    private var currentPage = 0
    private var offset = 0

    fun getPage(): Int {
        return currentPage
    }

    fun setOffset(offset: Int) {
        this.offset = offset
    }

    /**
     * Changing page restarts the offset at 0.
     */
    fun setPage(page: Int) {
        this.currentPage = page
        this.offset = 0
    }

    companion object
}
