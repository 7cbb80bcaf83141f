/*
 * Shows a workflow template as a read-only preview. The template's UserBinder is packed into the
 * arguments as a parceled UserBinderVO. When a step's preview arguments are prepared, the preview
 * type is set and, if a binder was passed, that workflow's role labels are added. Editing is
 * turned off, refresh does nothing, a step's members are its assignees, and a 403 or 404 load
 * failure closes the page.
 */
package com.belrazo.binder.ui.flowlibrary

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.entity.WorkflowStep
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.workflow.WorkflowFragment
import org.parceler.Parcels

class FlowTemplateFragment : WorkflowFragment() {
    private val enabled = true

    companion object Factory {
        /**
         * A null binder leaves the arguments unset, so binderFromArguments returns null and
         * previews carry no role labels.
         */
        fun create(binder: UserBinder?): Fragment {
            val fragment = FlowTemplateFragment()
            if (binder != null) {
                val bundle = Bundle()
                val userBinderVO = UserBinderVO()
                userBinderVO.copyFrom(binder)
                bundle.putParcelable("UserBinderVO", Parcels.wrap(userBinderVO))
                fragment.arguments = bundle
            }
            return fragment
        }
    }

    /**
     * Reads the key that create writes, using the typed getParcelable on API 33 and later and the
     * untyped call on older versions.
     */
    private fun binderFromArguments(): UserBinder? {
        val arguments = arguments
        var parcelable = arguments?.run {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getParcelable(
                    "UserBinderVO",
                    Parcelable::class.java
                )
            } else {
                getParcelable("UserBinderVO") as? Parcelable
            }
        }
        val userBinderVO: UserBinderVO? = Parcels.unwrap(parcelable)

        return userBinderVO?.toUserBinder()
    }

    override val isPreviewEnabled: Boolean
        get() = enabled

    override fun isEditable(): Boolean {
        return false
    }

    override fun onRefresh() {

    }

    override fun putPreviewArguments(step: WorkflowStep, bundle: Bundle?) {
        // The preview type is set even when no binder was passed in.
        bundle?.putInt("workflow_preview_type", 100)
        if (binderFromArguments() == null) {
            return
        }
        val binder = binderFromArguments()
        val roleLabels = binder?.workflow?.roleLabels
        if (roleLabels != null && bundle != null) {
            bundle.putParcelable(
                "workflow_role_labels",
                Parcels.wrap(roleLabels)
            )
        }
    }

    override fun getStepMembers(step: WorkflowStep): List<EntityBase> {
        return step.getAssignees()
    }

    override fun onLoadFailed(errorCode: Int, message: String?) {
        // Other error codes are ignored and the page stays open.
        if (errorCode == 403 || errorCode == 404) {
            closePage()
        }
    }

}
