package com.belrazo.mepsdk.action

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import apimodel.ApiResponse
import app.binder.BinderPresenterImpl
import app.binder.support.InteractorFactory
import app.chat.settings.ChatActionHandler
import app.chat.settings.ToggleListener
import app.common.DueDateOptions
import files.FileInfo
import app.contact.vcard.AsyncMessageTask
import app.feed.model.ActionResult
import app.feed2.ActionObjectSubscriber
import app.files.FileItem
import app.livechat.MEPClientDelegate
import chat.ChatInfo
import app.resources.ClientInternal
import app.upload.FileUploadingMgr
import app.util.LocalBoardUtils
import com.belrazo.binder.model.StepWrapper
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.Page
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.entity.Document2
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.Folder
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.Task
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.entity.Workflow
import com.belrazo.binder.model.entity.WorkflowRole
import com.belrazo.binder.model.entity.WorkflowStep
import com.belrazo.binder.model.entity.asStep
import com.belrazo.binder.model.interactor.BinderContentInteractor2
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor
import com.belrazo.binder.model.interactor.BinderInteractor
import com.belrazo.binder.model.interactor.BinderInteractor2
import com.belrazo.binder.model.interactor.BinderWorkflowInteractor
import com.belrazo.binder.model.interactor.Callback
import com.belrazo.binder.model.interactor.FileImportInteractor
import com.belrazo.binder.model.interactor.FileImportInteractorImpl
import com.belrazo.binder.model.interactor.NewWorkflowStepData
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.vo.BinderFolderVO
import com.belrazo.mepsdk.helpers.TimeUtil
import com.belrazo.mepsdk.util2.BinderFileUtil
import com.belrazo.mepsdk.util2.BinderUtil
import com.belrazo.mepsdk.util2.FileUtils
import com.belrazo.mepsdk.util2.UserCapUtil
import com.belrazo.util.Log
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.parceler.Parcels
import java.io.File
import java.util.Collections
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref

/**
 * T is the entity type of primaryItem, secondaryItem and pendingItem; subclasses supply the four
 * abstract hooks that commit(), BinderLoadCallback and MockBinderCallback call.
 */
abstract class ActionViewModel<T : EntityBase> : ViewModel(), ChatActionHandler, BinderContentInteractor2.BinderFilesListener {

    init {
        // Paired with EventBus.getDefault().unregister(this) in onCleared.
        EventBus.getDefault().register(this)
    }

    var callbackHolder: ActionObjectSubscriber? = null

    private var loading: Boolean = false
    var title: String? = null
    var description: String? = null

    /**
     * Order number that addFlowStep uses in place of the selected step's own when that step is
     * deleted.
     */
    protected var orderNumber: Float = 0f
    protected var workflow: Workflow? = null

    /**
     * Together with cachedStepIndex, decides where addFlowStep inserts the new step when the
     * selected step is deleted; the cases are traced there.
     */
    protected var cachedStep: WorkflowStep? = null

    var currentWorkflow: Workflow? = null

    protected var primaryInteractor: BinderInteractor? = null
    protected var binderInteractor: BinderInteractor? = null
    var binderName: String? = null
    var conversationId: String? = null
    var binderToken: String? = null

    var binderMember: BinderEntity? = null

    var primaryItem: T? = null
    var secondaryItem: T? = null

    /**
     * When set, commit() routes to commitPendingItem and hasPrimaryItem() reports true; a mock
     * pendingItem also makes isInFlight() true.
     */
    var pendingItem: T? = null

    /**
     * The step the action belongs to; isStepEditable, isStepDone and isAssigneeChanged read its
     * status, completion and parallel flag.
     */
    var destStep: WorkflowStep? = null
    var selectedStep: WorkflowStep? = null
    /**
     * Compared with destStep's parallel-with-previous flag in isAssigneeChanged and sent unchanged
     * with a new flow step; while null, isAssigneeChanged reports false.
     */
    var reviewFlag: Boolean? = null

    /**
     * Created together with fileInteractor once the temp binder loads; while null, image, file,
     * video and URL uploads send nothing.
     */
    private var fileService: FileImportInteractor? = null
    private var fileInteractor: BinderContentInteractor2? = null
    /**
     * Uploads still running from uploadMultiFiles; each finish, failure or early exit takes one
     * off, and a count of zero or below dismisses the large-file alert.
     */
    private var pendingUploads: Int = 0

    /**
     * Index of the deleted step among the merged, sorted steps; addFlowStep anchors the new step
     * just before this position.
     */
    protected var cachedStepIndex: Int? = 0

    val flowType: DueDateOptions = DueDateOptions()

    /** [flowType] under the name several screens read. */
    val actionData: DueDateOptions
        get() = flowType
    val participants: MutableList<StepWrapper> = mutableListOf()

    /** The step wrappers (assignees) under the name the action screens read. */
    val members3: MutableList<StepWrapper>
        get() = participants
    /**
     * Carries only the object id of the temporary binder that files go into; the id is empty until
     * BinderLoadCallback sets it, which commit() and onCleared both check.
     */
    val tempBinder: BinderEntity = BinderEntity()
    /**
     * Any value other than ADD_NEW_STEP_BEFORE_MILESTONE or ADD_NEW_STEP_AS_FIRST, such as this
     * default of 100, makes addFlowStep use its default placement.
     */
    var newStepPosition: Int = 100

    val dialogEvents: MutableLiveData<FileAttachmentAlert> = MutableLiveData<FileAttachmentAlert>()
    /**
     * Kept private and handed out through getErrorEvents.
     */
    private val uploadErrors: MutableLiveData<UploadError> = MutableLiveData<UploadError>()
    val commitState: MutableLiveData<ActionCommitState> = MutableLiveData<ActionCommitState>()
    val errorEvent: MutableLiveData<ActionCommitError> = MutableLiveData<ActionCommitError>()
    val fileUpdates: MutableLiveData<FileInfo> = MutableLiveData<FileInfo>()
    val fileAdded: MutableLiveData<FileInfo> = MutableLiveData<FileInfo>()
    val fileRemoved: MutableLiveData<FileInfo> = MutableLiveData<FileInfo>()
    val limitEvents: MutableLiveData<FileLimitReachedError> = MutableLiveData<FileLimitReachedError>()
    val workflowEvents: MutableLiveData<LoadState> = MutableLiveData<LoadState>()
    val timestamps: MutableLiveData<Long> = MutableLiveData<Long>()

    /**
     * Every file the user has added, in display order; a file's uuid keys uploadedFiles once its
     * upload finishes and failedUploads once it fails, and a file in neither is still pending.
     */
    val fileInfos: MutableList<FileInfo> = mutableListOf()
    val uploadedFiles: MutableMap<String /*uuid*/, Document2> = LinkedHashMap()
    val failedUploads: MutableMap<String /*uuid*/, UploadError> = LinkedHashMap()

    private var attachable = true
    protected var deleteTempBinderOnClear = true

    // failed files first, then by sort key
    private val fileComparator: Comparator<in FileInfo> = Comparator { a1, b1 ->
        val a2 = failedUploads[a1.uuid] != null
        val b2 = failedUploads[b1.uuid] != null

        // a2 and b2 tell whether each file has failed; only when exactly one has does failure
        // decide the order, so a failed file with sort key 5 comes before a pending one with key
        // 1, and otherwise sortKey alone decides.
        return@Comparator when (a2 and b2) {
            true -> a1.sortKey.compareTo(b1.sortKey)
            else -> when {
                a2 -> -1
                b2 -> 1
                else -> a1.sortKey.compareTo(b1.sortKey)
            }
        }
    }

    abstract fun commitToBinder()

    abstract fun commitNewStep()

    abstract fun finishAction()

    abstract fun commitPendingItem()

