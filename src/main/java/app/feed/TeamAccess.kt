package app.feed

object TeamAccess {
    /**
     * The answer comes from the sync manager's hasTeam; no request is made here. A user who is in
     * no team (no group id) is no team's member.
     */
    @JvmStatic
    fun isTeamMember(teamId: String?): Boolean {
        return teamId != null && CoreManager.getInstance().syncManager.hasMember(teamId)
    }
}
