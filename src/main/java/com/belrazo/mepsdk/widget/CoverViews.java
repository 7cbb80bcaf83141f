/*
 * Fills cover views with avatars and cover images for binders, chats, teams and members. Each
 * public show method picks a cover strategy from the entity's kind and state, then creates a
 * short-lived loader. The loader's constructor sets the view's tag to its key. Its load() binds a
 * local file if one exists; otherwise it binds a placeholder and requests the file, passing itself
 * as the listener. Callbacks reload only while the view's tag still equals the loader's key, so
 * the newest loader on a view wins. The pending set and a load counter detect answers that arrive
 * inside load(), so that call does not replace them with a placeholder.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderTemplate;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.entity.Workflow;
import com.belrazo.binder.model.interactor.BinderQueryInteractor2;
import com.belrazo.binder.model.interactor.BrandingInteractor;
import com.belrazo.binder.model.interactor.BrandingInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserTeamsInteractorImpl;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.helpers.AvatarDrawableFactory;
import com.belrazo.mepsdk.util2.AvatarHelper;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.ChannelUtil;
import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import app.ApplicationDelegate;
import util.ListenerSet;
import app.feed.CoreManager;
import app.feed.RelationManager;
import app.resources.ColorIds;
import app.resources.DrawableRes;
import app.settings.AppSettings;
import theme.ThemeColors;
import app.util.NameFormatter;

/**
 * Stateless holder of static entry points and private loader classes; all cover work starts from
 * one of the public show methods below.
 */
public final class CoverViews {
    private static final String TAG;
    /**
     * Orders members by ascending creation time, so member grids show the oldest members first.
     */
    private static final Comparator<BoardUser> MEMBER_ORDER;

    static {
        TAG = "a";
        // The lambda reads creation times from BoardUser, so lists sorted with it must hold
        // BoardUser entries.
        MEMBER_ORDER = (first, second) -> compareMembers(first, second);
    }

    // Picture scale to load for the user: 4, 2 or 1.
    private static int resolvePictureSize(User2 user, Integer size) {
        // A null size means the caller set no preference, and the largest picture is used.
        // ItemCoverLoader's constructors without a size pass null.
        if (size == null) {
            return 4;
        }
        // The user counts as the current profile only when both object id and id match the
        // signed-in settings entity.
        EntityBase me = MyProfileInteractorImpl.getInstance().getSettings();
        // For the current user the requested size is kept as given, so showMemberAvatar (size 4)
        // loads the 4x picture for one's own avatar.
        if (Objects.equals(me.getObjectId(), user.getUserId()) && Objects.equals(me.getId(), user.getId())) {
            return size;
        }
        // For other users a requested 4 drops to 1 and any other value becomes 2. For example,
        // showMemberAvatar on someone else yields 1 and ItemCoverLoader reads getPicture().
        if (size.intValue() == 4) {
            return 1;
        }
        return 2;
    }

    // Picks one of ten backgrounds from the last character of the group id.
    private static int getTeamColorCover(String groupId) {
        // Uses the character code, not a digit value. For example, "T5" ends in '5' (code 53), 53
        // % 10 is 3, and team_cover_3 is chosen. A null or empty id uses '\0' and so team_cover_0,
        // and the same id always gets the same background.
        long lastDigit = (!TextUtils.isEmpty(groupId) ? groupId.charAt(groupId.length() - 1) : '\0') % 10;
        if (lastDigit == 0L) {
            return DrawableRes.team_cover_0;
        }
        if (lastDigit == 1L) {
            return DrawableRes.team_cover_1;
        }
        if (lastDigit == 2L) {
            return DrawableRes.team_cover_2;
        }
        if (lastDigit == 3L) {
            return DrawableRes.team_cover_3;
        }
        if (lastDigit == 4L) {
            return DrawableRes.team_cover_4;
        }
        if (lastDigit == 5L) {
            return DrawableRes.team_cover_5;
        }
        if (lastDigit == 6L) {
            return DrawableRes.team_cover_6;
        }
        if (lastDigit == 7L) {
            return DrawableRes.team_cover_7;
        }
        if (lastDigit == 8L) {
            return DrawableRes.team_cover_8;
        }
        return DrawableRes.team_cover_9;
    }

    // Keeps up to four other members; the current user is added last only if there is room.
    private static List<User2> pickFourMembers(List<? extends User2> members) {
        // Example: [me, A, B, C, D, E] yields [A, B, C, D] and drops me; [A, me, B] yields [A, B,
        // me]. The loop stops at the fourth non-self member.
        List<User2> picked = new ArrayList<>(3);
        User2 myself = null;
        for (User2 member : members) {
            if (member.isMyself()) {
                myself = member;
                continue;
            }
            picked.add(member);
            if (picked.size() == 4) {
                break;
            }
        }
        // The current user fills a slot only when fewer than four others exist, so one's own face
        // appears only in small chats.
        if (picked.size() < 4 && myself != null) {
            picked.add(myself);
        }
        return picked;
    }

    /**
     * A null binder binds the default binder cover directly, without progress decoration or any
     * file request.
     */
    public static void showBinderInitials(MXCoverView view, UserBinder binder) {
        if (binder != null) {
            new BinderInitialsLoader(view, binder).load();
        } else {
            view.bindCover(new MXCoverView.CoverRequest(null, DrawableRes.binder_cover_default));
        }
    }

    /**
     * Shows the member's role icon. A null member or a missing icon URI falls back to the role
     * placeholder, which is also the placeholder while the URI loads.
     */
    public static void showMemberCover(MXCoverView view, User2 member) {
        MXCoverView.CoverItemBuilder builder = new MXCoverView.CoverItemBuilder();
        Uri uri;
        if (member == null) {
            uri = null;
        } else {
            uri = AvatarHelper.getRoleIconUri(member);
        }
        if (uri == null) {
            builder.setResId(DrawableRes.role_placeholder);
        } else {
            builder.setUri(uri).setPlaceholder(DrawableRes.role_placeholder);
        }
        view.bindSingleItem(builder.build(), 0, 0, false);
    }

    /**
     * Teams of type 20 get their uploaded avatar through UrlCoverLoader; every other team gets one
     * of the ten color covers picked from its group id.
     */
    public static void showEntityCover(MXCoverView view, UserTeam team) {
        if (team.getType() == 20) {
            showEntityFile(view, team);
        } else {
            showStringCover(view, team.getGroupId());
        }
    }

