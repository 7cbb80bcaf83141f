/*
 * Fetches workflow templates and creates flows from them through asynchronous SDK requests.
 * retrieveUserTemplates and retrieveOrgTemplates wrap a callback-style request in a cancellable
 * coroutine, rebuild userTemplatesMap or orgTemplatesMap from the template ids in the response,
 * and return a snapshot list. retrieveTemplates and retrieveFolderTemplates launch those on a
 * main-thread scope and forward the result, or the WorkspaceException, to a Callback. useTemplate
 * turns CreateFlowData into a USE_WORKFLOW_TEMPLATE request, reports the new board id, and in the
 * 413 error case deletes the board returned with the error. The two maps are the only shared
 * state, and the getters expose them as they stood after the last successful fetch.
 */
package com.belrazo.binder.model.interactor

import android.text.TextUtils
import apimodel.ApiRequest
import apimodel.ApiResponse
import com.belrazo.binder.model.SdkManager
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.User2
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.entity.UserTeam
import com.belrazo.binder.model.vo.InviteesVO
import com.belrazo.mepsdk.header.WorkspaceException
import com.belrazo.util.Log
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import org.json.JSONObject
import rpc.BinderService
import java.util.UUID
import kotlin.coroutines.resumeWithException

class WorkflowLibraryInteractorImpl {

    /**
     * Resolved on first use, so constructing this class makes no SDK call; binderSdk below only
     * forwards to this value.
     */
    private val binderSdkLazy: BinderService by lazy {
        SdkManager.getSdk()
    }
    private val binderSdk: BinderService get() = binderSdkLazy

    /**
     * Keyed by template id. Insertion order follows the response, so returned lists keep server
     * order and a repeated id keeps its first entry. Cleared and refilled on every successful
     * user-template fetch.
     */
    private val userTemplatesMap = LinkedHashMap<String, UserBinder>()
    /**
     * Same layout as userTemplatesMap, rebuilt by every successful retrieveOrgTemplates call,
     * including the folder-limited calls from retrieveFolderTemplates.
     */
    private val orgTemplatesMap = LinkedHashMap<String, UserBinder>()

    /**
     * Returns the live map, not a copy: it is empty before the first fetch and changes when the
     * next fetch succeeds.
     */
    fun getUserTemplates(): Map<String, UserBinder> {
        return userTemplatesMap
    }

    fun getOrgTemplates(): Map<String, UserBinder> {
        return orgTemplatesMap
    }

    /**
     * A non-null binder limits the listing to that folder. The callback receives org templates
     * only, or the request's error.
     */
    fun retrieveFolderTemplates(binder: UserBinder?, callback: Callback<List<UserBinder>>?) {
        Log.d(TAG, "retrieveTemplates: ")
        // MainScope uses the main dispatcher, so the callback runs on the main thread once the
        // suspended request resumes.
        MainScope().launch {
            try {
                val list = retrieveOrgTemplates(binder)
                callback?.onSuccess(list)
            } catch (e: WorkspaceException) {
                callback?.onError(e.code, e.message)
            }
        }
    }

    /**
     * Suspends until the SDK answers LIST_WORKFLOW_TEMPLATES, using the profile's binder
     * description as credential; with the default null binder, no parent folder filter is sent.
     */
    suspend fun retrieveOrgTemplates(binder: UserBinder? = null): List<UserBinder> =
            suspendCancellableCoroutine { cont ->
                val req = ApiRequest("LIST_WORKFLOW_TEMPLATES")
                req.requestId = UUID.randomUUID().toString()
                val description = MyProfileInteractorImpl.getInstance().binderDescription
                req.setCredential(description)

                if (binder != null) {
                    req.put("parent_folder_board_id", binder.boardId)
                }
                Log.d(TAG, "retrieveOrgTemplates, req={}", req)

                // The SDK delivers every response, successes included, to this one method, so it
                // branches on status, and each branch resumes the continuation once.
                binderSdk.startRequestAsync(req,
                        object : BinderService.RequestCallback {
                            override fun onError(res: ApiResponse, exception: String?) {
                                if (res.status == ApiResponse.ResponseStatus.SUCCESS) {
                                    // Cleared only on success, so a failed fetch leaves the
                                    // previous templates in place.
                                    orgTemplatesMap.clear()
                                    res.data?.let {
                                        val ids = it.getList("workflow_templates")
                                        // Ids that appear twice keep their first UserBinder: the
                                        // ids a, b, a give the list [a, b].
                                        for (id in ids) {
                                            val workflow_id = id.getString("id")
                                            if (orgTemplatesMap[workflow_id] == null) {
                                                // found new workflow, add to workflows
                                                val binder = UserBinder(description, workflow_id)
                                                // Org entries pair the description credential with
                                                // the id, whereas user entries use the user id.
                                                orgTemplatesMap[workflow_id] = binder
                                            }
                                        }
                                    }
                                    // Resumes with a snapshot list, so later clears of the map
                                    // do not change what the caller holds. No data is no templates.
                                    cont.resume(orgTemplatesMap.values.toList(), null)
                                } else {
                                    // Carries the server's code and message; retrieveTemplates and
                                    // retrieveFolderTemplates turn it into onError.
                                    cont.resumeWithException(WorkspaceException(res.errorCode, res.errorMessage))
                                }
                            }
                        })
            }

