/*
 * Collects files, your-turn actions, pending actions and a count of the completed repo's items,
 * then hands them to an attached BinderSearchView. onUpToDateChecked starts a round. Each loader
 * chain ends with one call to finishLoadStep, and the view is fed when the step counter reaches
 * zero. File pages drop files with an original signature, and action pages pass through
 * filterVisible; both can keep paging until enough items remain. Between initialize and cleanup,
 * EventBus events also drive an empty state and a file copy into a chosen folder.
 */
package app.search2

import app.feed.CoreManager
import app.feed.model.ActionResult
import app.flags.FlagManager
import app.livechat.MEPClientDelegate
import app.resources.ChatFeature
import binder.steps.StepRowViews
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.Document2
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.Folder
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.Task
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.entity.Workflow
import com.belrazo.binder.model.interactor.BinderContentInteractor2
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor
import com.belrazo.binder.model.interactor.GlobalSearchInteractor.SearchItem
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.binder.ui.vo.BinderFolderVO
import com.belrazo.mepsdk.util2.BinderFileUtil
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.parceler.Parcels

class OverviewHomePresenter : BinderLoadListener {
    /**
     * Nullable so that callbacks arriving after detachView have nothing to update; every use
     * checks it first.
     */
    private var view: BinderSearchView? = null
    /**
     * Size of the item list last returned by the completed repo, passed to appendResults with the
     * actions.
     */
    private var totalCount = 0
    /**
     * Copied from upToDate. While it is true, the refresh methods wait for repo callbacks instead
     * of using the page that retrieve returns at once.
     */
    private var refreshing = false
    /**
     * Published to the view: files go to showResults, while your-turn and then pending actions go
     * to appendResults.
     */
    private val cachedFiles: MutableList<SearchItem> = ArrayList()
    private val pendingActions: MutableList<SearchItem> = ArrayList()
    private var yourTurnActions: MutableList<SearchItem>  = ArrayList()

    private val fileSource = ActionRepos.getFileRepo()
    private val pendingSource = ActionRepos.getPendingRepo()
    private val yourTurnSource = ActionRepos.getYourTurnRepo()
    private val refreshSource = ActionRepos.getCompletedRepo()

    /**
     * Loader chains still to finish in this round. onUpToDateChecked sets it to 4 when online
     * (files, your turn, pending, count) and to 1 when offline.
     */
    private var pendingLoadSteps = 4

    /**
     * If the first page has more, one loadMore follows and its item count wins; otherwise the
     * first page's count is used. A null item list counts as 0, and every path ends the step once.
     */
    private fun refreshCount() {
        val init = refreshSource.retrieve(object : Callback<SearchResultCache.SearchPage> {
            override fun onSuccess(refreshResult: SearchResultCache.SearchPage) {
                // load more count
                if (refreshResult.hasMore) {
                    refreshSource.loadMore(object : Callback<SearchResultCache.SearchPage> {
                        override fun onSuccess(response: SearchResultCache.SearchPage) {
                            totalCount = if (response.items != null) response.items.size else 0
                            finishLoadStep()
                        }

                        override fun onError(i: Int, message: String) {
                            finishLoadStep()
                        }
                    })
                } else {
                    totalCount = if (refreshResult.items != null) refreshResult.items.size else 0
                    finishLoadStep()
                }
            }

            override fun onError(i: Int, message: String) {
                finishLoadStep()
            }
        })
        // Without a refresh, the page returned right away supplies the count and the step ends
        // here.
        if (!refreshing) {
            // non-refresh, use cached result
            totalCount = if (init.items != null) init.items.size else 0
            finishLoadStep()
        }
    }

