/*
 * Shows an ordered, editable list of chosen signers in a RecyclerView. Each row resolves its
 * signer against the binder with SignatureHelper. The row then shows a name and a status line, an
 * optional 1-based position, and a cover border colored from the signer_colors array by position.
 * It also shows buttons that depend on whether the signer is a workflow role placeholder, a team,
 * or a single user. Callers reorder with moveItem, remove with removeAt, and replace the list with
 * setSigners. Rows bound for deleted or disabled contacts are recorded, so hasHighlighted can
 * report them. setBinder must be called before any row binds.
 */
package app.signature;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import app.ApplicationDelegate;
import app.res.AttrIds;
import app.resources.ColorIds;
import app.resources.DimenRes;
import app.resources.LayoutRes;
import app.resources.PluralRes;
import app.resources.StringRes;
import app.resources.ViewIds;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.Workflow;
import com.belrazo.mepsdk.contact.TeamMemberListActivity;
import com.belrazo.mepsdk.helpers.MepUiUtil;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.PhoneNumberFormatter;
import com.belrazo.mepsdk.util2.StringHelper;
import com.belrazo.mepsdk.util2.WorkflowUtil;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import signature.SignatureHelper;
import app.theme.ThemeColors;

public class SelectedSignerAdapter extends RecyclerView.Adapter<SelectedSignerAdapter.SignerViewHolder> {
    private List<User2> signers = new ArrayList<>();
    private BinderEntity binder;
    private Workflow group;
    /**
     * Color strings loaded once from a resource array and parsed with Color.parseColor on each
     * bind, so each entry must be a format that method accepts.
     */
    private String[] colors;
    private boolean showIndex = false;
    /**
     * Keyed by user id of contacts bound as deleted or disabled. It fills only during binding, is
     * cleared by addSigner and setSigners, and loses a single entry in removeAt.
     */
    private HashMap<String, Boolean> highlighted = new HashMap<>();

    public SelectedSignerAdapter() {
        colors = ApplicationDelegate.getContext().getResources().getStringArray(AttrIds.signer_colors);
    }

    class SignerViewHolder extends RecyclerView.ViewHolder {
        private ImageView avatar;
        private MXCoverView cover;
        private TextView nameView;
        private TextView statusView;
        private TextView indexView;
        private AppCompatImageView infoButton;
        private AppCompatImageView dragHandle;