    /**
     * Subclasses may widen this; isAssigneeChanged and isStepEditable both read it.
     */
    open fun hasPrimaryItem(): Boolean = pendingItem != null

    /**
     * Adds images one by one until the 50-file limit is hit, then reports everything not yet
     * added, the image that hit the limit included, in one FileLimitReachedError. Example: 6
     * images with 47 files listed, each listed at once by addImageFile: 3 are added, and at i=3
     * the count is 50, so 6-3=3 are reported.
     */
    private fun addImageFiles(list: List<AsyncMessageTask.ImageInfo>?) {
        Log.d(TAG, "createImageFiles()")
        if (list == null) {
            Log.w(TAG, "createImageFiles: empty image list!")
            return
        }

        val count = list.size
        for ((i, item) in list.withIndex()) {
            if (hasReachedFileLimit()) {
                val remaining = count - i
                limitEvents.value = FileLimitReachedError(remaining)
                break
            }

            addImageFile(item)
        }
    }

    /**
     * The file is listed and announced before any check so that a rejected type or size still
     * shows as a failed row; an accepted file gets a name unique in the temp binder and then
     * starts uploading, its request id kept so onCleared can drop it.
     */
    private fun addImageFile(info: AsyncMessageTask.ImageInfo) {
        Log.d(TAG, "createImageFile(), path=${info.path}")

        val fileInfo = FileInfo.fromPath(info.path)
        fileInfos.add(fileInfo)
        fileAdded.value = fileInfo

        if (!UserCapUtil.isFileTypeAllowed(info.fileType)) {
            val e = FileUploadError(2050, "")
            recordFileFailure(fileInfo, e)
            return
        }

        if (UserCapUtil.exceedsClientMaxBodySize(fileInfo)) {
            Log.w(TAG, "createImageFile: exceed file size limit!")
            val e = ActionMessageError(160, "")
            recordFileFailure(fileInfo, e)
            return
        }

        val name = BinderPresenterImpl.getDisplayName(info.path, null)
        findAvailableFileName(name, object : Callback<String> {
            override fun onSuccess(result: String?) {
                if (TextUtils.isEmpty(result)) {
                    return
                }

                fileService?.let {
                    // A GIF keeps its MIME type in the request; other images send null.
                    if (!TextUtils.isEmpty(info.mimeType) && AndroidUtils.isGifMime(info.mimeType)) {
                        info.isGif = true
                    }
                    val response = it.createImageFile2(
                        null,
                        null,
                        info.path,
                        result,
                        info.width,
                        info.height,
                        info.checksum,
                        if (info.isGif) info.mimeType else null,
                        false,
                        null,
                        UploadResourceFileCallback(this@ActionViewModel, fileInfo, null)
                    )
                    response?.run {
                        fileInfo.requestId = requestId
                    }
                }
            }

            override fun onError3(errorCode: Int, message: String) {
                Log.e(TAG, "findNextFileName: errorCode=$errorCode, message=$message")
            }
        })
    }

    /**
     * Publishes the error, marks the uuid as failed and re-sorts fileInfos so failed rows move to
     * the top before the row update is posted.
     */
    private fun recordFileFailure(
        fileInfo: FileInfo,
        e: UploadError
    ) {
        uploadErrors.value = e
        failedUploads[fileInfo.uuid] = e
        Collections.sort(fileInfos, fileComparator)
        fileUpdates.value = fileInfo
    }

    /**
     * Runs in viewModelScope in a fixed order: individual assignees first, leaving out those who
     * are members only through a team; only if that succeeds are the teams invited, then those
     * team-derived members one by one, and only then does a run.
     */
    internal fun sendInviteRequest(a: (() -> Unit)? = null) {
        Log.d(TAG, "sendInviteRequest: ")
        val assigneesFromTeam = getTeamAssigneeIds()
        Log.d(TAG, "sendInviteRequest: assigneesFromTeam=$assigneesFromTeam")
        viewModelScope.launch {
            val success = inviteAssignees(assigneesFromTeam)
            if (success) {
                inviteTeams()
                inviteTeamMembersAsIndividual(assigneesFromTeam)
                a?.invoke()
            }
        }
    }

    /**
     * Resumes true when nobody needs inviting; otherwise the result comes from
     * InviteAssigneesCallback.
     */
    private suspend fun inviteAssignees(excludedUsers: List<String>?): Boolean =
        suspendCoroutine { cont ->
            Log.d(TAG, "inviteAssignees: excludedUsers=$excludedUsers")
            if (binderMember == null) {
                cont.resume(false)
            }
            binderMember?.let { binder ->
                // current member userIds in the binder members
                val memberIds = binder.getFilteredMembers(true).map { it.userId }

                // Keeps non-team assignees who are not yet binder members and are not in
                // excludedUsers; the check needs a non-null excludedUsers, since a null list gives
                // null, not false. Example: members [u1], excluded [u3], assignees u1, u2 and u3
                // give [u2].
                val inviteeUserIds = participants
                    .filter { it.assignee != null }
                    .filter { (it.assignee as? BoardUser)?.isTeam != true }
                    .filter { st1 ->
                        val userId1 = st1.assignee!!.userId
                        !memberIds.contains(userId1) && excludedUsers?.contains(userId1) == false
                    }
                    .map { it.assignee!!.userId }
                Log.d(TAG, "inviteAssignees: inviteeUserIds=$inviteeUserIds")

                if (inviteeUserIds.isNotEmpty()) {
                    val interactor = BinderInteractor2(binder)
                    interactor.inviteMembers(
                        inviteeUserIds, true, true, true,
                        InviteAssigneesCallback(cont)
                    )
                } else {
                    Log.d(TAG, "inviteAssignees: already binder member")
                    cont.resume(true)
                }
            }
        }

    /**
     * Invites team assignees whose team id is not among the binder's teams, resuming true at once
     * when every team is already there.
     */
    private suspend fun inviteTeams(): Boolean = suspendCoroutine { cont ->
        Log.d(TAG, "inviteTeams")
        binderMember?.let { binder ->
            val inviteeTeamIds = binder.teams.map { it.teamId }
            val inviteeAssignees = participants
                .filter { it.assignee != null }
                .filter { it.assignee is BoardUser && (it.assignee as BoardUser).isTeam }
                .filter { !inviteeTeamIds.contains(it.assignee!!.teamId) }
                .map { it.assignee!!.teamId }
            Log.d(TAG, "inviteTeams: inviteeTeamIds=$inviteeAssignees")

            if (inviteeAssignees.isNotEmpty()) {
                val interactor = BinderInteractor2(binder)
                interactor.inviteTeams2(
                    inviteeAssignees, true, true, true,
                    InviteTeamsCallback(cont)
                )
            } else {
                Log.d(TAG, "inviteTeams: already binder member")
                cont.resume(true)
            }
        }
    }

    /**
     * Returns the assignees who are binder members only through a team, or null when the binder or
     * its member list is absent; sendInviteRequest leaves these out of the first invite and
     * invites them individually at the end.
     */
    private fun getTeamAssigneeIds(): List<String>? {
        val assigneeIds = participants
            .filter { it.assignee != null }
            .map { it.assignee!!.userId }

        var targetAssigneeIds: List<String>? = null
        binderMember?.members?.let { b1 ->
            targetAssigneeIds = b1
                .filter { assigneeIds.contains(it.userId) }
                .filter { it.isFromTeam }
                .map { it.userId }
        }
        return targetAssigneeIds
    }

    /**
     * Invites the given team-derived user ids as individual members; the result comes from
     * InviteTeamMembersCallback.
     */
    private suspend fun inviteTeamMembersAsIndividual(list: List<String>?): Boolean =
        suspendCoroutine { cont ->
            Log.d(TAG, "inviteTeamMembersAsIndividual: ")
            binderMember?.let { n ->
                val interactor = BinderInteractor2(n)
                interactor.inviteMembers(
                    list, true, true,
                    true, InviteTeamMembersCallback(cont)
                )
            }
        }

