/*
 * Shows a child FilesFragment and controls whether it lets the user add files, using a
 * FlowTemplateViewModel as presenter. onCreate unwraps the binder from the arguments and creates
 * the presenter with it, and onViewCreated creates or finds the child and then attaches itself to
 * the presenter. The add action opens the child's create-folder dialog, and the add-button state
 * is forwarded to the child with a status override.
 */
package com.belrazo.binder.ui.files

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.files.FilesFragment
import app.files.FlowTemplateViewModel
import app.resources.LayoutRes
import app.resources.ViewIds
import com.belrazo.binder.ui.vo.UserBinderVO
import com.belrazo.mepsdk.addfile.AddFileFragment
import org.parceler.Parcels

class WorkFlowFilesFragment : AddFileFragment<FlowTemplateViewModel>() {
    private var filesFragment: FilesFragment? = null

    override fun openAddAction() {
        filesFragment?.showCreateFolderDialog()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        // On API 33 and above the typed getParcelable is used, and older releases fall back to the
        // deprecated untyped call.
        val unwrapped: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            args.getParcelable("UserBinderVO", Parcelable::class.java)
        } else {
            @Suppress("DEPRECATION")
            args.getParcelable<Parcelable>("UserBinderVO") as? Parcelable
        }
        // The Parceler wrapper becomes a UserBinderVO and then the entity held in userBinder,
        // which setAddButtonVisible later checks.
        val binderVO = Parcels.unwrap<UserBinderVO>(unwrapped)
        userBinder = binderVO.toUserBinder()
        // The presenter must exist here because onViewCreated calls attachView on it.
        presenter = FlowTemplateViewModel()
        presenter.attachBinder(userBinder)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutRes.fragment_work_flow_files, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState == null) {
            filesFragment = FilesFragment.newInstance()?.apply {
                // The child gets the same arguments bundle, so it sees the same binder extras.
                arguments = this@WorkFlowFilesFragment.arguments
            }
            filesFragment?.let {
                childFragmentManager.beginTransaction()
                    .add(ViewIds.fragment_container, it)
                    .commit()
                childFragmentManager.executePendingTransactions()
            }
        } else {
            // After recreation the restored child is found by container id; if the lookup fails
            // the field stays null and the forwarding calls do nothing.
            filesFragment = childFragmentManager.findFragmentById(ViewIds.fragment_container) as? FilesFragment
        }
        // Attached only after filesFragment is set, so calls forwarded to the child can reach it.
        presenter.attachView(this)
    }


    override fun setAddButtonVisible(text: String?, visible: Boolean) {
        if (null != userBinder) {
            // For example, a binder with isSr and isBoardType100 true and acdSrStatus 30 gets
            // setCanAddFiles(false) even when visible is true, while status 10 falls through to
            // visible.
            if (userBinder!!.isSr && userBinder!!.isBoardType100) {
                when (userBinder!!.acdSrStatus.toInt()) {
                    // These statuses never allow adding files
                    30, 40 -> {
                        filesFragment?.setCanAddFiles(false)
                        return
                    }
                }
            }
        }
        filesFragment?.setCanAddFiles(visible)
    }

    companion object {
        fun newInstance(): WorkFlowFilesFragment {
            val bundle = Bundle()
            // The empty bundle is replaced by the activity with its intent extras.
            return WorkFlowFilesFragment().apply { arguments = bundle }
        }
    }
}
