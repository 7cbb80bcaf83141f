/*
 * Shows a list of signatures in a RecyclerView, one row per signee, each with a colored avatar
 * border, a name, a status line and a check icon on the selected row. The host calls loadBinder
 * before setSignees, because binding reads binder and binderSettings to resolve contacts and
 * workflow roles. setSignees fills the list and picks a starting selection. Every bound row reads
 * the adapter's shared selectedSignee, and tapping a row replaces it and rebinds all rows so the
 * check moves to the tapped row.
 */
package app.signature

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import app.ApplicationDelegate
import signature.SignatureHelper
import app.res.AttrIds
import app.resources.DimenRes
import app.resources.LayoutRes
import app.resources.PluralRes
import app.resources.StringRes
import app.resources.ViewIds
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.entity.Signature
import com.belrazo.binder.model.entity.Workflow
import com.belrazo.mepsdk.helpers.MepUiUtil
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.util2.WorkflowUtil
import com.belrazo.mepsdk.widget.CoverViews
import com.belrazo.mepsdk.widget.MXCoverView

class SigneeAdapter(context: Context) : RecyclerView.Adapter<SigneeAdapter.SigneeViewHolder>() {
    private val signees = arrayListOf<Signature>()
    /**
     * Entries are parsed with Color.parseColor at bind time, so each must be a color string
     * Android accepts, such as #RRGGBB.
     */
    private val signerColors: Array<String> = context.resources.getStringArray(AttrIds.signer_color)
    /**
     * Both stay null until loadBinder gets a non-null id; binderSettings is set only when the
     * binder is of user type.
     */
    private var binder: BinderEntity? = null
    private var binderSettings: Workflow? = null
    /**
     * Shared by every view holder: bind reads it to show the check icon, and the fragment's Done
     * button reads it to build the result.
     */
    var selectedSignee: Signature? = null
        private set

    override fun getItemCount(): Int {
        return signees.size
    }

    /**
     * A null id leaves binder and binderSettings as they were.
     */
    fun loadBinder(binderId: String?) {
        binderId?.let {
            binder = BinderEntity(it)
            if (binder!!.isTypeUser) {
                binderSettings = binder!!.lastWorkflow
            }
        }
    }

    /**
     * An explicit selection wins even if it is not in the list; without one, the first signee is
     * picked; with neither, the previous selection stays.
     */
    fun setSignees(binderSignees: List<Signature>, selectedSignee: Signature?) {
        this.signees.clear()

        this.signees.addAll(binderSignees)
        if (selectedSignee != null) {
            this.selectedSignee = selectedSignee
        } else if (this.signees.size > 0) {
            this.selectedSignee = this.signees[0]
        }
        // Rebinds the rows so colors, data and check icons match the new list.
        notifyItemRangeChanged(0, this.signees.size)
    }

    override fun onBindViewHolder(holder: SigneeViewHolder, position: Int) {
        holder.bind(signees[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SigneeViewHolder {
        val vh = LayoutInflater.from(parent.context).inflate(
            LayoutRes.item_signee,
            parent,
            false
        )
        return SigneeViewHolder(vh)
    }

    inner class SigneeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatarView = itemView.findViewById<MXCoverView>(ViewIds.user_avatar)
        private val nameView = itemView.findViewById<TextView>(ViewIds.user_name)
        private val emailView = itemView.findViewById<TextView>(ViewIds.user_email)
        private val selectedIcon = itemView.findViewById<AppCompatImageView>(ViewIds.ic_selected)
        private val indicatorView = itemView.findViewById<AppCompatImageView>(ViewIds.iv_indicator)

        /**
         * Deleted or disabled contacts come first, and deleted wins when both hold; group-type
         * board members get a group-deleted text or a member count; any other contact gets its
         * full display name.
         */
        private fun getStatusText(contact: User2): Any {
            if (contact.isDeleted || contact.isDisabled) {
                return if (contact.isDeleted) StringRes.user_deleted else StringRes.user_disabled
            }
            if (contact is BoardUser && contact.isBoardMemberType) { // Binder member
                if (contact.isBoardUserDeleted) {
                    return if (contact.userGroup.isSequence) StringRes.sequential_group_deleted else StringRes.group_deleted
                }
                // With a userGroupCount of 3, the count both picks the plural form and fills in
                // its number.
                val resId = if (contact.userGroup.isSequence) PluralRes.sequential_group_members else PluralRes.group_members
                return emailView.resources.getQuantityString(
                    resId,
                    contact.userGroupCount,
                    contact.userGroupCount
                )
            }
            return MepUiUtil.getFullDisplayName(contact)
        }

        fun bind(signee: Signature, position: Int) {
            // The row color is the position modulo the palette size: with 4 colors, position 5
            // uses index 1, so colors repeat every 4 rows.
            val actor: User2 = signee.actor
            // update color
            val color = Color.parseColor(signerColors[position % signerColors.size])
            // mutate() gives this row its own drawable state, so setting the stroke does not
            // recolor other views sharing the background; the cast requires a GradientDrawable
            // background.
            val drawable = avatarView.background.mutate() as GradientDrawable
            drawable.setStroke(ApplicationDelegate.getDimensionPixelSize2(DimenRes.signee_avatar_border), color)
            avatarView.background = drawable

            // update data
            if (actor.isPlaceholderId) { // placeholder ID
                // Placeholder actors have no real contact, so the avatar and name come from the
                // role matching the actor's userId in binderSettings.
                CoverViews.showMemberCover(
                    avatarView,
                    WorkflowUtil.findRole(binderSettings, actor.userId)
                )
                nameView.text = WorkflowUtil.getRoleDisplayName(
                    nameView.context,
                    binderSettings,
                    actor.userId
                )
                emailView.text = emailView.resources.getText(StringRes.placeholder_role)
                // Placeholders never show the restriction indicator.
                indicatorView.visibility = View.GONE
            } else {
                // Resolves the actor against the loaded binder; without one, a null binder id is
                // passed.
                val realSignee = SignatureHelper.resolveContact(binder?.getObjectId(), actor)
                // Group-type board members get an item cover, and the indicator follows the
                // group's restriction; every other contact is shown as a single person.
                if (realSignee is BoardUser && realSignee.isBoardMemberType) {
                    CoverViews.showItemCover(avatarView, realSignee)
                    indicatorView.visibility =
                        if (MepUiUtil.isRestrictedItem(realSignee.userGroup))
                            View.VISIBLE
                        else
                            View.GONE
                } else {
                    CoverViews.showMemberAvatarOrSelf(avatarView, realSignee as User2, false)
                    indicatorView.visibility =
                        if (MepUiUtil.isExternalRestricted(realSignee)) View.VISIBLE else View.GONE
                }

                nameView.text = ActorNames.getNameOrEmpty(realSignee)
                emailView.text = getStatusText(realSignee).toString()
            }

            // check selected status
            if (selectedSignee != null) {
                // Compared by id, so a selection passed in from outside still matches its row;
                // with no selection the icon keeps its current visibility.
                selectedIcon.visibility =
                    if (signee.id == selectedSignee?.id)
                        View.VISIBLE
                    else
                        View.GONE
            }

            // Rebinds every row, not just the old and new ones, because the adapter does not track
            // the previously selected position.
            itemView.setOnClickListener {
                selectedSignee = signee
                this@SigneeAdapter.notifyItemRangeChanged(0, signees.size)
            }
        }
    }
}
