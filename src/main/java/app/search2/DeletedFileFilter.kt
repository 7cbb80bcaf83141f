package app.search2

import com.belrazo.binder.model.entity.Document2
import com.belrazo.binder.model.interactor.GlobalSearchInteractor.SearchItem
import com.belrazo.util.Log
import app.payload.TaggedPayload
import org.greenrobot.eventbus.Subscribe

/**
 * Drops search hits whose file carries an original signature or was reported deleted since the
 * last reset. Every item's entity must be a Document2, or the cast throws.
 */
internal class DeletedFileFilter : EventAwareFilter() {
    companion object {
        private val TAG = DeletedFileFilter::class.java.simpleName
    }

    private val deletedKeys = ArrayList<String>()
    override fun reset() {
        deletedKeys.clear()
    }

    override fun filter(items: List<SearchItem>): List<SearchItem> {
        val filtered = ArrayList<SearchItem>()
        for (item in items) {
            val file = item.entity as Document2
            // Must be built the same way as the keys from delete events, or deleted files will not
            // match.
            val key = makeKey(item.boardId, file.getSequence())
            if (!file.hasOriginalSignature() && !deletedKeys.contains(key)) {
                filtered.add(item)
            }
        }
        return filtered
    }

    @Subscribe
    fun onSubscribeEvent(event: TaggedPayload) {
        if (event.tag == 508) {
            // One event can delete several files in one binder. The payload holds the binder id
            // and the extra holds a list of Long sequences.
            val sequences = event.extra as List<*>
            for (sequence in sequences) {
                Log.d(TAG, "file deleted: " + event.payload + " " + sequence)
                deletedKeys.add(makeKey(event.payload as String, sequence as Long))
            }
        }
    }
}
