/*
 * Shows an editable list of role-name rows and starts creating a workspace from them. The names
 * live in the activity-scoped AddRolesViewModel's roleNames map, keyed by each row view's id.
 * onViewCreated rebuilds one row per entry, and syncRoles writes the trimmed, non-blank names back
 * when the view is destroyed and just before a create request. The toolbar's Create action is
 * enabled only while some row holds non-blank text. createResult swaps that action between text
 * and progress, and on completion posts an ActionResult, opens the chat for result.data and
 * finishes the activity.
 */
package com.belrazo.mepsdk.header

import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.domain.OpenChat
import app.ui.BaseFragment2
import app.ui2.ActionTextView
import app.chatmodel.AsyncResult
import app.feed.model.ActionResult
import app.resources.LayoutRes
import app.resources.MenuRes
import app.resources.StringRes
import app.resources.ViewIds
import org.greenrobot.eventbus.EventBus
import dialog.AlertDialogBuilder

class AddRolesFragment : BaseFragment2() {

    companion object {
        private const val FRAGMENT_TAG = "fragment_add_roles"
        private const val KEY_FAILURE_SHOWN = "failure_alert_shown"
        fun newInstance(): Fragment {
            return AddRolesFragment()
        }

        fun getFragmentTag(): String {
            return FRAGMENT_TAG
        }
    }

    private lateinit var viewModel: AddRolesViewModel
    private lateinit var roleContainer: LinearLayout

