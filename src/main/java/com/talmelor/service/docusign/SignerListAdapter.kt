/*
 * Binds each entry of the view model's signers list to a row showing a color swatch, a saved or
 * pending status, a contact subtitle, an order badge and a switch. Rows whose isSelected flag is
 * set are drawn greyed, with a bullet instead of a number. The other rows get a palette color by
 * position and a number that counts the non-isSelected rows above them. When the user toggles a
 * switch, the row's isSelected flag flips and every row is rebound, and putMember rebinds every
 * row the same way. Switch touches and subtitle taps go to the optional listener.
 */
package com.talmelor.service.docusign

import android.content.res.ColorStateList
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
import androidx.recyclerview.widget.RecyclerView

import app.ApplicationDelegate
import app.res.AttrIds
import app.resources.ColorIds
import app.resources.LayoutRes
import app.res.ResourceIdsMain
import app.resources.StringRes
import app.res.StyleIds
import app.resources.ViewIds

import com.belrazo.binder.model.entity.User2
import com.belrazo.mepsdk.model.EnvelopeRecipients.EnvelopeItem
import com.belrazo.mepsdk.docusign.NewEnvelopeViewModel
import com.belrazo.mepsdk.helpers.ImageViewUtil
import com.belrazo.mepsdk.helpers.MepUiUtil
import com.belrazo.mepsdk.util2.ActorNames

import theme.ThemeColors

