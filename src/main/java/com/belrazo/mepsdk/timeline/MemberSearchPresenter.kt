/*
 * Presents the timeline either as the filtered chat list or as search results split into title
 * matches and member matches. It keeps its own copies of both match lists so a new filter can
 * redraw the results without searching again. Repository events redraw the plain list only while
 * the provider has no keyword; with a keyword they are ignored. Full result sets replace the
 * stored matches, while later title or member pages are appended and sent to the view as
 * increments.
 */
package com.belrazo.mepsdk.timeline

import app.timeline.SearchResult
import com.belrazo.mepsdk.filter.NotificationFilter

class MemberSearchPresenter(view: BaseTimelineView?, provider: ChatSearchPresenter) :
    TimelinePresenter(view, provider, NotificationFilter()) {
    private val titleMatches: MutableList<ChatWrapper> = ArrayList()
    private val memberMatches: MutableList<ChatWrapper> = ArrayList()

    /**
     * Both lists are filtered by the current filterData, and the has-more flags come from the
     * provider's search. The last argument is true only for remote pages.
     */
    private fun updateResults(
        titleMatched: List<ChatWrapper>,
        memberMatched: List<ChatWrapper>,
        isLocalResult: Boolean,
    ) {
        view?.apply {
            val filter = filterData
            val keyword = provider.searchKeyword
            val state = modeState
            val title = titleMatched.filter { matchesFilter(it, filterData) }
            val nameMatch = provider.getSearch().hasMoreTitles()
            val members = memberMatched.filter { matchesFilter(it, filterData) }
            val exactCode = provider.getSearch().hasMoreMembers()
            onModeDataUpdated(
                SearchResult(
                    filter, keyword, state, title,
                    nameMatch, members, exactCode, !isLocalResult
                )
            )
        }
    }

    /**
     * With no keyword, every chat that passes the filter goes into the title slot, and the member
     * list is empty.
     */
    private fun loadFilteredChats(reload: Boolean) {
        val list = provider.getChatWrappers().filter { matchesFilter(it, filterData) }
        view?.apply {
            onModeDataUpdated(
                SearchResult(filterData, "", modeState, list, true, emptyList(), true, false),
                reload
            )
        }
    }

    /**
     * A full result set replaces both stored lists instead of adding to them.
     */
    override fun showSearchResults(
        keyword: String?,
        titleMatched: List<ChatWrapper>,
        memberMatched: List<ChatWrapper>,
    ) {
        super.showSearchResults(keyword, titleMatched, memberMatched)
        titleMatches.clear()
        memberMatches.clear()
        titleMatches.addAll(titleMatched)
        memberMatches.addAll(memberMatched)
        updateResults(titleMatches, memberMatches, true)
    }

    /**
     * A fresh load starts again from page 0 and asks the view for a full reload.
     */
    override fun onItemsLoaded(chats: Collection<ChatWrapper>) {
        modeState.page = 0
        loadFilteredChats(true)
    }

    override fun onCreated(chats: Collection<ChatWrapper>) {
        if (provider.hasKeyword()) {
            return
        }
        modeState.changeType = 4
        loadFilteredChats(false)
    }

    override fun onUpdated(chats: Collection<ChatWrapper>) {
        if (provider.hasKeyword()) {
            return
        }
        modeState.changeType = 8
        loadFilteredChats(false)
    }

    override fun onDeleted(chats: Collection<ChatWrapper>) {
        if (provider.hasKeyword()) {
            return
        }
        modeState.changeType = 12
        loadFilteredChats(false)
    }

    /**
     * With a keyword, the stored matches are refiltered locally and no new search is started.
     */
    override fun applyFilter(filterData: NotificationFilter) {
        super.applyFilter(filterData)
        if (provider.hasKeyword()) {
            updateResults(titleMatches, memberMatches, true)
        } else {
            loadFilteredChats(false)
        }
    }

    /**
     * The page is added to the stored list, but only the new page is sent to the view, marked as
     * remote.
     */
    override fun showTitleResults(titleMatched: List<ChatWrapper>, reset: Boolean) {
        super.showTitleResults(titleMatched, reset)
        titleMatches.addAll(titleMatched)
        updateResults(titleMatched, emptyList(), false)
    }

    override fun showMemberResults(memberMatched: List<ChatWrapper>, reset: Boolean) {
        super.showMemberResults(memberMatched, reset)
        memberMatches.addAll(memberMatched)
        updateResults(emptyList(), memberMatched, false)
    }

    /**
     * selectedItems on each member match is cleared before the list is dropped, then the plain
     * filtered list is shown again.
     */
    override fun onSearchReset() {
        super.onSearchReset()
        titleMatches.clear()
        memberMatches.forEach {
            it.selectedItems = emptyList()
        }
        memberMatches.clear()
        loadFilteredChats(false)
    }
}
