/*
 * Holds a board user and exposes lazily cached flags and a display name, which the companion
 * comparator uses to sort members.
 */
package com.belrazo.mepsdk.members

import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.mepsdk.util2.ActorNames

/**
 * Wrapper around a {@link BoardUser} representing a member of a binder.
 */
data class BinderMemberWrapper(val member: BoardUser) {
    /**
     * Each lazy value reads the member once, on first access. Only member takes part in data-class
     * equality and hashing.
     */
    val isPinned: Boolean by lazy { member.isMyself2 }
    val isOwner: Boolean by lazy { member.isLimitedAccess }
    val isAdmin: Boolean by lazy { member.isBoardUserDeleted }
    val isGuest: Boolean by lazy { member.isDisabled }
    val name: String by lazy { ActorNames.getNameForContact(member) }

    companion object {
        val comparator: Comparator<BinderMemberWrapper> =
            Comparator { b1, b2 -> compareMembers(b1, b2) }

        /**
         * A pinned wrapper goes first, then isOwner wrappers go ahead of the rest. Between two
         * isOwner wrappers, one with neither isAdmin nor isGuest comes first. Remaining ties sort
         * by name ignoring case, so "ann" precedes "Bob".
         */
        private fun compareMembers(
            b1: BinderMemberWrapper,
            b2: BinderMemberWrapper
        ) = when {
            b1.isPinned -> -1
            b2.isPinned -> 1
            b1.isOwner && !b2.isOwner -> -1
            !b1.isOwner && b2.isOwner -> 1
            b1.isOwner && b2.isOwner -> {
                when {
                    (b1.isAdmin || b1.isGuest) && (!b2.isAdmin && !b2.isGuest) -> 1
                    (!b1.isAdmin && !b1.isGuest) && (b2.isAdmin || b2.isGuest) -> -1
                    else -> b1.name.compareTo(
                        other = b2.name,
                        ignoreCase = true
                    )
                }
            }
            else -> b1.name.compareTo(other = b2.name, ignoreCase = true)
        }
    }
}