    /**
     * Resets the tag to the group id, so callbacks from any earlier loader on this view stop
     * matching and are ignored.
     */
    public static void showStringCover(MXCoverView view, String groupId) {
        MXCoverView.CoverItemBuilder builder = new MXCoverView.CoverItemBuilder();
        builder.setResId(getTeamColorCover(groupId));
        view.setTag(groupId);
        view.bindSingleItem(builder.build(), 0, 0, false);
    }

    /**
     * Turns mixed entities into User2 items for the grid. BoardUsers of member type are replaced
     * by a wrapper around their user group, plain User2 pass through, UserTeams are wrapped, and
     * any other entity is dropped.
     */
    public static void showMemberGrid(MXCoverView view, List<? extends EntityBase> entities) {
        List members = new ArrayList<>(entities.size());
        for (EntityBase entity : entities) {
            if (entity instanceof BoardUser) {
                BoardUser boardUser = (BoardUser) entity;
                // A member-type BoardUser that is not wrapped here would fall through to the User2
                // branch and be shown as a person.
                if (boardUser.isBoardMemberType()) {
                    members.add(new MemberEntityWrapper(boardUser.getUserGroup()));
                    continue;
                }
            }
            if (entity instanceof User2) {
                members.add((User2) entity);
                continue;
            }
            if (entity instanceof UserTeam) {
                members.add(new MemberEntityWrapper((UserTeam) entity));
            }
        }
        int size = members.size();
        // Only the first two items are drawn, but the full count feeds the "+N" tile. For example,
        // 5 entities show 2 faces and "+3"; 150 show 2 faces and "99+" because maxCount is 99.
        MemberGridLoader.forBinder(view, size > 2 ? members.subList(0, 2) : members, size, true, 99, false).load();
    }

    /**
     * Binder types 10, 20 and 30 each map to a badge; any other type returns 0, which callers
     * treat as "no badge".
     */
    private static int getBinderTypeBadge(int binderType) {
        if (binderType != 10) {
            if (binderType != 20) {
                if (binderType != 30) {
                    return 0;
                }
                return DrawableRes.binder_type_badge_30;
            }
            return DrawableRes.binder_type_badge_20;
        }
        return DrawableRes.binder_type_badge_10;
    }

    /**
     * Picks the ring color for the workflow progress. Status -1 (no steps) and 30 share one pair,
     * 20 has its own pair, and all other statuses share a third pair; each pair has a light and a
     * dark variant.
     */
    private static int getProgressColor(int status, boolean dark) {
        String lightGray = "#1F767680";
        String darkGray = "#52787880";
        if (status == -1) {
            return Color.parseColor(dark ? "#52787880" : lightGray);
        }
        if (status != 20) {
            if (status != 30) {
                return Color.parseColor(!dark ? "#29787880" : darkGray);
            }
            return Color.parseColor(dark ? "#52787880" : lightGray);
        }
        return Color.parseColor(dark ? "#2EB881" : "#2F7959");
    }

    /**
     * Unlike showBinderInitials, this draws the workflow progress ring, fill and status icon; the
     * binder must not be null because its workflow is read in the constructor.
     */
    public static void showBinderPreviewInitials(MXCoverView view, UserBinder binder) {
        new BinderInitialsLoader(view, binder, true).load();
    }

    /**
     * Status 20 gets the done icon; every other status gets the generic status icon, each in a
     * light or dark variant.
     */
    private static int getStatusIcon(int status, boolean dark) {
        if (status != 20) {
            return dark ? DrawableRes.workflow_status_dark : DrawableRes.workflow_status_light;
        }
        return dark ? DrawableRes.workflow_done_dark : DrawableRes.workflow_done_light;
    }

    private static int compareMembers(BoardUser first, BoardUser second) {
        return Long.compare(first.getCreatedTime(), second.getCreatedTime());
    }

    /**
     * Builds the circular background for text-only covers from the application context and the
     * target view.
     */
    public static Drawable drawableOf(View view) {
        return AvatarDrawableFactory.createCircleBackground(ApplicationDelegate.getContext(), view);
    }

    static String getLogTag() {
        return TAG;
    }

    // Keeps up to three other members; the current user is added last only if there is room.
    private static List<User2> pickThreeMembers(List<? extends User2> members) {
        // Same rule as pickFourMembers with a limit of three. For example, [me, A, B, C, D] yields
        // [A, B, C], and [A, me] yields [A, me].
        List<User2> picked = new ArrayList<>(3);
        User2 myself = null;
        for (User2 member : members) {
            if (member.isMyself()) {
                myself = member;
                continue;
            }
            picked.add(member);
            if (picked.size() == 3) {
                break;
            }
        }
        if (picked.size() < 3 && myself != null) {
            picked.add(myself);
        }
        return picked;
    }

    public static void showUri(MXCoverView view, Uri uri) {
        showUriWithColor(view, uri, null);
    }

    /**
     * A null URI binds the default avatar; the placeholder, when given, is only applied to the
     * item and does not replace that fallback.
     */
    public static void showUriWithColor(MXCoverView view, Uri uri, Integer placeholder) {
        MXCoverView.CoverItemBuilder builder = new MXCoverView.CoverItemBuilder();
        if (uri == null) {
            builder.setResId(DrawableRes.avatar_default);
        } else {
            builder.setUri(uri);
        }
        if (placeholder != null) {
            builder.setPlaceholder(placeholder);
        }
        view.bindSingleItem(builder.build(), 0, 0, false);
    }

    /**
     * Uses the board user's group when it is a type-20 team, otherwise a color cover from the
     * board user's own group id, which also covers a missing group.
     */
    public static void showItemCover(MXCoverView view, BoardUser boardUser) {
        UserTeam team = boardUser.getUserGroup();
        if (team != null && team.getType() == 20) {
            showEntityFile(view, team);
        } else {
            showStringCover(view, boardUser.getGroupId());
        }
    }