    /**
     * Copies files between binders through a fresh BinderFileFolderInteractor bound to the source
     * binder; with a chat content handler present it first subscribes to the folder of the first
     * file. On both success and error the caller's callback runs first, then the interactor state
     * is cleared, then done runs.
     */
    private fun doCopyFiles(
        fromBinder: BinderEntity, hasListener: Boolean, files: List<Document2>,
        toBinderId: String, dest: Folder?, names: List<String>?, markUsed: Boolean,
        notifyListener: Boolean, q4: Callback<List<Document2>>?, done: (() -> Unit)? = null
    ) {
        Log.d(TAG, "doCopyFiles: ")
        val contentInteractor = BinderFileFolderInteractor()
        contentInteractor.initializeWithDefaults(fromBinder, null, null)
        if (hasListener) {
            val f1 = files.firstOrNull()
            f1?.let {
                contentInteractor.subscribeFiles(it.parent, null)
            }
        }
        contentInteractor.setCopier(MEPClientDelegate.getChatContentHandler())
        contentInteractor.copyFiles(
            files,
            toBinderId,
            dest,
            names,
            markUsed,
            notifyListener,
            null,
            object : Callback<List<Document2>> {
                override fun onSuccess(result: List<Document2>?) {
                    Log.d(TAG, "copyFiles: success")
                    q4?.onSuccess(result)
                    contentInteractor.clearState()
                    done?.invoke()
                }

                override fun onError3(errorCode: Int, message: String) {
                    Log.e(TAG, "copyFiles: errorCode=$errorCode, message=$message")
                    q4?.onError3(errorCode, message)
                    contentInteractor.clearState()
                    done?.invoke()
                }
            })
    }

    /**
     * Publishes FAILED before the error so observers of errorEvent see the state already set.
     */
    private fun setFailed(code: Int, message: String?) {
        commitState.value = ActionCommitState.FAILED
        errorEvent.value = ActionCommitError(code, message)
    }

    /**
     * onCommitPrepare runs before COMMITTED is published, then an ActionResult with code 228 goes
     * out on the EventBus.
     */
    private fun markCommitted() {
        onCommitPrepare()
        commitState.value = ActionCommitState.COMMITTED
        EventBus.getDefault().post(ActionResult(228))
    }

    open fun onCommitPrepare() {
    }

    open fun onFileAttached(file: Document2) {
    }

    /**
     * False only for flow types 75, 77 and 78; canEditSteps applies the same rule.
     */
    open fun isEditableFlowType(): Boolean {
        val flowTypeData = flowType.type
        return !(flowTypeData == 75 ||
                flowTypeData == 77 ||
                flowTypeData == 78)
    }

    /**
     * Counts one upload as done, stores the server document under the file's uuid, then notifies
     * the row, the caller and onFileAttached in that order.
     */
    private fun handleFileUploadSuccess(
        fileInfo: FileInfo,
        file: Document2,
        q4: Callback<Document2>?
    ) {
        Log.d(TAG, "handleFileUploadSuccess: ")
        pendingUploads--
        if (pendingUploads <= 0) {
            dialogEvents.value = FileAttachmentAlert.DISMISS_LARGE_FILE_ALERT
        }
        uploadedFiles[fileInfo.uuid] = file
        fileUpdates.value = fileInfo
        q4?.onSuccess(file)
        onFileAttached(file)
    }

    /**
     * A file that is not ready is never listed: it reports 404 to the callback and still releases
     * its pending slot so the uploadMultiFiles count stays even. Files failing the type or size
     * check are listed and marked failed. An upload uses the URI when set, else the path.
     */
    private fun uploadFile(fileInfo: FileInfo, callback: Callback<Document2>?) {
        Log.d(TAG, "uploadFile(), file={}", fileInfo)
        if (!FileUtils.isReady(fileInfo)) {
            Log.w(TAG, "uploadFile: invalid path")
            callback?.onError3(404, "invalid file")
            releasePendingUploads(1)
            return
        }

        fileInfos.add(fileInfo)
        fileAdded.value = fileInfo

        if (!UserCapUtil.isFileTypeAllowed(fileInfo.fileType)) {
            val e = FileUploadError(2050, "")
            recordFileFailure(fileInfo, e)
            releasePendingUploads(1)
            return
        }

        if (UserCapUtil.exceedsClientMaxBodySize(fileInfo)) {
            Log.w(TAG, "uploadFile: exceed file size limit!")
            val e = FileUploadError(160, "")
            recordFileFailure(fileInfo, e)
            releasePendingUploads(1)
            return
        }

        findAvailableFileName(fileInfo.name, object : Callback<String> {
            override fun onSuccess(result: String?) {
                if (TextUtils.isEmpty(result)) {
                    return
                }

                fileService?.let {
                    if (fileInfo.uri != null) {
                        val response = it.uploadResourceFileFromUri(
                            null,
                            null,
                            fileInfo.uri,
                            result,
                            false,
                            null,
                            UploadMXFileCallback(this@ActionViewModel, fileInfo, callback)
                        )
                        response?.run {
                            fileInfo.requestId = requestId
                        }
                    } else if (!TextUtils.isEmpty(fileInfo.path)) {
                        val response = it.uploadResourceFile2(
                            null,
                            null,
                            fileInfo.path,
                            result,
                            false,
                            null,
                            UploadResourceFileCallback(this@ActionViewModel, fileInfo, callback)
                        )
                        response?.run {
                            fileInfo.requestId = requestId
                        }
                    } else {
                        Log.w(TAG, "uploadFile: invalid uri or path")
                    }
                }
            }

            override fun onError3(errorCode: Int, message: String) {
                Log.e(TAG, "findNextFileName() onError, errorCode={}, message={}", errorCode, message)
            }
        })
    }

    /**
     * Mirror of handleFileUploadSuccess: one slot is released, then the file is marked failed and
     * the caller gets the error's code and message.
     */
    private fun handleUploadFailure(
        fileInfo: FileInfo,
        e: UploadError,
        q4: Callback<Document2>?
    ) {
        pendingUploads--
        if (pendingUploads <= 0) {
            dialogEvents.value = FileAttachmentAlert.DISMISS_LARGE_FILE_ALERT
        }
        recordFileFailure(fileInfo, e)
        q4?.onError3(e.code, e.message)
    }

    private fun releasePendingUploads(n: Int) {
        pendingUploads -= n
        if (pendingUploads <= 0) {
            dialogEvents.value = FileAttachmentAlert.DISMISS_LARGE_FILE_ALERT
        }
    }

    fun onFilesLoaded() {
    }

    /**
     * Adds the server files the temp binder reports as attachments, skipping non-server files,
     * until the limit is hit; remaining is the list size minus the files added so far, so 5 files
     * with 2 added reports 3.
     */
    override fun onFilesAdded(list: List<Document2>?) {
        list ?: return

        val count = list.size
        var added = 0
        for (item in list) {

            if (!item.isServerFile) {
                continue
            }

            if (hasReachedFileLimit()) {
                val remaining = count - added
                limitEvents.value = FileLimitReachedError(remaining)
                return
            }

            if (uploadedFiles[item.id] == null) {
                addAttachmentFrom(item)
                added++
            }
        }
    }

    override fun onPagesAdded(list: List<Page>?) {
    }

    override fun onFoldersUpdated(list: List<Folder>?) {
    }

    override fun onFilesDeleted(list: List<Document2>?) {
    }

    override fun onPagesUpdated(list: List<Page>?) {
    }

    override fun onPagesDeleted(list: List<Page>?) {
    }

    fun onFolderChanged(j: Folder?) {
    }

    override fun onFoldersDeleted(list: List<Folder>?) {
    }

