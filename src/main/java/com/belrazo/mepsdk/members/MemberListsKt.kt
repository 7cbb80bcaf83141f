package com.belrazo.mepsdk.members

import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.entity.UserTeam

/**
 * Counts the number of unique user IDs from a list of contacts and their associated team mappings.
 */
fun List<EntityBase>.countUniqueUsers(
    teamId2UserIds: Map<String, List<String>>
): Int {
    // The set removes duplicates across direct and team entries. Example: user A listed directly
    // and team T mapped to [A, B] counts 2.
    val uniqueUserIds = mutableSetOf<String>()

    // Entities other than BoardUser, UserTeam or User2 are skipped and not counted.
    forEach { member ->
        when (member) {
            is BoardUser -> {
                if (member.isBoardMemberType) {
                    val orgTeamId = member.teamId
                    // A team that is missing from the map adds no users instead of failing.
                    uniqueUserIds.addAll(teamId2UserIds[orgTeamId] ?: emptyList())
                } else {
                    uniqueUserIds.add(member.userId) // Add individual user ID
                }
            }

            is UserTeam -> {
                val orgTeamId = member.groupId
                uniqueUserIds.addAll(teamId2UserIds[orgTeamId] ?: emptyList())
            }

            is User2 -> {
                uniqueUserIds.add(member.userId) // Add individual user ID
            }
        }
    }

    return uniqueUserIds.size
}

/**
 * Sorts members using [ContactWrapper.comparator].
 */
fun List<EntityBase>.sortMembersByName(): List<EntityBase> {
    // The wrappers exist only for comparing; the result holds the original entities.
    return map { ContactWrapper(it) }
        .sortedWith(ContactWrapper.comparator)
        .map { it.userOrTeam }
}

/**
 * Sorts a list of [BoardUser] objects using [BinderMemberWrapper.comparator].
 */
fun List<BoardUser>.sortBinderMembers(): List<BoardUser> {
    return map { BinderMemberWrapper(it) }
        .sortedWith(BinderMemberWrapper.comparator)
        .map { it.member }
}

/**
 * Limits a member list to its binder members ([BoardUser]), in [sortBinderMembers] order; other
 * users are left out.
 */
fun List<User2>.limitUsers(): List<BoardUser> {
    return filterIsInstance<BoardUser>().sortBinderMembers()
}