import dialog.AlertDialogBuilder

 /**
  * Rows come from viewModel.signers. Enabled rows get order numbers from their position
  * among the enabled rows, so numbering does not depend on bind order.
  */
 class SignerListAdapter(val viewModel: NewEnvelopeViewModel) : RecyclerView.Adapter<SignerListAdapter.SignerViewHolder>() {
    /**
     * Optional. When it is null, a switch touch still updates the item, and a subtitle tap on a
     * row that is not isSelected does nothing.
     */
    var listener: OnSignerActionListener? = null
    /**
     * The palette is read once, at construction. Each swatch uses the row position modulo the
     * array size, so with 3 entries, rows 0, 1, 2 and 3 get colors 0, 1, 2 and 0.
     */
    private val signerColors: Array<String> = ApplicationDelegate.getContext().getResources().getStringArray(AttrIds.signer_color)
    /**
     * The order number of the last enabled row bound. Every reset here is paired with
     * notifyDataSetChanged so all rows are numbered again.
     */
    var checkedCount = 0
    /**
     * Setting this does not refresh any rows. A change appears only when rows are bound again, for
     * example after resetCheckedCount.
     */
    var showIndicators = true
    override fun getItemCount(): Int {
        return viewModel.signers.size
    }

    override fun onBindViewHolder(signerViewHolder: SignerViewHolder, i: Int) {
        // The cast assumes every signers entry is an EnvelopeItem; an entry of another type throws
        // ClassCastException here.
        signerViewHolder.bind(viewModel.signers.get(i) as EnvelopeItem)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): SignerViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return SignerViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(LayoutRes.signer_item, viewGroup, false))
    }

    private fun showConfirmDialog(view: View) {
        // The builder needs the view's Context, and the !! throws if that Context is null.
        val alert_BUILDER = view.getContext()?.let { AlertDialogBuilder(it) }!!
        // The dialog gets only a cancel button, with a null listener.
        alert_BUILDER.setTitle(ApplicationDelegate.getStringById(StringRes.dialogTitle)).setMessage(StringRes.dialogMessage).setNegativeButton(StringRes.cancel, null)
        alert_BUILDER.show()
    }

    /**
     * Called only from the switch listener, after a touch. The switch shows the inverse of
     * isSelected, so checked=true clears isSelected.
     */
    private fun updateSignerChecked(envelopeItem: EnvelopeItem, checked: Boolean) {
            envelopeItem.isSelected = !checked
        // Turning a row off removes the member mapped to its recipient. If the row is turned back
        // on, it shows the unknown-user subtitle until putMember runs again.
        if (!checked) {
            viewModel.membersByRecipientId.remove(envelopeItem.recipientId)
        }
            checkedCount=0
            // A full refresh is needed because toggling one row shifts the order numbers of every
            // non-isSelected row below it.
            notifyDataSetChanged()
    }

    fun putMember(id: String, member: User2) {
        checkedCount=0
        // put replaces any member already stored for the same recipient id.
        viewModel.membersByRecipientId.put(id, member)
        notifyDataSetChanged()
    }

    fun resetCheckedCount() {
        checkedCount = 0
        notifyDataSetChanged()
    }

    inner class SignerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val actionTypeIcon: AppCompatImageView
        private val actionTypeText: AppCompatTextView
        private val colorView: View
        private val indicatorView: AppCompatImageView
        private val orderNumberView: AppCompatTextView
        private val subtitleLayout: ConstraintLayout
        private val subtitleView: AppCompatTextView
        private val switchView: SwitchCompat
        private val titleView: AppCompatTextView
        fun bind(envelopeItem: EnvelopeItem) {
            // Holders are reused, so the tag lets the listeners set in init find the item that is
            // bound now.
            itemView.setTag(envelopeItem)
            // mutate gives this row its own drawable state, so coloring it does not recolor other
            // rows that share the same background.
            val gradientDrawable = colorView.getBackground().mutate() as GradientDrawable
            val adapterPosition = (getAbsoluteAdapterPosition()) % signerColors.size
            if (envelopeItem.isSelected) {
                gradientDrawable.setColor(Color.parseColor("#1F1F1F1F"))
            } else {
                gradientDrawable.setColor(Color.parseColor(signerColors.get(adapterPosition)))
            }
            // Both views are made visible again on every bind, because a reused holder can carry
            // state from an earlier row.
            actionTypeIcon.setVisibility(View.VISIBLE)
            actionTypeText.setVisibility(View.VISIBLE)
            if (envelopeItem.isSaved) {
                actionTypeIcon.setImageResource(ResourceIdsMain.ic_signed)
                actionTypeText.setText(ApplicationDelegate.getStringById(StringRes.signed))
            } else {
                actionTypeIcon.setImageResource(ResourceIdsMain.ic_pending)
                actionTypeText.setText(ApplicationDelegate.getStringById(StringRes.pending))
            }
            colorView.setBackground(gradientDrawable)
            // A null name becomes empty text, so a recycled row does not keep its old title.
            titleView.setText(if (envelopeItem.name != null) envelopeItem.name else "")
            // The cast assumes the map holds User2 values. The result is null when no member is
            // mapped to this recipient.
            val contact = viewModel.membersByRecipientId.get(envelopeItem.recipientId) as User2?
            if (envelopeItem.isSelected) {
                subtitleView.setText(ApplicationDelegate.getStringById(StringRes.you))
                subtitleView.setTextAppearance(subtitleView.getContext(), StyleIds.styleQ2)
                indicatorView.setVisibility(View.GONE)
            } else if (contact != null) {
                subtitleView.setTextAppearance(subtitleView.getContext(), StyleIds.styleR2)
                subtitleView.setText(ActorNames.getNameOrEmpty(contact));
                var drawable: Drawable? = null
                // Only contacts that MepUiUtil reports as external-restricted get the lock
                // indicator; for all others the indicator is hidden.
                if (MepUiUtil.isExternalRestricted(contact)) {
                    drawable = ApplicationDelegate.getDrawableById(ResourceIdsMain.ic_lock)
                }
                if (drawable != null) {
                    indicatorView.setVisibility(View.VISIBLE)
                    indicatorView.setImageDrawable(drawable)
                } else {
                    indicatorView.setVisibility(View.GONE)
                }
            } else {
                subtitleView.setTextAppearance(subtitleView.getContext(), StyleIds.styleQ2)
                subtitleView.setText(ApplicationDelegate.getStringById(StringRes.unknownUser))
                indicatorView.setVisibility(View.GONE)
            }
            // These backgrounds are mutated per row for the same reason as the swatch.
            val gradientDrawable2 = subtitleLayout.getBackground().mutate() as GradientDrawable
            val gradientDrawable3 = orderNumberView.getBackground().mutate() as GradientDrawable
            // isSelected rows show a bullet and use the disabled color for the title, subtitle,
            // badge and icon tint.
            if (envelopeItem.isSelected) {
                orderNumberView.setText("•")
                orderNumberView.setTextColor(ThemeColors.resolveColor(orderNumberView!!, ColorIds.colorDisabled))
                gradientDrawable3.setColor(Color.parseColor("#1F1F1F1F"))
                subtitleView.setTextColor(ThemeColors.resolveColor(subtitleView!!, ColorIds.colorDisabled))
                gradientDrawable2.setColor(Color.parseColor("#1F1F1F1F"))
                titleView.setTextColor(ThemeColors.resolveColor(titleView!!, ColorIds.colorDisabled))
                ImageViewUtil.setTintList(actionTypeIcon, ColorStateList.valueOf(ThemeColors.resolveColor(actionTypeIcon!!, ColorIds.colorDisabled)))
            } else {
                // Order numbers follow list position: the count of enabled rows above this one.
                var i = viewModel.signers.take(getAbsoluteAdapterPosition()).count { !(it as EnvelopeItem).isSelected }
                // If two enabled rows come first in the list, they show 1 and 2.
                checkedCount = i + 1
                // Example: for signers [A, B, C] where only B is isSelected, C at position 2
                // counts only A, so i=1 and C shows 2. If C is bound last, checkedCount is left at
                // 2.
                orderNumberView.setText((i + 1).toString())
                gradientDrawable3.setColor(ThemeColors.resolveColor(orderNumberView!!, ColorIds.colorOrderBackground))
                orderNumberView.setTextColor(ThemeColors.resolveColor(orderNumberView!!, ColorIds.colorOrderText))
                subtitleView.setTextColor(ThemeColors.resolveColor(subtitleView!!, ColorIds.colorSubtitle))
                gradientDrawable2.setColor(ThemeColors.resolveColor(subtitleView!!, ColorIds.colorSubtitleBackground))
                titleView.setTextColor(ThemeColors.resolveColor(titleView!!, ColorIds.colorTitle))
                ImageViewUtil.setTintList(actionTypeIcon, ColorStateList.valueOf(ThemeColors.resolveColor(actionTypeIcon!!, ColorIds.colorOrderText)))
            }
            // The action text takes its disabled state from the same flag as the greyed styling.
            actionTypeText.setEnabled(!envelopeItem.isSelected)
            // This only hides the badge; the order number above is still counted.
            if (showIndicators) {
                orderNumberView.setVisibility(View.VISIBLE)
            } else {
                orderNumberView.setVisibility(View.GONE)
            }
            subtitleLayout.setBackground(gradientDrawable2)
            // The switch is on for rows that are not isSelected. Calling setChecked here does not
            // update the item, because the listener acts only while the switch is pressed.
            switchView.setChecked(!envelopeItem.isSelected)
        }

        init {
            // Views are looked up once per holder. The listeners are attached here and read the
            // current item from the row's tag.
            orderNumberView = itemView.findViewById(ViewIds.select_signer_order_number)
            titleView = itemView.findViewById(ViewIds.select_signer_title)
            subtitleLayout = itemView.findViewById(ViewIds.subtitle_layout)
            indicatorView = itemView.findViewById(ViewIds.iv_indicator)
            subtitleView = itemView.findViewById(ViewIds.select_signer_subtitle)
            colorView = itemView.findViewById(ViewIds.select_signer_color)
            switchView = itemView.findViewById(ViewIds.select_signer_switch)
            actionTypeText = itemView.findViewById(ViewIds.tv_action_type)
            actionTypeIcon = itemView.findViewById(ViewIds.iv_action_type)
            switchView.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(compoundButton: CompoundButton?, isChecked: Boolean) {
                    val envelopeItem = itemView.getTag() as EnvelopeItem
                    // isPressed skips changes made by setChecked in bind, so only the user's
                    // touches update the item and reach the listener.
                    if (compoundButton!!.isPressed) {
                        updateSignerChecked(envelopeItem, isChecked)
                        if (listener != null) {
                            // The listener is called after the item has changed and the list has
                            // been told to refresh, and it gets the switch's new state.
                            listener!!.onSignerEnabledChanged(isChecked)
                        }
                    }
                }
            })
            subtitleLayout.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    val envelopeItem = itemView.getTag() as EnvelopeItem
                    // isSelected rows cannot pick a contact; tapping their subtitle only shows the
                    // dialog.
                    if (envelopeItem.isSelected) {
                        showConfirmDialog(subtitleView!!)
                    } else if (listener != null) {
                        listener!!.onSignerSelected(envelopeItem)
                    }
                }
            })
        }
    }

    /**
     * Receives switch changes made by touch, and subtitle taps on rows that are not isSelected.
     */
    interface OnSignerActionListener {
        fun onSignerEnabledChanged(enabled: Boolean)
        fun onSignerSelected(envelopeItem: EnvelopeItem)
    }
}
