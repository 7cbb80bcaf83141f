/*
 * Tracks the user's teams, fetched as the user's groups property, in an insertion-ordered map
 * keyed by teamId. convertItems rebuilds the map from a full list, and classifyChanges applies
 * incremental operations to it. hasTeam answers from whatever the map holds at that moment and
 * makes no request.
 */
package app.feed

import apimodel.ApiRequest
import apimodel.ResponseData
import com.belrazo.binder.model.entity.UserTeam
import rpc.BinderService

class UserTeamRepository(isdk: BinderService) : ObjectRepository<UserTeam>(isdk) {
    private val teams: MutableMap<String, UserTeam> =
        LinkedHashMap()

    init {
        tag = "UserTeamRepository"
        this.addListener(null)
    }

    private fun clearTeams() {
        teams.clear()
    }

    override fun newSubscribeRequest(): ApiRequest {
        val req = ApiRequest("RETRIEVE_LIST")
        req.setBinderId(this.client.getUserId())
        req.addParam("property", "groups")
        return req
    }

    /**
     * Returns a snapshot copy in insertion order.
     */
    override fun loadCachedItems(): Collection<UserTeam> {
        return teams.values.toList()
    }

    override fun clearCache() {
        clearTeams()
    }

    override fun extractChanges(data: ResponseData?): Collection<ResponseData> {
        return data?.getList("groups") ?: emptyList()
    }

    override fun convertItems(items: Collection<ResponseData>): Collection<UserTeam> {
        clearTeams()
        for (item in items) {
            val team = parseTeam(item)
            if (team != null) {
                teams[team.teamId] = team
            }
        }
        return this.loadCachedItems()
    }

    /**
     * A team is kept only if it has a non-empty id and its getType() is 10 or 20; for any other
     * type this returns null, and both callers skip the item.
     */
    private fun parseTeam(data: ResponseData): UserTeam? {
        val id = data.getString("id")
        var team: UserTeam? = null
        if (id != null && !id.isEmpty()) {
            team = UserTeam(this.client.getUserId(), id)
            if (team.getType() != 10 && team.getType() != 20) {
                team = null
            }
        }
        return team
    }

    /**
     * A DELETE finds the team by comparing getId() with the raw id and removes it by teamId. ADD
     * or UPDATE inserts an unknown team as created and reports an already cached team's existing
     * object as updated. Other operations are ignored.
     */
    override fun classifyChanges(
        items: Collection<ResponseData>,
        createdObjects: MutableCollection<UserTeam>,
        updatedObjects: MutableCollection<UserTeam>,
        deletedObjects: MutableCollection<UserTeam>
    ) {
        for (item in items) {
            val op: String? = item.getString("operation")
            if ("DELETE" == op) {
                val id = item.getString("id")
                val team: UserTeam? = teams.values.firstOrNull { it.getId() == id }

                if (team != null) {
                    teams.remove(team.teamId)
                    deletedObjects.add(team)
                }
            } else if ("ADD" == op || "UPDATE" == op) {
                val team = parseTeam(item) ?: continue

                val key = team.teamId
                val t = teams[key]
                if (t == null) {
                    teams[key] = team
                    createdObjects.add(team)
                } else {
                    updatedObjects.add(t)
                }
            }
        }
    }

    /**
     * Reflects only teams that passed parseTeam's type filter and have been loaded so far; before
     * the first response it returns false.
     */
    fun hasTeam(teamId: String): Boolean {
        return teams.containsKey(teamId) ;
    }
}
