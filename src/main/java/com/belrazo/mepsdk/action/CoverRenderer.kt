/*
 * Declares what a board member's cover row needs: a layout id, enabled, expanded and selected
 * states, and bindCover, which fills the given views from a member that may be null and returns an
 * entity.
 */
package com.belrazo.mepsdk.action

import android.widget.ImageView
import android.widget.TextView

import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.mepsdk.widget.MXCoverView

/**
 * Binds a board member to its cover views.
 */
interface CoverRenderer {
    fun getLayoutId(): Int

    fun isEnabled(): Boolean
    fun isExpanded(): Boolean
    fun isSelected(): Boolean

    fun bindCover(
        boardMember: BoardUser?,
        coverView: MXCoverView?,
        textView: TextView?,
        nameView: TextView?,
        videoView: ImageView?,
        moreView: ImageView?
    ): EntityBase
}
