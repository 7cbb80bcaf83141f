/*
 * Screen for creating an integration action on top of NewActionFragment, backed by an
 * activity-scoped model. The settings fragment found by tag in the same fragment manager is handed
 * that model, so both work on one instance. The title comes from the handler registered for the
 * model's flow type, and newInstance packs the arguments the base fragment reads.
 */
package com.belrazo.mepsdk.integration

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.belrazo.mepsdk.action.NewActionFragment

import feed.text.HandlerRegistry

import app.res.ResourceIdsMain

class IntegrationFragment : NewActionFragment<JumioIntegrationModel>() {
    /**
     * Scoping to the activity rather than the fragment is what lets the settings fragment, which
     * receives this instance in onViewCreated, share the same state.
     */
    override fun createViewModel(): JumioIntegrationModel {
        return ViewModelProvider(requireActivity()).get(JumioIntegrationModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Hand the view model to the settings fragment if it is attached
        val fm = parentFragmentManager
        val child = fm.findFragmentByTag(ActionSettingsFragment.getTag())
        if (child is ActionSettingsFragment) {
            child.viewModel = viewModel
        }
    }

    override fun getTypeIconRes(): Int {
        return ResourceIdsMain.integration_type_icon;
    }

    override fun getTitleText(): String {
        // The new-item title is used only when both checks find no primary item; otherwise the
        // handler's existing-item title is shown.
        if (viewModel.primaryItem == null && !viewModel.hasPrimaryItem()) {
            val h = HandlerRegistry.handlerForType(viewModel.flowType.type)
            val context = requireContext()
            return h.createDetails(context, viewModel.title).newTitle
        } else {
            val h = HandlerRegistry.handlerForType(viewModel.flowType.type)
            val context = requireContext()
            return h.createDetails(context, viewModel.title).title
        }
    }

    override fun getRequestFrom(): String {
        return "NEW_INTEGRATION"
    }

    companion object {
        /**
         * A null binder id is stored as an empty string, and the request tag matches
         * getRequestFrom.
         */
        fun newInstance(dest_binder_id: String?): Fragment {
            val f: Fragment = IntegrationFragment()
            val args = Bundle()
            args.putString("dest_binder_id", dest_binder_id ?: "")
            args.putString("REQUEST_FROM", "NEW_INTEGRATION")
            f.arguments = args
            return f
        }
    }
}
