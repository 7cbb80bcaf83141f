/*
 * Shows the documents of a pending DocuSign envelope action as a list of thumbnails, and opens a
 * full preview of a document when it is tapped. When the pending item needs a DocuSign link that
 * the current user lacks, or a view-model call fails with error code 2083,
 * updateAuthorizationViews hides the attachments, disables sending and shows a message instead. If
 * the DocuSign link belongs to the current user, that message has a tappable span that runs
 * doReconnected, then authLauncher, then connectDocuSign, which restores the attachment views.
 * AttachmentAdapter and AttachmentViewHolder read documents from the shared viewModel and report
 * taps back through DocumentClickListener. The viewModel is always cast to NewEnvelopeViewModel.
 */
package com.talmelor.service.docusign

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.oauth.OAuthViewModel
import app.oauth.registerAuthLauncher
import app.resources.ColorIds
import app.resources.DimenRes
import app.resources.LayoutRes
import app.resources.StringRes
import app.resources.ViewIds
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.talmelor.central.auth.OAuthActivity
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.BoardUser
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl
import com.belrazo.binder.ui.util.AndroidUtils
import com.belrazo.mepsdk.action.ActionCommitError
import com.belrazo.mepsdk.action.ActionPreviewFragment
import com.belrazo.mepsdk.action.ActionViewModel
import com.belrazo.mepsdk.alerts.ProgressHelper
import com.belrazo.mepsdk.auth.AuthResult
import com.belrazo.mepsdk.model.DocumentTemplate
import com.belrazo.mepsdk.model.IntegrationInfo
import com.belrazo.mepsdk.docusign.DocuSignClient
import com.belrazo.mepsdk.docusign.NewEnvelopeViewModel
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.util.Log
import files.FileInfo
import theme.ThemeColors
import core.ResourceUtil
import kotlinx.coroutines.launch
import java.util.regex.Pattern

/**
 * The fragment expects newInstance to have set viewModel to a NewEnvelopeViewModel; any other type
 * fails at the casts below.
 */
class EnvelopePreviewFragment : ActionPreviewFragment() {

    private lateinit var notAuthorized: TextView
    private lateinit var attachmentTitle: TextView

    /**
     * Built when the fragment is constructed, so it already exists when doReconnected launches the
     * OAuth screen. A null result is ignored. A result for any service other than DocuSign shows a
     * generic error.
     */
    private val authLauncher: ActivityResultLauncher<Intent> = registerAuthLauncher(
        onResult = { auth ->
            Log.d("EnvelopePreviewFragment", "auth success: $auth")
            auth?.let {
                when (auth.service) {
                    OAuthViewModel.DOCUSIGN -> {
                        connectDocuSign(it)
                    }

                    else -> AndroidUtils.showErrorMessage(requireContext())
                }
            }
        },
        onError = { errorCode, errorMessage ->
            Log.e("EnvelopePreviewFragment", "auth failed: errorCode=$errorCode, message=$errorMessage")
            AndroidUtils.showErrorMessage(requireContext())
        }
    )

    /**
     * Returns true only when all of these hold: the pending item is a BinderTransaction of type
     * 75, DocuSignClient reports no link, the item carries docuSignData, and that data's userId
     * matches the signed-in user. For example, a type 75 transaction linked to another member's
     * userId gives false.
     */
    private fun isDocuSignPendingForMe(): Boolean {
        val item = viewModel.pendingItem
        if (item is BinderTransaction) {
            if (item.type == 75) {
                if (!DocuSignClient.isLinked()) {
                    return item.docuSignData?.let {
                        val authInfo = IntegrationInfo(it)
                        authInfo.userId == MyProfileInteractorImpl.getInstance().settings.userId
                    } ?: false
                }
            }
        }
        return false
    }

