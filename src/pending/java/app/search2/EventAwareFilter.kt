package app.search2

import com.belrazo.binder.model.interactor.GlobalSearchInteractor.SearchItem
import jv.c_2

abstract class EventAwareFilter {
    /**
     * The key is the binder id followed directly by the sequence digits, so "b1" and 23 give
     * "b123".
     */
    fun makeKey(binderId: String, sequence: Long): String {
        return binderId + sequence
    }

    /**
     * Clears keys from any earlier session before subscribing. The check keeps the filter from
     * being subscribed twice.
     */
    fun register() {
        reset()
        if (!c_2.c().h(this)) {
            c_2.c().o(this)
        }
    }

    fun unregister() {
        reset()
        if (c_2.c().h(this)) {
            c_2.c().s(this)
        }
    }

    abstract fun reset()
    abstract fun filter(items: List<SearchItem>): List<SearchItem>
}
