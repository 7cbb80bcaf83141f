/*
 * Lists Signature entries as rows with a colored avatar ring, a name, an elements badge and a
 * status icon, and tracks one selected row in selectedPosition. Selection changes through taps,
 * setSelectedPosition, selectMember or selectMemberById, and most of these then rebind every row
 * with notifyItemRangeChanged. The listener is not called from those methods but from
 * onBindViewHolder, when the selected row is bound, unless refreshSilently asked to skip that one
 * bind. The members, binder id and workflow roles are set from outside before binding, and
 * setMembers does not notify by itself.
 */
package app.signature;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.annotation.svg.SvgElement2;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.entity.Signature;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.WorkflowRole;
import com.belrazo.mepsdk.helpers.MepUiUtil;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.List;

import app.ApplicationDelegate;
import core.AppContext;
import signature.SignatureHelper;
import app.res.AttrIds;
import app.resources.DimenRes;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.ViewIds;

public class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.MemberViewHolder> {

    /**
     * The caller's list is kept by reference, so replacing it through setMembers needs a separate
     * notify before rows change.
     */
    private List<Signature> members = new ArrayList<>();

    private OnMemberSelectedListener listener;

    /**
     * Loaded once in the constructor and parsed with Color.parseColor on every bind, so each entry
     * must be a color string that method accepts.
     */
    private final String[] strokeColors;
    /**
     * Can become -1 through selectMember when the member is absent, and then no row is highlighted
     * and the listener is not called.
     */
    private int selectedPosition = 0;
    private String binderId;
    /**
     * Passed to the listener as isTapOnUser; selectMemberById sets it false for one notification,
     * and it is reset to true right after the listener runs.
     */
    private boolean selectFromUser = true;
    /**
     * Set by refreshSilently and cleared by the next bind of the selected row, so exactly that one
     * bind skips the listener.
     */
    private boolean skipNextCallback = false;
    private List<WorkflowRole> workflowRoles = new ArrayList<>();

    public interface OnMemberSelectedListener {
        void onMemberSelected(Signature member, int position, boolean isTapOnUser);
    }

    class MemberViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout container;
        private MXCoverView cover;
        private ImageView badge;
        private TextView nameText;
        private AppCompatImageView statusIcon;

