/*
 * Shows a form built from the view model's input list, enables a Next action only while every
 * input has a value, and on Next either requests a new preview or opens the preview screen.
 * onViewCreated registers observers on inputListState and previewDataState, then calls
 * retrieveInputList. A COMPLETED input list rebuilds the input views. Next runs performNext, which
 * records whether any field changed and then asks the view model for preview data or opens
 * ActionPreviewFragment directly. The inputViews list and nextMenuItem are shared state. The menu
 * may be created before or after the inputs are built, so the Next enabled state is set in both
 * places.
 */
package com.belrazo.mepsdk.integration

import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.widget.LinearLayoutCompat

import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.mepsdk.action.ActionPreviewFragment
import com.belrazo.util.Log

import app.input.DropdownInputView
import app.input.InputView
import app.input.TextFieldInputView

import app.field.DropdownFieldModel
import app.field.TextFieldModel

import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds

import app.chatmodel.AsyncResult

import app.ui.BaseFragment2

import app.ui2.ActionTextView

import kotlin.math.roundToInt

class IntegrationInputsFragment : BaseFragment2() {
    companion object {
        private val TAG = IntegrationInputsFragment::class.java.simpleName

        fun getTag(): String {
            return TAG
        }

        /**
         * The view model is assigned on the instance itself, and the preview fragment found in
         * onViewCreated is given this same instance.
         */
        fun newInstance(vm: IntegrationViewModel): IntegrationInputsFragment {
            return IntegrationInputsFragment().apply {
                viewModel = vm
            }
        }
    }

    /**
     * Must be set through newInstance before the view is created, because every lifecycle callback
     * below reads it.
     */
    lateinit var viewModel: IntegrationViewModel

    /**
     * Stays null until onCreateOptionsMenu runs, so every use goes through a safe call.
     */
    private var nextMenuItem: MenuItem? = null
    /**
     * Rebuilt by buildInputViews in the order of the view model's input list, and read by the
     * validity check, change detection and value capture.
     */
    private val inputViews = ArrayList<InputView>()

    /**
     * Valid here means only that hasValue is true; an empty list returns true, so Next starts
     * enabled when there are no inputs.
     */
    private fun areAllInputsValid(): Boolean {
        inputViews.forEach { input ->
            if (!input.hasValue()) {
                return false
            }
        }
        return true
    }

    /**
     * Changed fields always fetch a new preview, and so does a first visit with neither a primary
     * item nor preview data. Otherwise the existing preview is reused, so returning from the
     * preview without edits reopens it with no request.
     */
    private fun performNext() {
        checkFieldsChanged()

        if (viewModel.hasFieldsChanged()) {
            Log.d(TAG, "performNext: get preview data, fields changed")
            viewModel.retrievePreviewData()
        } else if (!viewModel.hasPrimaryItem() && !viewModel.hasPreviewData()) {
            Log.d(TAG, "performNext: get preview data, creating")
            viewModel.retrievePreviewData()
        } else {
            Log.d(TAG, "performNext: go to preview page.")
            openPreviewPage()
        }
    }

    /**
     * prepareActionData must run before the preview fragment is created so that flowType already
     * holds the rebuilt steps. The fragment is added over this one with a back-stack entry, and
     * its tag is the one looked up in onViewCreated.
     */
    private fun openPreviewPage() {
        UiUtils.hideActivityKeyboard(requireActivity())
        rootView.clearFocus()
        viewModel.prepareActionData()
        parentFragmentManager.beginTransaction()
            .add(
                ViewIds.fragment_container,
                ActionPreviewFragment.createFragment(viewModel),
                "action_preview_fragment"
            )
            .addToBackStack(null)
            .commit()
    }

    private fun checkFieldsChanged() {
        // The flag becomes true if any single input reports a change; it is stored in the view
        // model, whose hasCustomDataChanged returns it.
        var isFieldsChanged = false
        // must check all fields first.
        inputViews.forEach { input ->
            if (input.isChanged()) {
                isFieldsChanged = true
                return@forEach
            }
        }
        // then notify all the changes.
        inputViews.forEach { input ->
            input.notifyValueChanged()
        }
        viewModel.setFieldsChanged(isFieldsChanged)
    }

    /**
     * Clearing the parent and the list first keeps repeated COMPLETED results, such as a cached
     * list re-posted after recreation, from duplicating views. Null fields and types other than
     * "Dropdown" and "TextInput" are skipped, and each cast relies on the type string matching the
     * model class.
     */
    private fun buildInputViews(withParent: ViewGroup) {
        withParent.removeAllViews()
        inputViews.clear()
        viewModel.inputList?.getInputs()?.forEach {
            it.getField()?.let { field ->
                when (field.getType()) {
                    "Dropdown" -> DropdownInputView(requireContext()).apply {
                        this.bindData(field as DropdownFieldModel)
                    }
                    "TextInput" -> TextFieldInputView(requireContext()).apply {
                        this.bindData(field as TextFieldModel)
                    }
                    else -> null
                }?.let { inputView ->
                    inputViews.add(inputView)
                }
            }
        }
        inputViews.forEach {
            it.onInputChangedListener = object : InputView.OnInputChangedListener {
                override fun onInputChanged() {
                    // Any change in any input re-checks the whole list to set the Next state.
                    nextMenuItem?.actionView?.let { v -> v.isEnabled = areAllInputsValid() }
                }
            }
            it.layoutParams = LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT
            ).apply {
                // Uses a 24dp top margin; at density 2.0 this is 48px after rounding.
                topMargin = dpToPx(24f).roundToInt()
            }
            withParent.addView(it)
        }