    /**
     * Decides the chat cover in a fixed order: workflow initials, uploaded cover, team chat,
     * relation owner, member grid, and finally the one-to-one peer. The first case that applies
     * returns.
     */
    public static void showConversationCover(MXCoverView view, BinderEntity entity) {
        // Only workflow chats that actually carry workflows use the initials loader; an empty
        // workflow list falls through to the other cases.
        if (entity.isWorkflow() && !entity.getWorkflows().isEmpty()) {
            new ChatInitialsLoader(view, entity).load();
            return;
        }
        if (entity.hasCover()) {
            new ChatFileCoverLoader(entity, view, null).load();
            return;
        }
        // Group-style chats, that is, neither a conversation nor a shared channel, are handled
        // here; conversations and shared channels skip to the peer cover at the end.
        if (!entity.isConversation() && !BinderUtil.isSharedChannel(entity)) {
            if (entity.isTeamChat()) {
                User2 me = MyProfileInteractorImpl.getInstance().getSettings();
                // Without a profile, or for a non-internal user, a team chat shows the branding
                // logo loader instead of a team member.
                if (me == null || !me.isInternal()) {
                    new CurrentUserCoverLoader(view, false).load();
                    return;
                }
                // An internal user sees the team member with the team-chat badge; if no team
                // member is found, the code falls through to the relation and grid cases below.
                BoardUser teamMember = BinderUtil.getTeamMemberOfEntity(entity);
                if (teamMember != null) {
                    new ItemCoverLoader(teamMember, view, DrawableRes.team_chat_badge).load();
                    return;
                }
            }
            int badge = getBinderTypeBadge(entity.getBinderType());
            // Relation chats with an owner show only the owner, with the type badge when the type
            // has one. Without an owner they fall back to the member grid.
            if (RelationManager.isRelationEntity(entity)) {
                User2 owner = entity.getOwner();
                if (owner != null) {
                    if (badge != 0) {
                        new ItemCoverLoader(owner, view, badge).load();
                    } else {
                        new ItemCoverLoader(owner, view, null).load();
                    }
                    return;
                }
            }
            // Sorts the filtered member list in place by creation time before picking up to four
            // faces for the grid, with the type badge.
            List members = entity.getFilteredMembers(true);
            Collections.sort(members, MEMBER_ORDER);
            MemberGridLoader.forMembers(view, pickFourMembers(members), badge).load();
            return;
        }
        // Conversations show the counterpart; with no counterpart the user's own settings entity
        // is shown.
        User2 peer = BinderUtil.getCounterpartMember(entity);
        User2 cover = peer == null ? MyProfileInteractorImpl.getInstance().getSettings() : peer;
        new ItemCoverLoader(cover, view, null).load();
    }

    public static void showBinderDefault(MXCoverView view, UserBinder binder) {
        showBinderCoverFor(view, binder, null);
    }

    /**
     * Binder version of the cover selection. The rank user, when given, adds a rank badge from
     * that user's rank to single-avatar covers. Inactive binders leave the view untouched.
     */
    public static void showBinderCoverFor(MXCoverView view, UserBinder binder, User2 rankUser) {
        if (binder.isInactive()) {
            return;
        }
        // Parsed as (not workflow and not flow template) or no workflow. The initials loader at
        // the end runs only for workflow or flow-template binders that have a Workflow object.
        if (!binder.isWorkflow() && !binder.getEntity().isFlowTemplate() || binder.getWorkflow() == null) {
            // ACD binders show the routing channel's picture before any other cover is considered.
            if (binder.isAcd()) {
                new BinderOrgLoader(binder, view, rankUser).load();
                return;
            }
            if (binder.hasCover()) {
                new BinderFileCoverLoader(binder, view, rankUser).load();
                return;
            }
            // Conversations and direct chats skip to the peer cover; everything else goes through
            // the team chat, relation and grid steps.
            if (!binder.isConversation() && !BinderUtil.isDirectChat(binder)) {
                if (binder.isTeamChat()) {
                    User2 me = MyProfileInteractorImpl.getInstance().getSettings();
                    if (me == null || !me.isInternal()) {
                        showCurrentUserCover(view, false);
                        return;
                    }
                    BoardUser teamMember = BinderUtil.getTeamMemberOfBinder(binder);
                    if (teamMember != null) {
                        new ItemCoverLoader(teamMember, view, DrawableRes.team_chat_badge).load();
                        return;
                    }
                }
                int badge = getBinderTypeBadge(binder.getBinderType());
                if (RelationManager.isRelationBinder(binder)) {
                    User2 owner = binder.getOwner();
                    if (owner != null) {
                        // The type badge is used only when no rank user was given, because
                        // ItemCoverLoader carries either a badge or a rank user, not both.
                        if (rankUser == null && badge != 0) {
                            new ItemCoverLoader(owner, view, badge).load();
                        } else {
                            new ItemCoverLoader(owner, view, rankUser).load();
                        }
                        return;
                    }
                }
                // Sorts the members by creation time, then shows up to four of them with the
                // binder-type badge. The rank user does not appear in the grid.
                List members = binder.getEntity().getFilteredMembers(true);
                Collections.sort(members, MEMBER_ORDER);
                MemberGridLoader.forMembers(view, pickFourMembers(members), badge).load();
                return;
            }
            // The peer is shown with the rank badge; without a peer the current user's settings
            // entity is used.
            User2 peer = BinderUtil.getPeerEntity(binder);
            User2 cover = peer == null ? MyProfileInteractorImpl.getInstance().getSettings() : peer;
            new ItemCoverLoader(cover, view, rankUser).load();
            return;
        }
        new BinderInitialsLoader(view, binder).load();
    }

    /**
     * Grid-style cover for lists. It has no ACD, team-chat or workflow cases, and it may add a
     * "+N" tile when showCount is set.
     */
    public static void showBinderGrid(MXCoverView view, UserBinder binder, boolean showCount) {
        if (binder.isInactive()) {
            return;
        }
        if (binder.hasCover()) {
            new BinderFileCoverLoader(binder, view, null).load();
            return;
        }
        if (!binder.isConversation() && !BinderUtil.isDirectChat(binder)) {
            if (RelationManager.isRelationBinder(binder)) {
                User2 owner = binder.getOwner();
                if (owner != null) {
                    int badge = getBinderTypeBadge(binder.getBinderType());
                    if (badge != 0) {
                        new ItemCoverLoader(owner, view, badge).load();
                    } else {
                        new ItemCoverLoader(owner, view, null).load();
                    }
                    return;
                }
            }
            List members = binder.getEntity().getFilteredMembers(true);
            Collections.sort(members, MEMBER_ORDER);
            // The count uses the full member list. For example, 20 members show 3 faces and "9+"
            // (remaining 17 exceeds maxCount 9), while 5 members show 3 faces and "+2".
            MemberGridLoader.forBinder(view, pickThreeMembers(members), members.size(), showCount, 9, false).load();
            return;
        }
        User2 peer = BinderUtil.getPeerEntity(binder);
        User2 cover = peer == null ? MyProfileInteractorImpl.getInstance().getSettings() : peer;
        new ItemCoverLoader(cover, view, null).load();
    }

