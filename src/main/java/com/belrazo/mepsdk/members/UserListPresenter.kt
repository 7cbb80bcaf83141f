/*
 * Keeps the interactor's users with requesting status 10, sorted by sequence, and sends a copy to
 * MembersUpdateListener after each change. Updates arrive only between register and unregister. It
 * also changes a user's status, either directly for deactivation or after a chained lookup and
 * invite.
 */
package com.belrazo.mepsdk.members

import com.belrazo.binder.model.entity.BizGroupMember
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.interactor.BinderInteractor
import com.belrazo.binder.model.interactor.Callback
import app.feed.RepositoryListener

class UserListPresenter(
    private val interactor: BinderInteractor,
    private val listener: MembersUpdateListener
) {
    /**
     * A local snapshot of the filtered and sorted users. Only the syncListener callbacks change
     * it.
     */
    private val users = ArrayList<BoardUser>()

    // Only users whose requesting status is 10 are kept, ordered by sequence
    private val syncListener = object : RepositoryListener<BoardUser> {
        override fun onItemsLoaded(items: Collection<BoardUser>) {
            users.clear()
            // Filtering a fresh mutable copy leaves the incoming collection untouched.
            items.toMutableList().apply {
                removeAll { item -> item.requestingUserStatus != 10 }
            }.let { itemList ->
                if (itemList.size > 1) {
                    itemList.sortBy { it.sequence }
                }
                users.addAll(itemList)
            }

            // A copy is sent, so the listener never sees later changes to the internal list.
            listener.onMembersUpdated(users.toList())
        }

        // Appends only the status-10 items and re-sorts the whole list. For example, sequences 1
        // and 5 plus a new 3 give 1, 3, 5. Returns without notifying when nothing qualifies.
        override fun onCreated(items: Collection<BoardUser>) {
            val newItems = items.filter { it.requestingUserStatus == 10 }
            if (newItems.isEmpty()) return

            users.addAll(newItems)
            if (users.size > 1) {
                users.sortBy { it.sequence }
            }
            listener.onMembersUpdated(users.toList())
        }

        override fun onUpdated(items: Collection<BoardUser>) {
            // Ignores the passed items and re-reads the full list from the interactor. It is then
            // filtered and sorted as on load and swapped in.
            val updatedUsers = interactor.items
            updatedUsers.removeAll { item -> item.requestingUserStatus != 10 }
            if (updatedUsers.size > 1) {
                updatedUsers.sortBy { it.sequence }
            }
            users.clear()
            users.addAll(updatedUsers)
            listener.onMembersUpdated(users.toList())
        }

        override fun onDeleted(items: Collection<BoardUser>) {
            // Listeners hear of a deletion only if at least one given item, matched by equality,
            // was in the list.
            if (users.removeAll(items)) {
                listener.onMembersUpdated(users)
            }
        }
    }

    /**
     * register and unregister must pass the same syncListener instance, as both do here.
     */
    fun register() {
        interactor.subscribeItems(syncListener)
    }

    fun unregister() {
        interactor.unsubscribeItems(syncListener)
    }

    fun deactivateUser(user: BoardUser, callback: Callback<Void>) {
        // Sets the requesting status to 30 with a false flag. The outcome goes straight to the
        // caller's callback.
        interactor.updateRequestingUserStatus(user, 30, false, callback)
    }

    // Looks up the group member, shares the binder with them and then moves the user to position 20
    fun checkGroupUser(user: BoardUser, refresh: Boolean, callback: Callback<String>) {
        // Filled by the lookup so the innermost callback can hand the new id to the caller.
        var newUserId = ""
        interactor.inviteRequestingUser(user, refresh, object : Callback<BizGroupMember> {
            override fun onSuccess(groupUser: BizGroupMember) {
                newUserId = groupUser.userId
                if (groupUser.isDisabled) {
                    // A disabled group member ends the chain before any invite.
                    callback.onError(ERROR_GROUP_USER_DEACTIVATED, "group user is deactivated")
                    return
                }
                interactor.inviteMembers(
                    listOf(newUserId),
                    false,
                    false,
                    false,
                    object : Callback<Void> {
                        override fun onSuccess(result: Void?) {
                            // Runs only after the invite succeeds. The caller gets the new id only
                            // if this step succeeds too, and any step's error is forwarded
                            // unchanged.
                            interactor.updateRequestingUserStatus(
                                user,
                                20,
                                true,
                                object : Callback<Void> {
                                    override fun onSuccess(result: Void?) {
                                        callback.onSuccess(newUserId)
                                    }

                                    override fun onError(code: Int, message: String?) {
                                        callback.onError(code, message)
                                    }
                                })
                        }

                        override fun onError(code: Int, message: String?) {
                            callback.onError(code, message)
                        }
                    })
            }

            override fun onError(errorCode: Int, error: String?) {
                // On 404 with a non-empty userId, the status is reset to 0 without waiting for a
                // result. The original error is reported in every case.
                if (errorCode == 404) {
                    if (!user.userId.isNullOrEmpty()) {
                        interactor.updateRequestingUserStatus(
                            user,
                            0,
                            true,
                            null
                        )
                    }
                }
                callback.onError(errorCode, error)
            }
        })
    }

    companion object {
        private const val ERROR_GROUP_USER_DEACTIVATED: Int = 2407241
    }
}
