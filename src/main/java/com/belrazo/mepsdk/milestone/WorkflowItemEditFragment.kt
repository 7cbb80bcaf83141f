/*
 * Lets the user create a new workflow milestone or edit an existing one, then commits the result.
 * onViewCreated first unpacks the fragment arguments into MilestoneViewModel. After that, the menu
 * and toolbar read pendingItem to choose between Save/Create and the edit/new titles. The toolbar
 * button copies both text fields into viewModel.flowType and calls commit. The commitState and
 * errorEvent observers then drive the UI: a progress view while committing, closing the activity
 * on success, rebuilding the menu on failure, and showing an error dialog for errors.
 */
package com.belrazo.mepsdk.milestone

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.WorkflowMilestone
import com.belrazo.binder.ui.vo.WorkflowMilestoneVO
import com.belrazo.binder.ui.vo.WorkflowStepVO
import com.belrazo.mepsdk.action.ActionCommitState
import com.belrazo.mepsdk.action.CommitErrorDialogs
import app.resources.LayoutRes
import app.resources.MenuRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseFragment2
import app.ui2.ActionTextView
import org.parceler.Parcels

class WorkflowItemEditFragment : BaseFragment2(), TextWatcher {
    private lateinit var titleInput: TextInputEditText
    private lateinit var descriptionInput: TextInputEditText
    private lateinit var viewModel: MilestoneViewModel
    private var saveMenuItem: MenuItem? = null

    /**
     * On Android 13 and later this uses the typed getParcelable overload, and on older versions
     * the untyped one. The result is null when no milestone was passed.
     */
    private val actionParcel: Parcelable?
        get() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return requireArguments().getParcelable(ARG_ACTION_OBJECT, Parcelable::class.java)
            }
            return requireArguments().getParcelable(ARG_ACTION_OBJECT)
        }

    private val currentStep: Parcelable?
        get() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return requireArguments().getParcelable(ARG_CURRENT_STEP, Parcelable::class.java)
            }
            return requireArguments().getParcelable(ARG_CURRENT_STEP)
        }

    /**
     * Falls back to the default string when the caller did not supply a binder id.
     */
    private val destBinderId: String
        get() {
            return requireArguments().getString(EXTRA_DEST_BINDER_ID, "")
        }

    /**
     * Falls back to 100 when the argument is missing.
     */
    private val newStepPosition: Int
        get() {
            return requireArguments().getInt(ARG_NEW_STEP_POSITION, 100)
        }

    /**
     * viewModel is lateinit, so building this menu depends on onViewCreated having already
     * assigned it.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        menu.clear()
        inflater.inflate(MenuRes.menu_commit, menu)
        val it = menu.findItem(ViewIds.action_commit)
        saveMenuItem = it
        val actionTextView = ActionTextView(requireContext())
        // A non-null pendingItem means an existing item is being edited, so the label reads Save;
        // otherwise it reads Create.
        val title = getString(if (viewModel.pendingItem != null) StringRes.Save else StringRes.Create)
        actionTextView.setText(title)
        actionTextView.setOnClickListener { performCreate() }
        // The item shows this custom text view, and the view's click listener is what triggers
        // performCreate.
        it.actionView = actionTextView

        onMenuReady()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        rootView = inflater.inflate(LayoutRes.fragment_workflow_item_edit, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        viewModel = ViewModelProvider(this).get(MilestoneViewModel::class.java)
        initViewModel()

        // React to changes of the commit state
        viewModel.commitState.observe(viewLifecycleOwner) {
            when (it) {
                ActionCommitState.COMMITTING -> {
                    // Swaps the commit button for a progress layout so it cannot be pressed again
                    // while the commit runs.
                    saveMenuItem?.setActionView(LayoutRes.action_progress)
                }
                ActionCommitState.COMMITTED -> {
                    requireActivity().finish()
                }
                ActionCommitState.FAILED -> {
                    // Rebuilding the menu calls onCreateOptionsMenu again, which restores the
                    // clickable Save/Create text in place of the progress view.
                    activity?.invalidateOptionsMenu()
                }
                else -> {
                    Log.d("", "onViewCreated: unknown status!")
                }
            }
        }
        viewModel.errorEvent.observe(viewLifecycleOwner) {
            // Once the user dismisses the error, the done callback closes the screen.
            CommitErrorDialogs.showCommitErrorDialog(
                error = it,
                context = requireContext(),
                actionViewModel = viewModel,
                doneCallback = { requireActivity().finish() }
            )
        }

        val toolbar = view.findViewById<Toolbar>(ViewIds.toolbar)
        (requireActivity() as AppCompatActivity).setSupportActionBar(toolbar)
        (requireActivity() as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            requireActivity().finish()
        }
        if (viewModel.pendingItem != null) {
            toolbar.title = getString(StringRes.title_edit_item)
        } else {
            toolbar.title = getString(StringRes.title_new_item)
        }

        // The trailing asterisk marks the title as a required field in its hint.
        view.findViewById<TextInputLayout>(ViewIds.til_title).hint = getString(StringRes.Title) + "*"
        titleInput = view.findViewById(ViewIds.et_title) as TextInputEditText
        descriptionInput = view.findViewById(ViewIds.et_description)
        // When editing, the fields are prefilled from the existing milestone. In create mode they
        // start empty.
        val binderEntity = viewModel.pendingItem as WorkflowMilestone?
        if (binderEntity != null) {
            titleInput.setText(binderEntity.name)
            descriptionInput.setText(binderEntity.description)
        }

        titleInput.addTextChangedListener(this)
        descriptionInput.addTextChangedListener(this)
    }

    private fun initViewModel() {
        Log.d("", "initViewModel: ")
        // The arguments are unwrapped from their Parceler wrappers. If a wrapper is absent, the
        // safe call leaves the matching view model field null, which puts the screen in create
        // mode.
        viewModel.pendingItem = Parcels.unwrap<WorkflowMilestoneVO>(actionParcel)?.toMilestone()
        viewModel.destStep = Parcels.unwrap<WorkflowStepVO>(currentStep)?.toWorkflowStep()
        viewModel.newStepPosition = newStepPosition
        // The binder is identified only by the destination binder id from the arguments.
        viewModel.binderMember = BinderEntity(destBinderId)
    }

    private fun onMenuReady() {
    }

    private fun performCreate() {
        Log.d("", "performCreate: ")
        // The field text is read only at click time. The view model does not see the text until
        // the commit button is pressed.
        viewModel.flowType.title = titleInput.text.toString()
        viewModel.flowType.description = descriptionInput.text.toString()
        viewModel.commit()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
    }


    /**
     * These are the argument keys the getters above read, so callers must put their values under
     * exactly these names.
     */
    companion object {
        private const val ARG_ACTION_OBJECT = "action_obj"
        private const val ARG_CURRENT_STEP = "current_step"

        private const val EXTRA_DEST_BINDER_ID = "dest_binder_id"

        private const val ARG_NEW_STEP_POSITION = "new_step_position"
    }

}
