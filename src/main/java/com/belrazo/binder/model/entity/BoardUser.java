/*
 * Wraps one board member entry as typed reads over the User2 and EntityBase property getters, each
 * getter fetching a named property of this binder item through the SDK client. The member type
 * tells team entries (type 1) apart from other entries, and that split changes the display id,
 * getUserId-based identity, the myself and limited-access checks, and where the sequence comes
 * from. A few values are held in fields after their first read (team object, deleted flag,
 * sequence), so a BoardUser shows later server changes to those only when a new instance is made.
 * The last methods are alternate names that forward to the same reads.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import app.feed.TeamAccess;

import java.util.List;
import java.util.Objects;

public class BoardUser extends User2 {
    /**
     * Built on first use by getUserGroup over this entry's own object id and item id, so the team
     * reads properties of the same binder item.
     */
    private UserTeam userGroup;
    private int sortOrder = 0;
    /**
     * When non-empty, getUserId returns this instead of the stored user id; null or empty falls
     * back to the stored value.
     */
    private String overrideUserId = null;
    /**
     * Latches true: once the stored flag reads true it is never fetched again, while a false value
     * is re-read on every call.
     */
    private boolean boardUserDeleted;
    /**
     * Null until getSequence first runs; from then on the first result is returned without a new
     * read.
     */
    private Long sequenceCache;

    public BoardUser() {
        super();
    }

    public BoardUser(String bindObjectId, String bindItemId) {
        super(bindObjectId, bindItemId);
    }

    public int getAosm() {
        return super.getInt("aosm");
    }

    public long getCreatedTimestamp() {
        return super.getLong2("created_time");
    }

    public int getAccessType() {
        return super.getInt("access_type");
    }

    public long getFirstUnreadFeedTimestamp() {
        return super.getLong2("first_unread_feed_timestamp");
    }

    public int getUserGroupStatus() {
        return super.getInt("user_group_status");
    }

    public long getInvitedTime() {
        return super.getLong2("invited_time");
    }

    public long getLastAccessedTime() {
        return super.getLong2("last_accessed_time");
    }

    public int getRequestingUserStatus() {
        return super.getInt("requesting_user_status");
    }

    public int getSortOrder() {
        return this.sortOrder;
    }

    public int getStatus() {
        return super.getInt("status");
    }

    public UserTeam getUserGroup() {
        // Created once and reused, so every later caller gets the same UserTeam instance.
        if (userGroup == null) {
            userGroup = new UserTeam(getObjectId(), getId());
        }
        return userGroup;
    }

    public String getDisplayTargetId() {
        // Team entries are shown by their group id; every other entry by its user id, which
        // honours overrideUserId.
        if (isBoardMemberType()) {
            return getGroupId();
        } else {
            return getUserId();
        }
    }

    @Override
    public String getGroupId() {
        return super.getString("group_id");
    }

    @Override
    public String getUserId() {
        // TextUtils.isEmpty treats null and "" alike, so clearing the override with either
        // restores the stored user id.
        if (TextUtils.isEmpty(this.overrideUserId)) {
            return super.getUserId();
        } else {
            return overrideUserId;
        }
    }

    @Override
    public String getUserGroupId() {
        // Member type 4 takes its group id from org_id; every other type, team entries included,
        // reads board_user_group_id. This replaces User2's version, so a BoardUser never answers
        // with its own profile's binder description.
        if (super.getMemberType() == 4) {
            return super.getString("org_id");
        } else {
            return super.getString("board_user_group_id");
        }
    }

    public int getUserGroupCount() {
        if (getUserGroup() != null) {
            // getUserGroup builds the team on first call, so the count is the team's member count
            // read from this same item.
            return getUserGroup().getMembersCount();
        } else {
            return 0;
        }
    }

    public String getTeamName() {
        return super.getString("team_name");
    }

    public List<String> getTeams() {
        return super.getStringList("teams");
    }

    @Override
    public boolean isDeleted() {
        // Both flags must hold: a board user marked deleted but not disabled still counts as
        // present.
        return (isBoardUserDeleted() && isDisabled());
    }

    public long getUpdatedTime() {
        return getLong2("updated_time");
    }

    public boolean isOwnerDelegate() {
        return super.getBoolean("is_owner_delegate");
    }

    public boolean isBoardUserDeleted() {
        if (!boardUserDeleted)
            boardUserDeleted = getBoolean("is_board_user_deleted");
        return boardUserDeleted;
    }

    public boolean isFullAccess() {
        return getAccessType() == 200;
    }

    public boolean isFromTeam() {
        return super.getBoolean("is_from_team");
    }

    @Override
    public boolean isMyself() {
        // Team entries are never treated as the current user, whatever is_myself holds.
        if(isBoardMemberType())
            return false;
        return super.isMyself();
    }

    public boolean isRemoved() {
        return (getUserGroupStatus() == 30);
    }

    public boolean isBoardGroupUser() {
        return super.getMemberType() == 2;
    }

    public boolean isLimitedAccess() {
        // Team entries are never limited; otherwise access type 300 marks limited access. Example:
        // member type 2 with access type 300 gives true.
        if (isBoardMemberType()) {
            return false;
        }
        return getAccessType() == 300;
    }

    public boolean isActiveGuest() {
        // Needs both a user type value of 100 (isGuest) and limited access, so a team entry is
        // never an active guest.
        return isGuest() && isLimitedAccess();
    }

    public boolean isBoardMemberType() {
        return super.getMemberType() == 1;
    }

    public boolean isActiveBoardMember() {
        // Goes through the latched deleted flag, so an entry once seen deleted stays inactive for
        // this instance.
        return isBoardMemberType() && !isBoardUserDeleted();
    }

    public boolean isOwnerAccess() {
        return getAccessType() == 100;
    }

    @Override
    public long getSequence() {
        // Team entries take the sequence of the team built over this item; all others read their
        // own sequence property. The value is cached as a Long on first call.
        if (sequenceCache == null) {
            if(isBoardMemberType()){
                sequenceCache = getUserGroup().getSequence();
            } else {
                sequenceCache = super.getSequence();
            }
        }
        return sequenceCache;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        User2 boardUser = (User2) o;
        // The cast is sound because getClass matched above. Two team entries are equal when their
        // group ids match, even with different item ids; in every other pairing (including a team
        // entry against a non-team entry) matching user ids, override included, make them equal.
        if (isBoardMemberType() && ((BoardUser)boardUser).isBoardMemberType()) {
            if(Objects.equals(this.getGroupId(), boardUser.getGroupId())) {
                return true;
            }
        } else {
            if(Objects.equals(this.getUserId(), boardUser.getUserId())) {
                return true;
            }
        }

        // Reached only when the group or user id check failed; User2.equals then needs equal
        // class, item id, object id and user id.
        return super.equals(o);
    }

    public void setOverrideUserId(String overrideUserId) {
        // Passing null or "" makes getUserId read the stored user id again.
        this.overrideUserId = overrideUserId;
}

	public void setSortOrder(int order) {
		// Kept only on this object (default 0) and never read from or written to the server
		// properties.
		this.sortOrder = order;
	}

    /*
     * The same reads under the names most callers use.
     */

    public boolean isOwner() {
        return isOwnerAccess();
    }

    public boolean isTeam() {
        return isBoardGroupUser();
    }

    public UserTeam getTeam() {
        return getUserGroup();
    }

    public boolean isCurrentUser() {
        return isMyself();
    }

    public boolean isMe() {
        return isMyself();
    }

    public boolean isExternalUser() {
        return isExternal();
    }

    public long getJoinedTime() {
        return super.getLong2("joined_time");
    }

    public boolean isRestricted() {
        return isLimitedAccess();
    }

    public boolean isJoined() {
        return super.getBoolean("is_joined");
    }

    public String getMessage() {
        return super.getString("message");
    }

    public int getAssignmentType() {
        return super.getInt("assignment_type");
    }

    public boolean isAllowedResponse() {
        return super.getBoolean("is_allowed_response");
    }

    public int getRole() {
        return super.getInt("role");
    }

    public int getSubRole() {
        return super.getInt("sub_role");
    }

    public boolean isInactive() {
        return super.getBoolean("is_inactive");
    }

    public boolean isMigrated() {
        return super.getBoolean("is_migrated");
    }

    /**
     * A board item is valid once it refers to a stored item.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(getId());
    }

    /**
     * A team entry of a team the current user belongs to.
     */
    public boolean isMyTeam() {
        // For a team entry (member type 1) getUserGroupId reads board_user_group_id, and that id
        // is checked against the current user's team membership; other member types always give
        // false.
        return isBoardMemberType() && TeamAccess.isTeamMember(getUserGroupId());
    }
}