    /**
     * Removes entries in place and returns the same list, so the page's own item list changes too.
     * Items with a null entity are always kept.
     */
    private fun filterVisible(items: MutableList<SearchItem>, isPending: Boolean): MutableList<SearchItem> {
        val iter = items.iterator()
        while (iter.hasNext()) {
            val entity = iter.next().entity
            if (entity != null) {
                // skip items of user binders whose last workflow has status 30
                val binder = BinderEntity(entity.objectId)
                if (binder.isTypeUser) {
                    val workflow = binder.lastWorkflow
                    if (workflow != null && workflow.status == 30) {
                        iter.remove()
                        continue
                    }
                }
                if (isActionable(entity, isPending)) {
                    iter.remove()
                }
            }
        }
        return items
    }

    /**
     * True marks the entity for removal in filterVisible: a completed or pending SignatureFile, a
     * deleted or completed Task, or a started or deleted BinderTransaction. Any other type returns
     * false and is kept.
     */
    private fun isActionable(entity: EntityBase, isPending: Boolean): Boolean {
        if (entity is SignatureFile) {
            return entity.isCompleted || entity.isPending
        } else if (entity is Task) {
            // Because && binds tighter than ||, the assignee check counts only for pending lists.
            // An open task with an assignable assignee is dropped from pending actions but kept
            // among your-turn actions.
            return entity.isDeleted
                || entity.isCompleted
                || isPending && StepRowViews.isAssignable(entity.assignee)
        } else if (entity is BinderTransaction) {
            return entity.isStarted || entity.isDeleted
        }
        return false
    }

    /**
     * Acts only when extras exist, action_module is 6 and the unwrapped entity is a BinderFileVO.
     * It builds a Document2 from the VO's ids, takes the target folder from the BinderFolderVO
     * extra (null if absent) and copies into the payload's binder. The payload must be a
     * UserBinder, or the cast throws.
     */
    private fun handleFileSelected(event: ActionResult) {
        val extras = event.extras
        if (extras != null) {
            // binder file selected for copy
            if (6 == extras.getInt("action_module")) {
                val selected = Parcels.unwrap<Any>(extras.getParcelable("entity"))
                if (selected is BinderFileVO) {
                    val file = Document2()
                    file.setId(selected.itemId)
                    file.setObjectId(selected.objectId)
                    val binderFolderVO: BinderFolderVO? = Parcels.unwrap(event.extras.getParcelable("BinderFolderVO"))
                    val targetFolder = if (binderFolderVO != null) binderFolderVO.toBinderFolder() else null
                    val me = event.payload as UserBinder
                    var dstName = file.name
                    val refnames = extras.getStringArrayList("arg_file_list")
                    // Made unique against the names passed in arg_file_list, so the copy does not
                    // reuse one of them.
                    dstName = BinderFileUtil.makeUniqueFileName(dstName, refnames)
                    createFileCopy(file, targetFolder, me, dstName)
                }
            }
        }
    }

    /**
     * Replaces cachedFiles with this page's items. It then drops each Document2 with an original
     * signature and keeps other entity types.
     */
    private fun onFileLoaded(result: SearchResultCache.SearchPage) {
        Log.d("OverviewHomePresenterImpl", "checkFile hasMore=" + result.hasMore + "  size=" + result.items.size)
        cachedFiles.clear()
        cachedFiles.addAll(result.items)
        // drop files that carry an original signature
        val iter = cachedFiles.iterator()
        while (iter.hasNext()) {
            val it = iter.next().entity
            if (it is Document2) {
                val signed = (it as Document2).hasOriginalSignature()
                if (signed) {
                    iter.remove()
                }
            }
        }

        // Example: a page of 10 files with 6 signed leaves 4. With hasMore set, the next page is
        // loaded and replaces cachedFiles, and the file step ends only once 6 or more remain or no
        // pages are left.
        if (cachedFiles.size < 6 && result.hasMore) {
            // too few files left, load the next page
            loadFiles()
        } else {
            finishLoadStep()
        }
    }

