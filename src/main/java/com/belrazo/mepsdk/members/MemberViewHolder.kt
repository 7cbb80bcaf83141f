/*
 * Renders one binder member row and wires its actions to a MemberActionListener. bind first picks
 * a layout branch: a team or group entry, an active guest in an inbox binder, or an individual
 * member. Each branch sets the avatar, title, subtitle, badges and dimming for its case. It then
 * derives four permission flags from the BoardUser extension checks. Those flags decide whether
 * the more button shows and which popup entries it offers. Popup items carry numeric ids that the
 * click handlers map back to listener callbacks.
 */
package com.belrazo.mepsdk.members

import android.content.Context
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.resources.ColorRes
import app.resources.FeatureFlags
import app.resources.LayoutRes
import app.resources.PluralRes
import app.resources.StringRes
import app.resources.ViewIds

import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.mepsdk.helpers.MepUiUtil
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.util2.BinderUtil
import com.belrazo.mepsdk.widget.CoverViews
import com.belrazo.mepsdk.widget.MXCoverView
import app.feed.CoreManager
import dialog.AlertDialogBuilder

class MemberViewHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(LayoutRes.binder_member_item, parent, false)
    ) {
    /**
     * Child views are looked up once when the holder is created and reused on every bind, so bind
     * has to set each state it relies on rather than count on layout defaults.
     */
    private val contentLayout = itemView.findViewById<View>(ViewIds.cl_left_content)
    private val avatarView = itemView.findViewById<MXCoverView>(ViewIds.cv_avatar)
    private val extBadge = itemView.findViewById<View>(ViewIds.iv_ext_badge)
    private val titleView = itemView.findViewById<TextView>(ViewIds.tv_title)
    private val youLabel = itemView.findViewById<View>(ViewIds.tv_you)
    private val ownerIcon = itemView.findViewById<View>(ViewIds.iv_owner)
    private val subtitleView = itemView.findViewById<TextView>(ViewIds.tv_subtitle)
    private val labelLayout = itemView.findViewById<View>(ViewIds.ll_label)
    private val labelArrow = itemView.findViewById<View>(ViewIds.iv_label_arrow)
    private val moreButton = itemView.findViewById<ImageView>(ViewIds.iv_more)

    /**
     * Shown when the owner icon is tapped; the dialog text is fixed and does not depend on the
     * member.
     */
    private fun showInfoDialog(ctx: Context, view: View) {
        AlertDialogBuilder(ctx)
            .setTitle(StringRes.owner_info_title)
            .setMessage(StringRes.owner_info_message)
            .setPositiveButton(StringRes.ok, null)
            .show()
    }

    /**
     * Opens the label's popup with a single entry (id 1); choosing it reaches the listener through
     * onRemoveMenuItem.
     */
    private fun showMemberMenu(
        ctx: Context,
        listener: MemberActionListener,
        member: BoardUser,
        view: View
    ) {
        val popup = PopupMenu(ctx, view)
        popup.menu.add(0, 1, 0, StringRes.label_action)
        popup.setOnMenuItemClickListener { onRemoveMenuItem(listener, member, it) }
        popup.show()
    }

    /**
     * Ignores which item was picked and always reports onMemberChat; returning true marks the
     * click as handled.
     */
    private fun onRemoveMenuItem(
        listener: MemberActionListener,
        member: BoardUser,
        item: MenuItem
    ): Boolean {
        listener.onMemberChat(member)
        return true
    }

    /**
     * Builds the more-button popup from four flags, adding only the enabled entries, with ids 2 to
     * 5 that handleMenuItem decodes. With all four false the popup would be empty, but bind hides
     * the button in that case.
     */
    private fun showBinderMenu(
        ctx: Context,
        showInvite: Boolean,
        showEdit: Boolean,
        showRemove: Boolean,
        showSelect: Boolean,
        listener: MemberActionListener,
        member: BoardUser,
        view: View
    ) {
        val popup = PopupMenu(ctx, view)

        if (showInvite) {
            popup.menu.add(
                0, 2, 0, StringRes.invite_member
            )
        }

        if (showEdit) {
            popup.menu.add(
                0, 3, 0, StringRes.edit_member
            )
        }

        if (showRemove) {
            popup.menu.add(
                0, 4, 0, StringRes.remove_member
            )
        }

        if (showSelect) {
            val item = popup.menu.add(
                0, 5, 0, StringRes.select_member
            )
            // The select entry's whole title, from index 0 to its length, is drawn in the
            // destructive text colour.
            val title = SpannableString(item.title.toString())
            title.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(ctx, ColorRes.destructive_text)),
                0,
                title.length,
                0
            )
            item.setTitle(title)
        }

        popup.setOnMenuItemClickListener { handleMenuItem(listener, member, it) }
        popup.show()
    }

    /**
     * Maps popup item ids back to callbacks: 2 invite, 3 edit, 4 remove, 5 select. Any other id is
     * ignored but still reported as handled.
     */
    private fun handleMenuItem(
        listener: MemberActionListener,
        member: BoardUser,
        item: MenuItem
    ): Boolean {
        when (item.itemId) {
            2 -> {
                listener.onInviteMember(member)
            }

            3 -> {
                listener.onEditMember(member)
            }

            4 -> {
                listener.onRemoveMember(member)
            }

            5 -> {
                listener.onMemberSelected(member)
            }
        }
        return true
    }

    /**
     * Row taps report onInviteMember; bind installs this only for assignable members.
     */
    private fun onItemClick(listener: MemberActionListener, member: BoardUser, view: View) {
        listener.onInviteMember(member)
    }

    /**
     * allowEdit goes to canEditMember, and isPendingAction is passed as the isAdmin argument of
     * canAccessBinderSettings. A null listener hides the more button and skips the more-button and
     * row click wiring.
     */
    fun bind(
        ctx: Context,
        member: BoardUser,
        binderObject: BinderEntity,
        allowEdit: Boolean,
        isPendingAction: Boolean,
        listener: MemberActionListener?
    ) {
        // Without a self member, the checks run against a newly constructed BoardUser instead of
        // null.
        val currentMember = binderObject.selfBoardUser ?: BoardUser()
        val isRelation = binderObject.isRelation
        // Plain conversation is only tested when the binder is not a group conversation, so at
        // most one of the two flags is true.
        val isGroupConversation = binderObject.isTypeUser
        val isPlainConversation = !isGroupConversation && BinderUtil.isPlainConversation(binderObject)

        // Set on every bind, whatever branch follows, even when the icon ends up hidden.
        ownerIcon.setOnClickListener { showInfoDialog(ctx, it) }

        // Team or group entries show the team name and member count, and never the owner icon or
        // label.
        if (member.isBoardMemberType) {
            CoverViews.showItemCover(avatarView, member)
            titleView.text = member.teamName
            youLabel.visibility = View.GONE
            // userGroup.type picks the plural resource. userGroupCount is passed twice: once to
            // select the plural form and once as its format argument, so a count of 3 selects the
            // plural form and prints 3.
            subtitleView.text = ctx.resources
                .getQuantityString(
                    if (member.userGroup.type == 20) PluralRes.team_members
                    else PluralRes.group_members,
                    member.userGroupCount,
                    member.userGroupCount
                )
            // For team entries the external badge depends on the user group, not on the member.
            extBadge.visibility = if (MepUiUtil.isRestrictedItem(member.userGroup))
                View.VISIBLE else View.GONE
            ownerIcon.visibility = View.GONE
            contentLayout.alpha = 1.0f
            labelLayout.visibility = View.GONE
        } else if (binderObject.isInbox && member.isActiveGuest) {
            // An active guest in an inbox binder shows the current user's cover and the current
            // group's brand name, not the guest's own details. The owner icon is hidden only when
            // the current member is a bot.
            CoverViews.showCurrentUserCover(avatarView, true)
            titleView.text = CoreManager.getInstance().userManager.currentGroup.orgConfigBrandNameOrName
            youLabel.visibility = View.GONE
            subtitleView.text = ctx.getString(StringRes.inbox_guest_subtitle)
            extBadge.visibility = View.GONE
            ownerIcon.visibility = if (currentMember.isBot) View.GONE else View.VISIBLE
            contentLayout.alpha = 1.0f
            labelLayout.visibility = View.GONE
        } else {
            // The photo is shown only when sharing is allowed and unrestricted and the member is
            // active and not a guest.
            val showPhotoUrl = FeatureFlags.isSharingAllowed() &&
                    !FeatureFlags.isSharingRestricted() && !member.isBoardUserDeleted &&
                    !member.isDisabled && !member.isGuest
            CoverViews.showMemberAvatarOrSelf(avatarView, member, showPhotoUrl)

            val name = ActorNames.getFallbackName(member)
            extBadge.visibility = if (
                MepUiUtil.isExternalRestricted(member)
            ) View.VISIBLE else View.GONE
            titleView.text = name
            youLabel.visibility = if (member.isMyself) View.VISIBLE else View.GONE
            // The owner icon needs a limited-access, active member; in an inbox it is also hidden
            // when the current member is a bot.
            ownerIcon.visibility =
                if (member.isLimitedAccess &&
                    !member.isBoardUserDeleted && !member.isDisabled &&
                    (!binderObject.isInbox || !currentMember.isBot)
                ) View.VISIBLE else View.GONE
            // Deleted or disabled members are dimmed to half opacity.
            contentLayout.alpha =
                if (member.isBoardUserDeleted || member.isDisabled) 0.5f else 1.0f

            // The deleted/disabled text is used only when isDisabled is true; a deleted member
            // that is not disabled still shows its full display name.
            subtitleView.text = if (!member.isDisabled) MepUiUtil.getFullDisplayName(member) else {
                if (member.isBoardUserDeleted) ctx.getString(StringRes.member_deleted)
                else ctx.getString(StringRes.member_disabled)
            }

            // By operator precedence, the label hides when the binder is neither a group nor a
            // plain conversation, for relation binders, for disabled or deleted members, or when
            // status is not 10. Example: an active member with status 10 in a plain conversation
            // shows the label.
            val invisibleLabel = !isGroupConversation && !isPlainConversation || isRelation ||
                    member.isDisabled || member.isBoardUserDeleted ||
                    member.status != 10
            labelLayout.visibility = if (invisibleLabel) View.GONE else View.VISIBLE
            labelLayout.background.alpha = 20 // 8%

            // The conversation-type flags fill the external and internal viewer slots.
            // isAssignableViewer needs only one of them true, plus a limited-access current member
            // and a target that is not the user themself, not disabled, not deleted and not a
            // guest.
            if (currentMember.canAssignViewer(
                    member, isGroupConversation, isPlainConversation
                ) && listener != null
            ) {
                labelArrow.visibility = View.VISIBLE
                labelLayout.setOnClickListener { showMemberMenu(ctx, listener, member, it) }
            } else {
                // The arrow and click are cleared so a recycled row does not keep the previous
                // member's menu.
                labelArrow.visibility = View.GONE
                labelLayout.setOnClickListener(null)
            }
        }

        // isAssignable is true for any team entry; the other three checks depend on the current
        // member, the binder and the passed flags.
        val isAssignable = member.isAssignable()
        // isShareableWith only requires one of the two conversation flags to be true, so passing
        // them in either order gives the same result.
        val isSharable = currentMember.canShareWith(
            member, isRelation, isGroupConversation, isPlainConversation
        )
        val showSettings = member.canAccessBinderSettings(binderObject, isPendingAction)
        val editable = currentMember.canEditMember(member, binderObject, allowEdit)

        // Hidden for relation binders, suspended group chats, rows with no available action, or
        // when there is no listener.
        moreButton.visibility =
            if (isRelation || binderObject.isSocialSuspended() ||
                (!isAssignable && !isSharable && !showSettings && !editable) || listener == null
            ) View.GONE else View.VISIBLE
        // The more button is already hidden here, so the click wiring below is skipped.
        if (listener == null) {
            return
        }
        moreButton.setOnClickListener {
            // Arguments map by position to showInvite, showEdit, showRemove and showSelect.
            // Assignable adds invite, settings access adds edit, sharable adds remove and editable
            // adds select.
            showBinderMenu(
                ctx, isAssignable, showSettings, isSharable, editable, listener, member, it
            )
        }

        // Only assignable rows respond to taps; other rows have their listener cleared so a
        // recycled row does not keep a stale one.
        if (isAssignable) {
            itemView.setOnClickListener { onItemClick(listener, member, it) }
        } else {
            itemView.setOnClickListener(null)
        }
    }
}
