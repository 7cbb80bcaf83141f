/*
 * Renders one attachment row in a RecyclerView list and handles that row's clicks. bind first
 * looks up the row's FileInfo uuid in the view model's uploadedFiles; if a document is found, the
 * row shows the document's name, subtitle and thumbnail. Otherwise it checks failedUploads and
 * shows an error message and buttons, or else it shows a plain status with a progress bar and a
 * file-type icon. Click handlers read the FileInfo back from the view tags that bind sets, so bind
 * must run before any click. The companion helpers keep the ImageView tag equal to the document id
 * so that late thumbnail results for a recycled row are dropped.
 */
package com.belrazo.mepsdk.action

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.ApplicationDelegate
import app.files.BinderListAdapter
import app.util.FileUriUtils
import app.util.FileUtils2

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.Page
import com.belrazo.binder.model.entity.Document2
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.SignatureFile
import files.FileInfo
import com.belrazo.binder.ui.util.AndroidUtils
import app.resources.R
import com.belrazo.mepsdk.alerts.Navigator
import com.belrazo.mepsdk.util2.ActorNames
import com.belrazo.mepsdk.util2.BinderFileUtil
import com.belrazo.mepsdk.util2.FileUtils
import com.belrazo.mepsdk.util2.PageHelper
import com.belrazo.mepsdk.util2.UserCapUtil
import com.belrazo.util.Log

/**
 * One holder is reused across many bind calls, so every branch of bind sets visibility explicitly
 * rather than relying on earlier state.
 */
