package com.belrazo.mepsdk.members

import app.feed.CoreManager
import app.feed.TeamAccess
import app.flags.FlagManager
import app.resources.ChatFeature
import app.resources.FeatureFlags
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.interactor.BinderInteractorImpl
import com.belrazo.mepsdk.util2.BinderActionUtil
import com.belrazo.mepsdk.util2.BinderUtil

/**
 * Checks whether the BoardUser is assignable.
 */
fun BoardUser.isAssignable(): Boolean = checkAssignable(this)

/**
 * Checks whether [other] is a team entry whose team passes [TeamAccess.isTeamMember].
 */
private fun BoardUser.isSameTeamMember(other: BoardUser): Boolean {
    // True only when this entry came from a team and other is a board-member-type entry whose
    // teamId passes TeamAccess.isTeamMember; callers negate it to keep a member from editing an
    // entry of the same team.
    return this.isFromTeam && other.isBoardMemberType && TeamAccess.isTeamMember(
        other.teamId
    )
}

/**
 * Checks whether this member can edit [member] in [binder].
 * [allowEditFeedMember] is only used for relation and linked binders.
 */
fun BoardUser.canEditMember(
    member: BoardUser,
    binder: BinderEntity,
    allowEditFeedMember: Boolean
): Boolean {
    return canEditMemberInBinder(this, member, binder, allowEditFeedMember)
}

/**
 * Checks whether this member can assign [member] as a viewer.
 */
fun BoardUser.canAssignViewer(
    member: BoardUser,
    canAssignExternalViewers: Boolean,
    canAssignInternalViewers: Boolean
): Boolean {
    return isAssignableViewer(
        this, member, canAssignExternalViewers, canAssignInternalViewers
    )
}

/**
 * Checks whether this member can share [member].
 */
fun BoardUser.canShareWith(
    member: BoardUser,
    isRelation: Boolean,
    isPlainConversation: Boolean,
    isGroupConversation: Boolean
): Boolean {
    return isShareableWith(
        this, member, isRelation, isPlainConversation, isGroupConversation
    )
}

/**
 * Checks whether the current user may manage the [binder] on behalf of this member.
 */
fun BoardUser.canAccessBinderSettings(
    binder: BinderEntity,
    isAdmin: Boolean
): Boolean {
    return isBinderOwnerOrAdmin(this, binder, isAdmin)
}

/**
 * Used to check whether the group chat social is suspended.
 */
fun BinderEntity.isSocialSuspended(): Boolean {
    return hasSuspendedSocialTag(this)
}

/**
 * Board-member-type entries are assignable with no flag check; any other entry needs the
 * assign_members flag and must not be self, disabled, deleted or a guest.
 */
private fun checkAssignable(currentMember: BoardUser): Boolean {
    if (currentMember.isBoardMemberType) {
        return true
    }
    return FlagManager.getInstance().isEnabled(ChatFeature.assign_members) &&
            !currentMember.isMyself &&
            !currentMember.isDisabled &&
            !currentMember.isBoardUserDeleted &&
            !currentMember.isGuest
}

