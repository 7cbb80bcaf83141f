/*
 * Callbacks for adding or removing a WorkflowRole and for dismissing.
 */
package com.belrazo.mepsdk.members

import com.belrazo.binder.model.entity.WorkflowRole

interface RoleActionListener {
    fun onRoleAdded(role: WorkflowRole)
    fun onRoleRemoved(role: WorkflowRole)
    fun onDismiss()
}
