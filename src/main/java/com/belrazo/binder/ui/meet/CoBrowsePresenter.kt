/*
 * Connects a co-browse component to a tab picker view. It shows only the tabs that are not hidden,
 * passes add and remove requests to the component, and asks the live meet manager to stop
 * co-browsing. It also listens on the default EventBus for TaggedValue events from
 * RosterListPresenter and for QuadEvent events, and refreshes or dismisses the view in response.
 * Registration happens in initialize and ends in cleanup, separately from attachView and
 * detachView, so every view call is null-safe: events may arrive while no view is attached.
 */
package com.belrazo.binder.ui.meet

import com.belrazo.binder.model.entity.SessionRoster
import com.belrazo.meetsdk.CoBrowseComponent
import com.belrazo.meetsdk.MeetCallback
import com.belrazo.meetsdk.MeetError
import com.belrazo.mepsdk.cobrowse.PickerView
import com.belrazo.mepsdk.cobrowse.TabPickerView
import com.belrazo.mepsdk.cobrowse.TaggedValue
import com.belrazo.mxcb.TabItem
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 *
 *
 * Handle user's actions on the co-browse tabs, update the UI accordingly.
 *
 *
 */
class CoBrowsePresenter
/**
 * Constructor.
 *
 * @param provider : co-browse component
 */
(private val provider: CoBrowseComponent) : TabPickerView {
    private var view: PickerView? = null

    // The list is rebuilt from the component on each call, so a tab whose hidden flag changes
    // shows up or disappears on the next read.
    override fun getTabs(): List<TabItem> = provider.tabs.filterNot {
        it.isHidden
    }

    /**
     * Attach a view object.
     *
     * @param mView : view object to attach.
     */
    override fun attachView(mView: PickerView) {
        this.view = mView
    }

    /**
     * Detach the view object.
     */
    override fun detachView() {
        this.view = null
    }

    /**
     * Add a tab
     */
    override fun addTab(tab: TabItem) {
        provider.addTab(tab)
    }

    /**
     * Remove a tab
     */
    override fun removeTab(tab: TabItem) {
        provider.removeTab(tab)
        // The picker closes once a tab is removed. The remaining tabs are read again through
        // getTabs the next time the view asks.
        view?.dismiss()
    }

    /**
     * Ask to stop the co-browse session
     */
    override fun onRetry() {
        view?.showProgress()
        // The progress indicator is hidden on both success and error, so a failed stop never
        // leaves it spinning.
        LiveMeetManager.getInst().quitCoBrowse2(object : MeetCallback<Void> {
            override fun onCompleted(v: Void?) {
                view?.hideProgress()
            }

            override fun onError(err: MeetError) {
                Log.d(
                    TAG, "stop co-browse failed, code={}, msg={}",
                    err.code, err.message
                )
                view?.hideProgress()
            }
        })
    }

    @Subscribe
    fun onSubscribeEvent(evt: TaggedValue) {

        // Types 1 and 2 match the values RosterListPresenter posts from its component listener.
        // Any other type is ignored.
        when (evt.type) {
            // type 2: tabs updated
            2 -> {
                Log.d(TAG, "tabs updated")
                val view = view
                view?.onTabsUpdated()
            }

            // type 1: controller changed
            1 -> {
                val value = evt.payload
                // The payload is cast without a check, so a type-1 event must carry a
                // SessionRoster or this throws ClassCastException.
                val roster = value as SessionRoster
                Log.d(TAG, "controller updated: {}", roster.isMyself)
                // When control passes to another participant, the picker closes because this user
                // can no longer pick tabs.
                if (!roster.isMyself) {
                    view?.dismiss()
                }
            }
        }
    }

    @Subscribe
    fun onSubscribeEvent(evt: MeetEventBus.QuadEvent) {
        // Only code 529, which is logged as co-browse stopped, closes the picker. Other codes are
        // ignored.
        if (evt.code == 529) {
            Log.d(TAG, "CoBrowse stopped")
            view?.dismiss()
        }
    }

    override fun initialize(data: Void?) {
        EventBus.getDefault().register(this)
    }

    override fun cleanup() {
        EventBus.getDefault().unregister(this)
    }

    companion object {
        private val TAG = CoBrowsePresenter::class.java.simpleName
    }
}
