/*
 * A to-do creation screen built on the shared new-action screen. The factory stores the
 * destination binder id and request source in the arguments. The view model comes from the
 * activity's ViewModelProvider, so other fragments in the same activity that ask the provider for
 * it get the same instance. onNextAction copies the form into that model, then either shows an
 * alert or stacks the assignees screen on top. onViewCreated wires the additional-options button
 * and gives a restored options fragment the model again.
 */
package go

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.action.ActionAssigneesFragment
import com.belrazo.mepsdk.action.NewActionFragment
import app.res.ResourceIdsMain
import app.resources.ViewIds
import feed.text.HandlerRegistry

class NewTodoFragment : NewActionFragment<TransactionTodoViewModel>() {
    companion object Factory {
        fun newInstance(destBinderId: String?): Fragment {
            val fragment = NewTodoFragment()
            val args = Bundle().apply {
                // A null id is stored as an empty string, so the argument is always present.
                putString("dest_binder_id", destBinderId ?: "")
                // This matches the value getRequestFrom returns.
                putString("REQUEST_FROM", "NEW_TODO")
            }
            fragment.arguments = args
            return fragment
        }
    }

    override fun onNextAction() {
        rootView?.clearFocus()
        AndroidUtils.hideSoftKeyboard2(requireContext(), titleInput)
        // The inputs must reach the model before hasPendingFiles is checked, or the check would
        // see stale data.
        syncInputsToModel()
        if (viewModel.hasPendingFiles()) {
            showMissingFieldsAlert()
        }
        else {
            // The next screen is added rather than replaced, so this form stays underneath, and
            // the back stack entry lets Back return to it.
            parentFragmentManager.beginTransaction()
                .add(
                    ViewIds.fragment_container,
                    ActionAssigneesFragment.newInstance(viewModel),
                    ActionAssigneesFragment.tag
                )
                .addToBackStack(null)
                .commit()
        }
    }

    override fun createViewModel(): TransactionTodoViewModel {
        return ViewModelProvider(requireActivity()).get(TransactionTodoViewModel::class.java)
    }

    override fun getTypeIconRes(): Int {
        return ResourceIdsMain.ic_todo
    }

    override fun getRequestFrom(): String {
        return "NEW_TODO"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The button is hidden only when a workflow exists and isProcessInParallel is true; a null
        // workflow leaves it visible.
        additionalOptionsButton.visibility = if (viewModel.currentWorkflow?.isProcessInParallel == true) View.GONE else View.VISIBLE
        // The click handler is attached only when there is no current workflow.
        if (viewModel.currentWorkflow == null) {
            additionalOptionsButton.setOnClickListener {
                // This tag must match the findFragmentByTag lookup below, which reattaches the
                // model.
                parentFragmentManager.beginTransaction()
                    .add(
                        ViewIds.fragment_container,
                        TransactionToDoOptionsFragment.newInstance(viewModel),
                        "fragment_additional_opts"
                    )
                    .addToBackStack(null)
                    .commit()
            }
        }
        // An options fragment restored by the fragment manager needs the view model again
        (parentFragmentManager.findFragmentByTag("fragment_additional_opts") as? TransactionToDoOptionsFragment)?.let {
            it.viewModel = viewModel
        }
    }

    override fun getTitleText(): String? {
        // 79 is the to-do transaction type
        val handler = HandlerRegistry.handlerForType(79)
        // Either a primary item object or hasPrimaryItem selects the existing-item title;
        // otherwise newTitle is used.
        return if (viewModel.primaryItem != null || viewModel.hasPrimaryItem()) {
            handler.createDetails(requireContext(), null).title
        } else {
            handler.createDetails(requireContext(), null).newTitle
        }
    }
}
