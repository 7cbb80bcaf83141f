/*
 * Sets up an e-sign action screen on top of NewActionFragment, sharing an ESignViewModel with its
 * hosting activity. It watches two commit-state streams from that model: when the second state
 * reaches COMMITTED it stacks a preview fragment over the container, and when the base commit
 * state reaches COMMITTED it posts a result event, broadcasts a close request and finishes the
 * activity. Pressing Next copies the inputs into the model and then commits. Commit errors from
 * the model are shown as dialogs.
 */
package com.belrazo.binder.ui.pageview.sign

import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.feed.model.ActionResult
import app.resources.ColorIds
import app.resources.LayoutRes
import app.res.ResourceIdsMain
import app.resources.StringRes
import app.resources.ViewIds
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.mepsdk.action.ActionCommitState
import com.belrazo.mepsdk.action.CommitErrorDialogs
import com.belrazo.mepsdk.action.NewActionFragment
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus

class NewESignFragment : NewActionFragment<ESignViewModel>() {

    override fun onNextAction() {
        // Inputs are synced first so the commit sees the latest field values.
        syncInputsToModel()
        viewModel.commitChanges()
    }

    override fun createViewModel(): ESignViewModel {
        // Scoped to the hosting activity, so the instance outlives this fragment's view and is
        // shared with any fragment of that activity that requests it the same way.
        return ViewModelProvider(requireActivity()).get(ESignViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        additionalOptionsButton.visibility = View.VISIBLE

        // background color taken from the theme attribute
        val tv = TypedValue()
        // If the attribute does not resolve, tv.data keeps its default of 0, so the page
        // background becomes transparent.
        context?.theme?.resolveAttribute(ColorIds.pageBackgroundColor, tv, true)
        view.setBackgroundColor(tv.data)

        // Reset before observing: the model outlives this view, and LiveData hands a new observer
        // its current value, so a COMMITTED left over from earlier would otherwise add another
        // preview at once.
        viewModel.getCommitState2().value = ESignViewModel.CommitState.NONE
        viewModel.getCommitState2().observe(viewLifecycleOwner) { commitState ->
            when (commitState) {
                ESignViewModel.CommitState.COMMITTED -> {
                    // The preview is added rather than replacing this fragment, and the back-stack
                    // entry lets Back return here.
                    parentFragmentManager.beginTransaction().add(
                        ViewIds.fragment_container, ESignPreviewDetailFragment.newInstance(
                            viewModel.binderMember?.objectId,
                            viewModel.getSignatureFile(),
                            viewModel.getObjectId(),
                            (viewModel.pendingItem as SignatureFile?)?.objectId
                        ),
                        "Esign_preview"
                    ).addToBackStack(null).commit()
                }
                else -> { }
            }
        }

        viewModel.commitState.observe(viewLifecycleOwner) { commitState ->
            when (commitState) {
                // During the commit, the Next item shows a progress view; FAILED clears it so the
                // button returns.
                ActionCommitState.COMMITTING -> {
                    // start commit progress
                    nextMenuItem?.setActionView(LayoutRes.action_view_progress)
                }

                ActionCommitState.COMMITTED -> {
                    EventBus.getDefault().post(ActionResult(this@NewESignFragment, 213))
                    // The event and broadcast are sent before finish() while the activity and
                    // context are still usable.
                    LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(Intent("action_close_page_from_content_library"))
                    requireActivity().finish()
                }

                ActionCommitState.FAILED -> {
                    nextMenuItem?.actionView = null
                }
                else -> {
                }
            }
        }

        viewModel.errorEvent.observe(viewLifecycleOwner) { event ->
            CommitErrorDialogs.showCommitErrorDialog(event, requireContext(), viewModel)
        }

        loadDataFromTemplate()
    }

    override fun updateNextButtonState() {
        // Next stays disabled while the title is empty.
        if (isTitleEmpty) {
            setNextMenuEnabled(false)
        } else {
            setNextMenuEnabled(true)
        }
    }

    override fun getTypeIconRes() = ResourceIdsMain.ic_esign_type

    override fun getTitleText() = when {
        // Temporary items and new requests both use the review title; anything else asks to add
        // details.
        viewModel.isTemporary() -> requireContext().getString(StringRes.review_details)
        viewModel.isNewRequest() -> requireContext().getString(StringRes.review_details)
        else -> requireContext().getString(StringRes.Add_details)
    }

    override fun initViewModel() {
        viewModel = createViewModel()
        // Each emitted value becomes the flow's due date, and the shown interval is refreshed to
        // match.
        viewModel.timestamps.observe(viewLifecycleOwner) { daysInMillis ->
            Log.d("NewESignFragment", "initViewModel: custom due date -> $daysInMillis")
            viewModel.flowType.dueDate = daysInMillis
            updateTimeInterval()
        }

    }

    override fun isAddFileAllowed() = false

    override fun getRequestFrom() = "NEW_ESIGN"

    companion object {

        fun newInstance(dest: String?): NewESignFragment {
            val args = Bundle()
            // The id may be null and is stored as-is under this key.
            args.putString("dest_binder_id", dest)
            val f = NewESignFragment()
            f.arguments = args
            return f
        }
    }
}