    override fun onFoldersAdded(list: List<Folder>?) {
    }

    /**
     * Matches each changed document to an uploaded one by id and posts the file info whose uuid
     * keys that upload; the scan stops after the first match.
     */
    override fun onFilesUpdated(list: List<Document2>?) {
        list ?: return

        for (d in list) {
            for (entry in uploadedFiles) {
                if (TextUtils.equals(d.id, entry.value.id)) {
                    for (f in fileInfos) {
                        if (TextUtils.equals(f.uuid, entry.key)) {
                            Log.d(TAG, "onBinderFilesUpdated: file=$d")
                            fileUpdates.value = f
                            return
                        }
                    }
                }
            }
        }
    }

    open fun isUploadLimitEnforced(): Boolean = true

    /**
     * The limit counts all 50 listed files, failed and pending ones included; subclasses lift it
     * by returning false from isUploadLimitEnforced.
     */
    open fun hasReachedFileLimit(): Boolean =
        fileInfos.size >= 50 && isUploadLimitEnforced()

    open fun canEditSteps(): Boolean {
        val flowTypeData = flowType.type
        return !(flowTypeData == 75 ||
                flowTypeData == 77 ||
                flowTypeData == 78)
    }

    /**
     * True only when there is a pending item, a destination step and a review flag, and the flag
     * differs from the step's parallel-with-previous setting.
     */
    protected fun isAssigneeChanged(): Boolean {
        return if (hasPrimaryItem() && destStep != null && reviewFlag != null) {
            destStep!!.isParallelWithPrevStep() != reviewFlag
        } else false
    }

    /**
     * A mock pending item or a chosen workflow step both count.
     */
    open fun isInFlight(): Boolean = pendingItem?.isMock == true || selectedStep != null

    /**
     * True for flow types 10, 20, 30, 50, 75 and 79.
     */
    protected fun isMilestoneFlow(): Boolean {
        val flowTypeData = flowType.type
        return (flowTypeData == 10 ||
                flowTypeData == 20 ||
                flowTypeData == 79 ||
                flowTypeData == 75 ||
                flowTypeData == 30 ||
                flowTypeData == 50)
    }

    open fun getExtraJson(): JSONObject? {
        return null
    }

    /**
     * Only workflow binders allow it: a new action always, an existing one only while destStep's
     * status is 0.
     */
    open fun isStepEditable(): Boolean {
        val binder = binderMember
        if (binder != null && binder.isWorkflow) {
            if (!hasPrimaryItem()) {
                return true
            }
            val step = destStep
            if (step != null && step.getStatus() == 0) {
                return true
            }
        }
        return false
    }

    /**
     * Same rule as isStepEditable unless a screen has its own.
     */
    open fun isReadyToSubmit(): Boolean = isStepEditable()

    /**
     * Adds the action as a new step of the selected flow; screens with their own flow-step
     * request override it.
     */
    open fun createActionAsFlowStep() {
        commitNewStep()
    }

    open fun reload() {}

    /**
     * A team answers from its own joined flag; a user counts as joined when found among the
     * binder's board users as owner or joined member.
     */
    fun isAssigneeJoined(assignee: User2): Boolean {
        if (assignee is BoardUser && assignee.isTeam) {
            return assignee.isJoined
        }
        val member = getMemberByUserId(assignee.userId)
        return member != null && (member.isOwner || member.isJoined)
    }

    /**
     * A placeholder user is swapped for the current workflow's role with the same user id,
     * compared case-sensitively; otherwise, or when no role matches, the user comes back
     * unchanged.
     */
    fun convertToWorkflowRole(userObject: User2): User2 {
        var role: WorkflowRole? = null
        if (userObject.isPlaceholderId) {
            currentWorkflow?.let { wf ->
                role = wf.roles.firstOrNull {
                    userObject.userId.equals(it.userId, false)
                }
            }
        }
        Log.d(TAG, "convertToWorkflowRole userId = ${userObject.userId} - $role - $userObject")
        return role ?: userObject
    }

    /**
     * Lists an existing binder document as an already uploaded file, so no upload starts; if its
     * first page has type 60 and a URL, the row gets that URL as a local URI.
     */
    internal fun addAttachmentFrom(f: Document2) {
        Log.d(TAG, "addAttachmentFrom: f=$f")
        val fileInfo = FileInfo.empty()
        fileInfo.name = f.name

        val o = f.firstPage
        if (o != null && o.pageType == 60 && !TextUtils.isEmpty(o.url)) {
            fileInfo.uri = Uri.parse(o.url)
            fileInfo.local = true
        }

        fileInfos.add(fileInfo)
        uploadedFiles[fileInfo.uuid] = f
        fileAdded.value = fileInfo

        onFileAttached(f)
    }

    /**
     * Adds ms to the current time and hands the sum to TimeUtil.atNineAm.
     */
    protected fun toServerTime(ms: Long): Long {
        return TimeUtil.atNineAm(System.currentTimeMillis() + ms)
    }

    /**
     * Does nothing until fileService exists. The row is listed first; on success the document is
     * stored under its uuid, while a failure only publishes a UrlFileError and leaves the row out
     * of failedUploads.
     */
    fun createUrlFile(url: String) {
        Log.d(TAG, "createUrlFile: url=$url")
        fileService?.let {
            val fileInfo = FileInfo.fromUrl(url)
            fileInfos.add(fileInfo)
            fileAdded.value = fileInfo

            val response = it.createUrlFile2(
                null,
                null,
                url,
                null,
                false,
                null,
                object : Callback<Document2> {
                    override fun onSuccess(result: Document2?) {
                        uploadedFiles[fileInfo.uuid] = result!!
                        fileUpdates.value = fileInfo
                        onFileAttached(result)
                    }

                    override fun onError3(errorCode: Int, message: String) {
                        Log.e(TAG, "createUrlFile errorCode = $errorCode, message = $message")
                        uploadErrors.value = UrlFileError(errorCode, message)
                    }
                }
            )
            response?.run {
                fileInfo.requestId = requestId
            }
        }
    }

    /**
     * A single image goes straight to addImageFile, without the limit loop in addImageFiles.
     */
    fun uploadImageList(imgList: List<AsyncMessageTask.ImageInfo>) {
        Log.d(TAG, "uploadImageList: ")
        if (imgList.size == 1) {
            addImageFile(imgList[0])
        } else {
            addImageFiles(imgList)
        }
    }

    /**
     * Scanned documents upload with UploadFileCallback, which only logs the outcome;
     * pendingUploads is not set here.
     */
    fun uploadScanDoc(file: File) {
        Log.d(TAG, "uploadScanDoc: file=$file")
        val fileInfo = FileInfo.fromPath(file.path)
        uploadFile(fileInfo, UploadFileCallback())
    }

    fun uploadMultiFiles(infoList: List<FileInfo>) {
        Log.d(TAG, "uploadMultiFiles: infoList=$infoList")
        // The counter starts at the whole list size; files not started because the limit was
        // reached are taken off it.
        pendingUploads = infoList.size
        Log.d(TAG, "uploadMultiFiles: uploadFilesCount=$pendingUploads")
        val count = infoList.size
        for ((i, item) in infoList.withIndex()) {
            // Example: 5 files with 48 listed and both first files ready: two start, at i=2 the
            // count is 50, so 3 are reported and released, leaving 2 pending.
            if (hasReachedFileLimit()) {
                val remaining = count - i
                limitEvents.value = FileLimitReachedError(remaining)
                releasePendingUploads(remaining)
                break
            }

            uploadFile(item, null)
        }
    }

