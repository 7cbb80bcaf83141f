/*
 * Fills one calendar list row from the UserBinder inside a BinderInfo. bind() first resets the
 * optional views, writes the start time, title and owner line, and rebuilds up to three
 * overlapping participant avatars through updateAvatars and addAvatar. Those two share avatarCount
 * to place each card and pick its child index. bind() then takes the meet, isBoardType500 or
 * isBoardType100 branch to set the end time or duration, the primary button, strike-through and
 * colours. Every clickable view reports to the one listener passed to the constructor, which reads
 * each view's tag to learn the binder and action.
 */
package com.belrazo.mepsdk.calendar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import app.ApplicationDelegate;
import app.pdf.form.BinderInfo;
import app.resources.ColorIds;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;

import com.google.android.material.card.MaterialCardView;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.MXAvatarImageView;
import com.belrazo.mepsdk.helpers.ImageViewUtil;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.AvatarHelper;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.DurationFormatter;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.List;

import theme.ThemeColors;

public class BinderViewHolder extends RecyclerView.ViewHolder {
    /**
     * Avatar edge length in dp. addAvatar multiplies it by the display density, so at density 2.0
     * each avatar is 56 px square; updateAvatars uses it to size the container.
     */
    public final int avatarSize = 28;// dp

    public View view;
    public View divider;

    public ImageView avatarView;
    public TextView nameText;
    public TextView timeText;
    public TextView subtitleText;
    public TextView roleText;
    public TextView statusText;

    public TextView detailText;
    public TextView countText;

    public RelativeLayout avatarContainer;
    public MXCoverView coverView;

    public LinearLayout actionBar;
    public Button primaryButton;
    public Button secondaryButton;

    public ImageView iconView;
    public AppCompatImageView statusIcon;

    /**
     * Counts the avatars added since updateAvatars last reset it. addAvatar reads it for both the
     * right margin and the child index, then increments it, so it has to match the container's
     * child count.
     */
    private int avatarCount = 0;

    private final View.OnClickListener clickListener;

    public Context context;

    /**
     * Looks up each child view once. The field names do not follow the layout ids: nameText comes
     * from start_time_text and receives the start time in bind. Check the id before changing what
     * a field shows.
     */
    public BinderViewHolder(Context context, View view, View.OnClickListener l) {
        super(view);

        this.context = context;
        this.view = view;
        this.clickListener = l;

        this.nameText = view.findViewById(ViewIds.start_time_text);
        this.timeText = view.findViewById(ViewIds.end_time_text);
        this.subtitleText = view.findViewById(ViewIds.binder_name_text);
        this.roleText = view.findViewById(ViewIds.role_text);
        this.statusText = view.findViewById(ViewIds.owner_text);
        this.detailText = view.findViewById(ViewIds.more_members_text);

        this.countText = view.findViewById(ViewIds.count_text);

        this.avatarView = view.findViewById(ViewIds.action_image);
        this.avatarContainer = view.findViewById(ViewIds.avatar_container);
        this.coverView = (MXCoverView)view.findViewById(ViewIds.cover_view);

        this.actionBar = (LinearLayout)view.findViewById(ViewIds.record_layout);
        this.primaryButton = view.findViewById(ViewIds.meet_action);
        this.secondaryButton = view.findViewById(ViewIds.secondary_button);

        this.divider = view.findViewById(ViewIds.divider);

        this.iconView = view.findViewById(ViewIds.indicator_icon);
        this.statusIcon = (AppCompatImageView)view.findViewById(ViewIds.status_icon);
    }

