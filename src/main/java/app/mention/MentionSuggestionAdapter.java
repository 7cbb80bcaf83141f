/*
 * Adapter for a filterable list of mention suggestions whose items are users or bots, built on
 * FilterableAdapter. newView inflates one row layout and attaches a MentionViewHolder, which
 * bindView later takes from the view tag to fill the row. The name used for a user depends on the
 * binder given through setBinder: a UserBinder and any other binder each pick a different naming
 * helper, and in an inbox binder an active guest board user is shown under the org brand name.
 * getDisplayText, matchesMention and the holder's bind repeat the same naming rules, so a change
 * to one must be made in all three.
 */
package app.mention;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import app.feature.MeetFeatureConfig;
import app.feed.CoreManager;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.FilterableAdapter;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.ObjectRef;
import com.belrazo.binder.model.entity.OrganizationInfo;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.helpers.MepUiUtil;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.List;

/**
 * MentionSuggestionAdapter delegates to show the mention related item.
 */
public class MentionSuggestionAdapter<T extends ObjectRef> extends FilterableAdapter<T> {
    /**
     * Context for naming and for the inbox check; it is null until setBinder is called. Any value
     * that is not a UserBinder is cast to BinderEntity on the naming paths, so it has to be one of
     * those two types.
     */
    private ObjectRef binder;

    /**
     * A null list leaves the items as the superclass set them up.
     */
    public MentionSuggestionAdapter(Context context, List<T> items) {
        super(context);
        if (items != null) {
            replaceItems(items); // Initialize from given value.
        }
    }

