/*
 * Shows meeting participants as square grid cells, plus one shared placeholder entry that is added
 * only when the current user's role and feature settings allow it. The placeholder is a single
 * static SessionRoster instance, recognised everywhere by reference equality, and it gets view
 * type 0 while real participants get type 1. newView inflates the layout for the view type and
 * sizes the cell, while bindView fills in the placeholder art or the participant's name, role,
 * invite status and badge. Cell and cover sizes are worked out on the first newView and reused for
 * every later cell. refresh() sorts so that the placeholder always ends up after every real
 * participant.
 */
package participant;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.util2.ImageRecycler;
import com.belrazo.mepsdk.widget.CoverViews;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.Comparator;

import app.ApplicationDelegate;
import app.feed.CoreManager;
import app.feature.MeetFeatureConfig;
import app.resources.ClientInternal;
import app.resources.ColorIds;
import app.resources.ColorRes;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import theme.ThemeColors;

/**
 * Grid adapter for {@link SessionRoster} items, with an optional placeholder item.
 */
public class GridParticipantAdapter extends ParticipantAdapter {

    public GridParticipantAdapter(Context context) {
        super(context);
        refreshPlaceholder();
    }

    /**
     * Cell edge in pixels, cached across views; zero means it has not been computed yet, so the
     * first newView sets it from the screen metrics.
     */
    private int itemSize = 0;

    /**
     * Cover edge in pixels, also cached with zero as "unset"; it is derived from itemSize, so
     * itemSize must be set first.
     */
    private int coverSize = 0;

    /**
     * Divides the screen by 3 on tablets and by 2 otherwise, using height in landscape and width
     * in portrait, then subtracts 10dp. For example, a phone in portrait 1080px wide at density 3
     * gives 1080/2 - 30 = 510px. The same value is used for width and height.
     */
    private void applyItemSize(final Context context, final View convertView) {
        if (itemSize == 0) {
            if (AndroidUtils.isTablet(context)) {
                if (ApplicationDelegate.getContext().getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_LANDSCAPE) {
                    itemSize = (ApplicationDelegate.getContext().getResources().getDisplayMetrics().heightPixels / 3) - UiUtils.dpToPx(ApplicationDelegate.getContext(),
                            10);
                } else {
                    itemSize = (ApplicationDelegate.getContext().getResources().getDisplayMetrics().widthPixels / 3) - UiUtils.dpToPx(ApplicationDelegate.getContext(),
                            10);
                }
            } else {
                if (ApplicationDelegate.getContext().getResources().getConfiguration().orientation ==
                        Configuration.ORIENTATION_LANDSCAPE) {
                    itemSize = (ApplicationDelegate.getContext().getResources().getDisplayMetrics().heightPixels / 2) - UiUtils.dpToPx(ApplicationDelegate.getContext(),
                            10);
                } else {
                    itemSize = (ApplicationDelegate.getContext().getResources().getDisplayMetrics().widthPixels / 2) - UiUtils.dpToPx(ApplicationDelegate.getContext(),
                            10);
                }
            }
        }
        // We'll want to make the item square, so make height equal to width
        convertView.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
    }

