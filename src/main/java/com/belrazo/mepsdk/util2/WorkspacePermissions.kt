/*
 * Answers workspace permission questions using the workspace's own flags, a user capability check
 * and the profile settings' isAllowed flag.
 */
package com.belrazo.mepsdk.util2

import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl

object WorkspacePermissions {
    @JvmStatic
    fun isPermitted(): Boolean {
        return UserCapUtil.alwaysAllowed()
    }

    @JvmStatic
    fun isAvailable(): Boolean {
        return true
    }

    @JvmStatic
    fun isEditable(workspace: UserBinder): Boolean {
        // Inbox, sr and local workspaces are never editable, whatever the capability check
        // returns.
        if (workspace.isInbox || workspace.isSr || workspace.isLocal) {
            return false
        } else if (!UserCapUtil.alwaysAllowed()) {
            return false
        }
        return true
    }

    @JvmStatic
    fun canShowSignAction(workspace: UserBinder): Boolean {
        // Showing the sign action needs ownership, the profile allowance, a workspace that is not
        // archived, and editability.
        val isOwner = workspace.isOwner
        val isAllowed = MyProfileInteractorImpl.getInstance().settings.isAllowed
        val isArchive = workspace.isArchive
        return isOwner &&
            isAllowed &&
            !isArchive &&
            isEditable(workspace)
    }

    @JvmStatic
    fun canFillFields(workspace: UserBinder): Boolean {
        if (workspace.isInbox || workspace.isSr || workspace.isLocal) {
            return false
        }
        val isOwner = workspace.isOwner
        val isAllowed = MyProfileInteractorImpl.getInstance().settings.isAllowed
        val isArchive = workspace.isArchive
        // Filling requires ownership, the profile allowance and an archived workspace.
        return (isOwner &&
            isAllowed &&
            isArchive)
    }
}
