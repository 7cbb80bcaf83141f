/*
 * Feeds a ChatListBase, in its default order, with UserBinder data from the core session manager.
 * Listener registration, refresh and the more-binders check each pass straight through to that
 * manager, so this class holds no state of its own.
 */
package app.timeline

import app.feed.CoreManager
import app.feed.RepositoryListener
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.mepsdk.timeline.ChatListBase

class UserBinderSource : ChatListBase(ChatListBase.defaultOrder) {

    override fun startListening(l: RepositoryListener<UserBinder>) {
        CoreManager.getInstance().sessionManager.registerListener(l)
    }

    override fun stopListening(l: RepositoryListener<UserBinder>) {
        CoreManager.getInstance().sessionManager.unregisterListener(l)
    }

    fun refresh(callback: Callback<Void?>?) {
        CoreManager.getInstance().sessionManager.refresh(callback)
    }

    fun hasMoreBinders(): Boolean {
        return CoreManager.getInstance().sessionManager.hasMoreBinders()
    }

}
