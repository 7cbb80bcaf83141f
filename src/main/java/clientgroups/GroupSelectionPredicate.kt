/*
 * Lets the selection tracker change only the rows that the adapter judges selectable by member
 * count and preselection, and allows several rows to be selected together.
 */
package clientgroups

import androidx.recyclerview.selection.SelectionTracker

class GroupSelectionPredicate(private val adapter: GroupsAdapter) :
    SelectionTracker.SelectionPredicate<String>() {
    override fun canSetStateAtPosition(position: Int, selected: Boolean): Boolean {
        return adapter.isPositionSelectable(position)
    }

    override fun canSetStateForKey(key: String, selected: Boolean): Boolean {
        return adapter.isKeySelectable(key)
    }

    override fun canSelectMultiple(): Boolean {
        return true
    }
}