    private fun createFileCopy(
        file: Document2,
        targetFolder: Folder?,
        me: UserBinder,
        dstName: String
    ) {
        // The copy-option feature flag's state is passed to copyFiles.
        val paper = FlagManager.getInstance().isEnabled(ChatFeature.FILE_COPY_OPTION)
        val interactor: BinderContentInteractor2 = BinderFileFolderInteractor()
        // The interactor is bound to the source file's binder, while the copy goes to the board of
        // me.
        interactor.initializeWithDefaults(BinderEntity(file.objectId), null, null)
        interactor.setCopier(MEPClientDelegate.getChatContentHandler())
        interactor.copyFiles(listOf(file), me.boardId, targetFolder, listOf(dstName), paper, false, null, object : Callback<List<Document2>> {
            override fun onSuccess(response: List<Document2>) {
                if (view != null) {
                    view!!.hideProgress()
                }
            }

            override fun onError(errorCode: Int, message: String) {
                if (view != null) {
                    view!!.showError(errorCode, message)
                }
            }
        })
    }

    /**
     * appendResults gets a new list with your-turn actions before pending ones. The counter is
     * reset to 4 for the next round only when a view is attached.
     */
    private fun publishResults() {
        // publish search result to ui
        if (view != null) {
            view!!.hideLoading()
            view!!.showResults(cachedFiles)
            view!!.appendResults((yourTurnActions + pendingActions).toList(), totalCount)
            pendingLoadSteps = 4
        }
    }

    /**
     * Each loader chain calls this once when it ends, on success or error, and the call that
     * brings the counter to zero publishes.
     */
    private fun finishLoadStep() {
        --pendingLoadSteps
        if (pendingLoadSteps == 0) {
            publishResults()
        }
    }

    /**
     * Each page goes through onFileLoaded, which may call back here for another page. An error
     * ends the file step.
     */
    private fun loadFiles() {
        fileSource.loadMore(object : Callback<SearchResultCache.SearchPage> {
            override fun onSuccess(response: SearchResultCache.SearchPage) {
                onFileLoaded(response)
            }

            override fun onError(i: Int, message: String) {
                finishLoadStep()
            }
        })
    }

    /**
     * Pages go to onPendingLoaded, which may request more. An error ends the pending step.
     */
    private fun loadPendingActions() {
        pendingSource.loadMore(object : Callback<SearchResultCache.SearchPage> {
            override fun onSuccess(response: SearchResultCache.SearchPage) {
                onPendingLoaded(response)
            }

            override fun onError(i: Int, message: String) {
                finishLoadStep()
            }
        })
    }

    /**
     * Pages go to onYourTurnLoaded, which may request more. An error ends the your-turn step.
     */
    private fun loadYourTurnActions() {
        yourTurnSource.loadMore(object : Callback<SearchResultCache.SearchPage> {
            override fun onSuccess(response: SearchResultCache.SearchPage) {
                onYourTurnLoaded(response)
            }

            override fun onError(i: Int, message: String) {
                finishLoadStep()
            }
        })
    }

    /**
     * Rebuilds the list from this page, filtered with isPending false. Example: 40 kept with
     * hasMore set triggers another loadMore, while 55 or more kept, or no pages left, ends the
     * step.
     */
    private fun onYourTurnLoaded(result: SearchResultCache.SearchPage) {
        yourTurnActions.clear()
        val items = filterVisible(result.items, false)
        yourTurnActions.addAll(items)
        Log.d("OverviewHomePresenterImpl", "checkYourTurnActions  hasMore=" + result.hasMore + " size=" + items.size)
        if (yourTurnActions.size >= 55) {
            finishLoadStep()
        } else if (result.hasMore) {
            loadYourTurnActions()
        } else {
            finishLoadStep()
        }
    }

    /**
     * Same paging rule as onYourTurnLoaded, but with isPending true, so tasks with an assignable
     * assignee are also dropped.
     */
    private fun onPendingLoaded(result: SearchResultCache.SearchPage) {
        val items = filterVisible(result.items, true)
        pendingActions.clear()
        pendingActions.addAll(items)
        Log.d("OverviewHomePresenterImpl", "checkPendingActions .. hasMore=" + result.hasMore + " size=" + items.size)
        if (pendingActions.size >= 55) {
            finishLoadStep()
        } else if (result.hasMore) {
            loadPendingActions()
        } else {
            finishLoadStep()
        }
    }

