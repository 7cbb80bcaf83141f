package app.feed

object TeamAccess {
    /**
     * The answer comes from the sync manager's hasTeam; no request is made here.
     */
    @JvmStatic
    fun isTeamMember(teamId: String): Boolean {
        return CoreManager.getInstance().syncManager.hasMember(teamId)
    }
}
