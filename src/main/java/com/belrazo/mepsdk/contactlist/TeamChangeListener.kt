/*
 * Receives team change events for the managed teams subscribed in showTeams. Deletion sets
 * isLoaded to true on each deleted UserTeam object itself. Additions and updates are only logged
 * with their count, and the view is not refreshed.
 */
package com.belrazo.mepsdk.contactlist

import com.belrazo.binder.model.entity.UserTeam
import com.belrazo.binder.model.interactor.BinderQueryInteractor2
import com.belrazo.util.Log

class TeamChangeListener : BinderQueryInteractor2.BinderListListener {

    override fun onTeamsDeleted(teams: Collection<UserTeam>) {
        Log.d(ContactListPresenter.TAG, "onTeamsDeleted, size=" + teams.size)
        teams.forEach { team ->
            team.isLoaded = true
        }
    }

    override fun onTeamsAdded(teams: Collection<UserTeam>) {
        Log.d(ContactListPresenter.TAG, "onTeamsCreated, size=" + teams.size)
    }

    override fun onTeamsUpdated(teams: Collection<UserTeam>) {
        Log.d(ContactListPresenter.TAG, "onTeamsUpdated, size=" + teams.size)
    }
}