    /**
     * Clears only the strike-through bit with a mask, so other paint flags stay as they are. bind
     * calls it on every bind so a recycled row does not keep a previous row's strike-through.
     */
    private void clearStrikeThrough() {
        nameText.setPaintFlags(nameText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        timeText.setPaintFlags(timeText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        statusText.setPaintFlags(statusText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        subtitleText.setPaintFlags(subtitleText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
    }

    /**
     * Adds one bordered avatar card to the right-aligned container. A null user adds nothing and
     * leaves avatarCount unchanged.
     */
    private void addAvatar(BoardUser boardUser) {
        if (boardUser == null) {
            return;
        }

        Context context = avatarContainer.getContext();
        float scale = context.getResources().getDisplayMetrics().density;
        final MXAvatarImageView imageView = new MXAvatarImageView(context);

        String imageURI = AvatarHelper.getAvatar(boardUser);
        imageView.setBorderWidth(2);

        // Member-type and group users get the fixed group picture. Every other user gets the
        // avatar image, with initials as the fallback.
        if (boardUser.isBoardMemberType() || boardUser.isBoardGroupUser()) {
            imageView.setAvatarPictureResource(ResourceIdsMain.group_avatar);
        } else {
            String initValues = ActorNames.getInitialsFallback(boardUser);
            imageView.setAvatarPictureWithInitials(imageURI, initValues);
        }

        imageView.setIndicatorVisible(false);

        MaterialCardView backgroundView = new MaterialCardView(context);
        backgroundView.setRadius(UiUtils.dpToPx(context, 4));
        backgroundView.setStrokeColor(Color.WHITE);
        backgroundView.setStrokeWidth(UiUtils.dpToPx(context, 2));
        backgroundView.setElevation(0);
        backgroundView.addView(imageView);

        // Each card moves left by 0.71 of an avatar width for every avatar already placed. At
        // density 2.0 the third avatar (avatarCount 2) gets a right margin of (int)(2*28*2.0*0.71)
        // = 79 px against a 56 px width, so neighbours overlap by about 8 dp.
        int iconSize = (int) (avatarSize * scale);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(iconSize, iconSize);
        int imageOffset = (int) (avatarCount * avatarSize * scale * 0.71);
        params.rightMargin = imageOffset;
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        backgroundView.setLayoutParams(params);

        // Inserting at avatarCount appends after the cards already placed, so each later,
        // further-left card draws on top of the one to its right.
        avatarContainer.addView(backgroundView, avatarCount++);
    }

    /**
     * Shows at most three participant avatars and hides the cover view, with a "more members"
     * label for the rest. The label count comes from getTotalMembers while the avatars come from
     * the participants list, so the two can differ.
     */
    private void updateAvatars(UserBinder binder) {
        List<BoardUser> participants = binder.getParticipants();
        int numOfUsers = binder.getTotalMembers();

        int maxNumOfAvatar = 3;

        coverView.setVisibility(View.GONE);

        avatarContainer.setVisibility(View.VISIBLE);
        detailText.setVisibility(View.VISIBLE);

        // Reset before removeAllViews and the loop below, so margins and insertion indexes start
        // again from the right edge.
        avatarCount = 0;
        // With 5 members the label gets 5 - 3 = 2 and three slots remain. With 2 members the label
        // is hidden and only two slots are used.
        if (numOfUsers > maxNumOfAvatar) {
            detailText.setText(ApplicationDelegate.getStringWithArgs(StringRes.more_members_format, (numOfUsers - maxNumOfAvatar)));
            detailText.setVisibility(View.VISIBLE);
        } else {
            detailText.setVisibility(View.GONE);
            maxNumOfAvatar = numOfUsers;
        }

        avatarContainer.removeAllViews();
        ViewGroup.LayoutParams lps = avatarContainer.getLayoutParams();
        // The container is one avatar wide for a single slot, otherwise 0.9 of an avatar per slot,
        // truncated to int dp. Three slots give (int)(3*28*0.9) = 75 dp, and zero members give
        // width 0.
        lps.width = UiUtils.dpToPx(avatarContainer.getContext(), maxNumOfAvatar == 1 ? avatarSize : (int)(maxNumOfAvatar * avatarSize * 0.9));
        avatarContainer.setLayoutParams(lps);

        if ((participants == null) || participants.isEmpty()) {
            return;
        }

        // Bounded by both the slot count and the list size, so a short participants list just
        // leaves slots empty.
        for (int i = 0; i < maxNumOfAvatar; i++) {
            if (i < participants.size()) {
                addAvatar(participants.get(i));
            }
        }
    }

    /**
     * Sets the strike-through bit with OR on the same four text views that clearStrikeThrough
     * resets.
     */
    private void applyStrikeThrough() {
        nameText.setPaintFlags(nameText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        timeText.setPaintFlags(timeText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        statusText.setPaintFlags(statusText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        subtitleText.setPaintFlags(subtitleText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    /**
     * Primary text colour goes on the main texts, secondary on status and detail, and the accent
     * colour on the divider. All three are read from itemView's theme.
     */
    private void applyActiveColors() {
        int normal = ThemeColors.getColor(itemView, ColorIds.text_primary);
        int dim = ThemeColors.getColor(itemView, ColorIds.text_secondary);

        nameText.setTextColor(normal);
        timeText.setTextColor(normal);
        subtitleText.setTextColor(normal);
        roleText.setTextColor(normal);
        statusText.setTextColor(dim);
        detailText.setTextColor(dim);
        divider.setBackgroundColor(ThemeColors.getColor(itemView, ColorIds.accent));
    }

    /**
     * One disabled colour for every text and the divider. Used for meets that have neither started
     * nor stayed unended, and for isBoardType100 rows.
     */
    private void applyInactiveColors() {
        int normal = ThemeColors.getColor(itemView, ColorIds.text_disabled);

        nameText.setTextColor(normal);
        timeText.setTextColor(normal);
        subtitleText.setTextColor(normal);
        roleText.setTextColor(normal);
        statusText.setTextColor(normal);
        detailText.setTextColor(normal);
        divider.setBackgroundColor(normal);
    }

    /**
     * item must be a BinderInfo, or the cast throws ClassCastException. In the meet branch,
     * showAction forces the show-action button and the active colours.
     */
    public void bind(Object item, boolean showAction) {
        BinderInfo binderInfo = (BinderInfo) item;
        UserBinder binder = binderInfo.getBinder();

        // A BinderInfo without a binder hides the whole row instead of binding it.
        if (binder == null) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setVisibility(View.VISIBLE);

        subtitleText.setText(binder.getDisplayName());

        BoardUser boardUser = binder.getBoardItem();
        String name;
        // A blank user name falls back to the unnamed_user string. Otherwise the ActorNames
        // contact name is used in the owner line below.
        if (TextUtils.isEmpty(boardUser.getName())) { // user name is blank
            name = context.getResources().getString(StringRes.unnamed_user);
        } else {
            name = ActorNames.getNameForContact(boardUser);
        }

        updateAvatars(binder);
        long time = BinderUtil.getStartTime(binder);
        // The start time is shown as time of day only, with the 12 or 24 hour style taken from
        // AndroidUtils.getTimeFormatFlag.
        nameText.setText(DateUtils.formatDateTime(context, time, DateUtils.FORMAT_SHOW_TIME | AndroidUtils.getTimeFormatFlag(context)));
        // The holder is recycled, so the end time, status icon, buttons, role, action bar and
        // indicator are hidden up front. Each branch below shows only what it needs, and anything
        // a branch does not touch stays hidden.
        timeText.setVisibility(View.GONE);
        statusIcon.setVisibility(View.GONE);
        primaryButton.setVisibility(View.GONE);
        secondaryButton.setVisibility(View.GONE);
        roleText.setVisibility(View.GONE);
        actionBar.setVisibility(View.GONE);
        iconView.setVisibility(View.GONE);
        clearStrikeThrough();

        if (binder.isMeet()) {
            long endTime = BinderUtil.getEndTime(binder);
            String end;
            // While the meet is not over, the second line is the end time prefixed by a dash. Once
            // it has ended, the line shows the elapsed length instead.
            if (BinderUtil.isNotEnded(binder) || !binder.isMeetEnded()) {
                end = "-" + DateUtils.formatDateTime(context, endTime, DateUtils.FORMAT_SHOW_TIME | AndroidUtils.getTimeFormatFlag(context));
            } else {
                // Both times are truncated to whole seconds before subtracting. A start of 1000500
                // ms and an end of 1060400 ms give 1060 - 1000 = 60 s, passed on as 60000 ms.
                long meetSec = (endTime / 1000) - (time / 1000);
                end = DurationFormatter.formatDuration(context, meetSec * 1000);
            }
            timeText.setVisibility(View.VISIBLE);
            timeText.setText(end);

            roleText.setVisibility(View.GONE);
            primaryButton.setVisibility(View.GONE);
            // The same listener goes on both buttons, the avatar image and the count text. The
            // tags set below tell it which binder and action a click refers to.
            primaryButton.setOnClickListener(clickListener);
            secondaryButton.setVisibility(View.GONE);
            secondaryButton.setOnClickListener(clickListener);
            avatarView.setOnClickListener(clickListener);
            countText.setOnClickListener(clickListener);

            // The avatar image and the count text share one tag holding only the binder, so its
            // action keeps the int default of 0.
            BinderTag tag = new BinderTag();
            tag.binder = binder;
            avatarView.setTag(tag);
            countText.setTag(tag);

            countText.setText(context.getString(StringRes.count_label).toUpperCase());

            // The button is chosen in priority order: showAction first (action 4), then a joinable
            // meet (action 2 when it is the live current meet, else 1), then isJoinable (action
            // 0). If none holds, the button stays hidden from the reset above.
            if (showAction) {
                primaryButton.setVisibility(View.VISIBLE);
                primaryButton.setText(StringRes.show_action_label);
                BinderTag start = new BinderTag();
                start.action = 4;
                start.binder = binder;
                primaryButton.setTag(start);
            } else if (BinderUtil.canJoinMeet(binder, true, false)) {
                primaryButton.setVisibility(View.VISIBLE);
                BinderTag join = new BinderTag();
                join.binder = binder;
                primaryButton.setTag(join);
                if (LiveMeetManager.isCurrentMeet(binder.getMeetSessionKey())) {
                    join.action = 2;
                    primaryButton.setText(StringRes.current_meet_label);
                } else {
                    join.action = 1;
                    primaryButton.setText(StringRes.join_label);
                }
            } else if (BinderUtil.isJoinable(binder)) {
                primaryButton.setVisibility(View.VISIBLE);
                primaryButton.setText(StringRes.start_label);
                BinderTag start = new BinderTag();
                start.action = 0;
                start.binder = binder;
                primaryButton.setTag(start);
            }

            // The action bar appears only when the binder has a record resource.
            if (binder.getRecordResource() != null) {
                actionBar.setVisibility(View.VISIBLE);
            } else {
                actionBar.setVisibility(View.GONE);
            }

            // An RSVP status of exactly 20 strikes through the four main texts; any other status
            // clears the strike-through.
            if (binder.getRsvpStatus() == 20) {
                applyStrikeThrough();
            } else {
                clearStrikeThrough();
            }

            // Active colours apply while the meet has started or has not ended, or when showAction
            // is set. Otherwise the disabled colours apply.
            if (binder.isMeetStarted() || BinderUtil.isNotEnded(binder) || showAction) {
                applyActiveColors();
            } else {
                applyInactiveColors();
            }

            // The indicator icon shows only when all five conditions hold: the board user is the
            // owner, a scheduled start is set, no actual start is recorded, there are no
            // participants, and the meet has not ended.
            boolean showSuspend = (boardUser.isOwner() &&
                    binder.getScheduledStartTime() > 0 &&
                    binder.getMeetStartTime() <= 0 &&
                    !binder.hasParticipants() &&
                    !BinderUtil.isEnded(binder));
            iconView.setImageResource(ResourceIdsMain.ic_indicator);
            iconView.setVisibility(showSuspend ? View.VISIBLE : View.GONE);

            statusText.setText(context
                    .getResources()
                    .getString(StringRes.owner_name_format, name));
        } else if (binder.isBoardType500()) {
            // A non-meet isBoardType500 binder shows the status icon tinted with the accent colour
            // and uses the active text colours.
            statusIcon.setVisibility(View.VISIBLE);
            int color = ThemeColors.getColor(statusIcon, ColorIds.accent);
            ImageViewUtil.setTintList(statusIcon, ColorStateList.valueOf(color));

            applyActiveColors();

            statusText.setText(context
                    .getResources()
                    .getString(StringRes.owner_label_format, name));
        } else if (binder.isBoardType100()) {
            // An isBoardType100 binder shows the same icon and owner line, but tints the icon and
            // the texts with the disabled colour.
            statusIcon.setVisibility(View.VISIBLE);
            int color = ThemeColors.getColor(statusIcon, ColorIds.text_disabled);
            ImageViewUtil.setTintList(statusIcon, ColorStateList.valueOf(color));

            applyInactiveColors();

            statusText.setText(context
                    .getResources()
                    .getString(StringRes.owner_label_format, name));
        }

        // The row's own tag is the UserBinder itself, not a BinderTag. That lets the shared
        // listener tell a row click from a button, avatar or count click by the tag's type.
        view.setOnClickListener(clickListener);
        view.setTag(binder);
    }

    /**
     * Tag payload for button, avatar and count clicks: the binder plus the integer action code
     * chosen in bind.
     */
    public static class BinderTag {
        public int action;
        public UserBinder binder;
    }
}
