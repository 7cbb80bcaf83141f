package clientgroups

import f3.j0_2

class GroupSelectionPredicate(private val adapter: GroupsAdapter) :
    j0_2.c_2<String>() {
    /**
     * Both checks ignore the selected flag, so the adapter alone decides.
     */
    override fun b(position: Int, selected: Boolean): Boolean {
        return adapter.isPositionSelectable(position)
    }

    override fun c(key: String, selected: Boolean): Boolean {
        return adapter.isKeySelectable(key)
    }

    override fun a(): Boolean {
        return true
    }
}