    public static void showMemberAvatar(MXCoverView view, User2 member) {
        // Size 4 makes resolvePictureSize load the 4x picture for the signed-in user and the plain
        // picture for anyone else.
        new ItemCoverLoader(view, member, Integer.valueOf(4)).load();
    }

    public static void showMemberAvatarOrSelf(MXCoverView view, User2 member, boolean showRank) {
        // With showRank the member's own rank picks the badge: -1, 300 and 400 share a badge, 100
        // and 200 have their own, and other ranks show none.
        new ItemCoverLoader(member, view, showRank ? member : null).load();
    }

    public static void showEntityFile(MXCoverView view, UserTeam team) {
        new UrlCoverLoader(team, view).load();
    }

    /**
     * Treats the id as a team that has an avatar, so the cover is always downloaded by group id,
     * with the team default avatar meanwhile.
     */
    public static void showRemoteFile(MXCoverView view, String groupId) {
        new UrlCoverLoader(groupId, view).load();
    }

    public static void showTopThree(MXCoverView view, List<User2> members) {
        // Shows at most the first three members with no badge and no count tile.
        MemberGridLoader.forMembers(view, members.size() > 3 ? members.subList(0, 3) : members, 0).load();
    }

    /**
     * Like showMemberGrid but without unwrapping member-type BoardUsers; entries that are neither
     * User2 nor UserTeam are dropped before the limited grid is built.
     */
    public static void showMemberList(MXCoverView view, List<? extends EntityBase> entities, int limit) {
        List members = new ArrayList<>(entities.size());
        for (EntityBase entity : entities) {
            if (entity instanceof User2) {
                members.add((User2) entity);
                continue;
            }
            if (entity instanceof UserTeam) {
                members.add(new MemberEntityWrapper((UserTeam) entity));
            }
        }
        showLimitedGrid(view, members, false, limit);
    }

    public static void showLimitedGrid(MXCoverView view, List<? extends User2> members, boolean compact, int limit) {
        int size = members.size();
        // When the list exceeds the limit, one slot is given to the count tile. For example, with
        // limit 4 and 6 members, 3 faces and "+3" are shown. Limit must be at least 1 here, since
        // subList rejects a negative end.
        if (size > limit) {
            MemberGridLoader.forBinder(view, members.subList(0, limit - 1), size, true, 99, compact).load();
        } else {
            // Within the limit, every member is shown with no count tile, and the grid is always
            // compact regardless of the caller's flag.
            MemberGridLoader.forBinder(view, members, size, false, 99, true).load();
        }
    }

    public static void showCurrentUserCover(MXCoverView view, boolean loaded) {
        new CurrentUserCoverLoader(view, loaded).load();
    }

