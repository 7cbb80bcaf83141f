/*
 * Drives the participant selection list for co-browsing. It lists joined participants in a fixed
 * order and works out which one is the current controller from the component's controller id. It
 * forwards tab and controller choices to the component. attachView installs a component listener,
 * which detachView and cleanup remove. The listener turns component callbacks into view updates
 * and into TaggedValue posts (1 for controller, 2 for tabs) that CoBrowsePresenter consumes. A
 * separate MeetEventBus subscription hands control back to the presenter when the current
 * controller triggers code 1027.
 */
package com.belrazo.binder.ui.meet

import android.view.View
import com.belrazo.binder.model.entity.SessionRoster
import com.belrazo.meetsdk.CoBrowseComponent
import com.belrazo.meetsdk.MeetCallback
import com.belrazo.meetsdk.MeetError
import com.belrazo.mepsdk.cobrowse.SelectionHost
import com.belrazo.mepsdk.cobrowse.SelectionListener
import com.belrazo.mepsdk.cobrowse.TaggedValue
import com.belrazo.mepsdk.util2.ActorNames
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 *
 *
 * Handle user's events of the list of roster, update the UI accordingly.
 *
 *
 */
class RosterListPresenter
/**
 * Constructor.
 *
 * @param provider : co-browse component
 */
(private val provider: CoBrowseComponent) : SelectionHost {
    private var view: SelectionListener? = null

    // Myself first, then host, then presenter, then by full name
    private val rosterComparator = Comparator<SessionRoster> { sr1, sr2 ->
        if (sr1.isMyself && !sr2.isMyself) {
            -1
        } else if (!sr1.isMyself && sr2.isMyself) {
            1
        } else if (sr1.isHost && !sr2.isHost) {
            -1
        } else if (!sr1.isHost && sr2.isHost) {
            1
        } else if (sr1.isPresenter && !sr2.isPresenter) {
            -1
        } else if (!sr1.isPresenter && sr2.isPresenter) {
            1
        } else {
            ActorNames.getNameForMember(sr1).compareTo(ActorNames.getNameForMember(sr2))
        }

    }

    private val listener = object : CoBrowseComponent.Listener {
        override fun onActiveTabChanged(position: Int) {
            view?.onItemClicked(position)
        }

        override fun onControllerChanged(rosterId: String) {
            // The controller is resolved again from provider.controller rather than from rosterId.
            // Type 1 lets CoBrowsePresenter close its picker when someone else gains control.
            val entity = getSelectedEntity()
            // type 1: controller changed
            EventBus.getDefault().post(TaggedValue(1, entity))
            var view = view
            view?.onItemChecked(entity, true)
        }

        override fun onSelectionCleared() {
            val view = view
            view?.onSelectionCleared()
        }

        override fun onTabsUpdated() {
            // type 2: tabs updated
            EventBus.getDefault().post(TaggedValue(2, null))
        }
    }

    override val selectionView: View
    override val isSelectionEnabled: Boolean

    // isSelectionEnabled records the presenter status once, at construction, and does not change
    // later.
    init {
        selectionView = provider.contentView
        val bs = LiveMeetManager.getInst()
        isSelectionEnabled = bs.isPresenter
    }

    override fun attachView(view: SelectionListener) {
        this.view = view
        provider.setListener(listener)
        var view = this.view
        // The current controller is pushed with false here, while controller changes are pushed
        // with true.
        view?.onItemChecked(getSelectedEntity(), false)
        provider.fetchActiveTab(object : MeetCallback<Int> {
            override fun onCompleted(i: Int) {
                // The field is read when the callback runs, so a view detached in the meantime
                // gets nothing. Errors are ignored, which leaves no active tab shown.
                var view = this@RosterListPresenter.view
                view?.onItemClicked(i)
            }

            override fun onError(err: MeetError) {

            }
        })
    }

    override fun detachView() {
        provider.setListener(null)
        view = null
    }

    override fun selectItemAt(position: Int) {
        // A null callback is passed, so the view learns the outcome only through the listener's
        // onActiveTabChanged.
        provider.selectTab(position, null)
    }

    override fun selectEntity(entity: SessionRoster) {
        provider.changeController(entity.rosterId, null)
    }

    override fun getSelectedEntity(): SessionRoster {
        // If the controller id matches no joined participant, the presenter is returned instead.
        val id = provider.controller

        val list = getSelectedEntities()
        for (e in list) {
            if (id == e.rosterId) return e
        }

        val bs = LiveMeetManager.getInst()
        return bs.presenter
    }

    override fun getSelectedEntities(): List<SessionRoster> {
        val bs = LiveMeetManager.getInst()
        // A new sorted list is built on each call. Every participant must be a SessionRoster, or
        // the cast in the filter throws.
        val list = bs.allParticipants
            .filter { (it as SessionRoster).inviteResponse == SessionRoster.InviteResponse.JOINED }
            .map { it as SessionRoster }
            .toMutableList()
        list.sortWith(rosterComparator)
        return list

    }

    @Subscribe
    fun onSubscribeEvent(evt: MeetEventBus.BinderEvent) {
        if (evt.code == 1027) {
            // If the roster in the event is the current controller, control goes back to the
            // presenter through changeController.
            if (evt.roster?.rosterId == provider.controller) {
                val bs = LiveMeetManager.getInst()
                val entity = bs.presenter
                selectEntity(entity)
            }
        }
    }

    override fun initialize(data: Void?) {
        MeetEventBus.register(this)
    }

    override fun cleanup() {
        // cleanup also clears the component listener, so unregistering works even if detachView
        // was never called.
        provider.setListener(null)
        MeetEventBus.unregister(this)
    }
}
