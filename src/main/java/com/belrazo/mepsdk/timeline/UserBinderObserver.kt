/*
 * Singleton chat list in pinned-first order whose updates come from the session manager. A single
 * owner holds it at a time: acquire by a new owner releases the previous one, which resets the
 * list, and release only works for the current owner.
 */
package com.belrazo.mepsdk.timeline

import app.feed.CoreManager
import app.feed.RepositoryListener
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.Callback

internal object UserBinderObserver : ChatListBase(ChatListBase.pinnedFirstOrder) {

    private var owner: Any? = null

    /**
     * The listener is registered and removed on the session manager, the same source
     * loadUserBinder reads from.
     */
    override fun startListening(listener: RepositoryListener<UserBinder>) {
        CoreManager.getInstance().sessionManager.addListener(listener)
    }

    override fun stopListening(listener: RepositoryListener<UserBinder>) {
        CoreManager.getInstance().sessionManager.removeListener(listener)
    }

    fun loadUserBinder(callback: Callback<Void>) {
        CoreManager.getInstance().sessionManager.loadUserBinder(callback)
    }

    /**
     * A release from any object other than the current owner is ignored.
     */
    fun release(owner: Any) {
        if (this.owner == owner) {
            reset()
            this.owner = null
        }
    }

    fun acquire(owner: Any) {
        // Acquiring again with the current owner does nothing, so the list is not reset.
        if (this.owner != owner) {
            this.owner?.let { release(it) }
            this.owner = owner
        }
    }

    val isConnected: Boolean
        get() = CoreManager.getInstance().sessionManager.isConnected
}
