/*
 * Builds the tracker for the client groups list by wiring the key provider, touch lookup and
 * selection predicate to string keys; the list's adapter must already be a GroupsAdapter, or the
 * casts throw.
 */
package clientgroups

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy

object GroupSelectionTrackers {
fun createTracker(recyclerView: RecyclerView): SelectionTracker<String> {
    return SelectionTracker.Builder<String>(
        "client_groups",
        recyclerView,
        GroupKeyProvider(recyclerView.adapter as GroupsAdapter),
        GroupItemDetailsLookup(recyclerView),
        StorageStrategy.createStringStorage()
    )
        .withSelectionPredicate(GroupSelectionPredicate(recyclerView.adapter as GroupsAdapter))
        .build()
}
}