        public SignerViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(ViewIds.signer_avatar);
            cover = itemView.findViewById(ViewIds.signer_cover);
            nameView = itemView.findViewById(ViewIds.signer_name);
            statusView = itemView.findViewById(ViewIds.signer_status);
            indexView = itemView.findViewById(ViewIds.signer_index);
            infoButton = itemView.findViewById(ViewIds.signer_info);
            dragHandle = itemView.findViewById(ViewIds.signer_drag_handle);
        }

    }

    /**
     * A resolved contact supplies the name. An unresolved signer without a user id falls back to a
     * username from its primary name, then a formatted secondary name, then its first name. Any
     * other signer uses ActorNames.getFallbackName.
     */
    private String getSignerName(User2 signer, User2 contact) {
        if (contact != null) {
            return ActorNames.getNameOrEmpty(contact);
        } else if (TextUtils.isEmpty(signer.getUserId())) {
            String email = MepUiUtil.getPrimaryName(signer);
            String phoneNumber = MepUiUtil.getSecondaryName(signer);
            if (!TextUtils.isEmpty(email)) {
                return StringHelper.getUsernameFromEmail(email);
            } else if (!TextUtils.isEmpty(phoneNumber)) {
                return PhoneNumberFormatter.formatPhoneNumber(phoneNumber);
            } else {
                return signer.getFirstName();
            }
        } else {
            return ActorNames.getFallbackName(signer);
        }
    }
    /**
     * Receives the resolved contact, not the list entry. A null contact gets the normal colors,
     * and a deleted, disabled or deleted-team contact is recorded in highlighted and drawn in the
     * highlight color.
     */
    private void showHighlightColor(SignerViewHolder holder, User2 signer) {
        if (signer == null) {
            holder.nameView.setTextColor(ThemeColors.resolveColor(holder.nameView, ColorIds.text_primary));
            holder.statusView.setTextColor(ThemeColors.resolveColor(holder.nameView, ColorIds.text_secondary));
        } else if (signer.isDeleted() ||
                signer.isDisabled() ||
                (signer instanceof BoardUser && ((BoardUser)signer).isBoardMemberType() && ((BoardUser)signer).isBoardUserDeleted())) {
            highlighted.put(signer.getUserId(), true);
            holder.nameView.setTextColor(ThemeColors.resolveColor(holder.nameView, ColorIds.text_highlighted));
            holder.statusView.setTextColor(ThemeColors.resolveColor(holder.nameView, ColorIds.text_highlighted));
        } else {
            holder.nameView.setTextColor(ThemeColors.resolveColor(holder.nameView, ColorIds.text_primary));
            holder.statusView.setTextColor(ThemeColors.resolveColor(holder.nameView, ColorIds.text_secondary));
        }
    }

    /**
     * Three cases: a placeholder shows its workflow role cover with both buttons hidden; a team
     * contact shows the info button and its group cover; otherwise the contact's avatar, or the
     * signer's when unresolved, is shown. The drag handle is visible only when MepUiUtil reports
     * the team group or contact as restricted.
     */
    private void bindSignerButtons(SignerViewHolder holder, User2 signer, User2 contact) {
        // Placeholder signer standing for a workflow role.
        if (signer.isPlaceholderId()) {
            holder.infoButton.setVisibility(View.GONE);
            holder.dragHandle.setVisibility(View.GONE);
            CoverViews.showMemberCover(holder.cover, WorkflowUtil.findRole(group, signer.getUserId()));
        } else if (contact instanceof BoardUser && ((BoardUser) contact).isBoardMemberType()) {
            BoardUser boardUser = (BoardUser) contact;
            if (MepUiUtil.isRestrictedItem(boardUser.getUserGroup())) {
                holder.dragHandle.setVisibility(View.VISIBLE);
            } else {
                holder.dragHandle.setVisibility(View.GONE);
            }
            holder.infoButton.setVisibility(View.VISIBLE);
            holder.infoButton.setOnClickListener(v -> openTeamMembers(holder, contact, v));
            CoverViews.showItemCover(holder.cover, (BoardUser) contact);
        } else {
            if (MepUiUtil.isExternalRestricted(contact)) {
                holder.dragHandle.setVisibility(View.VISIBLE);
            } else {
                holder.dragHandle.setVisibility(View.GONE);
            }
            holder.infoButton.setVisibility(View.GONE);
            CoverViews.showMemberAvatarOrSelf(holder.cover, contact != null ? contact : signer, false);
        }
    }

    /**
     * Opens the team member list for the contact's user group; only wired for team contacts, so
     * the cast holds.
     */
    private void openTeamMembers(SignerViewHolder holder, User2 contact, View v) {
        holder.infoButton.getContext().startActivity(TeamMemberListActivity.newIntent(holder.infoButton.getContext(),
                ((BoardUser) contact).getUserGroup()));
    }

    /**
     * Placeholders show the role name from the workflow set with setGroup. For a team, the info
     * button is enabled unless the team is deleted. The member count both chooses the plural form
     * and fills the number, so a count of 1 selects the singular wording. Highlight colors are
     * applied last, after the status text.
     */
    private void displayNameAndStatus(SignerViewHolder holder, User2 signer, User2 contact) {
        // Placeholder signer standing for a workflow role.
        if (signer.isPlaceholderId()) {
            holder.nameView.setText(WorkflowUtil.getRoleDisplayName(holder.nameView.getContext(), group, signer.getUserId()));
            holder.statusView.setText(holder.statusView.getResources().getText(StringRes.signer_role_placeholder_status));
        } else {
            holder.nameView.setText(getSignerName(signer, contact));
            if (contact != null && (contact.isDeleted() || contact.isDisabled())) {
                holder.statusView.setText(contact.isDeleted() ? StringRes.signer_deleted : StringRes.signer_disabled);
            } else if (contact != null && contact instanceof BoardUser && ((BoardUser) contact).isBoardMemberType()) {
                BoardUser boardUser = (BoardUser) contact;
                if (boardUser.isBoardUserDeleted()) {
                    holder.infoButton.setEnabled(false);
                    holder.statusView.setText(boardUser.getUserGroup().isSequence() ? StringRes.deleted_team_active : StringRes.deleted_team_inactive);
                } else {
                    holder.infoButton.setEnabled(true);
                    holder.statusView.setText(holder.statusView.getResources().getQuantityString(
                            boardUser.getUserGroup().isSequence() ? PluralRes.team_member_count_active : PluralRes.team_member_count, boardUser.getUserGroupCount(), boardUser.getUserGroupCount()));
                }
            } else {
                holder.statusView.setText(MepUiUtil.getFullDisplayName(contact != null ? contact : signer));
            }
        }
        showHighlightColor(holder, contact);
    }

    /**
     * Shifts the item one step at a time with adjacent swaps, which is the reordering
     * notifyItemMoved describes. For example, moving 1 to 3 swaps (1,2) then (2,3), so the item
     * lands at 3 and the old items 2 and 3 move up to 1 and 2. A failure is logged, and the move
     * is still announced.
     */
    public void moveItem(int srcPos, int destPos) {
        try {
            if (srcPos < destPos) {
                for (int i = srcPos; i < destPos; i++) {
                    Collections.swap(signers, i, i + 1);
                }
            } else {
                for (int i = srcPos; i > destPos; i--) {
                    Collections.swap(signers, i, i - 1);
                }
            }
        } catch (Exception e) {
            Log.w("SelectedSignerAdapter", "", e);
        }
        notifyItemMoved(srcPos, destPos);
    }

    /**
     * Positions outside the list are ignored. A full refresh rebinds every row, so index numbers
     * and position-based colors update for the rows after the removed one.
     */
    public void removeAt(int pos) {
        if (pos >= 0 && pos < signers.size()) {
            User2 signer = signers.get(pos);
            if (highlighted.containsKey(signer.getUserId())) {
                highlighted.remove(signer.getUserId());
            }
            signers.remove(pos);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return signers.size();
    }

    /**
     * Returns the adapter's own list, so changes made through it are not announced to the
     * RecyclerView.
     */
    public List<User2> getSigners() {
        return signers;
    }

    public void setBinder(BinderEntity binder) {
        this.binder = binder;
    }

    public void setGroup(Workflow group) {
        this.group = group;
    }

    /**
     * Clears highlighted so the full refresh can rebuild it from the new bindings.
     */
    public void addSigner(User2 signer) {
        signers.add(signer);
        highlighted.clear();
        notifyDataSetChanged();
    }

    /**
     * Copies the given items into the adapter's list rather than keeping the caller's list.
     */
    public void setSigners(List<User2> signerList) {
        signers.clear();
        signers.addAll(signerList);
        highlighted.clear();
        notifyDataSetChanged();
    }

    /**
     * Does not refresh rows; the change shows on the next bind.
     */
    public void setShowIndex(boolean showIndex) {
        this.showIndex = showIndex;
    }

    public boolean hasHighlighted() {
        return !highlighted.isEmpty();
    }

    @Override
    public void onBindViewHolder(@NonNull SignerViewHolder holder, int position) {
        User2 signer = signers.get(position);
        // A null entry leaves the recycled holder showing whatever it last bound.
        if (signer == null) {
            return;
        }
        User2 contact = SignatureHelper.resolveSigner(binder.getEntityId(), signer);

        holder.avatar.setVisibility(showIndex ? View.VISIBLE : View.GONE);
        displayNameAndStatus(holder, signer, contact);
        holder.indexView.setVisibility(showIndex ? View.VISIBLE : View.GONE);
        holder.indexView.setText(String.valueOf(position + 1));

        // Colors cycle by position: with four colors, position 5 uses entry 1.
        int color = Color.parseColor(colors[position % colors.length]);
        holder.cover.setTag(signer.getUserId());
        // The cover's background from the item layout must be a GradientDrawable for this cast and
        // the stroke to work.
        GradientDrawable drawable = (GradientDrawable) holder.cover.getBackground();
        drawable.setStroke(ApplicationDelegate.getDimensionPixels(DimenRes.sign_border_size), color);

        bindSignerButtons(holder, signer, contact);
    }

    @NonNull
    @Override
    public SignerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // Inflated without attaching, as RecyclerView requires, so the parent's layout params
        // still apply.
        View itemView = layoutInflater.inflate(LayoutRes.item_selected_signer, parent, false);
        return new SignerViewHolder(itemView);
    }
}