    /**
     * When refreshing, the callback's page goes through onPendingLoaded and may page further.
     * Otherwise the page returned at once is filtered and the step ends with no paging.
     */
    private fun refreshPendingActions() {
        val init = pendingSource.retrieve(object : Callback<SearchResultCache.SearchPage> {
            override fun onSuccess(response: SearchResultCache.SearchPage) {
                onPendingLoaded(response)
            }

            override fun onError(i: Int, message: String) {
                finishLoadStep()
            }
        })
        if (!refreshing) {
            pendingActions.clear()
            val items = filterVisible(init.items, true)
            pendingActions.addAll(items)
            finishLoadStep()
        }
    }

    /**
     * Same split as refreshPendingActions: when refreshing, the callback drives onYourTurnLoaded;
     * otherwise the returned page is filtered and the step ends here.
     */
    private fun refreshYourTurnActions() {
        val init = yourTurnSource.retrieve(object : Callback<SearchResultCache.SearchPage> {
            override fun onSuccess(refreshResult: SearchResultCache.SearchPage) {
                onYourTurnLoaded(refreshResult)
            }

            override fun onError(i: Int, message: String) {
                finishLoadStep()
            }
        })
        if (!refreshing) {
            yourTurnActions.clear()
            val items = filterVisible(init.items, false)
            yourTurnActions.addAll(items)
            finishLoadStep()
        }
    }

    /**
     * An empty or null first page ends the file step in the callback and leaves cachedFiles as it
     * was. Without a refresh, the returned page is cached as is, with no original-signature
     * filtering.
     */
    private fun refreshFiles() {
        val init = fileSource.retrieve(object : Callback<SearchResultCache.SearchPage> {
            override fun onSuccess(refreshResult: SearchResultCache.SearchPage) {
                if (refreshResult.items != null && !refreshResult.items.isEmpty()) {
                    onFileLoaded(refreshResult)
                } else {
                    finishLoadStep()
                }
            }

            override fun onError(i: Int, message: String) {
                finishLoadStep()
            }
        })
        if (!refreshing) {
            cachedFiles.clear()
            cachedFiles.addAll(init.items)
            finishLoadStep()
        }
    }

    /**
     * Detach the view from Presenter
     */
    override fun detachView() {
        view = null
    }

    /**
     * Starts a round. The loading UI shows only when upToDate is true, which also makes every
     * refresh method wait for its callback.
     */
    override fun onUpToDateChecked(upToDate: Boolean) {
        if (view != null) {
            if (upToDate) {
                // show refresh UI
                view!!.showLoading()
            }
        }
        // Must be set before the refresh calls below, which read it.
        refreshing = upToDate
        // Offline users get only the file step, so the counter starts at 1; otherwise all four
        // loaders run against a counter of 4.
        if (CoreManager.getInstance().userManager.currentUser.isOffline) {
            pendingLoadSteps = 1;
            refreshFiles();
        } else {
            pendingLoadSteps = 4;
            refreshFiles()
            refreshYourTurnActions()
            refreshPendingActions()
            refreshCount()
        }
    }

    /**
     * Events are received only between initialize and cleanup. Cleaning up also resets every repo
     * in ActionRepos.
     */
    override fun cleanup() {
        EventBus.getDefault().unregister(this)
        ActionRepos.resetRepos()
    }

    override fun initialize(parameters: Void?) {
        // Lets onSubscribeEvent receive ActionResult events until cleanup unregisters.
        EventBus.getDefault().register(this)
    }

    @Subscribe
    fun onSubscribeEvent(event: ActionResult) {
        // Only codes 233 and 124 are handled; every other code is ignored.
        when (event.code) {
            // With no view attached, this event is ignored.
            233 -> view?.showEmpty()
            124 -> handleFileSelected(event)
        }
    }

    override fun attachView(view: BinderSearchView) {
        // Results published after this go to the new view.
        this.view = view
    }
}
