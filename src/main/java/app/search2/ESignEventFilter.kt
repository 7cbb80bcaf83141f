/*
 * Filters search hits against e-sign events received over EventBus. Task and BinderTransaction
 * hits always pass. Every other hit must be a SignatureFile, or the cast throws, and it is dropped
 * when its binder-and-sequence key was recorded by onSubscribeEvent. reset clears all three key
 * lists.
 */
package app.search2

import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.Task
import com.belrazo.binder.model.interactor.GlobalSearchInteractor.SearchItem
import com.belrazo.util.Log
import app.payload.TaggedPayload
import org.greenrobot.eventbus.Subscribe

internal class ESignEventFilter : EventAwareFilter() {
    companion object {
        private val TAG = ESignEventFilter::class.java.simpleName
    }

    /**
     * Each list holds makeKey strings for one tag. filter checks all three the same way, so a key
     * in any list drops the hit.
     */
    private val deletedKeys = ArrayList<String>()
    private val declinedKeys = ArrayList<String>()
    private val completedKeys = ArrayList<String>()
    override fun reset() {
        deletedKeys.clear()
        declinedKeys.clear()
        completedKeys.clear()
    }

    override fun filter(items: List<SearchItem>): List<SearchItem> {
        val filtered = ArrayList<SearchItem>()
        for (item in items) {
            val entity = item.entity
            // These entity types skip the key lookup entirely, so events never remove them.
            if (entity is Task || entity is BinderTransaction) {
                filtered.add(item)
                continue
            }
            val file = entity as SignatureFile
            val key = makeKey(item.boardId, file.getSequence())
            if (completedKeys.contains(key) || declinedKeys.contains(key) || deletedKeys.contains(key)) {
                // signature was completed, declined or deleted, leave it out
                continue
            }
            filtered.add(item)
        }
        return filtered
    }

    @Subscribe
    fun onSubscribeEvent(event: TaggedPayload) {
        // Tag 511 is logged as completed, 510 as declined and 509 as deleted. Any other tag is
        // ignored. For these three tags, payload must be a String and extra a Long, or the casts
        // throw.
        when (event.tag) {
            511 -> {
                Log.d(TAG, "ESign completed: " + event.payload + " " + event.extra)
                completedKeys.add(makeKey(event.payload as String, event.extra as Long))
            }
            510 -> {
                Log.d(TAG, "ESign declined: " + event.payload + " " + event.extra)
                declinedKeys.add(makeKey(event.payload as String, event.extra as Long))
            }
            509 -> {
                Log.d(TAG, "ESign deleted: " + event.payload + " " + event.extra)
                deletedKeys.add(makeKey(event.payload as String, event.extra as Long))
            }
        }
    }
}