    /**
     * Cover size is 58% of the cell height left after the text container, capped at 128dp. For
     * example, with itemSize 510, a container of 110 and density 3, min((510-110)*0.58, 384) gives
     * 232. If the container has not been laid out yet, it is measured first with itemSize as its
     * maximum width.
     */
    private void applyCoverSize(final Context context, final ViewHolder holder) {
        if (coverSize == 0) {
            int containerHeight = holder.container.getHeight();
            if (containerHeight == 0) {
                holder.container.measure(View.MeasureSpec.makeMeasureSpec(itemSize, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                containerHeight = holder.container.getMeasuredHeight();
            }
            coverSize = Math.min((int) ((itemSize - containerHeight) * 0.58),
                    UiUtils.dpToPx(context, 128));
        }
        if (holder.cover != null) {
            // Edits the existing ConstraintLayout params object in place instead of assigning a
            // new one.
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) holder.cover.getLayoutParams();
            layoutParams.width = layoutParams.height = coverSize;
        }
    }

    /**
     * Inflates with a null parent, which drops the root layout params from the XML; that is why
     * applyItemSize installs AbsListView.LayoutParams afterwards.
     */
    @Override
    protected View newView(final Context context,
                           final int position,
                           final ViewGroup parent,
                           final int viewType) {
        ViewHolder holder;
        View convertView;

        holder = new ViewHolder();
        int viewItemType = getItemViewType(position);

        if (viewItemType == 0) {
            // Placeholder cells only fill thumbnail and subtitleText, so the holder's other fields
            // stay null for view type 0.
            convertView = LayoutInflater.from(context).inflate(LayoutRes.participant_placeholder_item, null);
            holder.thumbnail = (ImageView) convertView.findViewById(ViewIds.iv_thumbnail);
            holder.subtitleText = (TextView) convertView.findViewById(ViewIds.tv_subtitle);
        } else {
            convertView = LayoutInflater.from(context).inflate(LayoutRes.participant_grid_item, null);
            holder.container = convertView.findViewById(ViewIds.layout_container);
            holder.cover = (MXCoverView) convertView.findViewById(ViewIds.cover_view);
            holder.statusIcon = (ImageView) convertView.findViewById(ViewIds.iv_status);
            holder.titleText = (TextView) convertView.findViewById(ViewIds.tv_title);
            holder.subtitleText = (TextView) convertView.findViewById(ViewIds.tv_subtitle);
            holder.badge = (ImageView) convertView.findViewById(ViewIds.iv_badge);
            holder.pendingIcon = (ImageView) convertView.findViewById(ViewIds.iv_pending);
        }

        // The holder is kept in the view tag, and bindView reads it back from there.
        convertView.setTag(holder);
        ImageRecycler.registerView(this, convertView);

        // Order matters here: applyCoverSize reads itemSize, so the cell must be sized first.
        // Cover sizing is skipped for the placeholder because it has no container or cover.
        applyItemSize(context, convertView);
        if (viewItemType != 0) {
            applyCoverSize(context, holder);
        }
        return convertView;
    }

    /**
     * super.clear() also removes the placeholder, so it is added back if the current user may
     * still see it.
     */
    @Override
    public void clear() {
        super.clear();
        refreshPlaceholder();
    }

    @Override
    protected void bindView(final View convertView, final Context context, int position) {
        // For view type 0 this returns the static placeholderItem.
        SessionRoster roster = super.getItem(position);

        ViewHolder holder = (ViewHolder) convertView.getTag();
        int viewItemType = getItemViewType(position);

        // Only participant cells have a cover, so the null check covers placeholder views.
        if (holder.cover != null) {
            holder.cover.setBackground(null); // clear any previous background
        }

        if (viewItemType == 0) {
            holder.thumbnail.setImageResource(ResourceIdsMain.ic_placeholder);
            holder.subtitleText.setText(StringRes.placeholder_label);

            // Placeholder opacity follows isEnabled(): 20% when it returns true, full opacity
            // otherwise.
            if (isEnabled()) {
                convertView.setAlpha(0.2f);
            } else {
                convertView.setAlpha(1.0f);
            }
        } else {
            convertView.setBackgroundResource(ResourceIdsMain.bg_participant_item);
            holder.container.setBackgroundColor(ApplicationDelegate.getColor2(ColorRes.participant_container_bg));
            holder.titleText.setTextColor(ApplicationDelegate.getColor2(ColorRes.participant_text));

            // 1) Show username
            // 2) Show role

            String name = roster.getDisplayName();
            // Branches are checked in order, so an empty name wins over every role. For example, a
            // user who is host, presenter and myself gets the name-with-myself title and the
            // subtitle "host, presenter" built from the two role strings.
            if (TextUtils.isEmpty(name)) {
                holder.titleText.setText(StringRes.no_display_name);
            } else if ((roster.isPresenter() || roster.isHost()) && roster.isMyself()) {
                holder.titleText.setText(ApplicationDelegate.getStringWithArgs(StringRes.name_with_myself_format, name));
                if (roster.isHost() && roster.isPresenter()) {
                    holder.subtitleText.setText(String.format("%s, %s", ApplicationDelegate.getStringById(StringRes.role_host), ApplicationDelegate.getStringById(StringRes.role_presenter)));
                } else {
                    holder.subtitleText.setText(String.format("%s", ApplicationDelegate.getStringById(roster.isHost() ? StringRes.role_host : StringRes.role_presenter)));
                }
                holder.subtitleText.setVisibility(View.VISIBLE);
            } else if (roster.isHost()) {
                holder.titleText.setText(name);
                // a host without presenter privilege shows only the host role
                if (!roster.isPresenter()) {
                    holder.subtitleText.setText(String.format("%s", ApplicationDelegate.getStringById(StringRes.role_host)));
                } else {
                    holder.subtitleText.setText(String.format("%s, %s", ApplicationDelegate.getStringById(StringRes.role_host), ApplicationDelegate.getStringById(StringRes.role_presenter)));
                }
                holder.subtitleText.setVisibility(View.VISIBLE);
            } else if (roster.isPresenter()) {
                holder.titleText.setText(name);
                holder.subtitleText.setText(String.format("%s", ApplicationDelegate.getStringById(StringRes.role_presenter)));
                holder.subtitleText.setVisibility(View.VISIBLE);
            } else if (roster.isMyself()) {
                holder.titleText.setText(ApplicationDelegate.getStringWithArgs(StringRes.name_with_myself_format, name));
                holder.subtitleText.setText(ApplicationDelegate.getStringById(StringRes.role_participant));
                holder.subtitleText.setVisibility(View.VISIBLE);
            } else {
                holder.titleText.setText(name);
                holder.subtitleText.setText(ApplicationDelegate.getStringById(StringRes.role_participant));
                holder.subtitleText.setVisibility(View.VISIBLE);
            }

            // Reset on every bind because a recycled view may still have this icon hidden from an
            // earlier participant.
            holder.statusIcon.setVisibility(View.VISIBLE);
            // The invite-status handling below can replace the role subtitle set above with a
            // status text.
            SessionRoster.InviteResponse inviteStatus = roster.getInviteResponse();
            CoverViews.showMemberAvatar(holder.cover, roster);

            SessionRoster.InviteResponse waitStatus = SessionRoster.InviteResponse.WAIT_FOR_RESPONSE;
            if (inviteStatus == waitStatus) {
                holder.pendingIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setVisibility(View.INVISIBLE);
                // An audio level of exactly 20 selects the other pending string; any other level
                // uses the plain pending text.
                if (roster.getAudioLevel() == 20) {
                    holder.subtitleText.setText(StringRes.status_pending_audio);
                } else {
                    holder.subtitleText.setText(StringRes.status_pending);
                }
            } else {
                // NO_RESPONSE and LEFT show the pending icon and the inactive status image;
                // statusIcon stays visible from the earlier reset.
                if (inviteStatus == SessionRoster.InviteResponse.NO_RESPONSE ||
                        inviteStatus == SessionRoster.InviteResponse.LEFT) {
                    holder.pendingIcon.setVisibility(View.VISIBLE);
                    holder.statusIcon.setImageResource(ResourceIdsMain.ic_participant_inactive);
                    if (inviteStatus == SessionRoster.InviteResponse.NO_RESPONSE) {
                        if (roster.getAudioLevel() == 20) {
                            holder.subtitleText.setText(StringRes.status_pending_audio);
                        } else {
                            holder.subtitleText.setText(StringRes.status_pending);
                        }
                    } else {
                        holder.subtitleText.setText(StringRes.status_left);
                    }
                } else {
                    holder.pendingIcon.setVisibility(View.GONE);

                    // getIconResource returns -1 when there is no icon; otherwise the icon is
                    // tinted with the participant text colour.
                    if (getIconResource(roster, true) != -1) {
                        holder.statusIcon.setVisibility(View.VISIBLE);
                        holder.statusIcon.setColorFilter(ApplicationDelegate.getColor2(ColorRes.participant_text));
                        holder.statusIcon.setImageResource(getIconResource(roster, true));
                    } else {
                        holder.statusIcon.setVisibility(View.INVISIBLE);
                    }
                }
            }

            boolean isPresenter = roster.isPresenter();
            // The badge is INVISIBLE rather than GONE, so it still takes up its space in the
            // layout.
            holder.badge.setVisibility(isPresenter ? View.VISIBLE : View.INVISIBLE);
            // The cast requires the badge image to be a GradientDrawable; it is recoloured from
            // the theme, with 0 as the fallback colour.
            GradientDrawable drawable = (GradientDrawable) holder.badge.getDrawable();
            if (drawable != null) {
                drawable.setColor(ThemeColors.getThemeColor(convertView, ColorIds.badge_tint, 0));
            }
        }
    }

    /**
     * Caches the view lookups for one cell; fields that the inflated layout does not contain stay
     * null.
     */
    private static class ViewHolder {
        public View container;
        public MXCoverView cover;
        public ImageView thumbnail;
        public TextView subtitleText;
        public TextView titleText;
        public ImageView statusIcon;
        public ImageView pendingIcon;
        public ImageView badge;
    }

    @Override
    public int getItemViewType(int position) {
        SessionRoster item = super.getItem(position);
        // Uses reference comparison, so only the static placeholderItem instance maps to type 0.
        if (item == placeholderItem) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct values getItemViewType can return (0 and 1).
        return 2;
    }

    /**
     * Keeps {@link #placeholderItem} after all other participants.
     */
    private static Comparator<SessionRoster> ownerFirstComparator = new Comparator<SessionRoster>() {
        // The placeholder compares greater than any real participant, so it sorts last; two real
        // participants are ordered by compareParticipants.
        @Override
        public int compare(SessionRoster lhs, SessionRoster rhs) {
            if (lhs == placeholderItem && rhs != placeholderItem) {
                return 1;
            }
            if (lhs != placeholderItem && rhs == placeholderItem) {
                return -1;
            }
            return compareParticipants(lhs, rhs);
        }
    };

    /**
     * Sorts the items with {@link #ownerFirstComparator}.
     */
    @Override
    public void refresh() {
        // Needed after adding items, because refreshPlaceholder appends the placeholder and this
        // sort is what keeps it at the end.
        this.sort(ownerFirstComparator);
    }

    /**
     * Special {@link SessionRoster} shown as the extra grid item of view type 0.
     *
     * @see #ownerFirstComparator
     */
    public static final SessionRoster placeholderItem = new SessionRoster(null, null, null) {
        // Built with all-null constructor arguments; getSsrc is overridden to return -1.
        @Override
        public long getSsrc() {
            return -1;
        }
    };

    /**
     * Adds {@link #placeholderItem} when the current user may see it.
     */
    public void refreshPlaceholder() {
        // The placeholder is visible only while audio is presenting. Hosts also need telephony
        // enabled, and non-hosts need saving files to be allowed.
        boolean isHost = LiveMeetManager.getInstance().isHost();
        boolean canSeePlaceholder = LiveMeetManager.getInstance()
                .isAudioPresenting() &&
                (
                        (MeetFeatureConfig.isTelephonyEnabled() && isHost) ||
                                (MeetFeatureConfig.isSaveFileAllowed() && !isHost)
                );

        // Compares the current server's name with a fixed string; only a match adds the extra
        // requirement below.
        boolean isMoxo = "Belrazo SDK".equals(
                ApplicationDelegate.getInstance().getBizServerFactory().getBizServer().getServerName());
        // For the "Belrazo SDK" server name, a meet provider or feature flag 16 is also required.
        if (canSeePlaceholder && (!isMoxo || LiveMeetManager.getMeetProvider() != null || ClientInternal.hasFeatureFlagB(16))) {
            // Appended at the end of the list; its final position comes from sorting with
            // ownerFirstComparator.
            super.add(placeholderItem);
        }
    }
}
