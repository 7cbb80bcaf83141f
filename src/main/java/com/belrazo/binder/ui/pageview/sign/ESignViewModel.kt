/*
 * Commits an e-signature action and reports progress through the inherited commitState and
 * errorEvent live data. It holds the signature file being edited, a pending copy in pendingItem,
 * and flags that choose the commit path. commit() first syncs the signees into the target binder
 * as members, then goes to one of three paths: owner-sign flow-step creation, commitToBinder, or
 * commitNewStep. The pending-item path uploads and reloads signatures, replaces every page element
 * and signee of pendingItem with copies built from signatureFile, saves the details, and reopens
 * the file when review is required. commitChanges() is a separate save of the details only,
 * reported through commitState2, and it sets the PendingChanges flag that commitToBinder reads to
 * decide whether there is anything to write.
 */
package com.belrazo.binder.ui.pageview.sign

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import changes.PendingChanges
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.PageElementData
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.Signature
import com.belrazo.binder.model.entity.SigneeElements
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.entity.WorkflowStep
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor
import com.belrazo.binder.model.interactor.BinderInteractor
import com.belrazo.binder.model.interactor.BinderInteractorImpl
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.SignatureInteractorImpl
import com.belrazo.binder.ui.flow.step.SelectActionTypeViewModel
import com.belrazo.mepsdk.action.ActionCommitError
import com.belrazo.mepsdk.action.ActionCommitState
import com.belrazo.mepsdk.action.ActionViewModel
import com.belrazo.mepsdk.action.LoadState
import com.belrazo.mepsdk.util2.BinderFileUtil
import com.belrazo.mepsdk.util2.BinderUtil
import com.belrazo.util.Log
import app.feed.model.ActionResult
import app.feed2.ActionObjectSubscriber
import flow.SignActionParams
import java.util.UUID
import org.greenrobot.eventbus.EventBus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class ESignViewModel : ActionViewModel<SignatureFile>() {
    /**
     * The signature file being edited; its signees and elements are the source copied into
     * pendingItem, and several paths dereference it with !!, so it must be set before a commit.
     */
    private var signatureFile: SignatureFile? = null

    /**
     * ownerName and ownerId become the objectId and id of the entity whose content use count
     * notifyCreated raises, which happens only when ownerName is non-null.
     */
    private var ownerName: String? = null
    private var ownerId: String? = null

    /**
     * Serves as the workflow step's objectId in commitToFlowStep and updateFlowStep, and as the
     * binder id in getTargetBinder and isReadyToSubmit.
     */
    private var objectId: String? = null
    private var sourceId: String? = null
    private var referenceId: String? = null

    /**
     * Used as the workflow step id; a non-empty value makes a new request count as in flight.
     */
    private var title2: String? = null

    private var newRequest = false

    private var ownerSign = false

    private var editable = false

    private var temporary = false

    /**
     * Starts false in init and is only ever assigned true or false afterwards; commitSave reopens
     * the signature file only when it is true.
     */
    private var reviewRequired: Boolean? = null
    /**
     * Tracks progress of commitChanges only; the main commit paths report through the inherited
     * commitState.
     */
    private val commitState2 = MutableLiveData<CommitState>()
    private val flowSignal = MutableLiveData<Any>()
    /**
     * Created lazily by bindSignatureFile, reused by later calls and cleaned up in onCleared.
     */
    private var fileLoader: ActionObjectSubscriber? = null

    enum class CommitState {
        NONE,
        COMMITTING,
        COMMITTED,
        FAILED,
    }

    init {
        // A new instance counts as temporary with no review required until the setters or
        // updateReviewRequired change that.
        actionData.ttl = 210
        temporary = true
        reviewRequired = false
    }

    /**
     * If pendingItem or its orderedSignees is null, reviewRequired is left unchanged.
     */
    private fun updateReviewRequired() {
        // Runs only when pendingItem has a signee list. The return inside forEach leaves the whole
        // method, so a single submitted signee settles the result as true.
        pendingItem?.fetchSignees()?.run {
            if (this.isNotEmpty()) {
                forEach {
                    if (it.isSubmitted) {
                        reviewRequired = true
                        return
                    }
                }
            }
            // When signatureFile signs by order, review is required only if the current signee's
            // user changed; if it is the same user, reviewRequired keeps its earlier value.
            if (signatureFile?.isSignByOrder == true) {
                if (signatureFile?.currentSignee?.actor?.userId != pendingItem?.currentSignee?.actor?.userId) {
                    reviewRequired = true
                }
            } else {
                // source holds the signee user ids of signatureFile and target holds those of
                // pendingItem, both as sets, so a user listed twice counts once.
                val source = signatureFile?.fetchSignees()?.map {
                    it.actor.userId
                }?.toSet() ?: emptySet()
                val target = map {
                    it.actor.userId
                }.toSet()
                // Example: source {u1,u2} and target {u1} with pendingItem not signing by order
                // gives true, since u2 is missing; if pendingItem signs by order, the same source
                // gives true because it has more than one user, and a one-user source gives false.
                reviewRequired = if (pendingItem?.isSignByOrder == true) {
                    source.size > 1
                } else {
                    source.any { !target.contains(it) }
                }
            }
        }
    }

    /**
     * Publishes signatureFile through the current binder and does nothing when binderMember is
     * null. On success it posts ActionResult(229), then posts COMMITTED either directly or, for
     * editable files, through notifyCreated.
     */
    private fun finalizeSignatureFile() {
        val currentBinder = binderMember
        if (currentBinder != null) {
            val binderInteractor = BinderInteractorImpl(currentBinder)
            binderInteractor.clearListeners()
            binderInteractor.loadAccount(currentBinder.objectId, null)
            val onMembersReady = Runnable {
                signatureFile?.let {
                    binderInteractor.finalizeSignatureFile(it, object : Callback<Void> {
                        override fun onError(errorCode: Int, message: String?) {
                            commitState.postValue(ActionCommitState.FAILED)
                            errorEvent.postValue(ActionCommitError(errorCode, message))
                        }

                        override fun onCompleted(response: Void?) {
                            EventBus.getDefault().post(ActionResult(229))
                            // An editable file reports COMMITTED through notifyCreated, which
                            // posts it once the content use count call returns, whatever its
                            // outcome.
                            if (editable) {
                                val entity = SignatureFile()
                                entity.objectId = ownerName
                                entity.id = ownerId
                                if (ownerName != null) {
                                    notifyCreated(entity)
                                }
                            } else {
                                commitState.postValue(ActionCommitState.COMMITTED)
                            }
                        }
                    })
                }
            }
            // Pending members have to be re-added before the file can be published
            val pendingMembers = ArrayList<String>()
            // signatureFile must be non-null here, or the !! throws; only signees whose actor is a
            // pending BoardUser are collected.
            for (signee in signatureFile?.fetchSignees()!!) {
                val actor = signee.actor
                if (actor is BoardUser && actor.isPending) {
                    pendingMembers.add(actor.userId)
                }
            }
            if (pendingMembers.isEmpty()) {
                onMembersReady.run()
            } else {
                // If re-inviting fails, the error is logged and reported as FAILED, and the file
                // is not finalized.
                binderInteractor.inviteMembers(pendingMembers, true, true, true, object : Callback<Void> {
                    override fun onError(errorCode: Int, message: String) {
                        Log.e(
                            TAG,
                            "finalizeSignatureFile - onError() called with: errorCode = {}, message = {}",
                            errorCode,
                            message
                        )
                        commitState.postValue(ActionCommitState.FAILED)
                        errorEvent.postValue(ActionCommitError(errorCode, message))
                    }

                    override fun onCompleted(response: Void?) {
                        onMembersReady.run()
                    }
                })
            }
        }
    }

    private fun getTargetBinder(): BinderEntity? {
        // An existing request that is not owner-signed targets the current binder. Otherwise the
        // target is built from objectId, falling back to pendingItem's objectId, which then must be
        // non-null.
        return if (!newRequest && !ownerSign) {
            binderMember
        } else if (TextUtils.isEmpty(objectId)) {
            BinderEntity(pendingItem!!.objectId)
        } else {
            BinderEntity(objectId)
        }
    }

    /**
     * Entered from commit() for new requests. With nothing pending and no reopen needed, an
     * in-flight action only submits its flow step with no parameters, and any other action is
     * reported committed at once.
     */
    override fun commitToBinder() {
        if (!PendingChanges.getInstance().isNotEmpty && !actionData.needToReopen) {
            if (isInFlight()) {
                submitFlowStep(null)
            } else {
                commitState.postValue(ActionCommitState.COMMITTED)
            }
            return
        }
        // The flag is cleared before writing, so a second commit with no new edits takes the
        // early-return branch above.
        PendingChanges.getInstance().isNotEmpty = false
        // Having both title2 and objectId routes the commit to a workflow step. Otherwise the
        // commit needs pendingItem, and with neither present nothing is posted.
        if (!title2.isNullOrEmpty() && !objectId.isNullOrEmpty()) {
            commitToFlowStep()
            return
        }
        if (pendingItem != null) {
            commitPendingItem()
        }
    }

    /**
     * Builds a WorkflowStep from objectId and title2, whose status decides between committing into
     * the step's existing item and creating a new flow step.
     */
    private fun commitToFlowStep() {
        val step = WorkflowStep()
        step.objectId = objectId
        step.id = title2
        // Status 10 reuses the step's pending item as pendingItem and commits into it. Any other
        // status creates the action as a new flow step.
        if (step.getStatus() == 10) {
            // The due date is converted to server time only on this path.
            actionData.dueDate = toServerTime(actionData.dueDate)
            if (pendingItem == null) {
                pendingItem = SignatureFile()
            }
            // pendingItem is pointed at the step's base object; if the step has no base object,
            // both ids become null.
            pendingItem!!.objectId = step.baseObject?.objectId
            pendingItem!!.id = step.baseObject?.id
            commitPendingItem()
        } else {
            createActionAsFlowStep()
        }
    }

    // Builds the elements to add to the original signature from the elements of the temporary copy
    private fun diff(tempSignature: SignatureFile, orgSignature: SignatureFile): List<PageElementData> {
        val tempPageIds = tempSignature.pages.map { it.id }
        val orgPageIds = orgSignature.pages.map { it.id }
        return tempSignature.fetchSignees().flatMap { signee ->
            signee.elements.map { element ->
                PageElementData().apply {
                    // Elements are matched to pages by position. Example: temp pages [a,b,c] and
                    // org pages [x,y,z]; an element on b gives index 1 and lands on y. A page id
                    // missing from the temp list gives index -1, and the lookup throws.
                    pageId = orgPageIds[tempPageIds.indexOf(element.currentSignaturePage)]
                    type = element.svgTagType
                    svgTag = element.svgTag
                    isFlag = element.isReadonly
                    // A fresh clientUuid per element is what groupBySignee later uses to tell
                    // which signee a server-returned element belongs to.
                    clientUuid = UUID.randomUUID().toString()
                    // Keeps the signee from the temporary copy so the grouping can read its actor
                    // and order number.
                    tempSignee = signee
                }
            }
        }.toList()
    }

    /**
     * Pairs each server-returned element with the element sent for it by clientUuid and collects
     * the new element ids per signee, in first-seen order. Example: response e1(u1), e2(u2),
     * e3(u3), where u1 and u3 came from signee A and u2 from B, gives A:[e1,e3] and B:[e2].
     * Returned elements with no matching clientUuid are dropped.
     */
    private fun groupBySignee(
        pageElements: List<PageElementData>,
        addElements: List<PageElementData>
    ): List<SigneeElements> {
        val elementsBySignee = LinkedHashMap<Signature, MutableList<String>>()
        for (pageElement in pageElements) {
            val addElement = addElements.firstOrNull { it.clientUuid == pageElement.clientUuid }
            if (addElement != null) {
                elementsBySignee.getOrPut(addElement.tempSignee) { ArrayList() }.add(pageElement.elementId)
            }
        }
        // Each group becomes a SigneeElements carrying the actor's userId and uniqueId and the
        // signee's orderNumber.
        return elementsBySignee.map { (key, value) ->
            SigneeElements(key.actor.userId, key.actor.uniqueId, elements = value, orderNumber = key.orderNumber)
        }.toList()
    }

    /**
     * Saves signatureFile's name, description, sign-by-order and custom folder settings onto the
     * given signature, which is pendingItem, keeping the signature's own template flag.
     */
    private fun commitSave(signature: SignatureFile) {
        val interactor = SignatureInteractorImpl()
        // resetStatus is the completed flag that commitPendingItem copied from pendingItem; it
        // goes both to the details update and to the reopen call.
        val resetStatus = actionData.pt
        interactor.updateSignatureFileDetails(
            signature,
            signatureFile!!.name,
            signatureFile!!.description,
            actionData.dueDate,
            signature.isTemplate,
            signatureFile!!.isSignByOrder,
            true,
            resetStatus,
            signatureFile!!.hasCustomFolder(),
            signatureFile!!.customFolderName,
            object : Callback<Void> {
                override fun onError(errorCode: Int, message: String?) {
                    commitState.postValue(ActionCommitState.FAILED)
                    errorEvent.postValue(ActionCommitError(errorCode, message))
                }

                override fun onCompleted(response: Void?) {
                    // Reopening happens only when updateReviewRequired found that review is
                    // required. Either way, ActionResult is 230 for a signature tied to a workflow
                    // step and 229 otherwise, and it is posted before COMMITTED.
                    if (getReviewRequired() == true) {
                        interactor.reopenSignatureFile(signature, resetStatus, object : Callback<Void> {
                            override fun onError(errorCode: Int, message: String?) {
                                commitState.postValue(ActionCommitState.FAILED)
                                errorEvent.postValue(ActionCommitError(errorCode, message))
                            }

                            override fun onCompleted(response: Void?) {
                                if (actionData.needToReopen) {
                                    // Outgoing steps are updated only when actionData asks for a
                                    // reopen, and only after the reopen has succeeded.
                                    updateWorkflowStepOutgoings(signature.workflowStep)
                                }
                                EventBus.getDefault().post(ActionResult(if (signature.workflowStep != null) 230 else 229))
                                commitState.postValue(ActionCommitState.COMMITTED)
                            }
                        })
                    } else {
                        EventBus.getDefault().post(ActionResult(if (signature.workflowStep != null) 230 else 229))
                        commitState.postValue(ActionCommitState.COMMITTED)
                    }
                }
            })
    }

    /**
     * Replaces the contents of orgSignature with those of tempSignature in two server calls, page
     * elements first and signees second. callback receives the result of the second call, or the
     * error of either call.
     */
    private fun finalizeFlowStep(
        tempSignature: SignatureFile,
        orgSignature: SignatureFile,
        callback: Callback<Void>
    ) {
        // All three lists are built before any call, from orgSignature and tempSignature as they
        // stand before the update.
        val deletedSignees = collectSignees(orgSignature)
        val deletedElements = collectElements(orgSignature)
        val addElements = diff(tempSignature, orgSignature)
        val interactor = SignatureInteractorImpl()
        // All existing elements are deleted and the copies are added in one call. Signature ids can
        // only be grouped afterwards, because element ids exist only in this response.
        interactor.updatePageElements(
            orgSignature,
            addElements,
            null,
            deletedElements,
            object : Callback<List<PageElementData>> {
                override fun onCompleted(response: List<PageElementData>?) {
                    if (response != null) {
                        val signeeElements = groupBySignee(response, addElements)
                        // Every existing signee of orgSignature is deleted in the same call that
                        // adds the regrouped signees.
                        interactor.updateSigneeElements(orgSignature, signeeElements, null, deletedSignees, callback)
                    }
                }

                override fun onError(errorCode: Int, message: String?) {
                    callback.onError(errorCode, message)
                }
            })
    }

    /**
     * Makes sure every signee actor of signatureFile can act in the target binder before any
     * commit writes. New users are invited first with all three flags false, then pending members
     * are re-invited with all three true. Each step runs only when its list is non-empty, the
     * callback completes at once when both lists are empty, and any invite error goes straight to
     * the callback and stops the chain.
     */
    private fun syncSigneeMembers(callback: Callback<Void>) {
        val targetBinder = getTargetBinder()
        val actors = signatureFile?.fetchSignees()?.map { it.actor } ?: emptyList()
        val interactor: BinderInteractor = BinderInteractorImpl(targetBinder)
        // A null target binder gives no members, so every actor that is not a workflow role is
        // treated as a new member.
        val members: List<BoardUser> = targetBinder?.members ?: emptyList()
        val (newMembers, pendingMembers) = splitActors(actors, members)
        if (!newMembers.isNullOrEmpty() || !pendingMembers.isNullOrEmpty()) {
            if (newMembers.isNotEmpty()) {
                interactor.inviteMembers(newMembers, false, false, false, object : Callback<Void> {
                    override fun onError(errorCode: Int, message: String?) {
                        callback.onError(errorCode, message)
                    }

                    override fun onCompleted(response: Void?) {
                        if (pendingMembers.isNotEmpty()) {
                            interactor.inviteMembers(pendingMembers, true, true, true, object : Callback<Void> {
                                override fun onError(errorCode: Int, message: String?) {
                                    callback.onError(errorCode, message)
                                }

                                override fun onCompleted(response: Void?) {
                                    callback.onCompleted(null)
                                }
                            })
                        } else {
                            callback.onCompleted(null)
                        }
                    }
                })
            } else if (pendingMembers.isNotEmpty()) {
                interactor.inviteMembers(pendingMembers, true, true, true, object : Callback<Void> {
                    override fun onError(errorCode: Int, message: String?) {
                        callback.onError(errorCode, message)
                    }

                    override fun onCompleted(response: Void?) {
                        callback.onCompleted(null)
                    }
                })
            }
        } else {
            callback.onCompleted(null)
        }
    }

    /**
     * Writes the step identified by objectId and title2. The review flag is sent only for
     * in-flight actions, and null otherwise. Success posts ActionResult(230) and then COMMITTED.
     */
    private fun submitFlowStep(params: SignActionParams?) {
        SignatureInteractorImpl().updateFlowStep(
            objectId,
            title2,
            if (isInFlight()) reviewFlag else null,
            params,
            actionData.hasCustomFolder,
            actionData.customFolderName,
            object : Callback<Void> {
                override fun onError(errorCode: Int, message: String?) {
                    commitState.postValue(ActionCommitState.FAILED)
                    errorEvent.postValue(ActionCommitError(errorCode, message))
                }

                override fun onCompleted(response: Void?) {
                    EventBus.getDefault().post(ActionResult(230))
                    commitState.postValue(ActionCommitState.COMMITTED)
                }
            })
    }

    // Returns a unique name when another file in the binder already has the same name
    private fun resolveUniqueName(binderId: String, name: String?, callback: Callback<String>) {
        val binderObject = BinderEntity(binderId)
        val interactor = BinderFileFolderInteractor()
        interactor.initializeWithDefaults(binderObject, null, null)
        interactor.subscribeSignatureFiles(object : Callback<List<SignatureFile>> {
            override fun onError(errorCode: Int, message: String) {
                // A failed lookup is not an error for the caller: it gets the name unchanged. The
                // subscription is cleaned up in both branches.
                callback.onCompleted(name)
                interactor.cleanup()
            }

            override fun onCompleted(existingFiles: List<SignatureFile>) {
                val names = existingFiles.map { file -> file.name }
                // Counting stops at two matches, and a rename happens only when the name appears
                // more than once. Example: names [A, A, B] with name A give count 2 and a name
                // from makeUniqueFileName, while [A, B] keeps A.
                var count = 0
                for (fileName in names) {
                    if (fileName == name) {
                        count++
                    }
                    if (count > 1) {
                        break
                    }
                }
                if (count > 1) {
                    callback.onCompleted(BinderFileUtil.makeUniqueFileName(name, names))
                } else {
                    callback.onCompleted(name)
                }
                interactor.cleanup()
            }
        })
    }

    /**
     * Lists each element of orgSignature by page id and element id, which is all the delete in
     * updatePageElements receives.
     */
    private fun collectElements(orgSignature: SignatureFile): List<PageElementData> {
        return orgSignature.fetchSignees().flatMap { signee ->
            signee.elements.map { element ->
                PageElementData().apply {
                    pageId = element.currentSignaturePage
                    elementId = element.id
                }
            }
        }.toList()
    }

    // Splits actors into users to add to the binder and pending members to re-add
    private fun splitActors(
        actors: List<User2>,
        members: List<BoardUser>
    ): Pair<List<String>, List<String>> {
        val newMembers = ArrayList<String>()
        val pendingMembers = ArrayList<String>()
        for (actor in actors) {
            // A pending member goes to pendingMembers even though it is also a member. Users
            // already in the binder, workflow roles matched by userId and target-binder teams
            // matched by uniqueId are left out. An actor listed twice is added twice.
            val isMember = members.any { it.userId == actor.userId }
            val isPendingMember = members.any { it.userId == actor.userId && it.isPending }
            val isRole = workflow?.roles?.any { it.userId == actor.userId } == true
            // getTargetBinder is evaluated again for each actor.
            val isTeam = getTargetBinder()?.teams?.any { it.uniqueId == actor.uniqueId } == true
            if (isPendingMember) {
                pendingMembers.add(actor.userId)
            } else if (!isMember && !isRole && !isTeam) {
                newMembers.add(actor.userId)
            }
        }
        return Pair(newMembers, pendingMembers)
    }

    /**
     * Only signee ids are collected, which is what updateSigneeElements receives as the signees to
     * delete.
     */
    private fun collectSignees(orgSignature: SignatureFile): List<SigneeElements> {
        return orgSignature.fetchSignees().map { signee ->
            SigneeElements(signeeId = signee.id)
        }.toList()
    }

    /**
     * Raises the entity's content use count and posts COMMITTED whether that call succeeds or
     * fails, so a failure here never fails the commit.
     */
    private fun notifyCreated(entity: SignatureFile) {
        BinderUtil.increaseContentUseCount(entity, object : Callback<Void> {
            override fun onError(errorCode: Int, message: String) {
                commitState.postValue(ActionCommitState.COMMITTED)
            }

            override fun onCompleted(response: Void?) {
                commitState.postValue(ActionCommitState.COMMITTED)
            }
        })
    }

    fun setObjectId(objectId: String?) {
        this.objectId = objectId
    }

    fun setTitle2Value(title2: String?) {
        this.title2 = title2
    }

    fun getReviewRequired(): Boolean? {
        return reviewRequired
    }

    fun getSignatureFile(): SignatureFile? {
        return signatureFile
    }

    override fun isReadyToSubmit(): Boolean {
        // objectId must form a valid BinderEntity. New requests additionally need the step status
        // to be 0.
        return BinderEntity(objectId).isWorkflow && (!newRequest || destStep?.getStatus() == 0)
    }

    fun getOwnerName(): String? {
        return ownerName
    }

    fun getOwnerId(): String? {
        return ownerId
    }

    fun setOwnerName(id: String?) {
        ownerName = id
    }

    fun setOwnerId(id: String?) {
        ownerId = id
    }

    fun getObjectId(): String? {
        return objectId
    }

    fun getTitle2(): String? {
        return this.title2
    }

    fun getCommitState2(): MutableLiveData<CommitState> {
        return commitState2
    }

    override fun commit() {
        commitState.postValue(ActionCommitState.COMMITTING)
        // Signature membership is synced before every commit path, so signees are already in the
        // binder when the file or flow step is written.
        syncSigneeMembers(object : Callback<Void> {
            override fun onError(errorCode: Int, message: String?) {
                commitState.postValue(ActionCommitState.FAILED)
                errorEvent.postValue(ActionCommitError(errorCode, message))
            }

            override fun onCompleted(response: Void?) {
                // ownerSign takes precedence over newRequest: an owner-signed action always goes
                // to createActionAsFlowStep.
                if (isOwnerSign()) {
                    createActionAsFlowStep()
                    return
                }
                if (isNewRequest()) {
                    commitToBinder()
                } else {
                    // An existing request that is not owner-signed is published as a new step.
                    commitNewStep()
                }
            }
        })
    }

    /**
     * Makes the title unique within the signature file's binder, renames the file only when the
     * resolved name differs from actionData.title, and then finalizes it.
     */
    override fun commitNewStep() {
        signatureFile?.let {
            resolveUniqueName(it.objectId, actionData.title, object : Callback<String> {
                override fun onError(errorCode: Int, message: String?) {
                    commitState.postValue(ActionCommitState.FAILED)
                    errorEvent.postValue(ActionCommitError(errorCode, message))
                }

                override fun onCompleted(response: String?) {
                    // The rename is skipped when resolveUniqueName returns the title unchanged,
                    // including when its lookup failed.
                    if (actionData.title == response) {
                        finalizeSignatureFile()
                    } else {
                        SignatureInteractorImpl().updateSignatureFileTitle(it, response, null, object : Callback<Void> {
                            override fun onError(errorCode: Int, message: String?) {
                                commitState.postValue(ActionCommitState.FAILED)
                                errorEvent.postValue(ActionCommitError(errorCode, message))
                            }

                            override fun onCompleted(response: Void?) {
                                finalizeSignatureFile()
                            }
                        })
                    }
                }
            })
        }
    }

    fun isOwnerSign(): Boolean {
        return ownerSign
    }

    fun isNewRequest(): Boolean {
        return newRequest
    }

    fun isTemporary(): Boolean {
        return temporary
    }

    fun isEditable(): Boolean {
        return editable
    }

    /**
     * Saves title, note, due date and custom folder from actionData onto signatureFile, reporting
     * through commitState2 only. It passes false in the two positions where commitSave passes true
     * and resetStatus.
     */
    fun commitChanges() {
        val file = signatureFile
        if (file != null) {
            // For a new request, any difference from the file sets PendingChanges, so a later
            // commitToBinder does not take its nothing-to-do branch. Example: a changed due date
            // alone sets the flag, while a changed folder name counts only when a custom folder is
            // on.
            if (newRequest && (!TextUtils.equals(actionData.title, file.name) ||
                        !TextUtils.equals(actionData.note, file.description) ||
                        actionData.dueDate != file.dueDate ||
                        actionData.hasCustomFolder != file.hasCustomFolder() ||
                        (actionData.hasCustomFolder && actionData.customFolderName != file.customFolderName))
            ) {
                PendingChanges.getInstance().isNotEmpty = true
            }
            commitState2.postValue(CommitState.COMMITTING)
            val interactor = SignatureInteractorImpl()
            // An existing request that is not owner-signed always saves isTemplate as false;
            // otherwise the file's own flag is kept.
            val isTemplate = if (!newRequest && !ownerSign) false else signatureFile!!.isTemplate
            // The custom folder flag and name are sent only when they differ from the file, and
            // null otherwise.
            interactor.updateSignatureFileDetails(
                file,
                actionData.title,
                actionData.note,
                actionData.dueDate,
                isTemplate,
                signatureFile!!.isSignByOrder,
                false,
                false,
                if (actionData.hasCustomFolder != file.hasCustomFolder()) actionData.hasCustomFolder else null,
                if (actionData.hasCustomFolder && actionData.customFolderName != file.customFolderName) actionData.customFolderName else null,
                object : Callback<Void> {
                    override fun onError(errorCode: Int, message: String?) {
                        getCommitState2().postValue(CommitState.FAILED)
                    }

                    override fun onCompleted(response: Void?) {
                        getCommitState2().postValue(CommitState.COMMITTED)
                    }
                })
        }
    }

    /**
     * Gets a view token for the signature file before either branch runs. Owner-signed actions
     * create a workflow and add the file as a flow step on the IO dispatcher, passing an empty
     * token when none was returned. Other actions submit the existing flow step with the token in
     * SignActionParams.
     */
    override fun createActionAsFlowStep() {
        BinderUtil.generateViewToken(signatureFile?.objectId, object : Callback<String> {
            override fun onError(errorCode: Int, message: String?) {
                commitState.postValue(ActionCommitState.FAILED)
                errorEvent.postValue(ActionCommitError(errorCode, message))
            }

            override fun onCompleted(response: String?) {
                val params = SignActionParams(getSignatureFile()?.objectId, response, entity = getSignatureFile())
                if (isOwnerSign()) {
                    getSignatureFile()?.apply {
                        MainScope().launch {
                            // addFlowStep starts only after createWorkflow returns, since both run
                            // in order in the same coroutine.
                            launch(Dispatchers.IO) {
                                createWorkflow()
                                addFlowStep(this@apply, response ?: "", this@apply.objectId)
                            }
                        }
                    }
                } else {
                    submitFlowStep(params)
                }
            }
        })
    }

    override fun finishAction() {
        workflowEvents.postValue(LoadState.SUCCESS)
    }

    /**
     * Releases the subscriber created by bindSignatureFile, if there is one.
     */
    override fun onCleared() {
        super.onCleared()
        fileLoader?.cleanup()
    }

    /**
     * Runs only when signatureFile is set, and then also requires pendingItem, which is
     * dereferenced with !! throughout the chain.
     */
    override fun commitPendingItem() {
        if (signatureFile != null) {
            // The completed state is stored first so that commitSave can later pass it as
            // resetStatus.
            actionData.pt = pendingItem!!.isCompleted
            // reviewRequired is computed from pendingItem's signees as they stand before
            // loadSignatures runs. The chain then continues: load signatures, replace elements,
            // save details.
            updateReviewRequired()
            val onElementsUpdated = object : Callback<Void> {
                override fun onError(errorCode: Int, message: String?) {
                    commitState.postValue(ActionCommitState.FAILED)
                    errorEvent.postValue(ActionCommitError(errorCode, message))
                }

                override fun onCompleted(response: Void?) {
                    commitSave(pendingItem!!)
                }
            }
            val loader = SignatureInteractorImpl()
            // uploadSignature is issued first and loadSignatures second; the loader is cancelled
            // once the signatures arrive, before the element replacement starts.
            loader.uploadSignature(pendingItem, null)
            loader.loadSignatures(object : Callback<List<BinderEntity>> {
                override fun onError(errorCode: Int, message: String?) {
                    commitState.postValue(ActionCommitState.FAILED)
                    errorEvent.postValue(ActionCommitError(errorCode, message))
                }

                override fun onCompleted(response: List<BinderEntity>?) {
                    loader.cancel()
                    // signatureFile is the source, and pendingItem is the signature that receives
                    // its elements and signees.
                    finalizeFlowStep(getSignatureFile()!!, pendingItem!!, onElementsUpdated)
                }
            })
        }
    }

    fun setSignatureFile(entity: SignatureFile?) {
        this.signatureFile = entity
    }

    fun setOwnerSign(ownerSign: Boolean) {
        this.ownerSign = ownerSign
    }

    /**
     * One subscriber is kept for the view model's lifetime, and each call subscribes it to the
     * given file.
     */
    fun bindSignatureFile(signatureFile: SignatureFile) {
        if (fileLoader == null) {
            fileLoader = ActionObjectSubscriber()
        }
        fileLoader?.subscribeBaseObject(signatureFile)
    }

    fun setNewRequest(newRequest: Boolean) {
        this.newRequest = newRequest
    }

    fun setTemporary(temporary: Boolean) {
        this.temporary = temporary
    }

    fun setEditable(editable: Boolean) {
        this.editable = editable
    }

    fun setSourceId(folderId: String?) {
        sourceId = folderId
    }

    /**
     * Sends the same owner notification as the editable branch of finalizeSignatureFile, so it
     * also posts COMMITTED once the use count call returns.
     */
    override fun onCommitPrepare() {
        if (ownerName != null) {
            val entity = SignatureFile()
            entity.objectId = ownerName
            entity.id = ownerId
            notifyCreated(entity)
        }
    }

    fun setReferenceId(referenceId: String?) {
        this.referenceId = referenceId
    }

    /**
     * Example: ownerSign is always in flight. A new request with title2 set is in flight, while a
     * new request without title2, or an existing request that is not owner-signed, is not.
     */
    override fun isInFlight(): Boolean {
        return ownerSign || (newRequest && !TextUtils.isEmpty(title2))
    }

    /**
     * Caches the destination step together with the step progress from the shared
     * SelectActionTypeViewModel instance, using 0.0f when there is no instance or no progress.
     */
    fun onBinderLoaded() {
        if (destStep != null) {
            orderNumber = SelectActionTypeViewModel.instance?.getStepProgress() ?: 0.0f
            cachedStep = destStep
            Log.d(
                TAG,
                "onBinderLoadSuccess: cachedStepOrder=$orderNumber, cachedFlow=$cachedStep"
            )
        }
    }

    override fun reload() {}

    companion object {
        private const val TAG = "ESignViewModel"
    }
}
