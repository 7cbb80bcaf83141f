/*
 * Shows a settings screen where the user picks a data center and workflow type from dropdowns and
 * enters a client ID and secret, then submits them through a shared JumioIntegrationModel. The
 * dropdowns show localized labels while the model keeps codes, and the paired label/code functions
 * convert in both directions. Every input change re-evaluates the Next action in the options menu,
 * and that action's custom view calls submit. Submitting either asks the model to validate a
 * token, with the outcome arriving later through the model's state observer, or goes straight to a
 * preview fragment added on top of this one. The model must be assigned, normally through
 * newInstance, before the view is created.
 */
package com.belrazo.mepsdk.integration

import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.ProgressBar
import android.widget.TextView
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseFragment2
import app.ui2.ActionTextView
import com.google.android.material.textfield.TextInputLayout
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.action.ActionPreviewFragment
import dialog.AlertDialogBuilder

class ActionSettingsFragment : BaseFragment2() {

    companion object {
        private val TAG = ActionSettingsFragment::class.java.simpleName

        /**
         * Label resources in dropdown order; onViewCreated resolves them to strings to fill the
         * data center adapter.
         */
        private val dataCenterIds = arrayOf(StringRes.data_center_us,
                                            StringRes.data_center_europe,
                                            StringRes.data_center_asia_pacific)

        /**
         * Order matters: each workflow label's position in this array is the index that
         * typeChanged in onViewCreated switches on.
         */
        private val workflowTypeIds = arrayOf(StringRes.workflow_type_1,
                                              StringRes.workflow_type_2,
                                              StringRes.workflow_type_3,
                                              StringRes.workflow_type_32)

        /**
         * Sets viewModel directly on the instance rather than through arguments, so the caller
         * must provide it; onViewCreated reads it at once.
         */
        fun newInstance(
            vm: JumioIntegrationModel
        ): ActionSettingsFragment {
            val fragment = ActionSettingsFragment()
            fragment.viewModel = vm
            return fragment
        }

        fun getTag(): String {
            return TAG
        }
    }

    private var menuItem: MenuItem? = null
    private lateinit var dataCenterView: AutoCompleteTextView
    private lateinit var workflowTypeView: AutoCompleteTextView
    private lateinit var typeInfoView: TextView
    private lateinit var clientIdView: TextView
    private lateinit var clientSecretView: TextView
    /**
     * Becomes true on the first edit to either credential field after their listeners are
     * attached; submit uses it to decide whether the token must be validated again.
     */
    private var clientInfoChanged: Boolean = false
    lateinit var viewModel: JumioIntegrationModel
    private lateinit var dataCenters: List<String>
    private lateinit var workflowTypes: List<String>

    /**
     * All four fields must be non-empty; an unmapped region shows as an empty label and so keeps
     * Next disabled.
     */
    private fun isInputValid(): Boolean {
        return dataCenterView.text.length > 0 && workflowTypeView.text.length > 0 &&
               clientIdView.text.length > 0 && clientSecretView.text.length > 0
    }

    /**
     * A null argument means recompute from the fields, and false forces Next off while a request
     * runs. Nothing happens until onCreateOptionsMenu has stored menuItem.
     */
    private fun updateNextEnabled(enabled: Boolean?) {
        menuItem?.actionView?.isEnabled = enabled ?: isInputValid()
    }

    /**
     * Turns a region code kept in the model into its localized label, for example "Europe" into
     * the data_center_europe string; an unknown code gives an empty string.
     */
    private fun dataCenterCodeToLabel(dataCenter: String): String {
        return when(dataCenter) {
            "US" -> getString(StringRes.data_center_us)
            "Europe" -> getString(StringRes.data_center_europe)
            "Asia Pacific" -> getString(StringRes.data_center_asia_pacific)
            else -> ""
        }
    }