class FileItemViewHolder(
    private val context: Context,
    private val viewModel: ActionViewModel<*>,
    itemView: View,
    private val listener: FileActionListener?
) :
    RecyclerView.ViewHolder(itemView) {

    private val titleView: TextView = itemView.findViewById(R.id.tv_title)
    private val subtitleView: TextView = itemView.findViewById(R.id.tv_subtitle)
    private val thumbnailView: ImageView = itemView.findViewById(R.id.iv_thumbnail)
    private val fileTypeView: ImageView = itemView.findViewById(R.id.iv_file_type)
    /**
     * These views are nullable because findViewById returns null when the inflated layout lacks
     * that id, and every use goes through a safe call.
     */
    private var progressBar: ProgressBar? = itemView.findViewById(R.id.progress)
    private var actionView: ImageView? = itemView.findViewById(R.id.action)
    private var primaryButton: Button? = itemView.findViewById(R.id.btn_primary)
    private var secondaryButton: Button? = itemView.findViewById(R.id.btn_secondary)

    /**
     * bind never gives downloadButton a tag; its handler does not read one.
     */
    private var downloadButton: Button? = itemView.findViewById(R.id.btn_download)
    private var openButton: Button? = itemView.findViewById(R.id.btn_open)

    /**
     * Listeners are attached once per holder and serve every later bind. The file-type icon is
     * hidden here and no code in this class shows it again.
     */
    init {
        fileTypeView.visibility = View.GONE
        actionView?.setOnClickListener(::onActionClick)
        primaryButton?.setOnClickListener(::onPrimaryClick)
        itemView.setOnClickListener(::onItemClick)
        downloadButton?.setOnClickListener(::onDownloadClick)
        openButton?.setOnClickListener(::onOpenClick)
    }

    private fun onActionClick(view: View) {
        // The unchecked cast depends on bind having stored a FileInfo in this view's tag.
        val info = view.tag as FileInfo
        viewModel.removeAttachment(info)
    }

    private fun onPrimaryClick(view: View) {
        val info = view.tag as FileInfo
        viewModel.removeAttachment(info)
    }

    private fun onItemClick(view: View) {
        // The type check makes a tap on a row that was never bound do nothing.
        if (view.tag is FileInfo) {
            listener?.onSelected(view.tag as FileInfo)
        }
    }

    private fun onDownloadClick(view: View) {
        // The dialog is shown the same way for every row, whatever file is bound.
        AndroidUtils.showVersionDialog(context)
    }

    /**
     * The open button does the same thing as the action and primary buttons: it removes the tagged
     * attachment.
     */
    private fun onOpenClick(view: View) {
        val info = view.tag as FileInfo
        viewModel.removeAttachment(info)

    }

    /**
     * enableAction only controls whether the remove icon appears for an uploaded document. Whether
     * that icon can be pressed comes from viewModel.isAttachable().
     */
    fun bind(info: FileInfo, enableAction: Boolean) {
        // Each clickable view gets the same FileInfo, because the handlers read it from the view
        // that was clicked.
        itemView.tag = info
        actionView?.tag = info
        primaryButton?.tag = info
        secondaryButton?.tag = info
        openButton?.tag = info

        // This is a first title that a found document replaces with its own name further down.
        titleView.text = info.name
        subtitleView.visibility = View.VISIBLE

        // The uuid picks the branch: a match means the upload finished, and no match means the
        // upload is pending or failed.
        val doc = viewModel.uploadedFiles[info.uuid]
        if (doc != null) {
            progressBar?.visibility = View.GONE
            if (enableAction) {
                actionView?.visibility = View.VISIBLE
            } else {
                actionView?.visibility = View.GONE
            }
            // When attaching is not allowed, the icon stays visible but is disabled and drawn at
            // 127 of 255 alpha, about half opacity.
            actionView?.isEnabled = viewModel.isAttachable()
            if (viewModel.isAttachable()) {
                actionView?.imageAlpha = 255
            } else {
                actionView?.imageAlpha = 127
            }

            titleView.text = getFileName(context, doc)

            val sub = getSubtitle(context, doc)
            if (sub.isNotEmpty()) {
                // While the view model reports loading, the creator is appended. For example, a
                // subtitle of "2 MB" becomes "2 MB・" followed by the localized "from" text with
                // the creator's name.
                if (viewModel.isLoading()) {
                    subtitleView.text = String.format(
                        "%s・%s", sub,
                        context.getString(
                            R.string.from,
                            ActorNames.getNameForContact(doc.creator)
                        )
                    )
                } else {
                    subtitleView.text = sub
                }
                subtitleView.visibility = View.VISIBLE
            } else {
                // INVISIBLE rather than GONE keeps the row height stable when there is no
                // subtitle.
                subtitleView.visibility = View.INVISIBLE
            }

            bindThumbnail(doc, thumbnailView)
        } else {
            val error = viewModel.failedUploads[info.uuid]
            // If no size can be parsed below, this stays 0 and the message shows the formatted
            // size of 0.
            var maxSize = 0L
            if (error != null) {
                downloadButton?.visibility = View.GONE
                openButton?.visibility = View.GONE
                primaryButton?.visibility = View.VISIBLE

                // Each recognised error code selects its own message. Only 2050 swaps the primary
                // button for the download and open buttons.
                when (error.code) {
                    160 -> {
                        subtitleView.text =
                            context.getString(
                                R.string.max_file_size,
                                FileUtils.formatSize(UserCapUtil.getClientMaxBodySize())
                            )
                    }
                    2040 -> {
                        subtitleView.text = context.getString(
                            R.string.unsupported_file
                        )
                    }
                    2050 -> {
                        subtitleView.text = context.getString(
                            R.string.failed_file_upload
                        )
                        downloadButton?.visibility = View.VISIBLE
                        openButton?.visibility = View.VISIBLE
                        primaryButton?.visibility = View.GONE
                    }
                    // For example, the message "report.pdf;1048576" gives the name "report.pdf"
                    // and a maxSize of 1048576.
                    3010 -> {
                        // message format: "<name>;<max size>"
                        val msg: String = error.message
                        var name = ""
                        val parts = msg.split(";")
                        // A message without a semicolon leaves the name empty and maxSize at 0.
                        if (parts.size > 1) {
                            name = parts[0].trim()
                            try {
                                maxSize = parts[1].trim().toLong()
                            } catch (nfe: NumberFormatException) {
                                Log.e("NewActionFragment", "Parse file size failed for " + nfe.message)
                            }
                        }
                        val size = FileUtils.formatSize(maxSize)
                        // Every dot is removed, so "report.pdf" is shown as "reportpdf".
                        name = if (name.contains(".")) name.replace(".", "") else name
                        subtitleView.text = context.getString(R.string.official_too_big, name, size)
                    }
                    else -> {
                        subtitleView.text =
                            context.getString(R.string.uploading_failed)
                    }
                }
            } else if (info.isExternal) {
                subtitleView.text = info.uri.toString()
            } else if (info.size != 0L) {
                subtitleView.text =
                    FileUtils.formatSize(info.size)
            } else {
                subtitleView.visibility = View.INVISIBLE
            }

            // The progress bar is shown on every row that has no uploaded document, including rows
            // with a failed upload.
            progressBar?.visibility = View.VISIBLE
            actionView?.visibility = View.GONE

            // Clearing the tag makes any pending ThumbnailLoadCallback for a document this row
            // showed before fail its id check, so it cannot replace the icon loaded here.
            thumbnailView.tag = null
            if (info.isExternal) {
                Glide.with(ApplicationDelegate.getContext())
                    .load(R.drawable._fc_jpeg)
                    .into(
                        thumbnailView
                    )
            } else {
                // The icon comes from the URI's extension. A null URI falls back to the default
                // file-type drawable.
                Glide.with(ApplicationDelegate.getContext())
                    .load(
                        if (info.uri != null) BinderFileUtil.getFileTypeByExtension(
                            FileUriUtils.getExtension(context, info.uri)
                        ) else R.drawable.file_type_default
                    )
                    .transform(
                        RoundedCorners(
                            ApplicationDelegate.getDimensionPixelSize(R.dimen.common_content_view_common_radius)
                        )
                    )
                    .into(thumbnailView)
            }
        }


    }

    companion object {
        /**
         * The placeholder and force-dark choice depend only on the first page's type. Type 60 uses
         * a fixed image as the placeholder, and other types use the icon for the document's
         * extension.
         */
        private fun loadThumbnail(view: ImageView, path: String?, doc: Document2) {
            val options: RequestOptions = RequestOptions()
            options.transforms(
                CenterCrop(),
                RoundedCorners(ApplicationDelegate.getDimensionPixelSize(R.dimen.common_content_view_common_radius))
            )
            val page = doc.firstPage
            if (page != null && page.pageType == 60) {
                options.placeholder(R.drawable._fc_jpeg)
            } else {
                options.placeholder(BinderFileUtil.getFileTypeByExtension(FileUtils2.getExtension(doc)))
            }

            var forceDark = false
            // Only page type 0 enables force dark. On API 29 and later, isForceDarkAllowed is set
            // on every call, so a recycled view does not keep an earlier value.
            if (page != null && page.pageType == 0) {
                forceDark = true
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                view.isForceDarkAllowed = forceDark
            }

            if (!forceDark) {
                Glide.with(ApplicationDelegate.getContext())
                    .load(path)
                    .apply(options)
                    .into(view)
            } else {
                // For force-dark pages, an empty path loads the placeholder built by PageHelper
                // instead of a null model.
                Glide.with(ApplicationDelegate.getContext())
                    .load(
                        if (TextUtils.isEmpty(path)) PageHelper.createPagePlaceholder(doc.firstPage) else path
                    )
                    .apply(options)
                    .into(view)
            }
        }

        /**
         * The id stored in the tag is what later loads compare against. A page with no thumbnail
         * path asks the page to create one, and the callback loads the image once the page
         * answers.
         */
        fun bindThumbnail(file: Document2, thumbnailView: ImageView) {
            thumbnailView.tag = file.id
            val page = file.firstPage
            if (page == null) {
                if (file.id == thumbnailView.tag) {
                    loadThumbnail(thumbnailView, null, file)
                }
            } else {
                if (TextUtils.isEmpty(page.thumbnailPath)) {
                    file.firstPage.createThumbnailPath(ThumbnailLoadCallback(file, thumbnailView, page))
                } else {
                    if (file.id == thumbnailView.tag) {
                        loadThumbnail(thumbnailView, page.thumbnailPath, file)
                    }
                }
            }
        }

        /**
         * The result depends on the first page's type. Type 0 gives the note label and type 90 the
         * location label. Type 60 gives the page URL. Type 20 gives the file size when the page
         * has an original resource, and the whiteboard label otherwise. Any other type, or no
         * first page, gives the formatted file size.
         */
        fun getSubtitle(context: Context, file: Document2): String {
            val page = file.firstPage
            if (page != null) {
                val subTitle: String
                when (page.pageType) {
                    0 -> {
                        subTitle = context.getString(R.string.belrazo_note)
                    }
                    20 -> {
                        return if (page.originalResource != null) {
                            formatFileSize(file)
                        } else {
                            context.getString(R.string.whiteboard)
                        }
                    }
                    60 -> {
                        subTitle = page.url
                    }
                    90 -> {
                        subTitle = context.getString(R.string.location)
                    }

                    else -> {
                        subTitle = formatFileSize(file)
                    }
                }
                return subTitle
            }
            if (file.firstPage == null) {
                return formatFileSize(file)
            }
            return ""
        }

        /**
         * A SignatureFile always uses displayName. For page type 60 with an empty name and a
         * non-null URL, the name is the URL's host, or empty when the URL has no host. Every other
         * case returns file.name.
         */
        fun getFileName(context: Context, file: Document2): String {
            if (file is SignatureFile) {
                return file.displayName
            }

            val page = file.firstPage
            if (page != null) {
                if (page.pageType == 60) {
                    if (TextUtils.isEmpty(file.name) && page.url != null) {
                        val uri = Uri.parse(page.url)
                        return uri.host ?: ""
                    }
                    return file.name
                } else {
                    return file.name
                }
            } else {
                return file.name
            }
        }

        /**
         * A size of zero or less becomes an empty string for both SignatureFile and other
         * documents, as does a document with no original resource.
         */
        private fun formatFileSize(file: Document2): String {
            if (file is SignatureFile) {
                val unit = if (file.fileSize > 0) {
                    FileUtils.formatSize(file.fileSize)
                } else ""
                return unit
            }
            val fileItem = file.originalResource
            return if (fileItem != null) {
                if (fileItem.contentLength <= 0) "" else FileUtils.formatSize(fileItem.contentLength)
            } else {
                ""
            }
        }

        /**
         * Holds the document, view and page so the result can be applied to the right row after
         * the asynchronous thumbnail request completes.
         */
        class ThumbnailLoadCallback(
            private val file: Document2,
            private val view: ImageView,
            private val page: Page
        ) : EntityBase.PropertyListener {
            /**
             * Both success and error load page.thumbnailPath. If that path is still empty,
             * loadThumbnail shows its placeholder.
             */
            override fun onStringProperty(requestId: String, result: String?) {
                if (file.id == view.tag) loadThumbnail(view, page.thumbnailPath, file)
            }

            override fun onIntProperty(requestId: String, errorCode: Int, errorMessage: String) {
                if (file.id == view.tag) loadThumbnail(view, page.thumbnailPath, file)
            }

            /**
             * Progress updates are ignored; only completion triggers a load.
             */
            override fun onLongProperty(requestId: String, progress: Long, total: Long) {
            }
        }

        /**
         * A null file does nothing. Otherwise a BinderEntity carrying only the file's object id is
         * passed to the navigator. The bundle flags ask for this file alone, in view-only mode,
         * without an options menu, with the list sorted by date ascending.
         */
        fun openAttachment(context: Context, file: Document2?) {
            if (file != null) {
                Log.d("NewActionFragment", "onAttachmentClick: ")
                val coll: BinderEntity? = BinderEntity()
                coll!!.setObjectId(file.getObjectId())

                val options = Bundle()
                options.putBoolean("extra_just_show_this_file", true)
                options.putBoolean("extra_is_view_only", true)
                options.putBoolean("show_options_menu", false)
                Navigator.navigateToPageViewSorted(
                    context, coll, file,
                    BinderListAdapter.SortField.DATE,
                    BinderListAdapter.SortOrder.ASC,
                    true, options
                )
            }
        }
    }
}
