/*
 * Binds a list of signature entries to rows of a RecyclerView: each bind sets a cycling swatch
 * color, the actor's name, an assignment row, an order number, a switch and a divider. Pressing a
 * switch flips the entry's readonly flag, clears its submitter when turned off, rebinds every row
 * and then tells the host through ActionListener. assignMember sets a submitter by entry id from
 * outside. setActionListener must be called before any non-readonly assignment row is tapped or
 * any switch is pressed, or the lateinit listener throws UninitializedPropertyAccessException.
 */
package com.belrazo.binder.ui.pageview.sign

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.ApplicationDelegate
import app.res.AttrIds
import app.resources.ColorIds
import app.resources.ColorRes
import app.resources.LayoutRes
import app.res.ResourceIdsMain
import app.resources.StringRes
import app.res.StyleIds
import app.resources.ViewIds
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.Signature
import com.belrazo.binder.model.entity.User2
import com.belrazo.mepsdk.contact.TeamMemberListActivity
import com.belrazo.mepsdk.helpers.MepUiUtil
import com.belrazo.mepsdk.util2.ActorNames
import theme.ThemeColors
import dialog.AlertDialogBuilder

/**
 * Lists signers with a cycling color, a name, an assignment row, an on/off switch and an order
 * number. Order numbers count the non-readonly rows up to and including each bound row.
 */
class SignerAdapter : RecyclerView.Adapter<SignerAdapter.SignerViewHolder>() {

    /**
     * Host callbacks: onSwitchToggled runs after the entry's flag has changed and the list has
     * been asked to rebind; onSigneeClicked runs only from non-readonly rows.
     */
    interface ActionListener {
        fun onSwitchToggled(checked: Boolean)
        fun onSigneeClicked(member: Signature)
    }