    /**
     * Inverse of dataCenterCodeToLabel, matched against the current localized strings, so the
     * field text must equal one of them exactly or the code comes back empty.
     */
    private fun dataCenterLabelToCode(label: String): String {
        return when(label) {
            getString(StringRes.data_center_us) -> "US"
            getString(StringRes.data_center_europe) -> "Europe"
            getString(StringRes.data_center_asia_pacific) -> "Asia Pacific"
            else -> ""
        }
    }

    /**
     * Any code other than "2", "3" or "32", including an empty one, falls back to the first
     * workflow type label.
     */
    private fun workflowTypeCodeToLabel(workflowType: String): String {
        return when(workflowType) {
            "2" -> getString(StringRes.workflow_type_2)
            "3" -> getString(StringRes.workflow_type_3)
            "32" -> getString(StringRes.workflow_type_32)
            else -> getString(StringRes.workflow_type_1)
        }
    }

    /**
     * Labels matching none of the three strings map to "1", mirroring the fallback in
     * workflowTypeCodeToLabel.
     */
    private fun workflowTypeLabelToCode(label: String): String {
        return when(label) {
            getString(StringRes.workflow_type_2) -> "2"
            getString(StringRes.workflow_type_3) -> "3"
            getString(StringRes.workflow_type_32) -> "32"
            else -> "1"
        }
    }

