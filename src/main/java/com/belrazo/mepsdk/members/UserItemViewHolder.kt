/*
 * Binds one board user into a list row: an avatar or a default color badge, a name, an
 * email-or-phone subtitle, and decline and approve buttons that report back through
 * MemberActionListener2. Views are looked up once at construction and reused on every bind.
 */
package com.belrazo.mepsdk.members

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.util2.BinderUtil
import com.belrazo.mepsdk.widget.CoverViews
import com.belrazo.mepsdk.widget.MXCoverView
import app.resources.LayoutRes
import app.res.ResourceIdsMain
import app.resources.ViewIds

class UserItemViewHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(LayoutRes.userItem, parent, false)) {
    private val divider: View = itemView.findViewById(ViewIds.divider)
    private val avatarView: MXCoverView = itemView.findViewById(ViewIds.cv_avatar)
    private val titleView: TextView = itemView.findViewById(ViewIds.tv_title)
    private val subtitleView: TextView = itemView.findViewById(ViewIds.tv_subtitle)
    private val declineButton: Button = itemView.findViewById(ViewIds.btn_decline)
    private val approveButton: Button = itemView.findViewById(ViewIds.btn_approve)

    /**
     * Runs on each rebind of a recycled row, so every view property and both click listeners are
     * set again here, replacing what the previous user left behind.
     */
    fun bind(
        showDivider: Boolean,
        user: BoardUser,
        binderObject: BinderEntity,
        listener: MemberActionListener2
    ) {
        divider.isVisible = showDivider
        // A user with a null or empty userId gets the default badge color instead of an avatar.
        if (!user.userId.isNullOrEmpty()) {
            CoverViews.showMemberAvatarOrSelf(avatarView, user, false)
        } else {
            CoverViews.showColorBadges(avatarView, intArrayOf(ResourceIdsMain.defaultBadgeColor))
        }
        titleView.text = ActorNames.getFallbackName(user)
        // Email wins over phone number. When both are null, the subtitle is empty and hidden.
        val subTitle = user.email ?: user.phoneNumber ?: ""
        subtitleView.text = subTitle
        subtitleView.isVisible = subTitle.isNotEmpty()

        // Decline reports onMemberToggled and approve reports onMemberPicked, each with the bound
        // user.
        declineButton.setOnClickListener {
            listener.onMemberToggled(user)
        }

        approveButton.setOnClickListener {
            listener.onMemberPicked(user)
        }
        // Both buttons show only when BinderUtil.needsReview is false, so one binder shows or
        // hides them on every row alike.
        declineButton.isVisible = !BinderUtil.needsReview(binderObject)
        approveButton.isVisible = !BinderUtil.needsReview(binderObject)
    }
}
