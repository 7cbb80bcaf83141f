/*
 * Shows the last workflow of a user binder in a WelcomeView and refreshes it when a sync starts,
 * when the app goes offline, when loading succeeds and when EventBus ActionResult events arrive.
 * The expected order is initialize, which registers on EventBus and adds a binder listener, then
 * attachView, which loads the binder. Sync callbacks then run loadWorkflow. cleanup undoes the
 * registrations. Because view is nullable, callbacks after detachView update nothing.
 */
package com.belrazo.mepsdk.workflow

import app.feed.model.ActionResult
import app.ui.Presenter
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.entity.Workflow
import com.belrazo.binder.model.interactor.BinderInteractor
import com.belrazo.binder.model.interactor.BinderInteractor2
import com.belrazo.binder.model.interactor.BinderWorkflowInteractor
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Welcome Presenter
 */
class WelcomePresenter : Presenter<WelcomeView, UserBinder>, BinderInteractor.LoadListener {

    private var view: WelcomeView? = null
    private var binder: UserBinder? = null
    /**
     * Set only by loadWorkflow. It stays null until the binder info has a last workflow.
     */
    private var workflow: Workflow? = null
    private val binderInteractor = BinderInteractor2()
    private val workflowInteractor = BinderWorkflowInteractor()

    /**
     * Does nothing while binderInfo or its lastWorkflow is null. It can run again on each sync
     * start or offline switch, and each run initializes the workflow interactor and subscribes
     * again.
     */
    private fun loadWorkflow() {
        val binderInfo = binderInteractor.binderInfo
        if (binderInfo != null) {
            val lastWorkflow = binderInfo.lastWorkflow
            if (lastWorkflow != null) {
                this.workflow = lastWorkflow
                view?.showWorkflow(lastWorkflow)
                workflowInteractor.init(lastWorkflow, null)

                binderInteractor.setLoadListener(this)
                // The load listener is registered before subscribing to workflow updates, so
                // this presenter is listening from that point on.
                binderInteractor.subscribeWorkflows()
            }
        }
    }

    override fun onSuccess() {
        // Tells other EventBus subscribers about the load before showing the workflow.
        EventBus.getDefault().post(ActionResult(221))
        view?.showWorkflow(workflow!!)
    }

    override fun onLoading() {
        view?.showLoading()
    }

    override fun onError() {

    }

    override fun initialize(binder: UserBinder) {
        // EventBus throws if this presenter is registered twice, so initialize needs a cleanup
        // before it is called again.
        EventBus.getDefault().register(this)
        this.binder = binder
        binderInteractor.addBinderListener(object : BinderInteractor.EmptyBinderListener() {
            override fun onSyncStarted() {
                loadWorkflow()
            }

            override fun onOfflineChanged(offlineMode: Boolean) {
                // Only the switch into offline mode reloads the workflow, using the binder info
                // already held.
                if (offlineMode) {
                    loadWorkflow()
                }
            }

            override fun onConnected() {
                view?.showError(404, "flow template is deleted")
            }

            override fun onRequestWarning(code: Int, message: String?) {
                view?.showError(code, message)
            }
        })
    }

    override fun cleanup() {
        binderInteractor.clearListeners()
        // Undoes the registration made in initialize, after the binder listeners are cleared.
        EventBus.getDefault().unregister(this)
    }

    override fun attachView(v: WelcomeView) {
        this.view = v

        // binder is only set by initialize, so attaching before it loads nothing.
        binder?.apply {
            binderInteractor.loadUserBinder(this, null)
        }
    }

    override fun detachView() {
        view = null
    }

    @Subscribe
    fun onSubscribeEvent(result: ActionResult) {
        // The payload is cast unchecked and is expected to be a collection of UserBinder for code
        // 220. The workflow is shown again only for this presenter's binder, only when it is a
        // board of type 100, and only if a workflow has been loaded.
        if (220 == result.code) {
            @Suppress("UNCHECKED_CAST")
            val list = result.payload as Collection<UserBinder>
            if (list.contains(binder)) {
                if (binder!!.isBoardType100) {
                    workflow?.let { view?.showWorkflow(it) }
                }
            }
        }
    }
}
