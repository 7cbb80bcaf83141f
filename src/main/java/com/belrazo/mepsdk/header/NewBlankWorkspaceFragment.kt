/*
 * Collects a title and an optional description for a new blank workspace and passes them to the
 * next step. The AddRolesViewModel is taken from the activity, so the values stored in it remain
 * available to AddRolesFragment shown in the same activity. The toolbar's Next action starts
 * disabled, and updateNextEnabled enables it whenever the trimmed title is non-empty. Tapping Next
 * stores both trimmed values in the view model, shows AddRolesFragment and hides the keyboard.
 */
package com.belrazo.mepsdk.header

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputEditText
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.AndroidUtils
import app.resources.LayoutRes
import app.resources.MenuRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseFragment2
import app.ui2.ActionTextView

/**
 * A fragment that create a blank workspace
 */
class NewBlankWorkspaceFragment : BaseFragment2(), TextWatcher {

    private lateinit var viewModel: AddRolesViewModel
    private lateinit var titleEditText: TextInputEditText
    private lateinit var descriptionEditText: TextInputEditText

    private var nextMenuItem: MenuItem? = null
    private var nextProgressView: View? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val parentActivity = requireActivity()
        // The activity scope is what lets the inputName and description written here reach other
        // fragments that request the same view model from the activity.
        viewModel = ViewModelProvider(parentActivity).get(AddRolesViewModel::class.java)

        // setup Toolbar
        val toolbar = view.findViewById<Toolbar>(ViewIds.toolbar)

        // title
        toolbar.title = getString(StringRes.new_workspace)
        // back nav icon
        toolbar.setNavigationOnClickListener(this::onBackClicked)

        // Menu
        toolbar.inflateMenu(MenuRes.menu_action)
        val menuItem = toolbar.menu.findItem(ViewIds.menu_item_action)
        nextMenuItem = menuItem

        // add next button
        val actionView = ActionTextView(requireContext())
        nextProgressView = actionView.findViewById(ViewIds.progress_view)
        nextProgressView?.apply {
            visibility = View.GONE
        }
        // Starts disabled because the title is empty at creation; onTextChanged keeps it in step
        // with the title afterwards.
        actionView.isEnabled = false
        actionView.setText(getString(StringRes.Next))
        actionView.setOnClickListener(this::onNextClicked)
        menuItem.actionView = actionView

        titleEditText = view.findViewById(ViewIds.et_title)
        descriptionEditText = view.findViewById(ViewIds.et_description)

        titleEditText.addTextChangedListener(this)
        descriptionEditText.addTextChangedListener(this)
    }

    private fun onBackClicked(view: View) {
        requireActivity().finish()
    }

    private fun onNextClicked(view: View) {
        performNewWorkspace()
    }

    private fun performNewWorkspace() {
        Log.d(TAG, "performNewWorkspace: ")

        // Trimmed before storing, so a title typed as "  Q3  " is stored as "Q3".
        val newName = titleEditText.text?.trim().toString()
        val newDescription = descriptionEditText.text?.trim().toString()
        viewModel.inputName = newName
        viewModel.description = newDescription

        val parentActivity = requireActivity() as MXStackActivity
        val fragmentManager = parentActivity.supportFragmentManager
        val addRolesFragmentTag = AddRolesFragment.getFragmentTag()
        // Reuses an AddRolesFragment already registered under the tag, so coming back to this step
        // does not create a second instance; a new one is made only when none is found.
        val fragment = fragmentManager.findFragmentByTag(addRolesFragmentTag)
            ?: AddRolesFragment.newInstance()
        parentActivity.showFragment(fragment, addRolesFragmentTag)
        // The keyboard is hidden and focus cleared after the switch, so the next screen opens
        // without the soft keyboard still showing.
        AndroidUtils.hideSoftKeyboard2(requireContext(), rootView)
        rootView.clearFocus()
    }

    private fun updateNextEnabled() {
        val title = titleEditText.text?.trim()
        // Only the title decides this: a title of "   " trims to empty and disables Next, while a
        // blank description still allows it.
        val enable = !TextUtils.isEmpty(title)
        nextMenuItem?.actionView?.isEnabled = enable
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        rootView = inflater.inflate(LayoutRes.fragment_workspace_details, container, false)
        return rootView
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    /**
     * Shared by both fields, so a description edit re-runs the check too, though the result
     * depends on the title alone.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        updateNextEnabled()
    }

    override fun afterTextChanged(s: Editable?) {
    }

    companion object {
        private const val TAG = "NewBlankWorkspaceFragment"
    }
}