    /**
     * Runs both requests one after the other. User templates come first, so 2 user and 3 org
     * templates give a five-item list. A failed request gives the callback its error.
     */
    fun retrieveTemplates(callback: Callback<List<UserBinder>>?) {
        Log.d(TAG, "retrieveTemplates: ")
        // The two fetches run in sequence: if the user fetch throws, the org request is never sent
        // and the org map keeps its old content.
        MainScope().launch {
            try {
                val userList = retrieveUserTemplates()
                val orgList = retrieveOrgTemplates()
                callback?.onSuccess(userList + orgList)
            } catch (e: WorkspaceException) {
                callback?.onError(e.code, e.message)
            }
        }
    }

    /**
     * Same pattern as retrieveOrgTemplates, but lists the current user's workflow_templates
     * property, with the user id as both the credential and the owner of every UserBinder built.
     */
    suspend fun retrieveUserTemplates(): List<UserBinder> =
            suspendCancellableCoroutine { cont ->
                val req = ApiRequest("RETRIEVE_LIST")
                req.requestId = UUID.randomUUID().toString()
                val userId = MyProfileInteractorImpl.getInstance().settings.userId
                req.setCredential(userId)
                req.put("property", "workflow_templates")
                Log.d(TAG, "retrieveUserTemplates, req={}", req)

                binderSdk.startRequestAsync(req,
                    object : BinderService.RequestCallback {
                        override fun onError(res: ApiResponse, exception: String?) {
                            if (res.status == ApiResponse.ResponseStatus.SUCCESS) {
                                // As with the org map, only a successful response clears and
                                // refills it.
                                userTemplatesMap.clear()
                                res.data?.let {
                                    val ids = it.getList("workflow_templates")
                                    for (id in ids) {
                                        val workflow_id = id.getString("id")
                                        if (userTemplatesMap[workflow_id] == null) {
                                            // found new workflow, add to workflows
                                            val binder = UserBinder(userId, workflow_id)
                                            userTemplatesMap[workflow_id] = binder
                                        }
                                    }
                                }
                                // A copied list, so the caller's result is unaffected when a later
                                // fetch clears the map.
                                cont.resume(userTemplatesMap.values.toList(), null)
                            } else {
                                cont.resumeWithException(WorkspaceException(res.errorCode, res.errorMessage))
                            }
                        }
                    })
            }

