/*
 * Shows a sign-flow details screen in preview mode, where the toolbar's send action commits the
 * pending signature request held by an activity-scoped ESignViewModel. The options menu builds a
 * text action view whose label depends on the view model's owner-sign and new-request flags, and
 * its clicks are routed back through onOptionsItemSelected. The view model's commit state then
 * drives the menu: a progress view while committing, closing the page once committed, and clearing
 * the action view on failure. Feed callbacks do nothing, and list refreshes show the empty state.
 */
package com.belrazo.binder.ui.pageview.sign

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.ViewModelProvider
import app.esign.SigneePreviewHolder
import app.esign.SignFlowDetailsFragment
import app.feed.model.ActionResult
import app.resources.LayoutRes
import app.resources.MenuRes
import app.resources.StringRes
import app.resources.ViewIds
import app.ui2.ActionTextView
import com.belrazo.binder.model.entity.BinderFeed
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.ui.vo.BinderFileVO
import com.belrazo.mepsdk.action.ActionCommitState
import com.belrazo.mepsdk.action.CommitErrorDialogs
import com.belrazo.mepsdk.util2.BinderActionUtil
import com.belrazo.util.Log
import org.parceler.Parcels

class ESignPreviewDetailFragment : SignFlowDetailsFragment() {
    private lateinit var viewModel: ESignViewModel
    /**
     * Assigned in onCreateOptionsMenu, the same place that attaches the click listener which reads
     * it with a non-null assertion.
     */
    private var sendMenuItem: MenuItem? = null

    override fun showToolbarOnly(): Boolean {
        return false
    }

    private fun closePage() {
        // The result event and the local broadcast go out before the activity finishes, so
        // listeners hear about the close while the context still exists.
        org.greenrobot.eventbus.EventBus.getDefault().post(ActionResult(this, 213))
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(Intent("action_close_page_from_content_library"))
        requireActivity().finish()
    }

    private fun onSendActionClicked(view: View) {
        // A custom action view swallows the click, so the normal menu dispatch never runs;
        // forwarding the item keeps one send path.
        onOptionsItemSelected(sendMenuItem!!)
    }

    private fun updateSendMenu(enabled: Boolean) {
        Log.d("ESignPreviewDetailFragment", "updateSendMenu: enabled=$enabled")
        val actionView = sendMenuItem?.actionView
        // Only the action view's enabled state changes; the MenuItem itself stays enabled.
        actionView?.isEnabled = enabled
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity owner gives this fragment the same view model instance as other fragments
        // of the activity that ask with that owner.
        viewModel = ViewModelProvider(requireActivity()).get(ESignViewModel::class.java)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clearing first drops any items already in the menu, so only the send item remains.
        menu.clear()
        inflater.inflate(MenuRes.menu_send, menu)
        sendMenuItem = menu.findItem(ViewIds.action_send)
        sendMenuItem?.run {
            val context = requireContext()
            val actionView = ActionTextView(context)
            // Owner-sign takes precedence: if both isOwnerSign and isNewRequest are true, the
            // label is owner_sign_button.
            val title = getString(if (viewModel.isOwnerSign()) StringRes.owner_sign_button
            else if (viewModel.isNewRequest()) StringRes.new_request_button else StringRes.send_button)
            actionView.text = title
            actionView.setOnClickListener { onSendActionClicked(it) }
            this.actionView = actionView
        }
        updateSendMenu(true)
    }

    override fun showsOptionsMenu(): Boolean {
        return false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == ViewIds.action_send) {
            // If the check reports that it handled the tap, the commit is skipped; closePage is
            // passed for it to call.
            val handled = BinderActionUtil.checkEditingStatus(requireContext(), viewModel) { closePage() }
            Log.d("ESignPreviewDetailFragment", "onOptionsItemSelected: handled=$handled")
            if (!handled) {
                viewModel.commit()
            }
        }

        // The superclass is always called, including after a send was processed here.
        return super.onOptionsItemSelected(item)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        viewModel.commitState.observe(viewLifecycleOwner) { actionCommitState ->
            when (actionCommitState) {
                ActionCommitState.COMMITTING -> {
                    // Swapping in the progress layout also drops the ActionTextView and its click
                    // listener.
                    sendMenuItem?.setActionView(LayoutRes.action_progress)
                }
                ActionCommitState.COMMITTED -> closePage()
                ActionCommitState.FAILED -> {
                    // The custom label is not rebuilt here, so the item falls back to its default
                    // rendering until the menu is created again.
                    sendMenuItem?.actionView = null
                }
                else -> {}
            }
        }
        viewModel.errorEvent.observe(viewLifecycleOwner) { error ->
            CommitErrorDialogs.showCommitErrorDialog(error, requireContext(), viewModel)
        }
    }

    override fun showFeedItems(feeds: List<BinderFeed>?) {}

    override fun refreshList() {
        showEmptyState()
    }

    override fun refreshSignatureFile() {
        (listAdapter as SigneePreviewHolder?)?.run {
            draftMode = true
            if (viewModel.isNewRequest()) {
                if (!TextUtils.isEmpty(viewModel.title)) {
                    locked = true
                }
            }
            disabled = viewModel.isOwnerSign()
        }
    }

    override fun appendFeeds(feeds: List<BinderFeed>?) {}

    override fun updateFeeds(feeds: List<BinderFeed>?) {}

    override fun removeFeeds(feeds: List<BinderFeed>?) {}

    override fun onEntityOpened(opened: EntityBase?) {
        val context = requireContext()
        // Reopens the signature file in ESignActivity, passing its objectId alongside the file
        // itself.
        val intent = ESignActivity.newIntentWithType(
            context,
            viewModel.getSignatureFile()?.objectId,
            viewModel.getSignatureFile(),
            2
        )
        startActivity(intent)
    }

    override fun isTodoEditable(): Boolean {
        return false
    }

    companion object {
        /**
         * The SignatureFile is copied into a BinderFileVO and wrapped with Parceler, so the
         * fragment receives a parcelable copy rather than the entity.
         */
        fun newInstance(binderId: String?, file: SignatureFile?, workflowBinderId: String?, editOrgBinderId: String?): ESignPreviewDetailFragment {
            val args = Bundle()
            args.putString("binderId", binderId)
            val fileVO = BinderFileVO()
            fileVO.copyFrom(file)
            args.putParcelable("BinderFileVO", Parcels.wrap(fileVO))
            args.putBoolean("extra_need_clear_focus_for_edittext", true)
            args.putString("workflow_binder_id", workflowBinderId)
            args.putString("edit_org_binder_id", editOrgBinderId)
            val fragment = ESignPreviewDetailFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