    /**
     * Order number of the non-readonly row most recently bound. Every full rebind resets it
     * to 0 first so numbering restarts at 1.
     */
    private var orderNumber = 0
    private var showOrderNumbers = true
    private lateinit var binder: BinderEntity
    private lateinit var mActionListener: ActionListener
    /**
     * Entries in display order; a row's position indexes straight into this list, and addSignees
     * only appends to it.
     */
    val signees: MutableList<Signature> by lazy { mutableListOf<Signature>() }
    /**
     * Color strings for Color.parseColor, picked by position modulo the array size, so with four
     * entries position 5 takes index 1; the array must not be empty, since modulo by zero throws.
     */
    private val signerColors = ApplicationDelegate.getContext().resources.getStringArray(AttrIds.signerColor)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SignerViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(LayoutRes.signerItem, parent, false)
        return SignerViewHolder(view)
    }

    override fun getItemCount(): Int {
        return this.signees.size
    }

    override fun onBindViewHolder(holder: SignerViewHolder, position: Int) {
        val signee: Signature = this.signees[position]
        // mutate() keeps this row's color from spreading to other rows whose background comes from
        // the same resource.
        val background = holder.colorView.background.mutate() as GradientDrawable
        background.setColor(Color.parseColor(this.signerColors[position % this.signerColors.size]))
        holder.colorView.background = background
        bindSubtitle(holder, signee)
        bindSignee(signee, holder)
        bindOrderNumber(holder, signee)
        bindSwitch(holder, signee)
        bindDivider(position, holder)
    }

    private fun bindSubtitle(holder: SignerViewHolder, signee: Signature) {
        // An empty string rather than leaving the text alone, so a recycled row never shows the
        // previous signer's name.
        holder.titleText.text = if (signee.actor != null) signee.actor.firstName else ""
    }

    private fun bindSignee(signee: Signature, holder: SignerViewHolder) {
        val background =
            holder.subtitleLayout.background as GradientDrawable
        // Alpha is on a 0–255 scale, so 26 gives a tint of about 10% opacity.
        background.alpha = 26
        // Readonly rows are grayed out, show no member icon or team indicator, and a tap opens an
        // information dialog instead of calling the listener.
        if (signee.isReadonlyFlag) {
            holder.subtitleText.text = ApplicationDelegate.getStringById(StringRes.readonlyLabel)
            holder.subtitleText.setTextAppearance(holder.subtitleText.context, StyleIds.readonlySubtitle)
            holder.indicator.visibility = View.GONE
            holder.subtitleText.setTextColor(
                ThemeColors.getColor(
                    holder.subtitleText,
                    ColorIds.inactive
                )
            )
            background.setColor(ThemeColors.getColor(holder.subtitleText, ColorIds.inactive))
            holder.subtitleLayout.setOnClickListener { showConfirmDialog(holder.subtitleText) }
            bindContactAction(null as User2?, holder)
        } else {
            // Only non-readonly entries can carry a submitter; without one the row shows a prompt
            // to pick a signer.
            val member = signee.submitter
            if (member != null) {
                holder.subtitleText.setTextAppearance(holder.subtitleText.context, StyleIds.assignedSubtitle)
                holder.subtitleText.text = ActorNames.getNameOrEmpty(member)
                // The icon is shown only when getMemberDrawable finds a restricted case; otherwise
                // it is hidden so a recycled row loses its old icon.
                val drawable = getMemberDrawable(member, holder)
                if (drawable != null) {
                    holder.indicator.visibility = View.VISIBLE
                    holder.indicator.setImageDrawable(drawable)
                } else {
                    holder.indicator.visibility = View.GONE
                }
            } else {
                holder.subtitleText.setTextAppearance(
                    holder.subtitleText.context,
                    StyleIds.unassignedSubtitle
                )
                holder.subtitleText.text = ApplicationDelegate.getStringById(StringRes.selectSigner)
                holder.indicator.visibility = View.GONE
            }
            holder.subtitleText.setTextColor(ThemeColors.getColor(holder.subtitleText, ColorIds.active))
            background.setColor(ThemeColors.getColor(holder.subtitleText, ColorIds.active))
            // The host gets the entry itself and is expected to report its choice back through
            // assignMember with that entry's id.
            holder.subtitleLayout.setOnClickListener { mActionListener.onSigneeClicked(signee) }
            bindContactAction(member, holder)
        }
        holder.subtitleLayout.background = background
    }

    private fun bindContactAction(contact: User2?, holder: SignerViewHolder) {
        // Only a board-member BoardUser gets the team indicator, which opens the member list for
        // its userGroup; null and every other contact hide it.
        if (contact is BoardUser && contact.isBoardMemberType()) {
            holder.teamIndicator.visibility = View.VISIBLE
            val background: GradientDrawable = holder.teamIndicator.background as GradientDrawable
            background.alpha = 26
            background.setColor(ThemeColors.getColor(holder.subtitleText, ColorIds.active))
            holder.teamIndicator.background = background
            holder.teamIndicator.setOnClickListener {
                holder.teamIndicator.context.startActivity(
                    TeamMemberListActivity.newIntent(holder.teamIndicator.context, contact.userGroup)
                )
            }
            return
        }
        holder.teamIndicator.visibility = View.GONE
    }

    /**
     * Returns the team icon in two cases, an externally restricted contact or a board-member
     * BoardUser whose userGroup is restricted, and null otherwise.
     */
    private fun getMemberDrawable(contact: User2, holder: SignerViewHolder): Drawable? {
        if (MepUiUtil.isExternalRestricted(contact)) {
            return ContextCompat.getDrawable(
                holder.subtitleText.context,
                ResourceIdsMain.teamIcon
            )
        }
        return if (!(contact is BoardUser && contact.isBoardMemberType() && MepUiUtil.isRestrictedItem(
                contact.userGroup
            ))
        ) {
            null
        } else ContextCompat.getDrawable(holder.subtitleText.context, ResourceIdsMain.teamIcon)
    }

    /**
     * The dialog only informs: its single button has a null listener, so it just dismisses and
     * nothing changes.
     */
    private fun showConfirmDialog(view: View) {
        val builder = AlertDialogBuilder(view.context)
        builder.setTitle(ApplicationDelegate.getStringById(StringRes.confirmTitle))
            .setMessage(StringRes.confirmMessage)
            .setNegativeButton(StringRes.cancel, null as DialogInterface.OnClickListener?)
        builder.show()
    }

    private fun bindOrderNumber(holder: SignerViewHolder, signee: Signature) {
        if (signee.isReadonlyFlag) {
            holder.orderText.text = "\u2022"
            holder.orderText.setTextColor(ApplicationDelegate.getColor2(ColorRes.disabled))
        } else {
            // Counts non-readonly entries up to this one, found by identity; for [A, B readonly,
            // C], binding C finds index 2, takes 3 entries and counts 2.
            this.orderNumber = this.signees.take(this.signees.indexOfFirst { it === signee } + 1).count { !it.isReadonlyFlag }
            holder.orderText.text = this.orderNumber.toString()
            holder.orderText.setTextColor(ThemeColors.getColor(holder.orderText, ColorIds.accent))
        }
        // setShowOrderNumbers does not notify, so a change shows only when rows are next bound.
        holder.orderText.visibility = if (this.showOrderNumbers) View.VISIBLE else View.GONE
    }

    private fun bindDivider(position: Int, holder: SignerViewHolder) {
        // Only the last row hides its divider; because every list change calls
        // notifyDataSetChanged, the former last row gets its divider back.
        holder.divider.visibility =
            if (position == itemCount - 1) View.GONE else View.VISIBLE
    }

    private fun bindSwitch(holder: SignerViewHolder, signee: Signature) {
        // isChecked is set while a recycled row's old listener is still attached; that listener
        // ignores the change because the button is not pressed during binding.
        holder.switchView.isChecked = !signee.isReadonlyFlag
        holder.switchView.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
            if (buttonView.isPressed) {
                toggleSignee(signee, isChecked)
                mActionListener.onSwitchToggled(isChecked)
            }
        }
    }

    /**
     * Turning off makes the entry readonly and drops its submitter; turning on clears readonly but
     * leaves the submitter null until assigned. Every row is rebound because later order numbers
     * shift: in [A, B, C], switching off A renumbers B to 1 and C to 2.
     */
    private fun toggleSignee(signee: Signature, isChecked: Boolean) {
        signee.isReadonlyFlag = !isChecked
        if (!isChecked) {
            signee.setSubmitter(null as User2?)
        }
        this.orderNumber = 0
        notifyDataSetChanged()
    }

    /**
     * Appends without clearing, so passing the same entries twice lists them twice.
     */
    fun addSignees(signees: MutableList<Signature>) {
        this.signees.addAll(signees)
        this.orderNumber = 0
        notifyDataSetChanged()
    }

    fun setActionListener(listener: ActionListener) {
        this.mActionListener = listener
    }

    /**
     * Only the first entry with a matching id is updated; with no match nothing changes, but every
     * row is still rebound.
     */
    fun assignMember(id: String, member: User2) {
        orderNumber = 0
        for (signee in signees) {
            if (signee.id == id) {
                signee.setSubmitter(member)
                break
            }
        }
        this.notifyDataSetChanged()
    }

    fun setShowOrderNumbers(showOrderNumbers: Boolean) {
        this.showOrderNumbers = showOrderNumbers
    }

    fun setBinder(binder: BinderEntity) {
        this.binder = binder
    }

    fun getActionListener(): ActionListener {
        return this.mActionListener
    }

    /**
     * Looks up each child view once per inflated row so binding does no view searches.
     */
    class SignerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val orderText: AppCompatTextView = itemView.findViewById(ViewIds.selectSignerOrderNumber)
        val titleText: AppCompatTextView = itemView.findViewById(ViewIds.selectSignerTitle)
        val subtitleLayout: ConstraintLayout = itemView.findViewById(ViewIds.subtitleLayout)
        val indicator: AppCompatImageView = itemView.findViewById(ViewIds.ivIndicator)
        val subtitleText: AppCompatTextView = itemView.findViewById(ViewIds.selectSignerSubtitle)
        val teamIndicator: AppCompatImageView = itemView.findViewById(ViewIds.teamIndicator)
        val colorView: View = itemView.findViewById(ViewIds.selectSignerColor)
        val switchView: SwitchCompat = itemView.findViewById(ViewIds.selectSignerSwitch)
        val divider: View = itemView.findViewById(ViewIds.divider)
    }
}
