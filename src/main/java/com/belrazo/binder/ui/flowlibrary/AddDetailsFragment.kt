/*
 * Collects the title, note and run length of a flow being created and keeps them in the
 * activity-scoped CreateFlowViewModel. onViewCreated fills the inputs from the model, and the menu
 * adds a single Next action. performNext writes the trimmed inputs back to the model, then
 * replaces the container with FlowPreviewFragment. Because the values live in the model, coming
 * back to this page shows what was typed before.
 */
package com.belrazo.binder.ui.flowlibrary

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseFragment2
import app.ui2.ActionTextView
import com.belrazo.mepsdk.flow.CreateFlowViewModel

/**
 * The second page of starting a flow from a template: the conversation's name, a note and, where
 * the template archives, how many days the flow runs. Next opens the preview.
 */
class AddDetailsFragment : BaseFragment2() {
    private lateinit var viewModel: CreateFlowViewModel
    private lateinit var titleInput: EditText
    private lateinit var noteInput: EditText
    private lateinit var durationInput: EditText

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutRes.fragment_add_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        // The activity's model, which AssignRolesFragment filled and FlowPreviewFragment reads.
        viewModel = ViewModelProvider(requireActivity()).get(CreateFlowViewModel::class.java)
        titleInput = view.findViewById(ViewIds.et_flow_title)
        noteInput = view.findViewById(ViewIds.et_flow_note)
        durationInput = view.findViewById(ViewIds.et_flow_duration)
        // Values typed earlier win over the template's own name and description.
        titleInput.setText(viewModel.flowTitle.ifEmpty { viewModel.initTopic })
        noteInput.setText(viewModel.flowNote.ifEmpty { viewModel.description })
        durationInput.visibility = if (viewModel.hasRetentionDays) View.VISIBLE else View.GONE
        // A duration the user already chose wins over the template's retention. For example,
        // durationDays 0 and retentionDays 30 shows 30, while durationDays 14 shows 14.
        val days = if (viewModel.durationDays > 0) viewModel.durationDays else viewModel.retentionDays
        durationInput.setText(days.toString())
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing the menu first drops items that were added earlier, so only one Next shows.
        menu.clear()
        val next = menu.add(Menu.NONE, MENU_ITEM_ID_NEXT, 0, StringRes.Next)
        val nextView = ActionTextView(requireContext())
        nextView.text = getString(StringRes.Next)
        // A custom action view does not reach onOptionsItemSelected.
        nextView.setOnClickListener { performNext() }
        next.actionView = nextView
        next.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    private fun performNext() {
        viewModel.flowTitle = titleInput.text.toString().trim()
        viewModel.flowNote = noteInput.text.toString().trim()
        // The duration is saved only when the input is visible. Text that is not a whole number,
        // such as an empty field or "7.5", falls back to the retention days.
        if (viewModel.hasRetentionDays) {
            viewModel.durationDays = durationInput.text.toString().toLongOrNull() ?: viewModel.retentionDays
        }
        // Putting the transaction on the back stack lets Back pop the preview and show this page
        // again.
        parentFragmentManager.beginTransaction()
            .replace(ViewIds.container, FlowPreviewFragment.newInstance(viewModel.binder))
            .addToBackStack(null)
            .commit()
    }

    companion object {
        private const val MENU_ITEM_ID_NEXT = 1001

        fun createInstance(): Fragment {
            return AddDetailsFragment()
        }
    }
}