    private var createMenuItem: MenuItem? = null
    private var createView: View? = null
    private var progressView: View? = null
    /**
     * Ensures the failure alert appears once per create attempt. createWorkspace resets it, and it
     * is saved in onSaveInstanceState, so a failed result that LiveData re-delivers to the new
     * observer after recreation does not alert again.
     */
    private var failureShown = false

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_FAILURE_SHOWN, failureShown)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(LayoutRes.fragment_add_roles, container, false)
        return rootView
    }

    override fun onDestroyView() {
        // Runs before super while roleContainer still holds its rows, so typed names reach the
        // view model and the next view can rebuild them.
        syncRoles()
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (savedInstanceState != null) {
            failureShown = savedInstanceState.getBoolean(KEY_FAILURE_SHOWN, failureShown)
        }

        val activity = requireActivity()
        // Scoped to the activity, so roleNames and createResult outlive this fragment's view.
        viewModel = ViewModelProvider(activity).get(AddRolesViewModel::class.java)
        viewModel.createResult.observe(viewLifecycleOwner) { result ->
            when (result.state) {
                AsyncResult.RequestState.REQUESTING -> {
                    createView?.visibility = View.GONE
                    progressView?.visibility = View.VISIBLE
                }
                AsyncResult.RequestState.COMPLETED -> {
                    // complete current activity to finish the create workspace flow.
                    EventBus.getDefault().post(ActionResult(this@AddRolesFragment, 235))
                    OpenChat(requireContext(), null).openChat(result.data)
                    requireActivity().finish()
                }
                else -> {
                    createView?.visibility = View.VISIBLE
                    progressView?.visibility = View.GONE
                    if (!failureShown) {
                        failureShown = true
                        AndroidUtils.showCallbackAlert(requireContext(), null)
                    }
                }
            }
        }

        // setup the toolbar.
        view.findViewById<Toolbar>(ViewIds.toolbar).apply {
            title = getString(StringRes.add_roles)
            setNavigationOnClickListener { onNavigationClicked(it) }
            inflateMenu(MenuRes.menu_add_roles)
            createMenuItem = menu.findItem(ViewIds.menu_create)
            // The Create item uses an ActionTextView whose inner text and progress views are kept,
            // so the createResult observer can swap them.
            createMenuItem!!.actionView = ActionTextView(requireContext()).apply {
                createView = findViewById(ViewIds.action_text)
                progressView = findViewById<View>(ViewIds.action_progress)
                progressView?.visibility = View.GONE
                createView?.visibility = View.VISIBLE
                setText(getString(StringRes.Create))
                setOnClickListener { onCreateClicked(it) }
            }
        }

        // setup the role list and the add role button
        roleContainer = view.findViewById<LinearLayout>(ViewIds.role_container).apply {
            // Adding or removing a row changes the container's layout without any text change, so
            // this listener is what re-evaluates the Create state after a removal.
            addOnLayoutChangeListener { v, l, t, r, b, ol, ot, or, ob ->
                onRoleLayoutChanged(v, l, t, r, b, ol, ot, or, ob)
            }
        }
        view.findViewById<Button>(ViewIds.btn_add_role).apply {
            setOnClickListener { onAddRoleClicked(it) }
        }

        // initialize role fields
        val roles = viewModel.roleNames
        // An empty map is seeded with the default name under key 0, so the first row gets view id
        // 0 rather than a generated one.
        if (roles.size() == 0) {
            // add a default role.
            roles.put(0, getString(StringRes.default_role))
        }
        for (i in 0 until roles.size()) {
            addRoleField(roles.keyAt(i), roles.valueAt(i), false)
        }
    }

    private fun onAddRoleClicked(view: View) {
        // Focuses an existing blank row instead of adding another, so repeated taps never stack
        // empty rows.
        val emptyField = findFirstEmptyRoleField()
        if (emptyField != null) {
            emptyField.requestFocus()
        } else {
            addRoleField(focus=true)
        }
    }

    private fun onCreateClicked(view: View) {
        createWorkspace()
    }

    private fun onNavigationClicked(view: View) {
        (requireActivity() as MXStackActivity).popBackStackOnResume()
    }



    /**
     * The row's view id becomes its key in roleNames. The default -1 asks for
     * View.generateViewId(), while a restored key such as 0 is reused as given.
     */
    private fun addRoleField(roleId: Int= -1, roleName: String = "", focus: Boolean = false) {
        val view = LayoutInflater.from(requireContext()).inflate(
            LayoutRes.item_role, roleContainer, false)

        // generate an id if none was given.
        view.id = if (roleId == -1) View.generateViewId() else roleId

        view.findViewById<TextInputLayout>(ViewIds.til_role_name).isHintEnabled = false
        view.findViewById<Button>(ViewIds.btn_remove_role).setOnClickListener { onRemoveRoleClicked(it) }
        view.findViewById<TextInputEditText>(ViewIds.et_role_name).let { editText ->
            editText.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                }
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    updateCreateButtonState()
                }
            })
            if (focus) {
                editText.requestFocus()
            }
            // The text is set after the watcher is attached, so a restored name immediately
            // re-evaluates the Create state.
            if (!TextUtils.isEmpty(roleName)) {
                editText.setText(roleName)
            }
        }
        roleContainer.addView(view)
    }

    private fun onRemoveRoleClicked(view: View) {
        // Keeps at least one row. The remove button's direct parent is what gets removed, so the
        // button must sit directly under the row root for the whole row to go.
        if (roleContainer.childCount > 1) {
            roleContainer.removeView(view.parent as ViewGroup)
        } else {
            showAtLeastOneAlert()
        }
    }

    private fun syncRoles() {
        Log.d("AddRolesFragment", "syncRoles: ")
        // Rebuilt from scratch, so removed or blank rows drop out and names are stored trimmed,
        // for example "  Admin " as "Admin".
        viewModel.roleNames.clear()
        roleContainer.children.forEach { view ->
            view.findViewById<TextInputEditText>(ViewIds.et_role_name).apply {
                val roleName = text?.trim()
                if (!TextUtils.isEmpty(roleName)) {
                    viewModel.roleNames.put(view.id, roleName.toString())
                }
            }
        }
    }

    private fun findFirstEmptyRoleField(): EditText? {
        // forEach is inline, so the return inside exits this function with the first blank field
        // in on-screen order. Whitespace-only text counts as blank.
        roleContainer.children.forEach { view ->
            val editText = view.findViewById<TextInputEditText>(ViewIds.et_role_name)
            if (TextUtils.isEmpty(editText.text?.trim())) {
                return editText
            }
        }
        return null
    }

    private fun onRoleLayoutChanged(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
        updateCreateButtonState()
    }

    private fun updateCreateButtonState() {
        var enabled = false
        // One non-blank row is enough to enable Create, and whitespace-only rows do not count
        // because of the trim.
        for (view in roleContainer.children) {
            val text = view.findViewById<TextInputEditText>(ViewIds.et_role_name).text?.trim()
            if (!TextUtils.isEmpty(text)) {
                enabled = true;
            }
        }
        // Toggles the action view itself, which carries the click listener that leads to
        // createWorkspace.
        createMenuItem?.actionView?.isEnabled = enabled
    }

    private fun showAtLeastOneAlert() {
        Log.d("AddRolesFragment", "showAtLeastOneAlert: ")
        AlertDialogBuilder(requireContext()).apply {
            withMessage(getString(StringRes.at_least_one_role)).setPositiveButton(StringRes.OK) { dialog, which ->
                onAtLeastOneAlertOk(dialog, which)
            }
            showDialog()
        }
    }

    private fun onAtLeastOneAlertOk(dialog: DialogInterface, which: Int) {
    }

    private fun createWorkspace() {
        Log.d("AddRolesFragment", "performNewWorkspace: ")
        // Syncing first gives the view model the current names, and clearing the flag lets a
        // failure of this new attempt alert again.
        syncRoles()
        failureShown = false
        viewModel.createBlankWorkspace()
    }

}