        // Sets the Next state after the rebuild, for the case where the menu was created earlier
        // with no inputs.
        nextMenuItem?.actionView?.isEnabled = areAllInputsValid()
    }

    /**
     * Converts with the system display metrics rather than the fragment's context; the caller
     * rounds the float result.
     */
    fun dpToPx(dp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            Resources.getSystem().displayMetrics
        )
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing leaves Next as the only item in the menu.
        menu.clear()
        val item = menu.add(
            2023, 316,
            0, StringRes.Next
        )
        // MenuItem.setContentDescription needs API 26, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            item.contentDescription = getString(StringRes.next_content_description)
        }
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // A custom action view is used so its enabled state can be toggled; its click listener
        // calls performNext directly.
        val actionView = ActionTextView(requireContext())
        actionView.text = getString(StringRes.Next)
        actionView.setOnClickListener {
            performNext()
        }
        actionView.isEnabled = areAllInputsValid()
        item.actionView = actionView
        nextMenuItem = item
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // rootView is kept on the base class and is cleared of focus in openPreviewPage.
        rootView = inflater.inflate(LayoutRes.fragment_integration_inputs, container, false)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Requests the options menu so onCreateOptionsMenu adds the Next item.
        super.setHasOptionsMenu(true)

        // check preview page
        val fragment = parentFragmentManager.findFragmentByTag("action_preview_fragment")
        // After recreation, a restored preview fragment is given this fragment's view model again.
        if (fragment is ActionPreviewFragment) {
            fragment.viewModel = viewModel
        }

        val inputListView = view.findViewById<LinearLayoutCompat>(ViewIds.integration_inputs_container)
        val pb = view.findViewById<ProgressBar>(ViewIds.integration_progress)

        // REQUESTING shows the spinner, COMPLETED builds the inputs, and FAILED shows a generic
        // alert.
        viewModel.inputListState.observe(viewLifecycleOwner) { result ->
            when (result.state) {
                AsyncResult.RequestState.REQUESTING -> {
                    pb.visibility = View.VISIBLE
                }
                AsyncResult.RequestState.COMPLETED -> {
                    pb.visibility = View.GONE
                    buildInputViews(inputListView)
                }
                AsyncResult.RequestState.FAILED -> {
                    pb.visibility = View.GONE
                    AndroidUtils.showCallbackAlert(requireContext(), null)
                }
                else -> Log.d("InputList", "getInputListObserver: unknown state -> ${result.state}")
            }
        }

        // A result already held when the view is created is not acted on again.
        run {
            // The held result is captured only when preview data already exists. Because the check
            // below compares by identity, only the object that LiveData replays on observe is
            // ignored, and any newly set result still passes.
            val heldPreviewResult = if (viewModel.hasPreviewData()) viewModel.previewDataState.value else null
            viewModel.previewDataState.observe(viewLifecycleOwner) { result ->
                if (result == null) {
                    Log.w("InputList", "onViewCreated: state is reset!")
                    return@observe
                }
                if (result === heldPreviewResult) {
                    return@observe
                }

                when (result.state) {
                    AsyncResult.RequestState.REQUESTING -> {
                        pb.visibility = View.VISIBLE
                    }
                    AsyncResult.RequestState.COMPLETED -> {
                        pb.visibility = View.GONE
                        inputViews.forEach {
                            // Records each input's current value as the one the preview was built
                            // from.
                            it.captureValue()
                        }
                        openPreviewPage()
                    }
                    AsyncResult.RequestState.FAILED -> {
                        pb.visibility = View.GONE
                        Log.d("InputList", "getPreviewDataObserver: unknown state -> ${result.state}")
                        // A 403 code shows the forbidden message, and any other failure shows the
                        // generic alert.
                        if (result.code == 403) {
                            AndroidUtils.showMessageDialog(
                                    requireContext(),
                                    getString(StringRes.forbidden_message)
                            )
                        } else {
                            AndroidUtils.showCallbackAlert(requireContext(), null)
                        }
                        // reset the state
                        viewModel.previewDataState.setValue(null)
                    }
                    else -> {}
                }
            }
        }

        // Called last so both observers are registered; a cached list still arrives through
        // postValue.
        viewModel.retrieveInputList()
    }
}
