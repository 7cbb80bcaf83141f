/*
 * Shows one binder member's invitation details and lets the user resend the invitation. onCreate
 * unwraps the binder and member value objects from the arguments, keeps the member as a BoardUser
 * and initializes a ResendInvitationPresenter with the binder. onViewCreated binds the views,
 * fills them from the member and only then attaches the presenter, which reports back through
 * showResendSuccess or showResendError. The presenter is detached in onDestroyView and cleaned up
 * in onDestroy, mirroring its attach and initialize.
 */
package com.belrazo.mepsdk.workflow

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.ApplicationDelegate
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseFragment3
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.ui.vo.BinderMemberVO
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.helpers.MepUiUtil
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.util2.SnackbarUtils
import com.belrazo.mepsdk.widget.CoverViews
import com.belrazo.mepsdk.widget.MXCoverView
import org.parceler.Parcels

class MemberInviteFragment  : BaseFragment3<InvitationPresenter>(), InvitationView {
    private val TAG = "MEP"

    // views
    private lateinit var mSnackbarHolder: View
    private lateinit var mToolbar: Toolbar
    private lateinit var mCoverView: MXCoverView
    private lateinit var mBadgeView: ImageView
    private lateinit var mNameView: TextView
    private lateinit var mTitleView: TextView
    private lateinit var mResendBtn: Button
    private lateinit var mCopyBtn: Button
    private var member: BoardUser? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // get arguments from bundle
        var bundle: Bundle? = arguments
        // From API 33 (TIRAMISU) the typed getParcelable overload is used, and the untyped one
        // below that. The cast to a non-null type makes onCreate throw if the unwrapped value is
        // null.
        val binderVo: UserBinderVO = Parcels.unwrap(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) bundle?.getParcelable(
                "UserBinderVO",
                Parcelable::class.java
            ) else bundle?.getParcelable("UserBinderVO")
        ) as UserBinderVO
        bundle = arguments
        // Same unwrap pattern, this time for the member passed under the "BinderMemberVO" key.
        val memberVo: BinderMemberVO = Parcels.unwrap(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) bundle?.getParcelable(
                "BinderMemberVO",
                Parcelable::class.java
            ) else bundle?.getParcelable("BinderMemberVO")
        ) as BinderMemberVO
        // member is nullable, so updateMemberViews and onResendClicked both guard with ?. before
        // using it.
        member = memberVo.toBinderMember()

        // The presenter exists from onCreate but is attached only in onViewCreated, after every
        // lateinit view is bound. Its calls into showResendSuccess or showResendError then find the
        // views already set.
        presenter = ResendInvitationPresenter()
        presenter.initialize(binderVo.toUserBinder())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        vg: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(LayoutRes.fragment_member_invite, vg, false)
    }

    override fun onDestroyView() {
        // Detaching here pairs with attachView in onViewCreated, so the presenter is bound only
        // while the view hierarchy exists.
        presenter.detachView()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Pairs with presenter.initialize in onCreate.
        presenter.cleanup()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar's up arrow arrives as android.R.id.home and is handled as a back press.
            requireActivity().onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mSnackbarHolder = view.findViewById(ViewIds.root_layout)
        // setup toolbar
        mToolbar = view.findViewById(ViewIds.toolbar)
        // The toolbar becomes the action bar only under an AppCompatActivity. Elsewhere the up
        // arrow and options menu stay off, so onOptionsItemSelected never sees the home item.
        if (activity is AppCompatActivity) {
            val actionBar = activity as AppCompatActivity
            actionBar.setSupportActionBar(mToolbar)
            val actionBar2 = actionBar.supportActionBar
            if (actionBar2 != null) {
                actionBar2.setDisplayHomeAsUpEnabled(true)
                setHasOptionsMenu(true)
            }
        }
        mCoverView = view.findViewById(ViewIds.conversation_member_avatar)
        mBadgeView = view.findViewById(ViewIds.conversation_member_badge)
        mNameView = view.findViewById(ViewIds.conversation_member_name)
        mTitleView = view.findViewById(ViewIds.conversation_member_title)
        // resend button
        mResendBtn = view.findViewById(ViewIds.btn_resend_invitation)
        mResendBtn.setOnClickListener { v -> onResendClicked(v) }
        // copy invite link button
        mCopyBtn = view.findViewById(ViewIds.btn_copy_link)
        mCopyBtn.setOnClickListener { v -> onCopyClicked(v) }
        // Views are filled from the member before attachView, so they already show the member when
        // the presenter starts calling back.
        updateMemberViews()
        presenter.attachView(this)
    }

    private fun updateMemberViews() {
        member?.also {  boardUser ->
            mBadgeView.visibility = if (MepUiUtil.isExternalRestricted(boardUser)) View.VISIBLE else View.GONE
            mNameView.text = ActorNames.getNameForContact(boardUser)
            // For the signed-in user, the title is the localized "You" string instead of the
            // member's secondary name.
            val title = if (boardUser.isMyself2) ApplicationDelegate.getStringById(StringRes.You) else MepUiUtil.getSecondaryName(boardUser)
            mTitleView.text = title
            CoverViews.showMemberAvatarOrSelf(mCoverView, boardUser, false)
        }


    }

    /**
     * User clicked on resend invitation button.
     */
    private fun onResendClicked(v: View) {
        // The button is disabled before the request to block repeat taps, and only
        // showResendError turns it back on. With no member nothing is sent, and the button
        // stays disabled.
        mResendBtn.isEnabled = false
        member?.also { boardUser ->
            presenter.resendInvitation(boardUser)
        }
    }

    /**
     * User clicked on copy invite link button.
     */
    private fun onCopyClicked(v: View?) {
        mCopyBtn.isEnabled = false
    }

    override fun showResendSuccess() {
        SnackbarUtils.showSnackbar(mSnackbarHolder, ApplicationDelegate.getStringById(StringRes.invitation_resent),
                0)
    }

    override fun showResendError() {
        // Re-enabling only on error lets the user retry a failed resend, while after a success the
        // button stays disabled.
        mResendBtn.isEnabled = true
    }
}