    private fun showInfoDialog() {
        AlertDialogBuilder(requireContext())
            .setMessage(StringRes.client_credentials_info)
            .setPositiveButton(StringRes.Dismiss, null)
            .show()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clear the old menu and add a custom one
        menu.clear()
        val actionNext = menu.add(2023, 1019, Menu.NONE, StringRes.Next)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            actionNext.contentDescription = getString(StringRes.next_content_description)
        }
        actionNext.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // A custom action view takes the place of the plain item, so taps reach this listener and
        // call submit; its enabled state is what updateNextEnabled toggles.
        val tv = ActionTextView(requireContext())
        tv.text = getString(StringRes.Next)
        tv.setOnClickListener {
            submit()
        }
        tv.isEnabled = isInputValid()
        menuItem = actionNext
        actionNext.actionView = tv
    }

    private fun submit() {
        val selectedDataCenter = dataCenterLabelToCode(dataCenterView.text.toString())
        val selectedWorkflowType = workflowTypeLabelToCode(workflowTypeView.text.toString())
        val enteredClientId = clientIdView.text.toString()
        val enteredClientSecret = clientSecretView.text.toString()
        // Validation is needed when a credential was edited or the region code differs from the
        // model's; its result is handled by the state observer, which navigates on status 2. With
        // the same credentials and region, only the workflow type is saved and the preview opens
        // right away.
        if (clientInfoChanged || selectedDataCenter != viewModel.region) {
            viewModel.validateToken(
                selectedDataCenter,
                selectedWorkflowType,
                enteredClientId,
                enteredClientSecret
            )
        } else if (selectedWorkflowType != viewModel.workflowType) {
            viewModel.setWorkflowType(selectedWorkflowType)
            navigateToPreview()
        } else {
            navigateToPreview()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(LayoutRes.fragment_action_settings, container, false)
        return rootView
    }

    /**
     * Hides the keyboard and drops focus before preparing the model's action data. The preview is
     * added on top rather than replacing this fragment, and the back stack entry lets Back return
     * here; its tag must match the lookup in onViewCreated.
     */
    private fun navigateToPreview() {
        UiUtils.hideActivityKeyboard(requireActivity())
        rootView.clearFocus()
        viewModel.prepareActionData()

        parentFragmentManager.beginTransaction().apply {
            add(
                ViewIds.fragment_container,
                ActionPreviewFragment.createFragment(viewModel),
                "action_preview_fragment"
            )
            addToBackStack(null)
            commit()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.resetState()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        super.setHasOptionsMenu(true)
        (parentFragmentManager.findFragmentByTag("action_preview_fragment") as? ActionPreviewFragment)?.viewModel = viewModel
        dataCenters = dataCenterIds.map { getString(it) }
        workflowTypes = workflowTypeIds.map { getString(it) }
        dataCenterView = view.findViewById(ViewIds.tv_data_center)
        dataCenterView.setAdapter(ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, dataCenters))
        // Passing false fills the field without filtering or opening the dropdown; the text
        // watcher is attached afterwards, so this initial value does not trigger it.
        dataCenterView.setText(dataCenterCodeToLabel(viewModel.region), false)
        dataCenterView.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateNextEnabled(null)
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        typeInfoView = view.findViewById(ViewIds.tv_type_des)
        // The index follows workflowTypeIds order: a stored code "32" gives the workflow_type_32
        // label, indexOf returns 3, and that type's info text is shown. A label missing from the
        // list yields -1 and falls to the first type's info.
        val typeChanged = { typeIdx: Int ->
            when(typeIdx) {
                1 -> typeInfoView.setText(StringRes.workflow_type_2_info)
                2 -> typeInfoView.setText(StringRes.workflow_type_3_info)
                3 -> typeInfoView.setText(StringRes.workflow_type_32_info)
                else -> typeInfoView.setText(StringRes.workflow_type_1_info)
            }
        }
        workflowTypeView = view.findViewById(ViewIds.tv_type)
        workflowTypeView.setAdapter(ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item, workflowTypes))
        val workflowTypeLabel = workflowTypeCodeToLabel(viewModel.workflowType)
        workflowTypeView.setText(workflowTypeLabel, false)
        typeChanged(workflowTypes.indexOf(workflowTypeLabel))
        // Only picks from the dropdown update the info text; typing in this field is not watched.
        workflowTypeView.setOnItemClickListener { _, _, position, _ ->
            typeChanged(position)
            updateNextEnabled(null)
        }

        clientIdView = view.findViewById(ViewIds.tv_client_id)
        clientSecretView = view.findViewById(ViewIds.tv_client_secret)
        // With a token already held, both fields show twenty asterisks instead of real values. The
        // listeners are attached after this, so the placeholder does not mark the credentials as
        // changed and lets submit skip validation.
        if (viewModel.hasToken()) {
            clientIdView.text = "*".repeat(20)
            clientSecretView.text = "*".repeat(20)
        }

        clientIdView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                clientInfoChanged = true
                updateNextEnabled(null)
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        clientSecretView.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                clientInfoChanged = true
                updateNextEnabled(null)
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        val clientIdInfoView: TextInputLayout = view.findViewById(ViewIds.til_client_id)
        clientIdInfoView.setEndIconOnClickListener {
           showInfoDialog()
        }
        val clientSecretInfoView: TextInputLayout = view.findViewById(ViewIds.til_client_secret)
        clientSecretInfoView.setEndIconOnClickListener {
            showInfoDialog()
        }
        val progressBar = view.findViewById<ProgressBar>(ViewIds.cpi_progress)
        // Bound to viewLifecycleOwner, so updates stop once this view is destroyed.
        viewModel.state.observe(viewLifecycleOwner) {
            // Status 1 means a request is in progress
            if (it == 1) {
                progressBar.visibility = View.VISIBLE
                updateNextEnabled(false)
            } else {
                progressBar.visibility = View.GONE
                updateNextEnabled(null)
                val dialog = AlertDialogBuilder(requireContext()).setPositiveButton(StringRes.Dismiss, null)
                // Status 2 opens the preview; 32, 3 and 31 each show a dismissible dialog for
                // invalid client info, a network error or a server error; any other value only
                // hides the progress bar and refreshes Next.
                when (it) {
                    2 -> navigateToPreview()
                    32 -> dialog.setTitle(StringRes.invalid_client_info_title).setMessage(StringRes.invalid_client_info_message).show()
                    3 -> dialog.setTitle(StringRes.network_error_title).setMessage(StringRes.network_error_message).show()
                    31 -> dialog.setMessage(StringRes.server_error_message).show()
                    else -> {}
                }
            }
        }
    }
}
