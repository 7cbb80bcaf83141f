/*
 * Builds a name-sorted list of people and roles that a workflow step can be reassigned to, and
 * keeps their presence status current for the screen observing it. initialize sets up the presence
 * and binder listeners and asks the binder to load the account. When the binder reports an
 * offline-state change, the workflow is initialised and loadData merges binder members, unfilled
 * workflow roles and team members into membersLiveData. Presence is then requested for the first
 * 200 entries, and batch status updates set ranks on matching binder members before
 * successLiveData fires. initialize must run before any other method, because every interactor
 * field is lateinit.
 */
package com.belrazo.mepsdk.contacts

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.feed.CoreManager
import app.feed.PresenceManager

import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.interactor.BinderInteractor
import com.belrazo.binder.model.interactor.BinderInteractor2
import com.belrazo.binder.model.interactor.BinderWorkflowInteractor
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.PresenceInteractor
import com.belrazo.binder.model.interactor.Releasable
import com.belrazo.binder.model.interactor.WorkflowInteractor
import com.belrazo.mepsdk.util2.ActorNames

import kotlinx.coroutines.launch

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import java.util.Collections
import java.util.Locale

class ReassignMemberViewModel : ViewModel(), Releasable,
    PresenceManager.BatchStatusListener {
    /**
     * Compares display names lowercased with Locale.ROOT, so "bob" and "Bob" are equal and the
     * order does not depend on the device language.
     */
    private val nameComparator = Comparator { e1: User2, e2: User2 ->
        compareByDisplayName(
            e1,
            e2
        )
    }
    private lateinit var presenceManager: PresenceManager
    private lateinit var workflowInteractor: WorkflowInteractor
    private lateinit var binderObject: BinderEntity
    private lateinit var binderInteractor: BinderInteractor
    /**
     * Flags read by loadData: isAllowSelection adds workflow roles whose string value is empty,
     * and isAssignable adds the team members returned by retrieveTeams.
     */
    var isAllowSelection: Boolean = false
    var isAssignable: Boolean = true
    var isLoadEnabled: Boolean = true
    /**
     * Holds only the binder members from the last load, and onBatchStatusChanged searches just
     * this list, so roles and team entries never get a rank.
     */
    private var members: List<User2>? = null
    val membersLiveData = MutableLiveData<List<User2>>()
    val successLiveData = MutableLiveData<Boolean>()
    val errorLiveData = MutableLiveData<Boolean>()

    /**
     * Runs on viewModelScope, so the coroutine ends when the view model is cleared. The two
     * fetches run one after the other, and a failed fetch returns null and adds nothing.
     */
    private fun loadData() {
        viewModelScope.launch {
            val allMembers = ArrayList<User2>()
            members = fetchBinderMembers()
            members?.forEach {
                allMembers.add(it)
            }
            if (isAllowSelection) {
                // Roles are added only when a last workflow exists; otherwise the list holds
                // members and teams alone.
                if (binderObject.lastWorkflow != null) {
                    val workflowRoles = binderObject.lastWorkflow.roles
                    workflowRoles.filter { it.isStringValueEmpty() }.forEach {
                        allMembers.add(it)
                    }
                }
            }
            if (isAssignable) {
                fetchAllMembers()?.forEach {
                    allMembers.add(it)
                }
            }
            // Presence is capped after sorting, so with 250 entries only the first 200 by display
            // name get a status request and the last 50 alphabetically get none.
            Collections.sort(allMembers, nameComparator)
            membersLiveData.value = allMembers
            val data = allMembers.filterIsInstance<User2>()
            // presence is requested for at most 200 users
            if (data.size <= 200) {
                sendMembers(data)
            } else {
                sendMembers(data.subList(0, 200))
            }
        }
    }

    private fun initWorkflow() {
        workflowInteractor.init(binderObject.lastWorkflow)
        workflowInteractor.addListener(this)
    }

    /**
     * Wraps the callback API as a suspend call: success resumes with the list and any error
     * resumes with null instead of throwing, so loadData keeps going on a failed request.
     */
    private suspend fun fetchBinderMembers(): List<User2>? {
        return suspendCoroutine {
            binderInteractor.subscribeMembers(true, object : Callback<List<BoardUser>> {
                override fun onSuccess(response: List<BoardUser>) {
                    it.resume(response)
                }

                override fun onError(i: Int, message: String) {
                    it.resume(null)
                }
            })
        }
    }

    private suspend fun fetchAllMembers(): List<User2>? {
        return suspendCoroutine {
            binderInteractor.retrieveTeams(object : Callback<List<BoardUser>> {
                override fun onSuccess(response: List<BoardUser>) {
                    it.resume(response)
                }

                override fun onError(i: Int, message: String) {
                    it.resume(null)
                }
            })
        }
    }

    override fun release() {
        loadData()
    }

    /**
     * Removes the listeners added in initialize and initWorkflow, so later callbacks no longer
     * reach this object.
     */
    fun unregisterCallbacks() {
        workflowInteractor.removeListener(this)
        binderInteractor.clearListeners()
        presenceManager.removeBatchStatusListener(this)
    }

    fun initialize(binderObject : BinderEntity) {
        this.presenceManager = CoreManager.getInstance().teamManager
        this.presenceManager.addBatchStatusListener(this)
        workflowInteractor = BinderWorkflowInteractor()
        this.binderObject = binderObject
        binderInteractor = BinderInteractor2()
        binderInteractor.addBinderListener(object : BinderInteractor.EmptyBinderListener() {
            override fun onItemsLoaded(members: List<BoardUser>) {
                super.onItemsLoaded(members)
            }

            // Each offline-state change initialises the workflow again, adds this as its listener
            // again, and rebuilds the whole list.
            override fun onOfflineChanged(b: Boolean) {
                initWorkflow()
                loadData()
            }

            override fun onItemsUpdated(members: List<BoardUser>) {
                super.onItemsUpdated(members)
            }

            override fun onItemsDeleted(members: List<BoardUser>) {
                super.onItemsDeleted(members)
            }
        })

        // loadData runs only from onOfflineChanged above or from release, so no list is published
        // until one of them is called.
        binderInteractor.loadAccount(this.binderObject.getEntityId(), null)
    }

    fun assignRole(label: String) {
        val roles = mutableListOf(label)
        workflowInteractor.removeAssignees(roles, object : Callback<Void?> {
            override fun onSuccess(aVoid: Void?) {
                errorLiveData.value = true
            }

            override fun onError(i: Int, s: String?) {
                errorLiveData.value = false
            }
        })
    }

    fun sendMembers(members: List<User2>) {
        presenceManager.fetchPresence(members, object : Callback<Void?> {
            override fun onSuccess(aVoid: Void?) {
                successLiveData.value = true
            }

            override fun onError(i: Int, message: String) {
            }
        })
    }

    /**
     * For each status, finds the binder member with the same userId and stores the status as its
     * rank; statuses for unknown ids are ignored. The list entries are the same objects held in
     * membersLiveData, so observers see the new ranks when successLiveData fires.
     */
    override fun onBatchStatusChanged(datas: MutableCollection<PresenceInteractor.PresenceData>) {
        for (data in datas) {
            val user = members?.find {
                data.userId == it.userId
            }
            if (user != null) {
                user.setRank(data.status)
            }
        }
        successLiveData.value = true
    }

    /**
     * Requests presence again for the list already shown, with the same 200-entry cap as loadData;
     * returns at once before the first load.
     */
    fun queryPresence() {
        val data = membersLiveData.value ?: return
        sendMembers(if (data.size <= 200) data else data.subList(0, 200))
    }

    companion object {
        private fun compareByDisplayName(e1: User2, e2: User2): Int {
            return ActorNames.getDisplayNameOfEntity(e1).lowercase(Locale.ROOT)
                .compareTo(ActorNames.getDisplayNameOfEntity(e2).lowercase(Locale.ROOT))
        }
    }
}