        public MemberViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(ViewIds.wv);
            cover = itemView.findViewById(ViewIds.vv);
            badge = itemView.findViewById(ViewIds.uv);
            nameText = itemView.findViewById(ViewIds.xv);
            statusIcon = itemView.findViewById(ViewIds.jg);
        }
    }

    public MemberAdapter() {
        strokeColors = ApplicationDelegate.getContext().getResources().getStringArray(AttrIds.b);
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View itemView = inflater.inflate(LayoutRes.Vb, parent, false);
        return new MemberViewHolder(itemView);
    }

    /**
     * Linear scan that returns the first role whose user id equals userId, or null when none
     * matches; each role needs a non-null user id because equals is called on it.
     */
    private WorkflowRole findRole(String userId) {
        WorkflowRole result = null;
        for (WorkflowRole role : workflowRoles) {
            if (role.getUserId().equals(userId)) {
                result = role;
                break;
            }
        }
        return result;
    }

    @Override
    public void onBindViewHolder(final MemberViewHolder holder, int position) {
        // A null entry or an entry without an actor stops binding early, so that row gets no fresh
        // content, click handler or listener call.
        Signature member = members.get(position);
        if (member == null) return;

        User2 user = member.getActor();
        if (user == null) return;

        // Colors cycle by position; with five colors, row 7 uses index 7 % 5 = 2. The same color
        // tints the badge below.
        int colorAsInt = Color.parseColor(strokeColors[position % strokeColors.length]);
        // mutate() gives this row its own drawable state, so the stroke color does not spread to
        // other views sharing the background; the background must be a GradientDrawable or the
        // cast fails.
        GradientDrawable coverBackground = (GradientDrawable) holder.cover.getBackground().mutate();
        coverBackground.setStroke(ApplicationDelegate.getDimensionPixelSize2(DimenRes.H), colorAsInt);
        // Placeholder actors have no real user, so the cover and name come from the matching
        // workflow role, with an empty name when no role matches.
        if (user.isPlaceholderId()) {
            WorkflowRole role = findRole(user.getUserId());
            CoverViews.showMemberCover(holder.cover, role);
            holder.nameText.setText(role == null ? "" : role.getDisplayName());
            holder.statusIcon.setVisibility(View.GONE);
        } else {
            // Real actors are resolved against the binder first; board-member types show an item
            // cover and flag a restricted group, while all other users show an avatar and flag
            // external restriction.
            User2 realUser = SignatureHelper.resolveUser(binderId, user);
            holder.nameText.setText(ActorNames.getNameOrEmpty(realUser));
            if (realUser instanceof BoardUser) {
                BoardUser user1 = (BoardUser) realUser;
                boolean isBoardUser = user1.isBoardMemberType();
                if (isBoardUser) {
                    CoverViews.showItemCover(holder.cover, user1);
                    UserTeam group = user1.getUserGroup();
                    holder.statusIcon.setVisibility(MepUiUtil.isRestrictedItem(group) ? View.VISIBLE : View.GONE);
                } else {
                    CoverViews.showMemberAvatarOrSelf(holder.cover, realUser, false);
                    holder.statusIcon.setVisibility(MepUiUtil.isExternalRestricted(realUser) ? View.VISIBLE : View.GONE);
                }
            } else {
                CoverViews.showMemberAvatarOrSelf(holder.cover, realUser, false);
                holder.statusIcon.setVisibility(MepUiUtil.isExternalRestricted(realUser) ? View.VISIBLE : View.GONE);
            }
        }

        holder.badge.setVisibility(member.getElementsCount() > 0 ? View.VISIBLE : View.GONE);
        holder.badge.setImageDrawable(new CircleIconDrawable(colorAsInt, ResourceIdsMain.b0));

        // The listener fires here during binding, so every full rebind calls it once for the
        // selected row. Tapping row 3 sets selectedPosition to 3, rebinds all rows, and the bind
        // of row 3 reports it with isTapOnUser true.
        if (position == selectedPosition) {
            holder.container.setBackgroundResource(ResourceIdsMain.X5);
            if (listener != null && !skipNextCallback) {
                listener.onMemberSelected(member, position, selectFromUser);
                selectFromUser = true;
            }
            skipNextCallback = false;
        } else {
            holder.container.setBackgroundResource(ResourceIdsMain.W5);
        }

        // The click handler captures the position of this bind, so each tap selects the row index
        // as it was when bound.
        holder.itemView.setOnClickListener(v -> {
            selectPosition(position, v);
        });
    }

    /**
     * Rebinding every row clears the old highlight, draws the new one and makes onBindViewHolder
     * call the listener.
     */
    private void selectPosition(int position, View v) {
        selectedPosition = position;
        notifyItemRangeChanged(0, getItemCount());
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    /**
     * Matches by equals, returns -1 if absent, and does not notify, so the caller must trigger a
     * rebind to see the change.
     */
    public int selectMember(Signature member) {
        this.selectedPosition = members.indexOf(member);
        return this.selectedPosition;
    }

    /**
     * Bounds-checked read that returns null outside 0 to size minus 1.
     */
    public Signature getMember(int position) {
        if (position >= 0 && position < members.size()) {
            return members.get(position);
        } else {
            return null;
        }
    }

    /**
     * Rebinds all rows, so the listener fires with whatever selectFromUser currently holds.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyItemRangeChanged(0, getItemCount());
    }

    /**
     * Rebinds all rows without reporting the selected row to the listener, for example to redraw
     * colors or badges.
     */
    public void refreshSilently() {
        this.skipNextCallback = true;
        notifyItemRangeChanged(0, members.size());
    }

    /**
     * Finds the signature tied to the element's unique id and selects its row only if it is in the
     * list and not already selected, reporting it with isTapOnUser false; otherwise nothing
     * changes.
     */
    public void selectMemberById(SvgElement2 element) {
        Signature selectedMember = AppContext.getInstance().findMember(element.getUniqueId());
        if (selectedMember == null) return;
        for (int i = 0; i < members.size(); i++) {
            Signature member = members.get(i);
            if(selectedMember.equals(member) && i != selectedPosition) {
                selectedPosition = i;
                selectFromUser = false;
                notifyItemRangeChanged(0, members.size());
                break;
            }
        }
    }

    public void setMembers(List<Signature> members) {
        this.members = members;
    }

    public void setListener(OnMemberSelectedListener listener) {
        this.listener = listener;
    }

    public void setBinderId(String binderId) {
        this.binderId = binderId;
    }

    public void setWorkflowRoles(List<WorkflowRole> workflowRoles) {
        this.workflowRoles = workflowRoles;
    }
}