    @Override
    protected View newView(Context context, int position, ViewGroup parent, int itemType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutRes.Cb, null);
        // The holder is created once per inflated row; bindView relies on this tag being a
        // MentionViewHolder.
        view.setTag(new MentionViewHolder(view));
        return view;
    }

    @Override
    protected void bindView(View view, Context context, int position) {
        T item = (T) super.getItem(position);
        MentionViewHolder holder = (MentionViewHolder) view.getTag();
        holder.bind(item, context);
    }

    @Override
    protected CharSequence getDisplayText(Object resultValue) {
        // Disabled users give null instead of a name, while matchesMention still lets them match,
        // so they stay in the list but produce no display text. Bots use their own name, and any
        // other type falls back to the superclass.
        if (resultValue instanceof User2) {
            User2 contact = (User2) resultValue;
            if (contact.isDisabled()) {
                return null;
            }
            // Only inside an inbox binder is an active guest board user named by the org brand
            // name rather than by their own name.
            if (resultValue instanceof BoardUser && isSelfMentionAllowed() && ((BoardUser) resultValue).isActiveGuest()) {
                return CoreManager.getInstance().getUserManager().getSyncManager().getOrgConfigBrandNameOrName();
            } else {
                if (binder instanceof UserBinder) { // User binder
                    return ActorNames.getNameForBinderContext(contact, (UserBinder)binder);
                } else {
                    return ActorNames.getDisplayNameForUser(contact, (BinderEntity) binder);
                }
            }
        } else if (resultValue instanceof Bot) {
            Bot bot = (Bot) resultValue;
            return bot.getName();
        }
        return super.getDisplayText(resultValue);
    }

    @Override
    protected boolean filterItem(T item) {
        // An empty filter keeps every item.
        if (TextUtils.isEmpty(filterText)) {
            return true;
        }

        if (item instanceof User2) {
            User2 user = (User2) item;
            // A board-member-type user also matches when the name of any member of its group
            // matches. The unchecked cast works because matchesMention returns false for anything
            // that is not a User2 or Bot.
            if (user instanceof BoardUser && ((BoardUser) user).isBoardMemberType()) {
                if (matchesMention(item)) {
                    return true;
                }
                // also match the group's members
                UserTeam userTeam = ((BoardUser) user).getUserGroup();
                if (userTeam != null) {
                    List<OrganizationInfo> members = userTeam.getMembers2();
                    if (members != null) {
                        for (OrganizationInfo organizationInfo : members) {
                            if (matchesMention((T)organizationInfo)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        // Reached for plain users, bots and other items, and for groups whose own name and member
        // names did not match; items that are neither User2 nor Bot end up false in
        // matchesMention.
        return matchesMention(item);
    }

    /**
     * Builds the same name as getDisplayText, but does not exclude disabled users, so they still
     * match and bind shows them dimmed.
     */
    private boolean matchesMention(T item) {
        String displayedText = null;
        if (item instanceof User2) {
            if (item instanceof BoardUser && isSelfMentionAllowed() && ((BoardUser) item).isActiveGuest()) {
                displayedText = CoreManager.getInstance().getUserManager().getSyncManager().getOrgConfigBrandNameOrName();
            } else {
                User2 contact = (User2) item;
                if (binder instanceof UserBinder) { // User binder
                    displayedText = ActorNames.getNameForBinderContext(contact, (UserBinder)binder);
                } else {
                    displayedText = ActorNames.getDisplayNameForUser(contact, (BinderEntity) binder);
                }
            }
        } else if (item instanceof Bot) {
            Bot bot = (Bot) item;
            displayedText = bot.getName();
        }

        if (!TextUtils.isEmpty(displayedText)) {
            // Example: the name "Ann Lee" gives "@ann lee" and " @ann lee"; the filter "@an"
            // matches the first, " @an" matches the second, and "ann" matches neither, so the
            // filter text is expected to start with the at sign, optionally after one space.
            String mentionText = String.format("@%s", displayedText.toLowerCase());
            String mentionSpaceText = String.format(" @%s", displayedText.toLowerCase());
            return mentionText.startsWith(filterText.toString().toLowerCase())
                    || mentionSpaceText.startsWith(filterText.toString().toLowerCase());
        }
        return false;
    }

    /**
     * Self mention counts as allowed only in an inbox binder; with no binder or any other type it
     * is false.
     */
    private boolean isSelfMentionAllowed() {
        if (binder instanceof UserBinder) {
            UserBinder userBinder = (UserBinder) binder;
            return userBinder.isInbox();
        } else if (binder instanceof BinderEntity) {
            BinderEntity host = (BinderEntity) binder;
            return host.isInbox();
        }
        return false;
    }

    /**
     * Returns the superclass's item list itself, so changes made through it change the adapter's
     * data.
     */
    public ArrayList getItems() {
        return items;
    }

    /**
     * Only stores the binder; rows and filter results use it from their next bind or filter pass.
     */
    public void setBinder(ObjectRef binder) {
        this.binder = binder;
    }

    /**
     * Caches the row's subviews, looked up once in the constructor, so each bind only updates
     * them.
     */
    public class MentionViewHolder {
        private View itemView;
        private MXCoverView coverView;
        private MXAvatarImageView avatarView;
        private TextView titleView;
        private TextView nameView;
        private ImageView iconView;
        private View divider;
        private Space spacer;

        public MentionViewHolder(View itemView) {
            this.itemView = itemView;
            this.coverView = itemView.findViewById(ViewIds.hm);
            this.avatarView = itemView.findViewById(ViewIds.im);
            this.iconView = itemView.findViewById(ViewIds.km);
            this.titleView = itemView.findViewById(ViewIds.jm);
            this.nameView = itemView.findViewById(ViewIds.lm);
            this.divider = itemView.findViewById(ViewIds.mm);
            this.spacer = itemView.findViewById(ViewIds.Iv);
        }

        /**
         * Items that are neither a User2 nor a Bot leave the view as it was.
         */
        public void bind(T item, Context context) {
            if (item instanceof User2) {
                User2 contact = (User2) item;
                // isTeam marks a group entry; isUnknown marks an active guest in an inbox binder
                // that is not a group, which is shown with the brand name and the current user's
                // cover.
                boolean isTeam = item instanceof BoardUser && ((BoardUser) item).isBoardMemberType();
                boolean isUnknown = ((item instanceof BoardUser) && !((BoardUser) item).isBoardMemberType()
                        && isSelfMentionAllowed() && ((BoardUser) item).isActiveGuest());
                coverView.setVisibility(View.VISIBLE);
                avatarView.setVisibility(View.GONE);
                // The restricted icon and the guest title each hide the spacer, so the spacer is
                // visible only when neither shows; group rows recompute the icon and spacer from
                // their group further down.
                iconView.setVisibility(MepUiUtil.isExternalRestricted(contact) ? View.VISIBLE : View.GONE);
                titleView.setVisibility(contact.isGuest() ? View.VISIBLE : View.GONE);
                spacer.setVisibility((MepUiUtil.isExternalRestricted(contact) || contact.isGuest()) ? View.GONE : View.VISIBLE);
                divider.setVisibility(MeetFeatureConfig.isUserPresenceEnabled() && contact.getRank() == 400 ? View.VISIBLE : View.GONE);
                String displayName = isUnknown ? CoreManager.getInstance().getUserManager().getSyncManager().getOrgConfigBrandNameOrName() :
                        (binder instanceof UserBinder) ?
                                ActorNames.getNameForBinderContext(contact, (UserBinder)binder) :
                                ActorNames.getDisplayNameForUser(contact, (BinderEntity) binder);

                // Disabled users stay in the list but the whole row drops to 0.2 alpha and the
                // name is placed into a format string.
                if (contact.isDisabled()) {
                    itemView.setAlpha(0.2f);
                    nameView.setText(context.getResources().getString(StringRes.Ey, displayName));
                } else {
                    itemView.setAlpha(1.0f);
                    nameView.setText(displayName);
                }
                if (isTeam) {
                    MXCoverView mxCoverView = coverView;
                    BoardUser userTeam = (BoardUser) contact;
                    CoverViews.showItemCover(mxCoverView, userTeam);
                    iconView.setVisibility(MepUiUtil.isRestrictedItem(userTeam.getUserGroup()) ? View.VISIBLE : View.GONE);
                    spacer.setVisibility(MepUiUtil.isRestrictedItem(userTeam.getUserGroup()) ? View.GONE : View.VISIBLE);
                } else if (isUnknown) {
                    CoverViews.showCurrentUserCover(coverView, true);
                } else {
                    CoverViews.showMemberAvatarOrSelf(coverView, contact, false);
                }
            } else if (item instanceof Bot) {
                Bot bot = (Bot) item;
                coverView.setVisibility(View.GONE);
                avatarView.setVisibility(View.VISIBLE);
                iconView.setVisibility(View.GONE);
                titleView.setVisibility(View.GONE);
                spacer.setVisibility(View.VISIBLE);
                divider.setVisibility(View.GONE);
                // Initials are built from the bot's name alone, with null as the second part.
                avatarView.setAvatarPictureWithInitials(bot.getPictureUrl(), ActorNames.buildInitials(bot.getName(), null));
                String displayName = bot.getName();
                nameView.setAlpha(1.0f);
                itemView.setAlpha(1.0f);
                nameView.setText(displayName);
            }
        }
    }
}
