/*
 * RecyclerView adapter for team member rows, optionally followed by one add row. The add row is
 * stored in the list as a shared placeholder BizGroupMember and is recognized by reference.
 * setMembers installs the list and can append the placeholder. getItemViewType maps the
 * placeholder to 1000 and every other entry to 1001. onCreateViewHolder inflates
 * item_team_member_more or item_team_member for those types, and onBindViewHolder fills the row.
 * Taps go to the Callback. Callers must call notifyDataSetChanged after setMembers, as
 * TeamDetailFragment does.
 */
package com.belrazo.mepsdk.contactlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.ApplicationDelegate;
import app.resources.FeatureFlags;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.mepsdk.helpers.MepUiUtil;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.List;

/**
 * Team member adapter
 */
public class TeamMemberAdapter extends RecyclerView.Adapter<TeamMemberAdapter.ViewHolder> {
    private Context context;
    private Callback listener;

    private List<BizGroupMember> members = new ArrayList<>();
    /**
     * Compared with ==, so only this exact static instance marks the add row, and every adapter
     * shares it.
     */
    private static final BizGroupMember placeholderMember = new BizGroupMember();

    /**
     * Public and true by default. When set to false, the admin badge is hidden on every row
     * regardless of the member's role.
     */
    public boolean showAdminBadge = true;

    public interface Callback {
        void onAddClick();
        void onMemberClick(BizGroupMember member);
    }

    public TeamMemberAdapter(Context context, Callback callback) {
        this.context = context;
        this.listener = callback;
    }

    @Override
    public int getItemCount() {
        return members.size();
    }

    @Override
    public int getItemViewType(int position) {
        BizGroupMember member = members.get(position);
        // This is a reference check, so a real member whose fields match the empty placeholder
        // still gets a member row.
        if (member == placeholderMember) {
            return 1000;
        }
        return 1001;
    }

    public List<BizGroupMember> getMembers() {
        return members;
    }

    public void setMembers(List<BizGroupMember> members, boolean showPlaceholder) {
        // The caller's list is adopted, not copied, and the placeholder is added into that same
        // list. With showPlaceholder true, the list must therefore support add, and the caller's
        // list grows by one entry.
        this.members = members;
        if (showPlaceholder) {
            members.add(placeholderMember);
        }
    }

    public void onBindViewHolder(final ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        // The placeholder row only gets a click listener. root is checked because that id may be
        // absent from the add-row layout.
        if (viewType == 1000) {
            if (holder.root != null) {
                holder.root.setOnClickListener(v -> onAddClicked(v));
            }
        } else {
            BizGroupMember member = members.get(position);
            holder.nameText.setText(ActorNames.getNameOrEmpty(member));
            // A confirmed member shows the confirmed label as subtitle; any other member shows the
            // full display name.
            if (member.isConfirmed()) {
                holder.subtitleText.setText(ApplicationDelegate.getStringById(StringRes.member_confirmed_label));
            } else {
                holder.subtitleText.setText(MepUiUtil.getFullDisplayName(member));
            }
            holder.subtitleText.setVisibility(View.VISIBLE);
            // The external badge appears only for members MepUiUtil marks as externally
            // restricted.
            if (MepUiUtil.isExternalRestricted(member)) {
                holder.avatar.setVisibility(View.VISIBLE);
            } else {
                holder.avatar.setVisibility(View.GONE);
            }
            if (showAdminBadge && member.isGroupAdmin()) {
                holder.adminText.setVisibility(View.VISIBLE);
            } else {
                holder.adminText.setVisibility(View.GONE);
            }
            // The cover flag passed below is true only when the cover feature is enabled, not
            // limited, and the member is not a guest. For example, enabled plus limited gives
            // false.
            boolean cover = FeatureFlags.isCoverFeatureEnabled();
            boolean limited = FeatureFlags.isCoverFeatureLimited();
            CoverViews.showMemberAvatarOrSelf(holder.cover, member, cover && !limited && !member.isGuest());
            // The listener is set again on every bind because holders are recycled; the lambda
            // captures this position's member.
            holder.root.setOnClickListener(v -> onMemberClicked(member, v));
            // Disabled members replace the subtitle set above with the disabled label and dim the
            // row to half opacity. The else branch restores opacity 1, which a recycled holder may
            // need after showing a disabled member.
            if (member.isDisabled()) {
                holder.subtitleText.setText(ApplicationDelegate.getStringById(StringRes.member_disabled_label));
                holder.root.setAlpha(0.5f);
            } else {
                holder.root.setAlpha(1f);
            }
        }

    }

    public ViewHolder onCreateViewHolder(ViewGroup parent, int  viewType) {
        View itemView = null;
        // Any type other than 1000 falls through to the ordinary member layout.
        switch (viewType) {
            case 1000:
                itemView = LayoutInflater.from(context)
                    .inflate(LayoutRes.item_team_member_more, parent, false);
                break;
            case 1001:
            default:
                itemView = LayoutInflater.from(context)
                    .inflate(LayoutRes.item_team_member, parent, false);
                break;
        }

        return new ViewHolder(itemView);
    }

    private void onAddClicked(View v) {
        // With a null callback, taps do nothing.
        if (listener != null) {
            this.listener.onAddClick();
        }
    }

    private void onMemberClicked(BizGroupMember member, View v) {
        if (listener != null) {
            this.listener.onMemberClick(member);
        }
    }

    /**
     * Looks up all row views once per holder. Ids missing from the inflated layout leave fields
     * null, and the placeholder path touches only root, after a null check.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ConstraintLayout root;
        ImageView avatar;
        TextView nameText;
        TextView subtitleText;
        MXCoverView cover;
        TextView adminText;

        public ViewHolder(View v) {
            super(v);

            root = v.findViewById(ViewIds.layout_member_item);
            avatar = v.findViewById(ViewIds.iv_external_badge);
            nameText = v.findViewById(ViewIds.tv_member_name);
            subtitleText = v.findViewById(ViewIds.tv_member_subtitle);
            cover = v.findViewById(ViewIds.cover_member_avatar);
            adminText = v.findViewById(ViewIds.tv_admin_badge);
        }

    }
}
