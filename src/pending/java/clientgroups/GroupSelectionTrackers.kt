package clientgroups

import androidx.recyclerview.widget.RecyclerView
import f3.j0_2
import f3.l0_2

/**
 * The adapter must be set on recyclerView before this call, or the casts fail.
 */
fun createTracker(recyclerView: RecyclerView): j0_2<String> {
    return j0_2.a_2<String>(
        "client_groups",
        recyclerView,
        GroupKeyProvider(recyclerView.adapter as GroupsAdapter),
        GroupItemDetailsLookup(recyclerView),
        l0_2.d()
    )
        .b(GroupSelectionPredicate(recyclerView.adapter as GroupsAdapter))
        .a()
}
