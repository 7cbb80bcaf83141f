/*
 * Wraps a user or team entity with a lazily computed flag and name, which the companion comparator
 * uses for sorting.
 */
package com.belrazo.mepsdk.members

import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.UserTeam
import com.belrazo.mepsdk.util2.ActorNames

data class ContactWrapper(val userOrTeam: EntityBase) {
    /**
     * True only for a User2 with isMyself2 set, so teams never qualify.
     */
    val isSpecial: Boolean by lazy { userOrTeam is User2 && userOrTeam.isMyself2 }
    /**
     * Teams use their group name, User2 uses a fallback name from ActorNames, and any other entity
     * gets an empty string.
     */
    val name: String by lazy {
        when (userOrTeam) {
            is UserTeam -> userOrTeam.groupName
            is User2 -> ActorNames.getFallbackName(userOrTeam)
            else -> ""
        }
    }

    companion object {
        val comparator: Comparator<ContactWrapper> = Comparator { d1, d2 -> compareContacts(d1, d2) }

        private fun compareContacts(c1: ContactWrapper, c2: ContactWrapper) = when {
            c1.isSpecial -> -1
            c2.isSpecial -> 1
            else -> c1.name.compareTo(other = c2.name, ignoreCase = true)
        }
    }
}
