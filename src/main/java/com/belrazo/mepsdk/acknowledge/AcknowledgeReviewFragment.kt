/*
 * Shows a transaction's attachments in a list and records which ones the user has opened, enabling
 * the submit button only once every listed attachment has been opened. onCreate turns the
 * arguments into a BinderTransaction and starts the presenter. onViewCreated then builds the
 * adapter and binds the view, and the presenter pushes attachment lists back through the
 * AcknowledgeReviewView methods. Each of those methods redraws the list from the shared
 * attachments and acknowledgedIds lists and rechecks the button. Leaving with home or back posts
 * the opened sequences with code 238. Confirming submit posts them with code 210 and finishes the
 * activity, and incoming ActionResult events can also close the screen.
 */
package com.belrazo.mepsdk.acknowledge

import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ApplicationDelegate
import dialog.AlertDialogBuilder
import app.feed.model.ActionResult
import app.feed2.ActionObjectSubscriber
import app.resources.LayoutRes
import app.res.ResourceIdsMain
import app.resources.StringRes
import app.resources.ViewIds
import app.ui.BaseActivity
import app.ui.BaseFragment3
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.Page
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.Document2
import com.belrazo.binder.model.entity.ObjectRef
import com.belrazo.binder.model.entity.WorkflowStep
import com.belrazo.binder.model.vo.MandatoryReadAttachmentVO
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.mepsdk.action.FileItemViewHolder
import com.belrazo.mepsdk.alerts.Navigator
import com.belrazo.mepsdk.util2.BinderActionUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.parceler.Parcels

