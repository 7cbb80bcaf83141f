/*
 * Supplies the contact list's data to its view. searchAvailableClients starts a presence query
 * whose PresenceQueryCallback later calls queryMembersChunk to fetch members that are not cached.
 * queryMembers turns the callback-based contactCache.fetchMembersByIds into a suspend call through
 * MembersQueryCallback. showTeams passes the teams straight to the view for org admins. For other
 * users it first merges joined and managed teams, deduplicated by teamId, and prefers the matching
 * entry from clientsGroup.
 */
package com.belrazo.mepsdk.contactlist

import androidx.lifecycle.LifecycleCoroutineScope
import com.belrazo.binder.model.entity.BizGroupMember
import com.belrazo.binder.model.entity.UserTeam
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.model.interactor.UserTeamsInteractorImpl
import com.belrazo.util.Log
import kotlinx.coroutines.suspendCancellableCoroutine

class ContactListPresenterImplNew(val lifecycleOwner: LifecycleCoroutineScope?) : ContactListPresenter() {

    /**
     * A single listener instance, registered through subscribeManagedTeams on every non-admin
     * showTeams call.
     */
    private val manageTeamsCallback = TeamChangeListener()

    override fun searchAvailableClients(keyword: String?, onlyAvailable: Boolean) {
        presenceManager.queryAllPresence(PresenceQueryCallback(keyword, this, onlyAvailable))
    }

    /**
     * Suspends until MembersQueryCallback resumes it, yielding the fetched members, or null when
     * the fetch reports an error.
     */
    private suspend fun queryMembers(ids: List<String>) =
        suspendCancellableCoroutine<List<BizGroupMember>?> { cont ->
            contactCache.fetchMembersByIds(ids, MembersQueryCallback(cont))
        }

    override fun showTeams(teams: MutableList<out UserTeam>, clientsGroup: List<UserTeam>) {
        Log.d(TAG, "handlerClientsGroup:" + clientsGroup)
        if (MyProfileInteractorImpl.getInstance().currentUser.isOrgAdmin) {
            view?.showSplitItems(teams, clientsGroup)
        } else {
            // Reuses the stored teamSubscriber or creates and stores one, so later calls share the
            // same interactor.
            val teamsInteractor = teamSubscriber ?: UserTeamsInteractorImpl().also {
                teamSubscriber = it
            }
            val groups = mutableListOf<UserTeam>()
            val teamIds = mutableListOf<String>()
            //retrieve the joined teams
            teamsInteractor.retrieveCollabTeams().forEach { team ->
                if (!teamIds.contains(team.teamId)) {
                    teamIds.add(team.teamId)
                    // When clientsGroup holds an entry with the same teamId it replaces the
                    // interactor's team. Only the first occurrence of each teamId is kept.
                    val temp = clientsGroup.find { teamInfo ->
                        teamInfo.teamId == team.teamId
                    } ?: team
                    groups.add(temp)
                }
            }
            //retrieve the managed teams
            val managedTeams = teamsInteractor.subscribeManagedTeams(manageTeamsCallback)
            Log.d(TAG, "retrieveManagedTeams response:" + managedTeams)
            // Managed teams are appended after the joined ones, and ids already added are skipped.
            // For example, a team both joined and managed appears once, in its joined position.
            managedTeams.forEach { team ->
                if (!teamIds.contains(team.teamId)) {
                    teamIds.add(team.teamId)
                    val temp = clientsGroup.find { teamInfo ->
                        teamInfo.teamId == team.teamId
                    } ?: team
                    groups.add(temp)
                }
            }
            Log.d(TAG, "teamIds:" + teamIds)
            // With no view attached the merged groups are built but never shown.
            view?.let {
                Log.d(TAG, "groups:" + groups)
                it.showSplitItems(teams, groups)
            }
        }
    }

    /**
     * Public entry to the private queryMembers, called by PresenceQueryCallback once per chunk of
     * at most 200 ids.
     */
    suspend fun queryMembersChunk(ids: List<String>) =
        queryMembers(ids)
}
