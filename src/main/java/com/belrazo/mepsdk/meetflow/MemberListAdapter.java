/*
 * Shows member items as RecyclerView rows. setItems sorts the given list in place, puts
 * limited-access board users first and orders each group by display name ignoring case, then
 * refreshes every row. Each bound row picks a name from the display name, the email or the
 * formatted phone number. It shows an avatar, and an icon only for externally restricted users. It
 * fills a status line from presence when presence is set, and otherwise from the board user's
 * access and sort order. Tapping a row whose user has a non-empty id opens that user's profile
 * details.
 */
package com.belrazo.mepsdk.meetflow;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.mepsdk.helpers.MepUiUtil;
import com.belrazo.mepsdk.profile.ProfileDetailsActivity;
import com.belrazo.mepsdk.util2.PhoneNumberFormatter;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.ApplicationDelegate;
import app.resources.FeatureFlags;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;

public class MemberListAdapter extends RecyclerView.Adapter<MemberListAdapter.MemberViewHolder> {
    // Limited-access board users first, then by display name
    private static Comparator<MemberItem> NAME_COMPARATOR = new Comparator<MemberItem>() {
        @Override
        public int compare(MemberItem o1, MemberItem o2) {
            User2 u1 = o1.getUser();
            boolean limited1 = (u1 instanceof BoardUser) && ((BoardUser) u1).isLimitedAccess();
            User2 u2 = o2.getUser();
            boolean limited2 = (u2 instanceof BoardUser) && ((BoardUser) u2).isLimitedAccess();
            // Differing access decides the order on its own: returning -1 when only o1 is limited
            // puts it first. Users that are not BoardUser count as unlimited.
            if (limited1 != limited2) {
                return limited1 ? -1 : 1;
            }
            // Example: "amy" against "Bob" gives a negative result because case is ignored, so amy
            // sorts first. The names compared are the ones cached in MemberItem.
            return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
        }
    };
    /**
     * Starts empty so getItemCount works before setItems. setItems replaces the field with the
     * caller's own list reference, so getItems hands back that same list.
     */
    List<MemberItem> items = new ArrayList<>();
    protected Context context;

    public MemberListAdapter(Context context) {
        this.context = context;
    }

    private boolean shouldShowIcon(User2 contact) {
        return MepUiUtil.isExternalRestricted(contact);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public List<MemberItem> getItems() {
        return items;
    }

    public void setItems(List<MemberItem> items) {
        this.items = items;
        // The sort reorders the caller's list itself, so the caller sees the new order too. The
        // list passed in must not be null.
        Collections.sort(items, NAME_COMPARATOR);
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(MemberViewHolder holder, int position) {
        final MemberItem item = this.items.get(position);
        final User2 contact = item.getUser();
        // The current user's row wraps the display name in a formatted string resource and skips
        // the fallbacks below.
        if (contact.isMyself2()) {
            holder.nameView.setText(ApplicationDelegate.getStringWithArgs(StringRes.wG, item.getDisplayName()));
        } else {
            String name = item.getDisplayName();
            // When the display name is empty, the label falls back to the email, then the
            // formatted phone number, then an empty string.
            if (!TextUtils.isEmpty(name)) {
                holder.nameView.setText(name);
            } else if (!TextUtils.isEmpty(contact.getEmail())) {
                holder.nameView.setText(contact.getEmail());
            } else if (!TextUtils.isEmpty(contact.getPhoneNumber())) {
                String phoneNumber = PhoneNumberFormatter.formatPhoneNumber(contact.getPhoneNumber());
                holder.nameView.setText(phoneNumber);
            } else {
                holder.nameView.setText("");
            }
        }
        // The layout may lack the icon view, so a null iconView is tolerated here.
        if (holder.iconView != null)
            holder.iconView.setVisibility(shouldShowIcon(contact) ? View.VISIBLE : View.GONE);
        // Avatar
        boolean avatarEnabled = FeatureFlags.isAvatarEnabled();
        boolean selfAvatarHidden = FeatureFlags.isSelfAvatarHidden();
        // Avatars are requested only when they are enabled and the self-avatar-hidden flag is off.
        // Both checks go into one boolean.
        CoverViews.showMemberAvatarOrSelf(holder.cover, contact, avatarEnabled && !selfAvatarHidden);
        // Presence
        if (item.getPresence() != null) {
            // With presence known, a limited-access board user gets the limited label followed by
            // the true or false presence string in parentheses. Everyone else gets only the
            // presence string.
            if (contact instanceof BoardUser && ((BoardUser) contact).isLimitedAccess()) {
                holder.statusView.setText(String.format("%s(%s)", ApplicationDelegate.getStringById(StringRes.Jc),
                        ApplicationDelegate.getStringById(item.getPresence() ? StringRes.de : StringRes.Q6)));
            } else {
                holder.statusView.setText(ApplicationDelegate.getStringById(item.getPresence() ? StringRes.de : StringRes.Q6));
            }
        } else {
            // Without presence, a board user is labelled by limited access first, then by sort
            // order 10 or 20, with a fourth string for any other order. Each label has a trailing
            // space. Non-board users get an empty status.
            if ((contact instanceof BoardUser)) {
                BoardUser user = (BoardUser)contact;
                if (user.isLimitedAccess()){
                    holder.statusView.setText(String.format("%s ", ApplicationDelegate.getStringById(StringRes.Jc)));
                } else if (user.getSortOrder() == 10) {
                    holder.statusView.setText(String.format("%s ", ApplicationDelegate.getStringById(StringRes.d)));
                } else if (user.getSortOrder() == 20) {
                    holder.statusView.setText(String.format("%s ", ApplicationDelegate.getStringById(StringRes.h6)));
                } else {
                    holder.statusView.setText(String.format("%s ", ApplicationDelegate.getStringById(StringRes.ik)));
                }
            } else {
                holder.statusView.setText("");
            }
        }
        // Click event
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps on a row whose user has an empty id do nothing.
                if (!TextUtils.isEmpty(contact.getUserId())) {
                    context.startActivity(ProfileDetailsActivity.createChatMeetEditIntent(context, contact, true, true));
                }
            }
        });
    }

    @Override
    public MemberViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.zb, parent, false);
        return new MemberViewHolder(v);
    }

    /**
     * Looks up the row's views once when the row is created. iconView may be null if the inflated
     * layout lacks that id.
     */
    class MemberViewHolder extends RecyclerView.ViewHolder {
        public MXCoverView cover;
        public TextView nameView;
        public TextView statusView;
        public ImageView iconView;

        public MemberViewHolder(View itemView) {
            super(itemView);
            this.cover = itemView.findViewById(ViewIds.zg);
            this.nameView = itemView.findViewById(ViewIds.yD);
            this.statusView = itemView.findViewById(ViewIds.zD);
            this.iconView = itemView.findViewById(ViewIds.Nb);
        }
    }
}
