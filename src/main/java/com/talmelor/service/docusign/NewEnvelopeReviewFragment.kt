/*
 * Backs one step of a new-envelope flow with an activity-scoped NewEnvelopeViewModel. When its
 * view is created it applies a themed background, hands the view model to any preview fragment
 * already tagged in the parent manager, shows the due date, and for a pending item reveals the
 * edit-message layout and preloads documents. Next hides the keyboard, syncs inputs, saves and
 * prepares action data, then stacks EnvelopePreviewFragment over the edit frame. When the view is
 * torn down it syncs inputs again and copies the flowType title and description into the view
 * model.
 */
package com.talmelor.service.docusign

import android.content.Context
import android.os.Bundle
import android.text.format.DateUtils
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import app.resources.ColorIds
import app.res.ResourceIdsMain
import app.resources.StringRes
import app.resources.ViewIds
import com.belrazo.mepsdk.action.ActionPreviewFragment
import com.belrazo.mepsdk.action.NewActionFragment
import com.belrazo.mepsdk.docusign.NewEnvelopeViewModel
import com.belrazo.util.Log

class NewEnvelopeReviewFragment: NewActionFragment<NewEnvelopeViewModel>() {

    companion object {
        /**
         * binderId may be null; it is stored as-is under "dest_binder_id".
         */
        fun newInstance(binderId: String?): NewEnvelopeReviewFragment {
            val args = Bundle()
            args.putString("dest_binder_id", binderId)
            val fragment = NewEnvelopeReviewFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private fun loadDataFromTemplate2() {
        val timestamp = viewModel.flowType.dueDate
        // A dueDate of 0 means none is set, so the due date field is left untouched.
        if (timestamp == 0L) return
        // In flight, the interval is shown through updateTimeInterval instead of an absolute date.
        if (viewModel.isInFlight()) {
            updateTimeInterval()
        } else if (viewModel.flowType.dueDate != 0L) {
            // If the data is real timestamp, display the date directly
            Log.d("fragment_new_envelope","loadDataFromTemplate: show real timestamp")
            // Flags give a numeric date including the year, laid out by the device locale.
            dueDateEditText.setText(
                DateUtils.formatDateTime(requireContext(),
                    viewModel.flowType.dueDate,
                    (DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_NUMERIC_DATE))
            )
        }
    }

    /**
     * Inputs are synced before saveActionData so typed values reach the view model before it is
     * saved and prepared.
     */
    override fun onNextAction() {
        // Clear focus and hide the soft keyboard before proceeding
        rootView?.clearFocus()
        val windowToken = view?.rootView?.windowToken
        // The token is null when the view is detached; hiding the keyboard is then skipped.
        if (windowToken != null) {
            val inputMethodManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
        }
        syncInputsToModel()

        viewModel.saveActionData()
        viewModel.prepareActionData()

        // The preview gets this same view model instance, so it sees the just-prepared data.
        val previewFragment = EnvelopePreviewFragment.newInstance(viewModel)
        // add keeps this step under the preview and addToBackStack lets Back return to it;
        // commitAllowingStateLoss still commits after state is saved, but the transaction can be
        // lost if the activity is restored.
        parentFragmentManager.beginTransaction()
            .add(ViewIds.docu_sign_activity__edit_frame, previewFragment, "action_preview_fragment")
            .addToBackStack(null)
            .commitAllowingStateLoss()
    }

    override fun createViewModel(): NewEnvelopeViewModel {
        return ViewModelProvider(requireActivity()).get(NewEnvelopeViewModel::class.java)
    }

    override fun onDestroyView() {
        // Syncing first means the flowType fields copied below hold the latest input.
        syncInputsToModel()
        // Update viewModel with data from flowType
        viewModel.conversationId = viewModel.flowType.title
        viewModel.binderName = viewModel.flowType.description

        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Set the view background to the color from the theme attribute
        val typedValue = TypedValue()
        // With resolveRefs true, data holds the final color; if the context is null or the
        // attribute is missing, data stays 0 and the background is transparent.
        context?.theme?.resolveAttribute(ColorIds.q, typedValue, true)
        view.setBackgroundColor(typedValue.data)

        // The tag matches the one used in onNextAction; as? yields null when no such fragment
        // exists or it has another type, so the rewiring is skipped.
        val actionPreviewFragment = parentFragmentManager.
            findFragmentByTag("action_preview_fragment") as? ActionPreviewFragment
        actionPreviewFragment?.viewModel = viewModel

        loadDataFromTemplate2()

        // The edit-message layout is shown and documents preloaded only when pendingItem is set.
        if (viewModel.pendingItem != null) {
            // Make the edit message layout visible
            val editMessageLayout = view.findViewById<ConstraintLayout>(ViewIds.S)
            editMessageLayout.visibility = View.VISIBLE
            viewModel.preloadDocuments()
        }
    }

    override fun updateNextButtonState() {
        // Next is enabled exactly when the title is not empty.
        if (isTitleEmpty)
            setNextMenuEnabled(false)
        else
            setNextMenuEnabled(true)
    }

    override fun getTypeIconRes(): Int {
        return ResourceIdsMain.K2
    }

    override fun getTitleText(): String {
        return requireContext().getString(StringRes.gC)
    }

    override fun getRequestFrom(): String {
        return "NEW_ESIGN"
    }

    override fun isAddFileAllowed(): Boolean {
        return false
    }
}