    /**
     * Does nothing unless the pending item is a BinderTransaction. Otherwise it disables the send
     * menu, then, if docuSignData is present, swaps the attachment views for the notAuthorized
     * text. The text can take three forms: a reconnect link for the link owner, the owning
     * member's name for other users, or a plain notice for bots.
     */
    private fun updateAuthorizationViews() {
        val item = viewModel.pendingItem
        if (item is BinderTransaction) {
            setSendMenuEnabled(false)
            activity?.invalidateOptionsMenu()
            item.docuSignData?.let {
                val authInfo = IntegrationInfo(it)
                notAuthorized.visibility = View.VISIBLE
                attachmentTitle.visibility = View.GONE
                attachmentsLayout!!.visibility = View.GONE
                if (authInfo.userId == MyProfileInteractorImpl.getInstance().settings.userId) {
                    // docusign info bind to himself, he can reconnect by clicking the reconnected hotspot
                    val message = getString(StringRes.docusign_reconnect_hint, authInfo.userName)
                    val pattern = getString(StringRes.docusign_reconnect_link)
                    val clickableUrl = Pattern.compile(pattern).matcher(message)

                    val ssb = SpannableStringBuilder()
                    ssb.append(message)

                    // Only the last match of the pattern is kept. If there is no match, start and
                    // end stay 0, and both spans below cover nothing, so the text shows with no
                    // link.
                    var start = 0
                    var end = 0
                    while (clickableUrl.find()) {
                        start = clickableUrl.start()
                        end = clickableUrl.end()
                    }
                    val spanner: ClickableSpan = object : ClickableSpan() {
                        override fun onClick(view: View) {
                            doReconnected()
                        }

                        // Keeps the link colour from the span below but drops the default
                        // underline.
                        override fun updateDrawState(ds: TextPaint) {
                            super.updateDrawState(ds)
                            ds.isUnderlineText = false
                        }
                    }
                    ssb.setSpan(spanner, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                    ssb.setSpan(
                        ForegroundColorSpan(ThemeColors.resolveColor(notAuthorized, ColorIds.link_color)), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                    notAuthorized.visibility = View.VISIBLE
                    // LinkMovementMethod is what lets a tap on the ClickableSpan reach onClick.
                    notAuthorized.movementMethod = LinkMovementMethod.getInstance()
                    notAuthorized.text = ssb
                } else {
                    if (!MyProfileInteractorImpl.getInstance().settings.isBot) {
                        var boardUser: BoardUser? = null

                        // when user is not bot, get the user by userId
                        val binder = BinderEntity()
                        binder.objectId = item.objectId
                        val users = binder.getFilteredMembers(true)
                        for (user in users) {
                            val b = user as BoardUser
                            if (authInfo.userId == b.userId) {
                                boardUser = b
                                break
                            }
                        }

                        notAuthorized.visibility = View.VISIBLE
                        notAuthorized.text = getString(StringRes.docusign_authorized_by_member,
                            ActorNames.getDisplayName(boardUser), authInfo.userName)
                    } else {
                        // when user is bot
                        notAuthorized.visibility = View.VISIBLE
                        notAuthorized.text = getString(StringRes.docusign_not_authorized)
                    }
                }
            }
        }
    }

    /**
     * Shows a progress dialog while the OAuth result is saved in lifecycleScope. On success it
     * undoes updateAuthorizationViews: the message is hidden, the attachments are shown again and
     * sending is re-enabled. On failure it only dismisses the dialog and shows an error.
     */
    private fun connectDocuSign(auth: AuthResult) {
        Log.d("ActionDetailsFragment", "doDocusignAuth: ")
        ProgressHelper.showSimple(requireContext())
        DocuSignClient.save(lifecycleScope, auth, {
            ProgressHelper.dismiss2()
            notAuthorized.visibility = View.GONE
            attachmentTitle.visibility = View.VISIBLE
            attachmentsLayout!!.visibility = View.VISIBLE
            setSendMenuEnabled(true)
            activity?.invalidateOptionsMenu()
        }, { _, _ ->
            ProgressHelper.dismiss2()
            AndroidUtils.showErrorMessage(requireContext())
        })
    }

    private fun doReconnected() {
        // generateAccessToken runs inside the coroutine, before the intent is built. The OAuth
        // screen's result comes back through authLauncher.
        lifecycleScope.launch {
            val accessToken = DocuSignClient.generateAccessToken()
            Log.d("ActionDetailsFragment", "onViewCreated: connecting...")
            val activity = requireActivity()
            val intent = OAuthActivity.createIntent(activity,
                OAuthViewModel.DOCUSIGN,
                accessToken,
                DocuSignClient.getAuthId())
            authLauncher.launch(intent)
        }
    }

    /**
     * The list argument is not read. Only the attachments container's visibility changes, so
     * attachments stay hidden while isDocuSignPendingForMe is true.
     */
    override fun updateAttachments(attachments: List<FileInfo>) {
        if (isDocuSignPendingForMe()) {
            // no attachments required while the user has not authorized docusign
            attachmentsLayout!!.visibility = View.GONE
        } else {
            attachmentsLayout!!.visibility = View.VISIBLE
        }
    }

    /**
     * Order matters here: attachmentTitle and notAuthorized must be assigned before
     * updateAuthorizationViews runs at the end, because it writes to both lateinit views.
     */
    override fun bindViews(rootView: View) {
        super.bindViews(rootView)
        attachmentTitle = rootView.findViewById(ViewIds.preview_attachment_title)
        attachmentTitle.text = getString(StringRes.attachments)
        val docClickListener = object: DocumentClickListener {
            override fun onDocumentClick(documentInfo: DocumentTemplate.Document) {
                showProgress()
                // With a primary item, the envelope is withdrawn first and only then is the
                // document downloaded. A 2083 error from either step switches to the authorization
                // message, and any other error shows a generic error.
                if (viewModel.hasPrimaryItem()) {
                    (viewModel as NewEnvelopeViewModel).withdrawEnvelope( {
                        (viewModel as NewEnvelopeViewModel).downloadDocument(documentInfo, {
                            hideProgress()
                            // The preview is added on top of preview_container rather than
                            // replacing it, and is put on the back stack, so Back returns to this
                            // list.
                            parentFragmentManager.beginTransaction().add(ViewIds.preview_container,
                                FlowPreviewFragment.newInstance(it!!.path, documentInfo.name!!, true),
                                "TAG_DOC_PREVIEW").addToBackStack(null).commit()
                        }, { errorCode, _ ->
                            hideProgress()
                            if (errorCode == 2083) {
                                updateAuthorizationViews()
                            } else {
                                AndroidUtils.showErrorMessage(requireContext())
                            }
                        })
                    }, { errorCode, _ ->
                        hideProgress()
                        if (errorCode == 2083) {
                            updateAuthorizationViews()
                        } else {
                            AndroidUtils.showErrorMessage(requireContext())
                        }
                    })
                } else {
                    (viewModel as NewEnvelopeViewModel).loadDocument(documentInfo.id!!, documentInfo.name.toString(), { _, file ->
                        hideProgress()
                        parentFragmentManager.beginTransaction().add(ViewIds.preview_container,
                            FlowPreviewFragment.newInstance(file!!.path, documentInfo.name!!, true),
                            "TAG_DOC_PREVIEW").addToBackStack(null).commit()
                    }, { _, _ ->
                        hideProgress()
                        AndroidUtils.showErrorMessage(requireContext())
                    })
                }
            }
        }
        val adapter = AttachmentAdapter(requireContext(), viewModel, docClickListener)
        notAuthorized = rootView.findViewById(ViewIds.tv_not_authorized)
        mRvAttachments.adapter = adapter

        if (isDocuSignPendingForMe()) {
            updateAuthorizationViews()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (viewModel as NewEnvelopeViewModel).errorEvent2.value = ActionCommitError(0, "init")
        (viewModel as NewEnvelopeViewModel).errorEvent2.observe(viewLifecycleOwner) {
            if (it.errorCode == 2083) {
                updateAuthorizationViews()
            }
        }
    }

    /**
     * Keeps no copy of the list. Every count and bind reads the view model's current documents
     * again.
     */
    class AttachmentAdapter(private val context: Context,
                            private val viewModel: ActionViewModel<*>,
                            private val callback: DocumentClickListener?)
        : RecyclerView.Adapter<AttachmentViewHolder>() {

        private fun currentItems(): List<DocumentTemplate.Document> {
            // A null documents object counts as an empty list. If documents is set but its items
            // are null, the !! throws.
            return if ((viewModel as NewEnvelopeViewModel).documents == null) ArrayList()
            else (viewModel as NewEnvelopeViewModel).documents?.items!!
        }

        override fun getItemCount(): Int {
            return currentItems().size
        }

        override fun onBindViewHolder(holder: AttachmentViewHolder, position: Int) {
            holder.bind(currentItems()[position])
        }

        /**
         * Each holder gets the same context, viewModel and click callback as the adapter.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AttachmentViewHolder {
            val itemView = LayoutInflater.from(context).inflate(LayoutRes.item_envelope_attachment, parent, false)
            return AttachmentViewHolder(context, viewModel, itemView, callback)
        }
    }

    class AttachmentViewHolder(private val context: Context,
                               private val viewModel: ActionViewModel<*>,
                               itemView: View,
                               private val callback: DocumentClickListener?)
        : RecyclerView.ViewHolder(itemView) {

        /**
         * Views are looked up once in init. progressBar is nullable because the layout may not
         * contain it.
         */
        private val title: TextView
        private val subtitle: TextView
        private val thumbnail: ImageView
        private val progressBar: ProgressBar?

        init {
            title = itemView.findViewById(ViewIds.tv_title)
            subtitle = itemView.findViewById(ViewIds.tv_subtitle)
            thumbnail = itemView.findViewById(ViewIds.iv_thumbnail)
            progressBar = itemView.findViewById(ViewIds.progress_bar)
            progressBar?.visibility = View.GONE
            // The listener is set once per holder. It reads the document from the view's tag,
            // which bind replaces, so a recycled row always reports the document it currently
            // shows. A tag of any other type is ignored.
            itemView.setOnClickListener {
                when (val document = it.tag) {
                    is DocumentTemplate.Document -> {
                        callback?.onDocumentClick(document)
                    }
                }
            }
        }

        /**
         * The subtitle is always set to "-". The thumbnail is requested from the view model, and
         * whatever it returns is loaded by Glide with a center crop and corners rounded to
         * thumbnail_corner_radius pixels.
         */
        fun bind(docInfo: DocumentTemplate.Document) {
            itemView.tag = docInfo
            title.text = docInfo.name
            subtitle.visibility = View.VISIBLE
            subtitle.text = "-"
            // Both branches request the page thumbnail the same way and apply the same Glide
            // options.
            if (viewModel.hasPrimaryItem()) {
                (viewModel as NewEnvelopeViewModel).loadPageThumbnail(docInfo) {
                    val options: RequestOptions =
                        RequestOptions().transform(CenterCrop(), RoundedCorners(ResourceUtil.getDimensionPixelSize(
                            DimenRes.thumbnail_corner_radius)))
                    Glide.with(thumbnail.context).load(it)
                        .apply(options)
                        .into(thumbnail)
                }
            } else {
                (viewModel as NewEnvelopeViewModel).loadPageThumbnail(docInfo, { bitmap ->
                    val options: RequestOptions =
                        RequestOptions().transform(CenterCrop(), RoundedCorners(ResourceUtil.getDimensionPixelSize(
                            DimenRes.thumbnail_corner_radius)))
                    Glide.with(thumbnail.context).load(bitmap)
                        .apply(options)
                        .into(thumbnail)
                })
            }
        }
    }

    /**
     * Implemented in bindViews to open a preview of the tapped document, and called from
     * AttachmentViewHolder with the document taken from the row's tag.
     */
    interface DocumentClickListener {

        /**
         * Callback on document click event
         *
         * @param documentInfo the clicked document
         */
        fun onDocumentClick(documentInfo: DocumentTemplate.Document)
    }

    companion object {

        /**
         * T is only bounded by ActionViewModel, but the fragment casts viewModel to
         * NewEnvelopeViewModel, so callers must pass that type.
         */
        fun <T: ActionViewModel<*>> newInstance(viewModel: T): Fragment {
            return EnvelopePreviewFragment().apply {
                this.viewModel = viewModel
            }
        }
    }
}