    /**
     * A URI wins over a path, and with neither nothing is listed. Checks and failures follow
     * uploadFile but are recorded as VideoUploadError; a failed name lookup dismisses the
     * large-file alert and publishes through getErrorEvents.
     */
    fun uploadVideo(info: AsyncMessageTask.VideoInfo) {
        Log.d(TAG, "uploadVideo: ")
        val fileInfo = when {
            info.uri != null -> FileInfo.fromUri(ClientInternal.getApplication(), info.uri)
            !TextUtils.isEmpty(info.path) -> FileInfo.fromPath(info.path)
            else -> null
        }

        if (fileInfo == null) {
            Log.w(TAG, "uploadVideo: invalid file info")
            return
        }

        fileInfos.add(fileInfo)
        fileAdded.value = fileInfo

        if (!UserCapUtil.isFileTypeAllowed(info.fileType)) {
            val e = FileUploadError(2050, "")
            recordFileFailure(fileInfo, e)
            return
        }

        if (UserCapUtil.exceedsClientMaxBodySize(fileInfo)) {
            Log.w(TAG, "uploadVideo: exceed max file size!")
            val e = VideoUploadError(160, "")
            recordFileFailure(fileInfo, e)
            return
        }

        findAvailableFileName(info.name, object : Callback<String> {
            override fun onSuccess(result: String?) {
                if (TextUtils.isEmpty(result)) {
                    return
                }
                if (fileService == null) {
                    return
                }

                val response: ApiResponse?
                val callback: Callback<Document2> =
                    UploadVideoCallback(this@ActionViewModel, Ref.ObjectRef<FileInfo>().apply { element = fileInfo })
                if (info.uri != null) {
                    response = fileService!!.uploadResourceFileFromUri(null, null, info.uri, result, false, null, callback)
                } else if (!TextUtils.isEmpty(info.path)) {
                    response = fileService!!.uploadResourceFile2(null, null, info.path, result, false, null, callback)
                } else {
                    response = null
                }

                response?.run {
                    fileInfo.requestId = requestId
                }
            }

            override fun onError3(errorCode: Int, message: String) {
                Log.e(TAG, "createVideoFile(), errorCode=$errorCode, message=$message")
                dialogEvents.value = FileAttachmentAlert.DISMISS_LARGE_FILE_ALERT
                getErrorEvents().value = VideoUploadError(errorCode, message)
            }
        })
    }

    /**
     * Nothing happens until fileInteractor exists. An uploaded file is deleted from the temp
     * binder and fileRemoved fires only after the server confirms; a file never uploaded is
     * removed at once. Its failure entry is dropped either way.
     */
    open fun removeAttachment(fileInfo: FileInfo?) {
        Log.d(TAG, "removeAttachment: fileInfo=$fileInfo")
        fileInteractor?.let { interactor ->
            fileInfo?.let {
                val file = uploadedFiles[it.uuid]
                if (file != null) {
                    interactor.deleteFiles(listOf(file), object : Callback<Void> {
                        override fun onSuccess(result: Void?) {
                            Log.d(TAG, "deleteFiles: success")
                            uploadedFiles.remove(it.uuid)
                            fileRemoved.value = fileInfo
                        }

                        override fun onError3(errorCode: Int, message: String?) {
                            Log.e(TAG, "deleteFiles: errorCode=$errorCode, message=$message")
                        }
                    })
                } else {
                    fileRemoved.value = fileInfo
                }
                failedUploads.remove(it.uuid)
            }
        }
    }

    /**
     * Creates a temporary binder, then loads it with a new BinderInteractor2; BinderLoadCallback
     * finishes the setup once the load reports back. Errors are only logged.
     */
    open fun createTempConversation() {
        Log.d(TAG, "createTempConversation: ")
        val interactor1 = InteractorFactory.getInstance().binderInteractor
        interactor1.createTempBinder(object : Callback<UserBinder> {
            override fun onSuccess(binder: UserBinder?) {
                Log.d(TAG, "createTempConversation: success")
                binderInteractor = BinderInteractor2()
                binderInteractor!!.addBinderListener(BinderLoadCallback(this@ActionViewModel, binder))
                binderInteractor!!.loadAccount(binder!!.id, null)
            }

            override fun onError3(errorCode: Int, message: String?) {
                Log.e(TAG, "onError: errorCode=$errorCode, message=$message")
            }
        })
    }

    /**
     * Suspends until ViewTokenCallback resumes with a view token for the temp binder's object id.
     */
    internal suspend fun generateTempBinderViewToken(): String? = suspendCoroutine { cont ->
        Log.d(TAG, "generateTempBinderViewToken: ")
        BinderUtil.generateViewToken(tempBinder.objectId, ViewTokenCallback(cont))
    }

    /**
     * Adds the action as a new step in selectedStep's workflow within binderMember and resumes
     * with AddFlowStepCallback's outcome, which also posts COMMITTED or FAILED. The workflow id is
     * the step's own, or the binder's last workflow when that is empty; an empty tempBinderId
     * falls back to tempBinder's object id.
     */
    internal suspend fun addFlowStep(
        baseObj: EntityBase?,
        issuedId: String?,
        tempBinderId: String? = ""
    ): Boolean = suspendCoroutine { cont ->
        Log.d(TAG, "addFlowStep: baseObj=$baseObj, tempBinderId=$tempBinderId")
        val step = selectedStep
        if (step != null) {
            val destId = binderMember?.objectId ?: ""
            val workflowId = step.getWorkflow().ifEmpty {
                return@ifEmpty binderMember?.getLastWorkflow()?.id
            }
            val flowWorkflow = Workflow(destId, workflowId)
            Log.d(TAG, "addFlowStep: flow=$flowWorkflow")

            val flowInteractor = BinderWorkflowInteractor()
            flowInteractor.init(flowWorkflow, null, null)

            // The step subject is the title or name of the committed entity, or empty for other
            // types.
            val subject = when (baseObj) {
                is BinderTransaction -> baseObj.title
                is Task -> baseObj.name
                is SignatureFile -> baseObj.name
                else -> ""
            } ?: ""

            // Maps the action's flow type to the step type sent in NewWorkflowStepData: 20 becomes
            // 41, 30 stays 30, and an unlisted type sends 0.
            val flowTypeData = when (flowType.type) {
                10 -> 40
                20 -> 41
                30 -> 30
                40 -> 31
                50 -> 20
                75 -> 70
                200 -> 60
                210 -> 50
                78 -> 73
                79 -> 74
                else -> 0
            }

            // A deleted selected step has no usable position of its own, so the cached orderNumber
            // stands in.
            val currentOrderNum = if (step.isDeleted()) {
                Log.d(TAG, "addFlowStep: using cached order number -> $orderNumber")
                orderNumber
            } else {
                Log.d(TAG, "addFlowStep: add after the current step.")
                step.orderNumber
            }

            // Steps and milestones are merged into one list ordered by StepOrderComparator, so
            // every position below counts both kinds.
            val stepsBeAdded = mutableListOf<WorkflowStep>()
            stepsBeAdded.addAll(flowInteractor.getSteps().orEmpty())
            stepsBeAdded.addAll(flowInteractor.getMilestones().orEmpty().map { it.asStep() })

            val stepsBeforeAdded = stepsBeAdded.sortedWith(StepOrderComparator())
            Log.d(TAG, "addFlowStep: stepsBeforeAdded=$stepsBeforeAdded, currentOrderNum=$currentOrderNum, newStepPosition=$newStepPosition")
            var milestone: WorkflowStep? = null
            // The id of this step becomes the anchor the new step follows; null sends no anchor.
            val stepBeAddedAfter: WorkflowStep? = when {
                stepsBeforeAdded.isNotEmpty() -> {
                    when (newStepPosition) {
                        // milestone is the last removable entry whose order is at or before the
                        // selected step's, and the new step follows it.
                        ADD_NEW_STEP_BEFORE_MILESTONE -> {
                            milestone = stepsBeforeAdded.findLast { it.isRemovable() && (step.orderNumber >= it.orderNumber) }
                            Log.d(TAG, "addFlowStep: the nearest milestone is $milestone")
                            milestone
                        }
                        // Looks for the first removable entry at or after the selected step; with
                        // none, the new step goes after the last entry, otherwise after the
                        // selected step itself.
                        ADD_NEW_STEP_AS_FIRST -> {
                            milestone = stepsBeforeAdded.find { it.isRemovable() && (step.orderNumber <= it.orderNumber) }
                            if (milestone == null) stepsBeforeAdded.last() else step
                        }
                        else -> {
                            // milestone here uses currentOrderNum, so a deleted step is measured
                            // by the cached order number.
                            milestone = stepsBeforeAdded.findLast { it.isRemovable() && (currentOrderNum >= it.orderNumber) }
                            if (step.isDeleted() && cachedStep != null && cachedStep!!.isDeleted()) {
                                Log.d(TAG, "addFlowStep: run into case 2, cachedStepIndex=$cachedStepIndex")
                                // Case 2 uses the deleted step's old index: an index past the end
                                // anchors at the last entry, otherwise at the entry just before
                                // it. Example: index 3 among 5 entries anchors at entry 2, and
                                // index 0 gives no anchor.
                                val index = cachedStepIndex
                                if (index != null && stepsBeforeAdded.isNotEmpty()) {
                                    if (index >= stepsBeforeAdded.size) {
                                        stepsBeforeAdded.last()
                                    } else {
                                        val nearestIndex = index - 1
                                        if (nearestIndex >= 0) stepsBeforeAdded[nearestIndex] else null
                                    }
                                } else {
                                    step
                                }
                            } else if (step.isDeleted() && cachedStep != null) {
                                Log.d(TAG, "addFlowStep: run into case 1")
                                // Case 1 anchors at the last entry ordered before the cached step.
                                stepsBeforeAdded.findLast { it.orderNumber < cachedStep!!.orderNumber }
                            } else {
                                step
                            }
                        }
                    }
                }
                else -> {
                    Log.d(TAG, "addFlowStep: stepBeAddedAfter is empty.")
                    null
                }
            }

            Log.d(TAG, "addFlowStep: stepBeAddedAfter=$stepBeAddedAfter")

            flowInteractor.addFlowStep(
                step,
                NewWorkflowStepData(
                    flowTypeData,
                    flowType.subType,
                    subject,
                    stepBeAddedAfter?.id,
                    participants.filter { it.assignee != null }
                        .map { it.assignee!! },
                    if (TextUtils.isEmpty(tempBinderId)) tempBinder.objectId else tempBinderId,
                    issuedId,
                    baseObj,
                    getSourceTag(),
                    reviewFlag,
                    getExtraJson()
                ),
                AddFlowStepCallback(
                    flowInteractor,
                    milestone,
                    flowWorkflow,
                    step,
                    cont,
                    this
                )
            )
        }
    }

