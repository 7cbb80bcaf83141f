/*
 * Converts between list positions and team-id keys by delegating both directions to the adapter's
 * lookups.
 */
package clientgroups

import androidx.recyclerview.selection.ItemKeyProvider

class GroupKeyProvider(private val adapter: GroupsAdapter) : ItemKeyProvider<String>(
    1
) {
    override fun getKey(position: Int): String {
        return adapter.getKeyAt(position)
    }

    override fun getPosition(key: String): Int {
        return adapter.getPositionForKey(key)
    }
}
