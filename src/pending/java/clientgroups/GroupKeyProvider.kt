package clientgroups

import f3.q_2

class GroupKeyProvider(private val adapter: GroupsAdapter) : q_2<String>(
    1
) {
    /**
     * Keys and positions both come from the adapter's current team list.
     */
    override fun a(position: Int): String {
        return adapter.getKeyAt(position)
    }

    override fun b(key: String): Int {
        return adapter.getPositionForKey(key)
    }
}
