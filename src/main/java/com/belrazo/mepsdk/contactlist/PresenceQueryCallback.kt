/*
 * Turns a presence query result into a name-sorted list of User2 contacts, each ranked by presence
 * status, and hands it to presenter.showContacts. It acts only when contactType is EXTERNAL and
 * the keyword fits the presenter's search mode. Cached contacts are used at once. Unknown user ids
 * are fetched in chunks on lifecycleOwner before the list is shown. Errors are only logged.
 */
package com.belrazo.mepsdk.contactlist

import android.text.TextUtils
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.interactor.PresenceInteractor
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.util.Log
import app.feed.CoreManager
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch

class PresenceQueryCallback(
    private val keyword: String?,
    private val presenter: ContactListPresenterImplNew,
    private val onlyAvailable: Boolean
) : Callback<List<PresenceInteractor.PresenceData>> {

    override fun onCompleted(response: List<PresenceInteractor.PresenceData>) {
        // Drops the response when the keyword does not match the current mode: an empty keyword
        // while search mode is on, or a non-empty one while it is off.
        if (TextUtils.isEmpty(keyword) == presenter.mIsSearchModel) {
            return
        }
        // For any other contactType the response is ignored and nothing is shown.
        if (presenter.contactType == MemberScope.EXTERNAL) {
            // On an unpaid org, contacts found only through findBizMember are listed as well.
            val isTrialAccount =
                !CoreManager.getInstance().userManager.currentOrg.isPaid
            val userList = ArrayList<User2>()
            val presenceDataMap = mutableMapOf<String, PresenceInteractor.PresenceData>()
            val newIds = mutableListOf<String>()

            response.forEach { presenceData ->
                //Check the contact from the database first
                var contact: User2? = presenter.contactCache.getMember(presenceData.userId)
                var isMemberOfGroups = false
                if (contact == null) {
                    contact = presenter.contactCache.findBizMember(presenceData.userId)
                    isMemberOfGroups = true
                }
                // There are three outcomes. A user found nowhere is queued for the cloud query. A
                // user found via getMember is listed. A user found via findBizMember is listed
                // only on trial accounts.
                if (contact == null) {
                    //The contact is not in the database, query it from the cloud
                    presenceDataMap[presenceData.userId] = presenceData
                    newIds.add(presenceData.userId)
                } else if (!isMemberOfGroups || isTrialAccount) {
                    // An empty keyword lists every contact, otherwise only those that
                    // matchesKeyword accepts. In both cases rank takes the presence status.
                    if (TextUtils.isEmpty(keyword)) {
                        contact.rank = presenceData.status
                        userList.add(contact)
                    } else if (ContactListPresenter.matchesKeyword(keyword!!, contact)) {
                        contact.rank = presenceData.status
                        userList.add(contact)
                    }
                }
            }
            val self = MyProfileInteractorImpl.getInstance().currentUser
            // The current user is added only when showAvailableClients is set and that user is a
            // bot, filtered by keyword the same way.
            if (presenter.showAvailableClients && self.isBot) {
                if (!TextUtils.isEmpty(keyword)) {
                    if (ContactListPresenter.matchesKeyword(keyword!!, self)) {
                        userList.add(self)
                    }
                } else {
                    userList.add(self)
                }
            }
            // When every id resolved locally the list is shown synchronously. Otherwise it is
            // shown once the coroutine finishes.
            if (presenceDataMap.isEmpty()) {
                val sortedList = ContactListPresenter.sortByName(userList)
                presenter.showContacts(sortedList, onlyAvailable)
            } else {
                // If lifecycleOwner is null, nothing is shown for this response, not even the
                // contacts found locally.
                presenter.lifecycleOwner?.launch {
                    val queryContacts = mutableListOf<User2>()
                    channelFlow {
                        // Chunks are fetched one after another. For example, 450 new ids become
                        // queries of 200, 200 and 50. A chunk whose fetch fails sends null and is
                        // skipped when collected, so its users are left out.
                        newIds.chunked(200).forEach { ids ->
                            val contacts = presenter.queryMembersChunk(ids)
                            send(contacts)
                        }
                    }.collect { contacts ->
                        contacts?.let { queryContacts.addAll(contacts) }
                    }
                    // The map keeps one presence entry per userId, the last one seen. Ids with no
                    // returned member are dropped.
                    presenceDataMap.values.forEach { presenceData ->
                        val contact = queryContacts.find { contact ->
                            contact.userId == presenceData.userId
                        }
                        if (contact != null) {
                            if (TextUtils.isEmpty(keyword)) {
                                contact.rank = presenceData.status
                                userList.add(contact)
                            } else if (ContactListPresenter.matchesKeyword(keyword!!, contact)) {
                                contact.rank = presenceData.status
                                userList.add(contact)
                            }
                        }
                    }
                    val sortedList = ContactListPresenter.sortByName(userList)
                    presenter.showContacts(sortedList, onlyAvailable)
                }
            }
        }
    }

    /**
     * No list is shown on error.
     */
    override fun onError3(errorCode: Int, message: String) {
        Log.e(ContactListPresenter.TAG, "queryOnlineContacts errorCode={},message={}", errorCode, message)
    }
}