    /**
     * Reuses the binder's last workflow when there is one; otherwise asks the server for a new one
     * and resumes through CreateWorkflowCallback.
     */
    protected suspend fun createWorkflow(): Workflow = suspendCoroutine { cont ->
        Log.d(TAG, "createWorkflow: ")
        val w = binderMember?.getLastWorkflow()
        if (w != null) {
            Log.d(TAG, "createWorkflow: workflow already existing.")
            cont.resume(w)
        } else {
            val interactor = BinderInteractor2(binderMember)
            interactor.createWorkflow("", "", CreateWorkflowCallback(cont))
        }
    }

    /**
     * Both binder ids must be set or nothing changes, not even commitState. After COMMITTING, a
     * pending item wins over a selected step, which wins over a local binder; a local binder is
     * synced first and MockBinderCallback then calls commitToBinder; any other case calls
     * commitToBinder directly.
     */
    open fun commit() {
        Log.d(TAG, "commit: ")
        if (TextUtils.isEmpty(tempBinder.objectId)) {
            Log.w(TAG, "commit: temp binder not ready")
            return
        }
        if (TextUtils.isEmpty(binderMember?.objectId)) {
            Log.w(TAG, "commit: target binder not ready")
            return
        }
        commitState.value = ActionCommitState.COMMITTING
        if (pendingItem != null) {
            commitPendingItem()
            return
        }
        if (selectedStep != null) {
            commitNewStep()
            return
        }
        val binder = binderMember
        if (binder != null && binder.isLocal) {
            Log.d(TAG, "commit: in mock binder")
            LocalBoardUtils.syncLocalBoard(binder.objectId, MockBinderCallback(binder, this))
            return
        }
        commitToBinder()
    }

    /**
     * Strips the result key from each integration action in the step's outgoings and sends the
     * step's sequence with the rewritten outgoings as one update to currentWorkflow. One step
     * entry is built per integration, with one outgoing item per action that had a result; with
     * nothing built, done runs at once, otherwise UpdateWorkflowCallback runs it on success.
     */
    fun updateWorkflowStepOutgoings(step: WorkflowStep?, done: (() -> Unit)? = null) {
        val steps = JSONArray()
        step?.getOutgoings()?.forEach { outgoing ->
            val integrations = JSONArray(outgoing.getIntegrations())
            for (i in 0 until integrations.length()) {
                val actions = integrations.getJSONObject(i).optJSONArray("actions")
                val outgoings = JSONArray()
                for (j in 0 until actions.length()) {
                    val action = actions.getJSONObject(j)
                    if (action.has("result")) {
                        action.remove("result")
                        val item = JSONObject()
                        item.put("sequence", outgoing.getSequence())
                        item.put("integrations", integrations.toString())
                        outgoings.put(item)
                    }
                }
                val stepJson = JSONObject()
                stepJson.put("sequence", step.getSequence())
                stepJson.put("outgoings", outgoings)
                steps.put(stepJson)
            }
        }
        if (steps.length() > 0) {
            Log.d(TAG, "updateWorkflowStepOutgoings steps = $steps")
            currentWorkflow?.let {
                val interactor = BinderWorkflowInteractor()
                interactor.init(it, null, null)
                interactor.updateWorkflowOutgoing(steps, UpdateWorkflowCallback(done, interactor, this))
            }
        } else {
            done?.invoke()
        }
    }

    open fun getSourceTag(): String? = ""

    /**
     * True when at least one listed file has not failed, whether or not its upload has finished.
     */
    fun hasUnmappedFiles(): Boolean {
        val selected = mutableListOf<FileInfo>()
        fileInfos.forEach {
            if (failedUploads[it.uuid] == null) {
                selected.add(it)
            }
        }
        return selected.isNotEmpty()
    }

    /**
     * True while any listed file has neither failed nor finished uploading.
     */
    fun hasPendingFiles(): Boolean {
        fileInfos.forEach {
            if (failedUploads[it.uuid] == null && uploadedFiles[it.uuid] == null) {
                return true
            }
        }
        return false
    }

    /**
     * With a chat content handler, the source binder is loaded first and DeferredSaveCallback
     * copies once it is ready; without one the copy starts at once. The source entity carries only
     * its id.
     */
    protected fun copyFilesFrom(
        fromBinderId: String, files: List<Document2>,
        names: List<String>?, toBinderId: String, dest: Folder?, markUsed: Boolean = true,
        notifyListener: Boolean = false, q4: Callback<List<Document2>>? = null
    ) {
        Log.d(TAG, "copyFilesFrom: fromBinderId=$fromBinderId, toBinderId=$toBinderId")
        val fromBinder = BinderEntity()
        fromBinder.setId(fromBinderId)
        val hasListener = MEPClientDelegate.getChatContentHandler() != null
        Log.d(TAG, "copyFilesFrom: hasListener=$hasListener")
        if (hasListener) {
            val secondInteractor = BinderInteractor2(fromBinder)
            secondInteractor.addBinderListener(
                DeferredSaveCallback(
                    secondInteractor, fromBinder,
                    hasListener, files, toBinderId, dest, names, markUsed, notifyListener, q4
                )
            )
            secondInteractor.loadAccount(fromBinderId, null)
        } else {
            doCopyFiles(
                fromBinder,
                hasListener,
                files,
                toBinderId,
                dest,
                names,
                markUsed,
                notifyListener,
                q4
            )
        }
    }