private fun canEditMemberInBinder(
    currentMember: BoardUser,
    member: BoardUser,
    binder: BinderEntity,
    allowEditFeedMember: Boolean
): Boolean {
    // This global gate runs first, so when canEditMembers is false nobody can edit, whatever their
    // roles.
    if (!CoreManager.getInstance().binderManager.canEditMembers()) {
        return false
    }
    // The current member needs at least one of limited access, internal or owner delegate.
    if (!currentMember.isLimitedAccess && !currentMember.isInternal && !currentMember.isOwnerDelegate) {
        return false
    }

    // Limited-access, deleted and own entries are never editable, whatever the binder type.
    if (member.isLimitedAccess || member.isBoardUserDeleted || member.isMyself) {
        return false
    }

    // The inbox check comes before the relation, linked and conversation checks, so an inbox
    // follows this rule even if it is also one of those.
    if (binder.isInbox) {
        return member.isInternal && !currentMember.isSameTeamMember(member)
    }

    // Relation binders and shared (linked) channels ignore the target's role and depend on allowEditFeedMember.
    if (binder.isRelation || BinderUtil.isSharedChannel(binder)) {
        // Only limited current member is allowed.
        return currentMember.isLimitedAccess && allowEditFeedMember
    }

    // A conversation returns false here before the isTypeUser and plain conversation checks, so it
    // never reaches them.
    if (binder.isConversation) {
        return false
    } else if (binder.isTypeUser) {
        return currentMember.isInternal && !currentMember.isSameTeamMember(member)
    } else if (BinderUtil.isPlainConversation(binder)) {
        // && binds tighter than ||, so a limited-access current member passes without the team
        // check.
        return currentMember.isLimitedAccess || currentMember.isInternal && !currentMember.isSameTeamMember(
            member
        )
    }
    // Other binders also require the target itself to be internal.
    return currentMember.isInternal && !currentMember.isSameTeamMember(member) && member.isInternal
}

private fun isAssignableViewer(
    currentMember: BoardUser,
    member: BoardUser,
    canAssignExternalViewers: Boolean,
    canAssignInternalViewers: Boolean
): Boolean {
    // At least one capability flag must be set, the current member must have limited access, and
    // the target must be someone else who is active, not deleted and not a guest.
    return (canAssignExternalViewers || canAssignInternalViewers) &&
            currentMember.isLimitedAccess && !member.isMyself && !member.isDisabled &&
            !member.isBoardUserDeleted && !member.isGuest
}

private fun isShareableWith(
    currentMember: BoardUser,
    member: BoardUser,
    isRelation: Boolean,
    isPlainConversation: Boolean,
    isGroupConversation: Boolean
): Boolean {
    // Checks go from global to specific: the share flag, the binder kind, the current member's
    // role, then the target.
    if (!FeatureFlags.isShareEnabled()) {
        return false
    }
    if (isRelation) {
        return false
    }
    if (!isPlainConversation && !isGroupConversation) {
        return false
    }

    // Sharing needs both limited access and internal, unlike editing, where either one is enough.
    if (!currentMember.isLimitedAccess || !currentMember.isInternal) {
        return false
    }

    // disable sharing myself
    if (member.isMyself) {
        return false
    }

    // Team entries are never shareable; only individual internal users who are active and not
    // guests.
    return member.isInternal &&
            !member.isDisabled &&
            !member.isBoardUserDeleted &&
            !member.isBoardMemberType &&
            !member.isGuest
}

/**
 * @return true if [isAdmin] is set, the [binder] allows it and the binder owner
 * may reassign actions to [member]
 */
private fun isBinderOwnerOrAdmin(
    member: BoardUser,
    binder: BinderEntity,
    isAdmin: Boolean
): Boolean {
    // isAdmin alone is not enough; the binder must also allow starting a chat. The owner is
    // checked as the one reassigning to member.
    if (isAdmin && BinderUtil.canInitiateChat(binder)) {
        val owner = binder.owner
        return BinderActionUtil.canReassignAction(owner, null, member, true)
    }
    return false
}

/**
 * Check whether the group chat social is suspended.
 */
private fun hasSuspendedSocialTag(binder: BinderEntity): Boolean {
    // Only group conversations read tags, so no interactor is created for other binders.
    if (!BinderUtil.isGroupConversation(binder)) {
        return false
    }

    val binderInteractor: BinderInteractorImpl = BinderInteractorImpl(binder)
    val tags = binderInteractor.retrieveTags()
    // Suspension needs this exact key with the value "1". Any other value, or no tags at all,
    // gives false; the first match returns at once.
    if (tags.isNotEmpty()) {
        tags.forEach { tag ->
            if (tag.key == "API_BELRAZO_SOCIAL_SUSPENDED"
                && tag.value == "1"
            ) {
                return true
            }
        }
    }

    return false
}
