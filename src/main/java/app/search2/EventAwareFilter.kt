/*
 * Base for search filters that collect keys from EventBus events and apply them to result lists.
 * register and unregister both call reset first.
 */
package app.search2

import com.belrazo.binder.model.interactor.GlobalSearchInteractor.SearchItem
import org.greenrobot.eventbus.EventBus

abstract class EventAwareFilter {
    /**
     * The key is the binder id followed by the sequence in decimal, so "b1" and 42 give "b142".
     */
    fun makeKey(binderId: String, sequence: Long): String {
        return binderId + sequence
    }

    fun register() {
        reset()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    fun unregister() {
        reset()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    abstract fun reset()
    abstract fun filter(items: List<SearchItem>): List<SearchItem>
}