    public static void showColorBadges(MXCoverView view, int[] resIds) {
        // An empty array leaves whatever the view already shows.
        if (resIds.length == 0) {
            return;
        }
        // At most three badges are used. One badge is bound as a single item, and two or three are
        // bound as a grid with no badge.
        int count = Math.min(3, resIds.length);
        List<MXCoverView.CoverItem> items = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            MXCoverView.CoverItemBuilder builder = new MXCoverView.CoverItemBuilder();
            builder.setResId(resIds[index]);
            items.add(builder.build());
        }
        if (count == 1) {
            view.bindSingleItem(items.get(0), 0, 0, false);
        } else {
            view.setItems(items, 0);
        }
    }

    /**
     * Rank -1 shares the 300/400 badge; any rank other than -1, 100, 200, 300 or 400 returns 0,
     * meaning no badge.
     */
    private static int getRankBadge(int rank) {
        if (rank != -1) {
            if (rank == 100) {
                return DrawableRes.rank_badge_100;
            }
            if (rank == 200) {
                return DrawableRes.rank_badge_200;
            }
            if (rank != 300 && rank != 400) {
                return 0;
            }
        }
        return DrawableRes.rank_badge_300;
    }

    /**
     * Single-avatar loader for a user. It shows the profile picture file, an initials image or a
     * placeholder, plus either a rank badge or a fixed badge. It reloads itself when the picture
     * download reports back.
     */
    private static final class ItemCoverLoader extends BaseCoverLoader {
        private Float strokeWidth;
        private Integer strokeColor;
        final User2 user;
        final Integer pictureSize;
        final User2 rankUser;
        final int badgeResId;

        /**
         * The view is tagged with the user id, so a later loader on the same view makes this one's
         * callbacks no-ops.
         */
        private ItemCoverLoader(User2 user, MXCoverView view, Integer pictureSize, User2 rankUser, int badgeResId) {
            super(view);
            this.user = user;
            this.pictureSize = pictureSize;
            this.rankUser = rankUser;
            this.badgeResId = badgeResId;
            view.setTag(getKey());
        }

        @Override
        String getKey() {
            User2 current = user;
            // A null user gives a null key and a null tag; the load then binds the default avatar.
            return current != null ? current.getUserId() : null;
        }

        @Override
        void load() {
            String key = getKey();
            MXCoverView.CoverItemBuilder builder = new MXCoverView.CoverItemBuilder();
            User2 current = user;
            // Deleted users and users without an object id skip picture lookup entirely and get
            // the default avatar.
            if (current != null && !current.isDeleted() && !TextUtils.isEmpty(user.getObjectId())) {
                if (user.hasPicture()) {
                    // The chosen scale also decides which of the three picture paths is read and
                    // which download is started, so path and request always match.
                    int size = CoverViews.resolvePictureSize(user, pictureSize);
                    String path;
                    if (size == 4) {
                        path = user.getPicture4x();
                    } else if (size == 2) {
                        path = user.getPicture2x();
                    } else {
                        path = user.getPicture();
                    }
                    if (TextUtils.isEmpty(path)) {
                        // Marks the key before starting the download so a synchronous answer,
                        // which reloads and clears the mark, can be detected right after.
                        markPending(key);
                        if (size == 4) {
                            user.loadPicture4x(this);
                        } else if (size == 2) {
                            user.loadPicture2x(this);
                        } else {
                            user.loadPicture(this);
                        }
                        // The download already answered and the nested load bound the real
                        // picture, so binding a placeholder now would overwrite it.
                        if (isHandled(key)) {
                            return;
                        }
                        // While the picture is still downloading, guests get the guest avatar and
                        // everyone else gets the default avatar.
                        if (user.isGuest()) {
                            builder.setResId(DrawableRes.avatar_guest);
                        } else {
                            builder.setResId(DrawableRes.avatar_default);
                        }
                    } else {
                        clearPending(key);
                        builder.setFile(new File(path));
                    }
                } else if (user.isGuest()) {
                    builder.setResId(DrawableRes.avatar_guest);
                } else {
                    // Users without a picture get a generated initials image when one is
                    // available, otherwise the default avatar.
                    Uri uri = AvatarHelper.getInitialsUri(user);
                    if (uri == null) {
                        builder.setResId(DrawableRes.avatar_default);
                    } else {
                        builder.setUri(uri);
                    }
                }
            } else {
                builder.setResId(DrawableRes.avatar_default);
            }
            User2 ranked = rankUser;
            // The rank badge comes from rankUser, not from the shown user, so a cover can show one
            // person's face with another's rank.
            int rankBadge = ranked != null ? CoverViews.getRankBadge(ranked.getRank()) : 0;
            // The stroked binding is used only when both stroke fields are set; otherwise the
            // avatar is bound with the rank badge and the fixed badge.
            if (strokeWidth != null && strokeColor != null) {
                view.bindStrokedCover(builder.build(), strokeWidth, strokeColor);
            } else {
                view.bindSingleItem(builder.build(), rankBadge, badgeResId, false);
            }
        }

        ItemCoverLoader(User2 user, MXCoverView view, User2 rankUser) {
            this(user, view, null, rankUser, 0);
        }

        ItemCoverLoader(User2 user, MXCoverView view, int badgeResId) {
            this(user, view, null, null, badgeResId);
        }

        ItemCoverLoader(MXCoverView view, User2 user, Integer pictureSize) {
            this(user, view, pictureSize, null, 0);
        }
    }

    /**
     * Loads a team's uploaded avatar by group id through the teams interactor and shows the team
     * default avatar until the file path is known.
     */
    private static final class UrlCoverLoader extends BaseCoverLoader {
        private BinderQueryInteractor2 interactor = new UserTeamsInteractorImpl();
        private final String groupId;
        private final boolean hasAvatar;
        private String avatarPath;

        @Override
        public void onStringProperty(String key, String path) {
            // Only a callback for the group still shown by the view updates the path. An empty
            // path is stored but does not trigger a reload, so the placeholder stays.
            if (getKey().equals(view.getTag())) {
                avatarPath = path;
                if (!TextUtils.isEmpty(path)) {
                    load();
                }
            }
        }

        @Override
        String getKey() {
            return groupId;
        }

        @Override
        void load() {
            String key = getKey();
            MXCoverView.CoverItemBuilder builder = new MXCoverView.CoverItemBuilder();
            if (hasAvatar) {
                // No known path yet: the cover is downloaded with this loader as listener, and the
                // placeholder is bound only if that did not answer synchronously.
                if (TextUtils.isEmpty(avatarPath)) {
                    markPending(key);
                    interactor.downloadCover(groupId, this);
                    if (isHandled(key)) {
                        return;
                    }
                    builder.setResId(DrawableRes.team_avatar_default);
                } else {
                    clearPending(key);
                    builder.setFile(new File(avatarPath));
                }
            } else {
                // Teams without an avatar clear any pending mark and always show the team default
                // avatar.
                clearPending(key);
                builder.setResId(DrawableRes.team_avatar_default);
            }
            view.bindSingleItem(builder.build(), 0, 0, true);
        }

        /**
         * Takes the avatar flag and any already known path from the team, so a cached file is
         * bound without downloading.
         */
        private UrlCoverLoader(UserTeam team, MXCoverView view) {
            super(view);
            groupId = team.getGroupId();
            hasAvatar = team.hasGroupAvatar();
            avatarPath = team.getGroupAvatar();
            view.setTag(getKey());
        }

        private UrlCoverLoader(String groupId, MXCoverView view) {
            super(view);
            this.groupId = groupId;
            hasAvatar = true;
            avatarPath = null;
            view.setTag(getKey());
        }
    }

    /**
     * Shows the brand's square logo for the current user's organization, or the user's last-name
     * initial on a circle while the logo is missing.
     */
    private static final class CurrentUserCoverLoader extends BitmapCoverLoader {
        private BrandingInteractor brandingInteractor = new BrandingInteractorImpl();

        CurrentUserCoverLoader(MXCoverView view, boolean loaded) {
            super(view, null);
            this.loaded = loaded;
            view.setTag(getKey());
        }

        @Override
        String getKey() {
            // Keyed by the current user's group id; with no profile the key and tag are null.
            Member me = MyProfileInteractorImpl.getInstance().getSettings();
            if (me != null) {
                return me.getUserGroupId();
            }
            return null;
        }

        @Override
        void requestCover() {
            // Registers this loader for the logo; the branding interactor reports through the
            // property listener, which reloads while the tag still matches.
            brandingInteractor.setMainColorSquareLogo(this);
        }

        @Override
        String getCoverPath() {
            return brandingInteractor.getMainColorSquareLogoPath();
        }

        @Override
        MXCoverView.CoverItem getDefaultItem() {
            MXCoverView.CoverItemBuilder builder = new MXCoverView.CoverItemBuilder();
            // The fallback shows the last-name initial from the sync manager over the circular
            // background from drawableOf.
            builder.setText(NameFormatter.getLastNameInitial(CoreManager.getInstance().getUserManager().getSyncManager()));
            builder.setDrawable(CoverViews.drawableOf(view));
            return builder.build();
        }
    }

    /**
     * Shows a binder's uploaded cover file, subscribing to the binder for the path when it is not
     * known yet.
     */
    private static final class BinderFileCoverLoader extends BitmapCoverLoader {
        final UserBinder binder;

        BinderFileCoverLoader(UserBinder binder, MXCoverView view, User2 rankUser) {
            super(view, rankUser);
            this.binder = binder;
            view.setTag(getKey());
        }

        @Override
        String getKey() {
            return binder.getBoardId();
        }

        @Override
        void requestCover() {
            // Subscribing to the binder is how this loader asks for the cover; the binder's
            // property callbacks drive the reload.
            binder.addListener(this);
        }

        @Override
        String getCoverPath() {
            return binder.getCoverPath();
        }

        @Override
        MXCoverView.CoverItem getDefaultItem() {
            MXCoverView.CoverItemBuilder builder = new MXCoverView.CoverItemBuilder();
            builder.setFile(new File(AppSettings.getInstance().getSessionId()));
            return builder.build();
        }
    }

    /**
     * Draws up to four member tiles, each a photo, initials, role icon or team cover, and
     * optionally a "+N" or "max+" count tile. Any picture that finishes downloading reloads the
     * whole grid.
     */
    private static final class MemberGridLoader extends BaseCoverLoader {
        final List<? extends User2> members;
        final boolean countable;
        final int total;
        final boolean showCount;
        final int maxCount;
        final int badgeResId;
        final boolean compact;
        /**
         * Incremented on every load() so a nested reload, triggered by a synchronous download
         * answer, can tell the outer pass to stop.
         */
        private int loadCount;

        private MemberGridLoader(MXCoverView view, List<? extends User2> members, boolean countable, int total,
                boolean showCount, int maxCount, int badgeResId, boolean compact) {
            super(view);
            this.members = members;
            this.countable = countable;
            this.total = total;
            this.showCount = showCount;
            this.maxCount = maxCount;
            this.badgeResId = badgeResId;
            this.compact = compact;
            view.setTag(getKey());
        }

        static MemberGridLoader forMembers(MXCoverView view, List<User2> members, int badgeResId) {
            // Plain grid: total equals the shown count, so no count tile is ever added, and a
            // badge can be drawn.
            return new MemberGridLoader(view, members, false, members.size(), false, 9, badgeResId, false);
        }

        static MemberGridLoader forBinder(MXCoverView view, List<? extends User2> members, int total, boolean showCount,
                int maxCount, boolean compact) {
            // Count-capable grid without a badge. Total may exceed the shown members, and
            // showCount decides whether the difference appears as a tile.
            return new MemberGridLoader(view, members, true, total, showCount, maxCount, 0, compact);
        }

        /**
         * Member-type entries stand for teams. Type-20 teams show their avatar file, downloaded by
         * entry id when missing, and other teams show a color cover from the group id.
         */
        private void setEntityCover(MXCoverView.CoverItemBuilder builder, BoardUser boardUser) {
            UserTeam team = boardUser.getUserGroup();
            if (team != null && team.getType() == 20) {
                String id = boardUser.getId();
                if (team.hasGroupAvatar()) {
                    String path = team.getGroupAvatar();
                    if (TextUtils.isEmpty(path)) {
                        markPending(id);
                        team.loadGroupAvatar(this);
                        if (isHandled(id)) {
                            return;
                        }
                        builder.setResId(DrawableRes.team_avatar_default);
                    } else {
                        clearPending(id);
                        builder.setFile(new File(path));
                    }
                } else {
                    clearPending(id);
                    builder.setResId(DrawableRes.team_avatar_default);
                }
                return;
            }
            // A missing team passes null, which getTeamColorCover maps to team_cover_0.
            builder.setResId(CoverViews.getTeamColorCover(team == null ? null : team.getGroupId()));
        }

        /**
         * Members whose id is a placeholder get their role icon, with the role placeholder shown
         * while it loads or when no icon exists.
         */
        private void setRoleCover(MXCoverView.CoverItemBuilder builder, User2 member) {
            Uri uri = AvatarHelper.getRoleIconUri(member);
            if (uri == null) {
                builder.setResId(DrawableRes.role_placeholder);
            } else {
                builder.setUri(uri).setPlaceholder(DrawableRes.role_placeholder);
            }
        }

        /**
         * Same picture rules as ItemCoverLoader, but always at 4x and without the current-user
         * size check; deleted members show the default avatar.
         */
        private void setMemberCover(MXCoverView.CoverItemBuilder builder, User2 member) {
            String key = member.getUserId();
            if (member.isDeleted()) {
                builder.setResId(DrawableRes.avatar_default);
            } else if (member.hasPicture()) {
                String path = member.getPicture4x();
                if (TextUtils.isEmpty(path)) {
                    markPending(key);
                    member.loadPicture4x(this);
                    if (isHandled(key)) {
                        return;
                    }
                    if (member.isGuest()) {
                        builder.setResId(DrawableRes.avatar_guest);
                    } else {
                        builder.setResId(DrawableRes.avatar_default);
                    }
                } else {
                    clearPending(key);
                    builder.setFile(new File(path));
                }
            } else if (member.isGuest()) {
                builder.setResId(DrawableRes.avatar_guest);
            } else {
                Uri uri = AvatarHelper.getInitialsUri(member);
                if (uri == null) {
                    builder.setResId(DrawableRes.avatar_default);
                } else {
                    builder.setUri(uri);
                }
            }
        }

        /**
         * The key concatenates each tile's id: the entry id for member-type entries and the user
         * id for everyone else. Any change in membership or order gives a new key.
         */
        @Override
        String getKey() {
            StringBuilder builder = new StringBuilder();
            for (User2 member : members) {
                if (member instanceof BoardUser && ((BoardUser) member).isBoardMemberType()) {
                    builder.append(member.getId());
                    continue;
                }
                builder.append(member.getUserId());
            }
            return builder.toString();
        }

        @Override
        void load() {
            List<MXCoverView.CoverItem> items = new ArrayList<>(4);
            // Captures this pass's number; a download listener calling load() inside the loop
            // bumps the counter and binds its own complete grid.
            int generation = ++loadCount;
            for (User2 member : members) {
                member.getUserId();
                MXCoverView.CoverItemBuilder builder = new MXCoverView.CoverItemBuilder();
                // Placeholder ids are checked first, so a role slot shows its icon even if it is
                // also a BoardUser.
                if (member.isPlaceholderId()) {
                    setRoleCover(builder, member);
                } else if (member instanceof BoardUser) {
                    BoardUser boardUser = (BoardUser) member;
                    if (boardUser.isBoardMemberType()) {
                        setEntityCover(builder, boardUser);
                    } else {
                        setMemberCover(builder, member);
                    }
                } else {
                    setMemberCover(builder, member);
                }
                // A nested load() already bound the grid; stop so it is not replaced.
                if (generation != loadCount) {
                    return;
                }
                items.add(builder.build());
                // Stops after four tiles even when more members were passed.
                if (items.size() == 4) {
                    break;
                }
            }
            if (countable) {
                if (showCount) {
                    // Remaining is total minus the members passed, not minus the tiles drawn. For
                    // example, a total of 12 with 2 members and maxCount 9 gives "9+", and a total
                    // of 5 gives "+3".
                    int remaining = total - members.size();
                    if (remaining > 0) {
                        String text = remaining > maxCount ? maxCount + "+" : "+" + remaining;
                        MXCoverView.CoverItemBuilder builder = new MXCoverView.CoverItemBuilder();
                        builder.setText(text);
                        items.add(builder.build());
                    }
                }
                view.setItems(items, badgeResId);
            } else {
                view.setItems(items, badgeResId);
            }
        }
    }

    /**
     * Shows a chat's cover file, asking the entity to create the cover path when it is not known
     * yet.
     */
    private static final class ChatFileCoverLoader extends BitmapCoverLoader {
        final BinderEntity entity;

        ChatFileCoverLoader(BinderEntity entity, MXCoverView view, User2 rankUser) {
            super(view, rankUser);
            this.entity = entity;
            view.setTag(getKey());
        }

        @Override
        String getKey() {
            return entity.getObjectId();
        }

        @Override
        void requestCover() {
            entity.createCoverPath(this);
        }

        @Override
        String getCoverPath() {
            return entity.getCoverPath();
        }

        @Override
        MXCoverView.CoverItem getDefaultItem() {
            MXCoverView.CoverItemBuilder builder = new MXCoverView.CoverItemBuilder();
            builder.setFile(new File(AppSettings.getInstance().getSessionId()));
            return builder.build();
        }
    }

    /**
     * Presents a UserTeam as a member-type BoardUser so teams can share member lists and grids; it
     * is built from the team's object id and id.
     */
    private static class MemberEntityWrapper extends BoardUser {
        private final UserTeam team;

        MemberEntityWrapper(UserTeam team) {
            super(team.getObjectId(), team.getId());
            this.team = team;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            // Only wrappers equal wrappers, and they also need equal BoardUser state and the same
            // team; hashCode combines the same two parts.
            if (!(other instanceof MemberEntityWrapper)) {
                return false;
            }
            if (!super.equals(other)) {
                return false;
            }
            MemberEntityWrapper wrapper = (MemberEntityWrapper) other;
            return Objects.equals(team, wrapper.team);
        }

        @Override
        public UserTeam getUserGroup() {
            return team;
        }

        @Override
        public int hashCode() {
            return Objects.hash(super.hashCode(), team);
        }

        @Override
        public String getUserId() {
            return "";
        }

        @Override
        public boolean isBoardMemberType() {
            return true;
        }
    }

    /**
     * Binder cover with an optional workflow progress decoration: a colored rounded ring, then
     * either step progress values or a status icon.
     */
    private static final class BinderInitialsLoader extends DrawableCoverLoader {
        private final UserBinder binder;
        private final Workflow workflow;
        private final boolean showProgress;

        BinderInitialsLoader(MXCoverView view, UserBinder binder) {
            this(view, binder, false);
        }

        @Override
        String getKey() {
            return binder.getBoardId();
        }

        @Override
        void decorate(MXCoverView.CoverRequest request) {
            // Without showProgress the plain cover request is bound unchanged.
            if (!showProgress) {
                return;
            }
            Context context = ApplicationDelegate.getContext();
            boolean dark = AndroidUtils.isDarkMode(context);
            Workflow current = workflow;
            int processedSteps = 0;
            int totalSteps;
            int status;
            // A missing workflow is treated as status 10 with no steps, so it gets the progress
            // fill rather than an icon.
            if (current != null) {
                processedSteps = current.getProcessedSteps();
                totalSteps = workflow.getTotalSteps();
                // -1 marks a workflow without steps
                if (totalSteps != 0) {
                    status = workflow.getStatus();
                } else {
                    status = -1;
                }
            } else {
                totalSteps = 0;
                status = 10;
            }
            // The ring is always drawn, 2dp wide, in the color for the status and theme.
            request.withRoundedProgress(CoverViews.getProgressColor(status, dark), UiUtils.dpToPx(context, 2.0F));
            // Status 10 draws a progress fill of processed over total steps, on a rounded drawable
            // with a 4dp radius and a 2dp themed stroke.
            if (status == 10) {
                int fillColor = ThemeColors.getColor(view, ColorIds.progress_fill);
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(fillColor);
                drawable.setCornerRadius(UiUtils.dpToPx(context, 4.0F));
                drawable.setStroke(UiUtils.dpToPx(context, 2.0F), ThemeColors.getColor(view, ColorIds.progress_stroke));
                request.withProgressValues(fillColor, processedSteps, totalSteps, drawable);
            } else if (status != -1) {
                request.withIcon(CoverViews.getStatusIcon(status, dark));
            }
        }

        @Override
        void requestCover() {
            binder.addListener(this);
        }

        @Override
        String getCoverPath() {
            return binder.getCoverPath();
        }

        @Override
        boolean hasCover() {
            return binder.hasCover();
        }

        BinderInitialsLoader(MXCoverView view, UserBinder binder, boolean showProgress) {
            super(view);
            this.binder = binder;
            // The workflow is captured at construction, so later workflow changes only show after
            // a new loader is created.
            workflow = binder.getWorkflow();
            this.showProgress = showProgress;
            view.setTag(getKey());
        }
    }

    /**
     * Shows the picture of an ACD binder's routing channel, falling back to the organization
     * default cover.
     */
    private static final class BinderOrgLoader extends BitmapCoverLoader {
        private String orgCoverPath;
        final UserBinder binder;

        BinderOrgLoader(UserBinder binder, MXCoverView view, User2 rankUser) {
            super(view, rankUser);
            this.binder = binder;
            view.setTag(getKey());
        }

        @Override
        String getKey() {
            return binder.getBoardId();
        }

        @Override
        void requestCover() {
            // An unknown routing channel starts no request, so the pending mark stays and the
            // default cover is bound.
            BinderTemplate channel = ChannelUtil.getChannelById(binder.getRoutingChannel());
            if (channel != null) {
                // The channel's picture sequence, turned into a string, is sent to the profile
                // interactor, whose answer is used as the cover path.
                MyProfileInteractorImpl.getInstance().getDisplayName("" + channel.getPictureSequence(), new Callback<String>() {
                    @Override
                    public void onError(int code, String message) {
                        Log.e(CoverViews.getLogTag(), "getOrgResource errorCode={},message={}", code, message);
                    }

                    @Override
                    public void onCompleted(String path) {
                        // The answer is used only while the view still shows this board. An empty
                        // path is stored but does not reload, so the default remains.
                        if (BinderOrgLoader.this.getKey().equals(BinderOrgLoader.this.view.getTag())) {
                            BinderOrgLoader.this.orgCoverPath = path;
                            if (!TextUtils.isEmpty(path)) {
                                BinderOrgLoader.this.load();
                            }
                        }
                    }
                });
            }
        }

        @Override
        String getCoverPath() {
            return orgCoverPath;
        }

        @Override
        MXCoverView.CoverItem getDefaultItem() {
            MXCoverView.CoverItemBuilder builder = new MXCoverView.CoverItemBuilder();
            builder.setResId(DrawableRes.org_cover_default);
            return builder.build();
        }
    }

    /**
     * Chat version of the initials cover; it has no progress decoration and asks the entity to
     * create its cover path.
     */
    private static final class ChatInitialsLoader extends DrawableCoverLoader {
        private final BinderEntity entity;

        ChatInitialsLoader(MXCoverView view, BinderEntity entity) {
            super(view);
            this.entity = entity;
            view.setTag(getKey());
        }

        @Override
        String getKey() {
            return entity.getObjectId();
        }

        @Override
        void requestCover() {
            entity.createCoverPath(this);
        }

        @Override
        String getCoverPath() {
            return entity.getCoverPath();
        }

        @Override
        boolean hasCover() {
            return entity.hasCover();
        }
    }

    /**
     * Cover-request flow shared by the initials loaders: a file when a path is known, otherwise
     * the default binder cover plus a download request if the source has a cover.
     */
    private abstract static class DrawableCoverLoader extends BaseCoverLoader {
        DrawableCoverLoader(MXCoverView view) {
            super(view);
        }

        @Override
        void load() {
            String key = getKey();
            String path = getCoverPath();
            MXCoverView.CoverRequest request;
            if (!TextUtils.isEmpty(path)) {
                clearPending(key);
                request = new MXCoverView.CoverRequest(new File(path), DrawableRes.binder_cover_default);
            } else {
                // Sources without a cover never register a listener, so they show the default
                // cover without waiting for a callback.
                if (hasCover()) {
                    markPending(key);
                    requestCover();
                    // A synchronous answer has already bound the file through the nested load, so
                    // this pass must not bind the default.
                    if (isHandled(key)) {
                        return;
                    }
                }
                request = new MXCoverView.CoverRequest(null, DrawableRes.binder_cover_default);
            }
            // Decoration is applied to file and default requests alike, so progress shows even
            // before the cover file exists.
            decorate(request);
            view.bindCover(request);
        }

        void decorate(MXCoverView.CoverRequest request) {}

        abstract void requestCover();

        abstract String getCoverPath();

        abstract boolean hasCover();
    }

    /**
     * Single-image flow shared by the file, logo and channel loaders: a file when a path is known,
     * otherwise a request plus the subclass's default item. A rank badge is added when a rank user
     * is set.
     */
    private abstract static class BitmapCoverLoader extends BaseCoverLoader {
        /**
         * Passed unchanged as the last argument of bindSingleItem; only CurrentUserCoverLoader
         * sets it, from its constructor argument.
         */
        boolean loaded;
        final User2 rankUser;

        BitmapCoverLoader(MXCoverView view, User2 rankUser) {
            super(view);
            this.rankUser = rankUser;
        }

        @Override
        void load() {
            String key = getKey();
            String path = getCoverPath();
            MXCoverView.CoverItem item;
            if (!TextUtils.isEmpty(path)) {
                clearPending(key);
                MXCoverView.CoverItemBuilder builder = new MXCoverView.CoverItemBuilder();
                builder.setFile(new File(path));
                item = builder.build();
            } else {
                // Unlike DrawableCoverLoader, this always requests a cover when no path is known,
                // whether or not the source reports having one.
                markPending(key);
                requestCover();
                if (isHandled(key)) {
                    return;
                }
                item = getDefaultItem();
            }
            User2 ranked = rankUser;
            int rankBadge = ranked != null ? CoverViews.getRankBadge(ranked.getRank()) : 0;
            view.bindSingleItem(item, rankBadge, 0, loaded);
        }

        abstract void requestCover();

        abstract String getCoverPath();

        abstract MXCoverView.CoverItem getDefaultItem();
    }

    /**
     * Common listener for cover downloads. It keeps the keys with an outstanding request and
     * reloads on string callbacks while the view still belongs to this loader.
     */
    private abstract static class BaseCoverLoader implements EntityBase.PropertyListener {
        /**
         * The keys marked before each request. A key still present after the request call means
         * the answer has not come yet.
         */
        final Set<String> pending = new ListenerSet<>(3);
        final MXCoverView view;

        BaseCoverLoader(MXCoverView view) {
            this.view = view;
        }

        @Override
        public void onStringProperty(String key, String value) {
            // The tag is the key of the newest loader on this view, so callbacks meant for an
            // older binding are ignored.
            if (Objects.equals(getKey(), view.getTag())) {
                load();
            }
        }

        @Override
        public void onIntProperty(String key, int code, String message) {
            Log.d(CoverViews.getLogTag(), "Download(tag={}) failed(code={}, msg={})!", getKey(), code, message);
        }

        void clearPending(String key) {
            pending.remove(key);
        }

        // True once the request for the key has been answered.
        boolean isHandled(String key) {
            return !pending.contains(key);
        }

        void markPending(String key) {
            // Must be called before the request so isHandled can see a synchronous answer; load()
            // clears the key when it finds a path.
            pending.add(key);
        }

        @Override
        public void onLongProperty(String key, long current, long total) {}

        abstract String getKey();

        abstract void load();
    }
}