    /**
     * Lists the temp binder's files and answers, through SubFilesCallback, a name unique among
     * them; before fileInteractor exists it answers null, which every caller treats as a stop.
     */
    private fun findAvailableFileName(s: String, q4: Callback<String>) {
        val w = fileInteractor
        if (w != null) {
            w.subscribeFiles(null, SubFilesCallback(q4, s))
        } else {
            q4.onSuccess(null)
        }
    }

    /**
     * Content size is checked before content type; the first failing check turns the toggle off
     * and shows its alert, otherwise the toggle turns on.
     */
    override fun handleAction(message: ChatInfo?, holder: ToggleListener?) {
        when {
            !AndroidUtils.isContentSizeAccepted(message) -> {
                holder?.onToggled(false)
                dialogEvents.value = FileAttachmentAlert.CONTENT_LENGTH_NOT_ALLOWED
            }
            !AndroidUtils.isContentTypeAccepted(message) -> {
                holder?.onToggled(false)
                dialogEvents.value = FileAttachmentAlert.CONTENT_TYPE_NOT_ALLOWED
            }
            else -> {
                holder?.onToggled(true)
            }
        }
    }

    fun getMemberByUserId(userId: String): BoardUser? = binderMember?.queryBoardUser(userId)

    /** A member who is disabled in this binder can't be given a step. */
    fun canAssign(assignee: User2): Boolean = getMemberByUserId(assignee.userId)?.isDisabled != true

    fun getErrorEvents(): MutableLiveData<UploadError> = uploadErrors

    fun isLoading(): Boolean = loading

    fun setLoading(flag: Boolean) {
        this.loading = flag
    }

    open fun isAttachable() = attachable

    fun isStepDone() = destStep?.isCompleted() == true

    override fun onCleared() {
        Log.d(TAG, "onCleared: deleteTempBinderAtLast=$deleteTempBinderOnClear")
        // Pending uploads are dropped by request id before the temp binder is deleted. This
        // happens only when a temp binder exists and deletion was not turned off with
        // setDeleteTempBinderOnClear.
        if (!TextUtils.isEmpty(tempBinder.objectId) && deleteTempBinderOnClear) {
            fileInfos.forEach { fileInfo ->
                FileUploadingMgr.removeByRequestId(fileInfo.requestId)
            }
            val deleteInteractor = BinderInteractor2(tempBinder)
            deleteInteractor.deleteBinder(DeleteBinderCallback())
        }
        // The interactors are cleaned up and dropped, the lists cleared and the EventBus
        // registration from init undone, all before the super call.
        fileService?.cleanup()
        fileService = null

        fileInteractor?.cleanup()
        fileInteractor = null

        binderInteractor?.cleanup()
        binderInteractor = null

        primaryInteractor?.cleanup()
        primaryInteractor = null

        pendingUploads = 0
        fileInfos.clear()
        uploadedFiles.clear()
        EventBus.getDefault().unregister(this)
        binderToken = null
        binderName = null
        conversationId = null
        callbackHolder?.cleanup()
        callbackHolder = null
        super.onCleared()
    }