class AcknowledgeReviewFragment : BaseFragment3<AcknowledgeReviewPresenter>(),
    AcknowledgeReviewView, BaseActivity.BackPressHandler {
    private lateinit var toolbar: Toolbar
    private lateinit var actionButton: Button
    lateinit var recyclerView: RecyclerView
    lateinit var binderTransaction: BinderTransaction
    /**
     * Created in onViewCreated and cleaned up in onDestroyView.
     */
    private var subscriber: ActionObjectSubscriber? = null
    lateinit var adapter: AttachmentAdapter

    /**
     * The adapter reads this list directly, so every view callback that changes it must then call
     * notifyDataSetChanged.
     */
    val attachments: MutableList<BinderEntity> = mutableListOf()
    /**
     * Holds BinderEntity ids, not sequences; onItemClick keeps it free of duplicates.
     */
    val acknowledgedIds: MutableList<String> = mutableListOf()

    /**
     * The subclass keeps the generic type List<Long?> at runtime, so Gson can parse the JSON array
     * of sequences in restoreAcknowledgedIds.
     */
    class ReadAttachmentIdsTypeToken : TypeToken<List<Long?>?>()

    inner class AttachmentAdapter : RecyclerView.Adapter<AttachmentViewHolder>() {
        // isAcknowledge is read before the id is added, so the first open passes true and later
        // opens pass false. The binder passed on carries only the transaction's objectId. The
        // adapter is not notified here, so the check mark and submit button change on the next
        // onResume or view callback.
        private fun onItemClick(binderReference: BinderEntity, attachment: ObjectRef, v: View) {
            val isAcknowledge = !acknowledgedIds.contains(binderReference.id)
            val binder = BinderEntity().apply {
                objectId = binderTransaction.objectId
            }
            openAttachment(
                ApplicationDelegate.getContext(),
                binder, attachment, isAcknowledge, binderReference
            )
            // This is the same Page/Document2 test that openAttachment uses, so a reference that
            // does not open is never counted as acknowledged.
            if ((attachment is Page || attachment is Document2) &&
                !acknowledgedIds.contains(binderReference.id)
            ) {
                acknowledgedIds.add(binderReference.id)
            }
        }

        override fun getItemCount(): Int {
            return attachments.size
        }

        override fun onBindViewHolder(holder: AttachmentViewHolder, position: Int) {
            val item = attachments[position]
            bindAttachment(holder, item)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttachmentViewHolder {
            val inflater = LayoutInflater.from(requireContext())
            val root = inflater.inflate(
                LayoutRes.item_acknowledge_attachment,
                parent, false
            )
            return AttachmentViewHolder(root)
        }

        // Only the first reference file is shown. An attachment with none gets a cleared row that
        // opens nothing.
        private fun bindAttachment(holder: AttachmentViewHolder, attachment: BinderEntity) {
            bindFile(holder, attachment.referenceFiles?.firstOrNull(), attachment)
        }

        // Only a Document2 gets a title, subtitle and thumbnail. A Page or null reference gets an
        // empty title and a hidden subtitle. INVISIBLE rather than GONE keeps the row height the
        // same either way.
        private fun bindFile(holder: AttachmentViewHolder, objectRef: ObjectRef?, att: BinderEntity) {
            if (objectRef is Document2) {
                val fileHelper = FileItemViewHolder
                holder.titleView?.text = fileHelper.getFileName(
                    requireContext(),
                    objectRef
                )

                val subtitleStr = fileHelper.getSubtitle(
                    requireContext(),
                    objectRef
                )
                if (subtitleStr.isNotEmpty()) {
                    holder.subtitleView?.text = subtitleStr
                    holder.subtitleView?.visibility = View.VISIBLE
                } else {
                    holder.subtitleView?.visibility = View.INVISIBLE
                }
                // bind the image or thumbnail
                fileHelper.bindThumbnail(objectRef, holder.thumbnail!!)
            } else {
                // it's not a document
                holder.titleView?.text = ""
                holder.subtitleView?.visibility = View.INVISIBLE
            }
            // Acknowledged state is keyed by the attachment entity's id, not by the reference
            // file.
            if (acknowledgedIds.contains(att.id)) {
                holder.checkIcon?.visibility = View.VISIBLE
                holder.actionButton?.visibility = View.INVISIBLE
                holder.container?.setBackgroundResource(ResourceIdsMain.bg_acknowledged_attachment)
            } else {
                holder.checkIcon?.visibility = View.INVISIBLE
                holder.actionButton?.visibility = View.VISIBLE
                holder.container?.background = null
            }
            // Holders are recycled, so the listener has to be cleared explicitly here. Otherwise a
            // row with no file would keep the click handler from its previous binding.
            if (objectRef == null) {
                holder.itemView.setOnClickListener(null)
            } else {
                holder.itemView.setOnClickListener { v ->
                    onItemClick(att, objectRef, v)
                }
            }
        }
    }

    /**
     * Each view is looked up once per holder, and the holder is reused on every later bind.
     */
    class AttachmentViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        val thumbnail: ImageView? = root.findViewById<View>(ViewIds.iv_thumbnail) as ImageView
        val titleView: TextView? = root.findViewById<View>(ViewIds.tv_title) as TextView
        val subtitleView: TextView? = root.findViewById<View>(ViewIds.tv_subtitle) as TextView
        val container: ViewGroup? = root.findViewById(ViewIds.layout_container)
        val actionButton: MaterialButton? = root.findViewById(ViewIds.btn_action)
        val checkIcon: ImageView? = root.findViewById(ViewIds.iv_check)
    }

    /**
     * associateBy(...).keys gives the distinct attachment ids. For example, with ids a and b and
     * acknowledgedIds [a], the button is disabled, and once b is added it is enabled. Ids left
     * over from removed attachments do not matter, and an empty list enables the button because
     * containsAll of an empty set is true.
     */
    private fun updateSubmitButtonState() {
        val keys = attachments.associateBy { it.id }.keys
        actionButton.isEnabled = acknowledgedIds.containsAll(keys)
    }

    /**
     * The argument is a JSON list of sequences, which are mapped to the ids of current
     * attachments. For example, "[3,5]" with attachments (seq 3, id x) and (seq 4, id y) adds only
     * x. It has to run after the attachments list is filled.
     */
    private fun restoreAcknowledgedIds() {
        val args = requireArguments()
        if (args.containsKey("extra_is_acknowledge_read_attachments")) {
            // we have this attachments read meta info
            val tokenType = ReadAttachmentIdsTypeToken().type
            val idList = Gson().fromJson<List<Long?>>(
                args.getString(
                    "extra_is_acknowledge_read_attachments"
                ), tokenType
            )
            val ids: MutableList<String> = attachments
                .filter { idList.contains(it.sequence) }
                .map { it.id }
                .toMutableList()

            acknowledgedIds.addAll(ids)
        }
    }

    /**
     * Converts the ids back to sequences in list order. Ids whose attachment is no longer listed
     * are dropped, and nothing is posted when no attachment was opened.
     */
    private fun postAcknowledgeEvent() {
        if (acknowledgedIds.isNotEmpty()) {
            // post the event
            val ids: List<Long?> = attachments
                .filter { acknowledgedIds.contains(it.id) }
                .map { it.sequence }
                .toList()

            EventBus.getDefault().post(ActionResult(ids, 238))
        }
    }

    /**
     * Returns without navigating when binder is null or the reference is neither a Page nor a
     * Document2. The transaction-overview flag is read from the arguments and defaults to false.
     */
    private fun openAttachment(
        context: Context, binder: BinderEntity?,
        attachment: ObjectRef, isAcknowledge: Boolean, att: BinderEntity?
    ) {
        if (binder == null) {
            return
        }

        if (attachment !is Page && attachment !is Document2) {
            return
        }

        // binderId comes from the attachment entity, not from the binder built in onItemClick.
        val vo = MandatoryReadAttachmentVO().apply {
            reviewerName = getString(
                StringRes.mandatory_read_title
            )
            binderId = att?.id
            pageId = ""
            e2e = false
            reviewable = false
        }


        Navigator.navigateToMandatoryAttachments(
            context, binder,
            binderTransaction,
            attachment,
            vo,
            true,
            true,
            isAcknowledge,
            arguments != null && requireArguments().getBoolean(
                "extra_is_from_transaction_overview",
                false
            ),
            true
        )
    }


    /**
     * From API 33 (TIRAMISU) the typed getParcelable is used, and older versions use the
     * deprecated overload. The presenter is created and started here so that its interactor exists
     * before onViewCreated calls bindView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (requireArguments().containsKey("BinderTransactionVO")) {
            val args = requireArguments()
            val parcelable: Parcelable? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                args.getParcelable("BinderTransactionVO", Parcelable::class.java)
            } else {
                @Suppress("DEPRECATION")
                args.getParcelable<Parcelable>("BinderTransactionVO")
            }
            val vo: BinderTransactionVO = Parcels.unwrap(parcelable)

            binderTransaction = vo.toBinderTransaction()
        }

        presenter = AcknowledgeReviewPresenter().apply {
            start(binderTransaction)
        }
    }

    /**
     * Reverses the registration and subscription made in onViewCreated.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
        subscriber?.cleanup()
    }

    /**
     * The adapter and actionButton must be assigned before presenter.bindView, because bindView
     * starts the fetch whose callback calls setAttachments, which uses both.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBus.getDefault().register(this)
        toolbar = view.findViewById(ViewIds.toolbar)
        (activity as AppCompatActivity?)?.let { parent ->
            parent.setSupportActionBar(toolbar)
            parent.supportActionBar?.let {
                it.setDisplayHomeAsUpEnabled(true)
                it.title = getString(StringRes.acknowledge_review_title)
                setHasOptionsMenu(true)
            }
        }

        actionButton = view.findViewById(ViewIds.btn_submit)
        recyclerView = view.findViewById(ViewIds.recyclerView)

        recyclerView.layoutManager = LinearLayoutManager(activity)
        adapter = AttachmentAdapter()
        recyclerView.adapter = adapter

        // attach the UI contract
        presenter.bindView(this)

        actionButton.setOnClickListener { v ->
            onSubmitClick(v)
        }

        subscriber = ActionObjectSubscriber().apply {
            subscribeBaseObject(binderTransaction)
        }
    }

    /**
     * Unlike postAcknowledgeEvent, this posts even an empty list, and then finishes the activity.
     */
    private fun onDeleteConfirmed(di: DialogInterface, i: Int) {
        val ids = attachments.filter { att ->
            acknowledgedIds.contains(att.id)
        }.map { att ->
            att.sequence
        }.toList()

        EventBus.getDefault().post(ActionResult(ids, 210))
        requireActivity().finish()
    }

    private fun onSubmitClick(v: View) {
        showSubmitConfirmation()
    }

    /**
     * The dialog cannot be dismissed by tapping outside it. The negative button has no listener
     * and only closes the dialog, while the positive button runs onDeleteConfirmed.
     */
    private fun showSubmitConfirmation() {
        AlertDialogBuilder(requireContext()).apply {
            setTitle(StringRes.submit_acknowledge_title)
            setMessage(StringRes.submit_acknowledge_message)
            setCancelable(false)
            setNegativeButton(StringRes.submit_dialog_cancel, null)
            setPositiveButton(StringRes.submit_dialog_confirm, this@AcknowledgeReviewFragment::onDeleteConfirmed)
            show()
        }
    }

    /**
     * removeAll matches entries by BinderEntity equality. acknowledgedIds is left as it is, but
     * updateSubmitButtonState checks only the ids still listed.
     */
    override fun removeAttachments(attachments: List<BinderEntity>?) {
        if (attachments != null) {
            this.attachments.removeAll(attachments)
        }
        adapter.notifyDataSetChanged()
        updateSubmitButtonState()
    }

    /**
     * The list is replaced before restoreAcknowledgedIds runs, because the restore maps sequences
     * to the ids in the new list.
     */
    override fun setAttachments(attachments: List<BinderEntity>) {
        this.attachments.clear()
        this.attachments.addAll(attachments)
        restoreAcknowledgedIds()
        adapter.notifyDataSetChanged()
        updateSubmitButtonState()
    }

    /**
     * Newly added attachments are not yet acknowledged, so the button becomes disabled until they
     * are opened.
     */
    override fun addAttachments(attachments: List<BinderEntity>?) {
        if (attachments != null) {
            this.attachments.addAll(attachments)
        }
        adapter.notifyDataSetChanged()
        updateSubmitButtonState()
    }

    /**
     * Redraws from the fragment's own list and rechecks the button state.
     */
    override fun refreshAttachments(attachments: List<BinderEntity>?) {
        adapter.notifyDataSetChanged()
        updateSubmitButtonState()
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutRes.fragment_acknowledge_review, container, false)
    }

    /**
     * Picks up ids added by onItemClick while another screen was in front.
     */
    override fun onResume() {
        super.onResume()
        adapter.notifyDataSetChanged()
        updateSubmitButtonState()
    }

    /**
     * Home posts the acknowledge event and finishes the activity, then still returns the
     * superclass result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                postAcknowledgeEvent()
                requireActivity().finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Posts the acknowledge event and returns false, so the back press is not reported as
     * consumed.
     */
    override fun consumeBackPress(): Boolean {
        postAcknowledgeEvent()
        return false
    }

    /**
     * Codes 227 and 223 act only when the payload equals this transaction, and 224 only when the
     * payload equals its workflow step. The alert callbacks post code 222 before finishing, and
     * receiving 222 finishes this activity directly.
     */
    @Subscribe
    fun onSubscribeEvent(event: ActionResult) {
        when (event.code) {
            227 -> if (event.payload as BinderTransaction == binderTransaction) {
                showRemovedDialog()
            }

            223 -> if (event.payload as BinderTransaction == binderTransaction) {
                BinderActionUtil.showActionBlockedAlert(
                    requireContext(), StringRes.action_blocked_message
                ) {
                    EventBus.getDefault().post(ActionResult(222))
                    requireActivity().finish()
                }
            }

            224 -> if (event.payload as WorkflowStep == binderTransaction.workflowStep) {
                BinderActionUtil.showDiscardAlert(requireContext()) {
                    EventBus.getDefault().post(ActionResult(222))
                    requireActivity().finish()
                }
            }

            222 -> requireActivity().finish()
        }
    }

    /**
     * Confirming the alert posts code 222 and finishes the activity.
     */
    fun showRemovedDialog() {
        BinderActionUtil.showConfirmationAlert(
            requireContext()
        ) {
            EventBus.getDefault().post(ActionResult(222))
            requireActivity().finish()
        }
    }

}
