/*
 * Lets the user edit the title and description of a workspace passed in through the fragment
 * arguments. onViewCreated unwraps the parceled object, hands it to a fragment-scoped
 * AddRolesViewModel, prefills both fields and observes saveResult. onCreateOptionsMenu installs a
 * Save action view. Each text change in either field runs updateSaveEnabled, which enables Save
 * only when the trimmed input differs from the view model's values. Tapping Save passes the field
 * text to saveWorkspace, and a COMPLETED result closes the activity.
 */
package com.belrazo.mepsdk.header

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.mepsdk.util2.BinderUtil
import org.parceler.Parcels
import app.chatmodel.AsyncResult
import app.resources.LayoutRes
import app.resources.MenuRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseFragment2
import app.ui2.ActionTextView

/**
 * A fragment that modify the Title/Description of workspace
 */
class BinderEditFragment : BaseFragment2(), TextWatcher {

    /**
     * Obtained with this fragment as owner, so the binder given in onViewCreated and the save
     * state are tied to this fragment rather than shared with the activity.
     */
    private lateinit var viewModel: AddRolesViewModel
    private lateinit var titleEditText: TextInputEditText
    private lateinit var descriptionEditText: TextInputEditText

    /**
     * Stays null until onCreateOptionsMenu runs; updateSaveEnabled reaches it through safe calls,
     * so text changes before then skip the enable update without failing.
     */
    private var saveMenuItem: MenuItem? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val binderObject = getBinderObject()
        viewModel = ViewModelProvider(this).get(AddRolesViewModel::class.java)
        viewModel.setBinder(binderObject)
        // Observed with the view lifecycle owner so the callback stops once the view is destroyed;
        // any state other than REQUESTING or COMPLETED only hides progress and leaves the page
        // open for another try.
        viewModel.saveResult.observe(viewLifecycleOwner, Observer {
            when (it.state) {
                AsyncResult.RequestState.REQUESTING -> {
                    showProgress()
                }
                AsyncResult.RequestState.COMPLETED -> {
                    hideProgress()
                    requireActivity().finish() // Close current page
                }
                else -> {
                    hideProgress()
                }
            }
        })

        // Without this, onCreateOptionsMenu is not called and no Save button is created.
        setHasOptionsMenu(true)

        // setup Toolbar
        val toolbar = view.findViewById<Toolbar>(ViewIds.toolbar)
        (requireActivity() as AppCompatActivity).setSupportActionBar(toolbar)
        (requireActivity() as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener(this::onNavigateBackClicked)
        toolbar.title = getString(StringRes.edit_workspace)

        // Title
        val titleInputLayout: TextInputLayout = view.findViewById(ViewIds.title_input_layout)
        titleInputLayout.hint = getString(StringRes.title_hint)
        // Description
        val descriptionInputLayout: TextInputLayout = view.findViewById(ViewIds.description_input_layout)
        descriptionInputLayout.hint = getString(StringRes.description_hint)
        descriptionInputLayout.helperText = getString(StringRes.description_helper)

        titleEditText = view.findViewById(ViewIds.et_title)
        descriptionEditText = view.findViewById(ViewIds.et_description)

        titleEditText.addTextChangedListener(this)
        descriptionEditText.addTextChangedListener(this)

        // Calling setText here fires onTextChanged, so updateSaveEnabled already runs while
        // prefilling; with a null binder both fields stay empty.
        binderObject?.let {
            titleEditText.setText(BinderUtil.getEntityDisplayName(it))
            // The description field is written only when the value is present and non-empty,
            // otherwise it is left blank.
            it.description?.let {
                if (it.isNotEmpty()) {
                    descriptionEditText.setText(binderObject.description)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Cleared first so any items already in the menu are removed before the items from
        // menu_action are added.
        menu.clear()
        inflater.inflate(MenuRes.menu_action, menu)
        val menuItem = menu.findItem(ViewIds.menu_item_action)
        saveMenuItem = menuItem

        // add save button
        val actionView = ActionTextView(requireContext())
        val title = getString(StringRes.Save)
        actionView.setText(title)
        actionView.setOnClickListener(this::onSaveClicked)
        menuItem.actionView = actionView
        // Sets the initial enabled state now that the action view exists, since text changes made
        // before the menu existed could not reach it.
        updateSaveEnabled()
        super.onCreateOptionsMenu(menu, inflater)
    }

    private fun onNavigateBackClicked(view: View) {
        requireActivity().finish()
    }

    private fun onSaveClicked(view: View) {
        // Sends the field text as typed; trimming is applied only in the enable check, not to the
        // saved values.
        viewModel.saveWorkspace(
            titleEditText.text.toString(),
            descriptionEditText.text.toString(),
        )
    }

    private fun updateSaveEnabled() {
        var removeValidation: Boolean
        var updateValidation: Boolean
        val newTitle = titleEditText.text?.trim()
        val oldTitle = viewModel.getDisplayTitle()
        val newDescription = descriptionEditText.text?.trim()
        val oldDescription = viewModel.getBinderName()
        // Save is enabled when the trimmed title differs from getDisplayTitle() or the trimmed
        // description differs from getBinderName(). For example, with an old title of "Plan", a
        // field reading "Plan " trims to "Plan" and compares equal, so with an unchanged
        // description Save stays disabled; typing "Plan B" enables it. TextUtils.equals treats two
        // nulls as equal and otherwise compares character content.
        updateValidation = TextUtils.equals(oldTitle, newTitle)
        removeValidation = TextUtils.equals(oldDescription, newDescription)
        val enable = !removeValidation || !updateValidation
        saveMenuItem?.actionView?.isEnabled = enable
    }

    private fun getBinderObject(): BinderEntity? {
        // Yields null when there are no arguments or no "BinderObjectVO" entry, and onViewCreated
        // then leaves both fields empty.
        val binderObjectVO: BinderObjectVO? = Parcels.unwrap(arguments?.getParcelable("BinderObjectVO"))
        return binderObjectVO?.toBinderObject()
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
     * Both fields share this watcher, so an edit in either one re-runs the check.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        updateSaveEnabled()
    }

    override fun afterTextChanged(s: Editable?) {
    }
}