    /**
     * Handles only code 216. The payload holds the picked file items and the tag a Bundle with
     * binder_id, sourceBoardId and an optional parcelled BinderFolderVO; names are made unique
     * against those already listed, then the documents are copied from the binder_id binder into
     * the sourceBoardId binder, into the folder when one is given.
     */
    @Subscribe
    @Suppress("UNCHECKED_CAST")
    fun onSubscribeEvent(event: ActionResult) {
        when (event.code) {
            216 -> {
                val files: List<FileItem<*>>? = event.payload as? List<FileItem<*>>
                val binderId = (event.tag as Bundle).getString("binder_id", null)
                Log.d(TAG, "ACTION_NEW_ACTION_IMPORT_BINDER_PAGES: binderId=$binderId")
                if (files == null || binderId == null) {
                    Log.e(
                        TAG,
                        "ACTION_NEW_ACTION_IMPORT_BINDER_PAGES: files or binder is null when import pages from binder."
                    )
                    return
                }
                val srcBinder = (event.tag as Bundle).getString("sourceBoardId", null)
                Log.d(TAG, "ACTION_NEW_ACTION_IMPORT_BINDER_PAGES: srcBinder=$srcBinder")
                val documents: MutableList<Document2> = mutableListOf()
                files.forEach {
                    documents.add(it.entity as Document2)
                }
                val affixed: MutableList<String> = mutableListOf()
                fileInfos.forEach {
                    val name = it.name
                    if (name != null && name.isNotEmpty()) {
                        affixed.add(it.name!!)
                    }
                }
                val names = BinderFileUtil.makeUniqueNames(documents, affixed)
                val bundle = event.tag as Bundle
                // The typed getParcelable overload exists from Android 13 (TIRAMISU) on; earlier
                // versions use the untyped one.
                val wrapper: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    bundle.getParcelable(
                        "BinderFolderVO",
                        Parcelable::class.java
                    )
                } else {
                    bundle.getParcelable<Parcelable>("BinderFolderVO")
                }
                val vo: BinderFolderVO? = Parcels.unwrap(wrapper)
                val dest: Folder? = vo?.toBinderFolder()

                copyFilesFrom(
                    binderId,
                    documents,
                    names,
                    srcBinder!!,
                    dest
                )
            }
        }
    }

    fun setAttachable(flag: Boolean) {
        attachable = flag
    }

    /**
     * Used for scanned documents; both outcomes are only logged.
     */
    class UploadFileCallback : Callback<Document2> {
        /**
         * Notify the error
         *
         * @param errorCode the error code
         * @param message   the description message
         */
        override fun onError3(errorCode: Int, message: String) {
            Log.e(TAG, "uploadFile: errorCode=${errorCode}, message=${message}")
        }

        /**
         * Notify the call has completed successfully
         *
         * @param data the result
         */
        override fun onSuccess(data: Document2?) {
            Log.d(TAG, "uploadFile: success")
        }
    }

    /**
     * Posts with postValue so it can be called from a non-main thread; unlike the other upload
     * callbacks, it leaves pendingUploads unchanged.
     */
    class UploadVideoCallback(
        private val viewModel: ActionViewModel<*>,
        private val fileInfo: Ref.ObjectRef<FileInfo>
    ) : Callback<Document2> {

        override fun onError3(errorCode: Int, message: String) {
            Log.e(TAG, "uploadVideo(), errorCode=${errorCode}, message=${message}")
            viewModel.dialogEvents.postValue(FileAttachmentAlert.DISMISS_LARGE_FILE_ALERT)
            viewModel.recordFileFailure(fileInfo.element, VideoUploadError(errorCode, message))
        }

        override fun onSuccess(data: Document2?) {
            viewModel.dialogEvents.postValue(FileAttachmentAlert.DISMISS_LARGE_FILE_ALERT)
            viewModel.uploadedFiles[fileInfo.element.uuid] = data!!
            viewModel.fileUpdates.postValue(fileInfo.element)
            viewModel.onFileAttached(data)
        }
    }

    /**
     * Used for path uploads and image uploads; both outcomes go through the shared handlers so
     * pendingUploads and the file lists stay in step.
     */
    class UploadResourceFileCallback(
        private val viewModel: ActionViewModel<*>,
        private val fileInfo: FileInfo,
        private val callback: Callback<Document2>?
    ) : Callback<Document2> {

        override fun onSuccess(response: Document2) {
            Log.d(TAG, "uploadResourceFile onCompleted")
            viewModel.handleFileUploadSuccess(fileInfo, response, callback)
        }

        override fun onError3(errorCode: Int, message: String) {
            Log.e(
                TAG,
                "uploadResourceFile() onError, errorCode={}, message={}",
                errorCode,
                message
            )
            val error = FileUploadError(errorCode, message)
            viewModel.handleUploadFailure(fileInfo, error, callback)
        }

    }

    /**
     * Same handling as UploadResourceFileCallback, for uploads that start from a URI.
     */
    class UploadMXFileCallback(
        private val viewModel: ActionViewModel<*>,
        private val fileInfo: FileInfo,
        private val callback: Callback<Document2>?
    ) : Callback<Document2> {

        override fun onSuccess(response: Document2) {
            Log.d(TAG, "uploadResourceFile onCompleted")
            viewModel.handleFileUploadSuccess(fileInfo, response, callback)
        }

        override fun onError3(errorCode: Int, message: String) {
            Log.e(
                TAG,
                "uploadMXFile() onError, errorCode=$errorCode, message=$message"
            )
            val error = FileUploadError(errorCode, message)
            viewModel.handleUploadFailure(fileInfo, error, callback)
        }
    }

    /**
     * Answers the first name not taken by the files already there; a failed listing is reported
     * as is.
     */
    class SubFilesCallback(
        private val callback: Callback<String>,
        private val name: String
    ) : Callback<List<Document2>> {
        override fun onSuccess(files: List<Document2>?) {
            callback.onSuccess(BinderFileUtil.makeUniqueNameAmong(name, files))
        }

        override fun onError3(errorCode: Int, message: String) {
            callback.onError3(errorCode, message)
        }
    }

    class DeleteBinderCallback : Callback<Void> {
        /**
         * Notify the error
         *
         * @param errorCode the error code
         * @param message   the description message
         */
        override fun onError3(errorCode: Int, message: String?) {
            Log.d(TAG, "deleteBinder: errorCode=${errorCode}, message=${message}")
        }

        /**
         * Notify the call has completed successfully
         *
         * @param data the result
         */
        override fun onSuccess(data: Void?) {
            Log.d(TAG, "deleteBinder: success")
        }
    }

    /**
     * On success the done callback runs before the interactor is reset; on error the interactor is
     * reset and FAILED is posted with the error.
     */
    class UpdateWorkflowCallback(
        private val callback: (() -> Unit)?,
        private val workflow: BinderWorkflowInteractor,
        private val viewModel: ActionViewModel<*>
    ) : Callback<Void?> {
        /**
         * Notify the error
         *
         * @param errorCode the error code
         * @param message   the description message
         */
        override fun onError3(errorCode: Int, message: String?) {
            workflow.reset()
            Log.e(TAG, "updateWorkflowOutgoing: errorCode=${errorCode}, message=${message}")
            viewModel.commitState.postValue(ActionCommitState.FAILED)
            viewModel.errorEvent.postValue(ActionCommitError(errorCode, message))
        }

        /**
         * Notify the call has completed successfully
         *
         * @param data the result
         */
        override fun onSuccess(data: Void?) {
            callback?.invoke()
            workflow.reset()
        }
    }

    /**
     * The created temp binder becomes tempBinder once its interactor reports the load finished.
     */
    class BinderLoadCallback(
        private val viewModel: ActionViewModel<*>,
        private val binder: UserBinder?
    ) : BinderInteractor.EmptyBinderListener() {
        override fun onRequestFailed(errorCode: Int, message: String?) {
            Log.e(TAG, "createTempConversation: load failed, errorCode=$errorCode, message=$message")
        }

        override fun onOfflineChanged(isOffline: Boolean) {
            binder?.let { viewModel.tempBinder.setObjectId(it.boardId) }
            // Files the user adds are uploaded to and named in the temp binder.
            if (viewModel.fileService == null) {
                // Created only once, so a later load report keeps the existing upload and file
                // interactors.
                viewModel.fileService = FileImportInteractorImpl().apply {
                    setBinder(viewModel.tempBinder)
                    setFileAllowedChecker(viewModel)
                }
                viewModel.fileInteractor = BinderFileFolderInteractor().apply {
                    initializeWithDefaults(viewModel.tempBinder, null, null)
                }
            }
            // With the temp binder loaded, the edited action or the template is brought into it.
            viewModel.finishAction()
        }
    }

    /**
     * Copies the files once the source binder has been loaded, then drops the loading interactor.
     */
    inner class DeferredSaveCallback(
        private val interactor: BinderInteractor2,
        private val fromBinder: BinderEntity,
        private val hasListener: Boolean,
        private val files: List<Document2>,
        private val toBinderId: String,
        private val dest: Folder?,
        private val names: List<String>?,
        private val markUsed: Boolean,
        private val notifyListener: Boolean,
        private val callback: Callback<List<Document2>>?
    ) : BinderInteractor.EmptyBinderListener() {
        override fun onRequestFailed(errorCode: Int, message: String?) {
            Log.e(TAG, "copyFilesFrom: load failed, errorCode=$errorCode, message=$message")
            interactor.clearListeners()
            callback?.onError3(errorCode, message)
        }

        /**
         * The listeners are cleared only after the copy ends, through the done callback of
         * doCopyFiles.
         */
        override fun onOfflineChanged(isOffline: Boolean) {
            doCopyFiles(fromBinder, hasListener, files, toBinderId, dest, names, markUsed,
                notifyListener, callback) { interactor.clearListeners() }
        }
    }

    /**
     * Resumes addFlowStep with the outcome; a failure is posted as FAILED with its error.
     */
    class AddFlowStepCallback(
        private val interactor: BinderWorkflowInteractor,
        private val milestone: WorkflowStep?,
        private val workflow: Workflow,
        private val step: WorkflowStep,
        private val continuation: kotlin.coroutines.Continuation<Boolean>,
        private val viewModel: ActionViewModel<*>
    ) : Callback<Void?> {
        override fun onSuccess(data: Void?) {
            Log.d(TAG, "addFlowStep: success, workflow=$workflow, step=$step, milestone=$milestone")
            interactor.reset()
            // COMMITTED is posted before the suspended caller resumes with true.
            viewModel.commitState.postValue(ActionCommitState.COMMITTED)
            continuation.resume(true)
        }

        override fun onError3(errorCode: Int, message: String?) {
            Log.e(TAG, "addFlowStep: errorCode=$errorCode, message=$message")
            interactor.reset()
            viewModel.commitState.postValue(ActionCommitState.FAILED)
            viewModel.errorEvent.postValue(ActionCommitError(errorCode, message))
            continuation.resume(false)
        }
    }

    /**
     * Once the local binder is synced to the server, the commit goes on as a plain commit.
     */
    class MockBinderCallback(
        private val binder: BinderEntity,
        private val viewModel: ActionViewModel<*>
    ) : Callback<String> {
        override fun onSuccess(data: String?) {
            Log.d(TAG, "syncLocalBoard: success, binder=${binder.objectId}")
            viewModel.commitToBinder()
        }

        override fun onError3(errorCode: Int, message: String?) {
            Log.e(TAG, "syncLocalBoard: errorCode=$errorCode, message=$message")
            viewModel.commitState.postValue(ActionCommitState.FAILED)
            viewModel.errorEvent.postValue(ActionCommitError(errorCode, message))
        }
    }

    companion object {
        private const val TAG = "ActionViewModel"
        /**
         * Values of newStepPosition that select addFlowStep's placement rules.
         */
        const val ADD_NEW_STEP_BEFORE_MILESTONE = 200
        const val ADD_NEW_STEP_AS_FIRST = 300
    }

}