    /**
     * Reports the created board id through onSuccess, or a failure through onError3; a response
     * whose status is neither SUCCESS nor ERROR reaches no callback.
     */
    fun useTemplate(data: CreateFlowData, callback: Callback<String>?) {
        Log.d(TAG, "useTemplate: data=" + data)

        val req = ApiRequest("USE_WORKFLOW_TEMPLATE")
        req.requestId = UUID.randomUUID().toString()
        val userId = MyProfileInteractorImpl.getInstance().settings.userId
        req.setCredential(userId)

        // Null or empty text fields are left out of the request rather than sent blank.
        if (!TextUtils.isEmpty(data.templateId)) {
            req.put("template_board_id", data.templateId)
        }
        if (!TextUtils.isEmpty(data.topic)) {
            req.put("name", data.topic)
        }
        if (!TextUtils.isEmpty(data.templateViewToken)) {
            req.put("viewtoken", data.templateViewToken)
        }
        if (!TextUtils.isEmpty(data.description)) {
            req.put("description", data.description)
        }
        // Booleans are always sent, unlike the optional text fields above.
        req.put("save_as_temp_board", data.isTemp)
        // A negative value means no setting: -1 leaves out archive_after, while 0 is sent as 0.
        if (data.timeForArchiveAfterCompleted >= 0) {
            req.put("archive_after", data.timeForArchiveAfterCompleted)
        }
        var targetBinder: BinderEntity? = null
        // A non-empty blank workspace id both targets that board and supplies the member list used
        // for the role variables below.
        if (!TextUtils.isEmpty(data.blankWorkspaceId)) {
            targetBinder = BinderEntity(data.blankWorkspaceId as String)
            req.put("target_board_id", data.blankWorkspaceId)
        }
        // Zero means no existing flow; any other sequence, negative included, is sent.
        if (data.existingFlowSequence != 0L) {
            req.put("target_workflow_sequence", data.existingFlowSequence)
        }
        req.put("no_owner", data.noOwner)
        // Always sent and trimmed, so a message of only whitespace goes out as an empty string.
        req.put("welcome_msg", data.welcomeMessage.trim())
        req.put("copy_board_thumbnail", data.copyBoardThumbnail)
        req.put("copy_board_banner", data.copyBoardBanner)
        var varArray = JSONArray()
        // Assigned roles take precedence: when any exist, the plain variables map is ignored
        // entirely.
        if (data.assignedRoles.isNotEmpty()) {
            // Null when no blank workspace id was given, so every user role then gets
            // no_auto_invite_role_user set to false.
            val members = targetBinder?.members
            data.assignedRoles.forEach {
                val variable = JSONObject()
                variable.put("variable_name", it.key)
                // A role value that is neither User2 nor UserTeam is still sent, with only its
                // variable_name.
                if (it.value is User2) {
                    variable.put("variable_value", (it.value as User2).userId)
                    // flag whether the user is already a member of the target board
                    val user = members?.firstOrNull { member ->
                        member.userId == (it.value as User2).userId
                    }
                    variable.put("no_auto_invite_role_user", user != null)
                } else if (it.value is UserTeam) {
                    variable.put("variable_value", (it.value as UserTeam).groupId)
                    variable.put("variable_is_team", true)
                }
                varArray.put(variable)
            }
        } else if (data.variables.isNotEmpty()) {
            data.variables.forEach {
                val variable = JSONObject()
                variable.put("variable_name", it.key)
                variable.put("variable_value", it.value)
                varArray.put(variable)
            }

        }
        // Typed variables from variables2 and automationRoleEmailVariables are appended after
        // whichever of the role or plain branches ran, and nothing removes repeated names.
        data.variables2?.let {
            if (it.isNotEmpty()) {
                it.forEach { vo ->
                    val variable = JSONObject()
                    variable.put("variable_name", vo.name)
                    variable.put("variable_type", vo.type)
                    variable.put("variable_value", vo.string_value)
                    varArray.put(variable)
                }
            }
        }
        data.automationRoleEmailVariables?.let {
            if (it.isNotEmpty()) {
                it.forEach { vo ->
                    val variable = JSONObject()
                    variable.put("variable_name", vo.name)
                    variable.put("variable_type", vo.type)
                    variable.put("variable_value", vo.string_value)
                    varArray.put(variable)
                }
            }
        }
        // The variables key is sent only when at least one entry was built.
        if (varArray.length() > 0) {
            req.put("variables", varArray)
        }

        // User and team viewers are checked separately, so either list can be sent without the
        // other.
        data.addedViewers?.let { vo: InviteesVO ->
            if (!vo.userIds.isNullOrEmpty()) {
                req.put("viewers", vo.userIds)
            }
            if (!vo.teamIds.isNullOrEmpty()) {
                req.put("viewer_teams", vo.teamIds)
            }
        }

        Log.d(TAG, "useTemplate: req=" + req)

        binderSdk.startRequestAsync(req) { res, _ ->
            when (res.status) {
                ApiResponse.ResponseStatus.SUCCESS -> {
                    Log.d(TAG, "useTemplate: success")
                    // A success without a board id is reported as error 404, so onSuccess only
                    // ever receives a non-empty id.
                    val flowId = res.data.getString("board_id")
                    if (!TextUtils.isEmpty(flowId))
                        callback?.onSuccess(flowId)
                    else
                        callback?.onError3(404, "empty board id")

                }

                ApiResponse.ResponseStatus.ERROR -> {
                    Log.e(TAG, "useTemplate: errorCode=" + res.errorCode + ", message=" + res.errorMessage)
                    // The caller receives the error before the deletion starts; the deletion
                    // result is only logged by DeleteBinderCallback and never reaches this
                    // callback.
                    callback?.onError3(res.errorCode, res.errorMessage)
                    if (res.errorCode == 413) {// 413: delete the board returned with the error
                        res.errorData?.let {
                            val boardId = it.getString("board_id")
                            Log.d(TAG, "useTemplate: boardId=" + boardId)
                            if (!TextUtils.isEmpty(boardId)) {
                                // The entity is built with only its objectId set before being
                                // handed to BinderInteractor2 for deletion.
                                val binderEntity = BinderEntity().apply {
                                    objectId = boardId
                                }
                                BinderInteractor2(binderEntity).deleteBinder(DeleteBinderCallback())
                            }
                        }
                    }
                }

                else -> {
                }
            }
        }
    }

    /**
     * Completion handler for the deletion in useTemplate's 413 case; both outcomes are only
     * logged.
     */
    class DeleteBinderCallback : Callback<Void?> {
        override fun onError3(errorCode: Int, message: String) {
            Log.d(TAG, "deleteBinder: errorCode=" + errorCode + ", message=" + message)
        }

        override fun onSuccess(value: Void?) {
            Log.d(TAG, "deleteBinder: success")
        }

    }

    companion object {
        private const val TAG: String = "WorkflowLibraryInteractor"
    }
}
