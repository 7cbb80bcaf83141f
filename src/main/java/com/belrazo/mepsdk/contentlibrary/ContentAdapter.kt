/*
 * Shows a mixed list of content entities in a RecyclerView, using four placeholder objects for the
 * two section headers, a gallery link and a new-action row. Callers fill the public items list and
 * call sortItems, which orders it with the comparator. The adapter then maps each entry to one of
 * four view types and layouts. Binding picks an icon and title for each entity kind and sends the
 * row's click to the matching ContentActionListener callback. File rows load a first-page
 * thumbnail and a badge through Glide, and tag the icon view with the entity id so that a
 * thumbnail made later is shown only if the holder still displays that entity.
 */
package com.belrazo.mepsdk.contentlibrary

import android.content.Context
import android.graphics.Paint
import android.os.Build
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ApplicationDelegate
import com.bumptech.glide.Glide
import com.belrazo.binder.model.entity.Document2
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.BinderEntity
import com.belrazo.binder.model.entity.ObjectEntity
import com.belrazo.binder.model.entity.ObjectRef
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.Task
import com.belrazo.mepsdk.util2.BinderFileUtil
import com.belrazo.mepsdk.util2.BinderUtil
import com.belrazo.mepsdk.util2.PageHelper
import com.bumptech.glide.request.BaseRequestOptions
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import app.resources.DimenRes
import app.resources.LayoutRes
import app.res.ResourceIdsMain
import app.resources.StringRes
import app.resources.ViewIds
import app.util.FileUtils2
import java.util.Collections

/**
 * Both constructor arguments may be null: a null context leaves the header titles unset, and a
 * null listener turns every row click into a no-op.
 */
class ContentAdapter constructor(
    private val context: Context?,
    private val listener: ContentActionListener?
) : RecyclerView.Adapter<ContentAdapter.ContentViewHolder>() {
    /**
     * Not read by any binding code here; it is only exposed through selectionMode().
     */
    var isSelectionMode = false
    /**
     * The placeholders are matched by identity (===) in getItemViewType and onBindViewHolder but
     * by equals in the comparator, so these exact instances are the ones that must be added to
     * items.
     */
    val folderPlaceholder: ObjectEntity = ObjectEntity("mockFolder_object_id", "mockFolder_item_id")
    val filePlaceholder: ObjectEntity = ObjectEntity("mockFile_object_id", "mockFile_item_id")
    val galleryPlaceholder: ObjectEntity = ObjectEntity("mockContentGallery_object_id", "mockContentGallery_item_id")
    val newActionPlaceholder: ObjectEntity = ObjectEntity("mockNewAction_object_id", "mockNewAction_item_id")
    /**
     * Public and mutable: callers add entries and placeholders directly, and every adapter method
     * indexes into this list by RecyclerView position.
     */
    val items: MutableList<ObjectRef> = ArrayList<ObjectRef>()

    // Gallery, new action and folder placeholders first, then binders (newest first),
    // then the file placeholder, then everything else by timestamp (newest first)
    private val comparator: Comparator<ObjectRef> = object : Comparator<ObjectRef> {
        // Each rule is checked in both directions so the order stays symmetric, and the first rule
        // that separates the two items decides the result. For example, a BinderEntity against a
        // Document2 returns -1 before any timestamps are looked at.
        override fun compare(o1: ObjectRef, o2: ObjectRef): Int {
            if (o1 == galleryPlaceholder && o2 != galleryPlaceholder) return -1
            if (o1 != galleryPlaceholder && o2 == galleryPlaceholder) return 1
            if (o1 == newActionPlaceholder && o2 != newActionPlaceholder) {
                return -1
            }
            if (o1 != newActionPlaceholder && o2 == newActionPlaceholder) {
                return 1
            }
            if (o1 == folderPlaceholder && o2 != folderPlaceholder) {
                return -1
            }
            if (o1 != folderPlaceholder && o2 == folderPlaceholder) {
                return 1
            }
            if (o1 is BinderEntity && o2 !is BinderEntity) {
                return -1
            }
            if (o1 !is BinderEntity && o2 is BinderEntity) {
                return 1
            }
            // Binders with equal updated times fall through to the file-placeholder and timestamp
            // checks below instead of returning here.
            if (o1 is BinderEntity && o2 is BinderEntity) {
                val u1 = (o1 as BinderEntity).getUpdatedTime()
                val u2 = o2.getUpdatedTime()
                if (u1 < u2) return 1
                if (u1 > u2) return -1
            }
            if (o1 == filePlaceholder && o2 != filePlaceholder) {
                return -1
            }
            if (o1 != filePlaceholder && o2 == filePlaceholder) {
                return 1
            }
            // Worked example: a Document2 with last-modified 0 and created 500 against a
            // BinderTransaction updated at 800 gives ts1 = 500 and ts2 = 800, so the result is 1
            // and the transaction sorts first.
            val ts1 = getSortTimestamp(o1)
            val ts2 = getSortTimestamp(o2)
            return if (ts1 < ts2) 1 else if (ts1 > ts2) -1 else 0
        }
    }

    interface ContentActionListener {
        fun onNewActionRequested()
        fun onFileSelected(entity: Document2)
        fun onWorkflowSelected(task: Task)
        fun onNoteSelected(note: BinderEntity)
        fun onTransactionSelected(transaction: BinderTransaction)
        fun onGalleryOpened()
        fun bindNewActionView(icon: ImageView?, titleText: TextView?)
    }

    /**
     * The four view types map to four layouts. VIEW_TYPE_ITEM and any other value fall into the
     * else branch, which inflates the shared content item layout.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ContentViewHolder {
        val layoutView: View
        when (viewType) {
            VIEW_TYPE_HEADER -> {
                layoutView = LayoutInflater.from(viewGroup.context).inflate(
                    LayoutRes.contentHeaderItem,
                    viewGroup,
                    false
                )
            }
            VIEW_TYPE_NEW_ACTION -> {
                layoutView = LayoutInflater.from(viewGroup.context).inflate(
                    LayoutRes.contentNewActionItem,
                    viewGroup,
                    false
                )
            }
            VIEW_TYPE_GALLERY -> {
                layoutView = LayoutInflater.from(viewGroup.context).inflate(
                    LayoutRes.contentGalleryItem,
                    viewGroup,
                    false
                )
            }
            else -> {
                layoutView = LayoutInflater.from(viewGroup.context).inflate(
                    LayoutRes.contentItem,
                    viewGroup,
                    false
                )
            }
        }
        return ContentViewHolder(layoutView)
    }

    /**
     * Identity checks decide the type, so an equal but distinct ObjectEntity would be bound as an
     * ordinary item.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return if (item === folderPlaceholder || item === filePlaceholder) {
            VIEW_TYPE_HEADER
        } else if (item === galleryPlaceholder) {
            VIEW_TYPE_GALLERY
        } else if (item === newActionPlaceholder) {
            VIEW_TYPE_NEW_ACTION
        } else {
            VIEW_TYPE_ITEM
        }
    }

    /**
     * Entity branches set the visibility of each icon explicitly because a recycled holder still
     * shows the state of the row it last displayed. The header placeholders set only their title
     * and attach no click listener.
     */
    override fun onBindViewHolder(viewHolder: ContentViewHolder, position: Int) {
        val item = items[position]
        if (item === folderPlaceholder) {
            viewHolder.titleView?.setText(context?.getString(StringRes.folderSectionTitle))
        } else if (item === filePlaceholder) {
            viewHolder.titleView?.setText(context?.getString(StringRes.fileSectionTitle))
        } else if (item === galleryPlaceholder) {
            // Adds the underline flag to the existing paint flags.
            viewHolder.titleView?.let { it.paintFlags = it.paintFlags or Paint.UNDERLINE_TEXT_FLAG }
            viewHolder.itemView.setOnClickListener(View.OnClickListener { v: View? -> listener?.onGalleryOpened() })
        } else if (item === newActionPlaceholder) {
            listener?.bindNewActionView(viewHolder.leadingIcon, viewHolder.titleView)
            viewHolder.itemView.setOnClickListener(View.OnClickListener { v: View? -> listener?.onNewActionRequested() })
        } else if (item is BinderEntity) {
            viewHolder.leadingIcon?.visibility = View.VISIBLE
            viewHolder.leadingIcon?.setImageResource(ResourceIdsMain.binderIcon)
            viewHolder.secondaryIcon?.visibility = View.GONE
            viewHolder.badgeIcon?.visibility = View.GONE
            viewHolder.titleView?.setText(BinderUtil.getEntityDisplayName(item))
            viewHolder.trailingIcon?.visibility = View.VISIBLE
            viewHolder.itemView.setOnClickListener(View.OnClickListener { v: View? -> listener?.onNoteSelected(item) })
        } else if (item is Document2) {
            // Signature files show a fixed icon, and their title is the template name when it is
            // non-empty, otherwise the file name.
            if (item is SignatureFile) {
                viewHolder.leadingIcon?.setImageResource(ResourceIdsMain.signatureFileIcon)
                viewHolder.leadingIcon?.visibility = View.VISIBLE
                viewHolder.secondaryIcon?.visibility = View.GONE
                viewHolder.badgeIcon?.visibility = View.GONE
                val templateName: CharSequence? = item.getTemplateName()
                if (!TextUtils.isEmpty(templateName)) {
                    viewHolder.titleView?.text = templateName
                } else {
                    viewHolder.titleView?.text = item.name
                }
            } else {
                // Plain files hide the leading icon and instead show the thumbnail in
                // secondaryIcon and a badge, both loaded by bindFileItem.
                viewHolder.leadingIcon?.visibility = View.GONE
                viewHolder.secondaryIcon?.visibility = View.VISIBLE
                viewHolder.badgeIcon?.visibility = View.VISIBLE
                viewHolder.titleView?.text = item.name
                bindFileItem(viewHolder, item)
            }
            viewHolder.trailingIcon?.visibility = View.GONE
            viewHolder.itemView.setOnClickListener(View.OnClickListener { v: View? -> listener?.onFileSelected(item) })
        } else if (item is BinderTransaction) {
            val transaction = item
            // Each listed type value picks its own icon; type 78 also checks one subtype string,
            // and any unlisted type gets the default transaction icon.
            when (transaction.getType()) {
                10 -> viewHolder.leadingIcon?.setImageResource(ResourceIdsMain.transactionType10Icon)
                20 -> viewHolder.leadingIcon?.setImageResource(ResourceIdsMain.transactionType20Icon)
                30 -> viewHolder.leadingIcon?.setImageResource(ResourceIdsMain.transactionType30Icon)
                40 -> viewHolder.leadingIcon?.setImageResource(ResourceIdsMain.transactionType40Icon)
                50 -> viewHolder.leadingIcon?.setImageResource(ResourceIdsMain.transactionType50Icon)
                78 -> if ("Jumio" == transaction.getSubType()) {
                    viewHolder.leadingIcon?.setImageResource(ResourceIdsMain.jumioTransactionIcon)
                } else {
                    viewHolder.leadingIcon?.setImageResource(ResourceIdsMain.defaultTransactionIcon)
                }
                79 -> viewHolder.leadingIcon?.setImageResource(ResourceIdsMain.workflowIcon)
                else -> viewHolder.leadingIcon?.setImageResource(ResourceIdsMain.defaultTransactionIcon)
            }
            viewHolder.leadingIcon?.visibility = View.VISIBLE
            viewHolder.secondaryIcon?.visibility = View.GONE
            viewHolder.badgeIcon?.visibility = View.GONE
            // TextUtils.isEmpty treats null and "" alike, so a missing or empty template name
            // falls back to the title.
            var name: String? = transaction.getTemplateName()
            if (TextUtils.isEmpty(name)) {
                name = transaction.getTitle()
            }
            viewHolder.titleView?.text = name
            viewHolder.trailingIcon?.visibility = View.GONE
            viewHolder.itemView.setOnClickListener(View.OnClickListener { v: View? -> listener?.onTransactionSelected(transaction) })
        } else if (item is Task) {
            viewHolder.leadingIcon?.setImageResource(ResourceIdsMain.workflowIcon)
            viewHolder.leadingIcon?.visibility = View.VISIBLE
            viewHolder.secondaryIcon?.visibility = View.GONE
            viewHolder.badgeIcon?.visibility = View.GONE
            val task = item
            // Same fallback as for transactions: the task name is used when the template name is
            // null or empty.
            var name: String? = task.getTemplateName()
            if (TextUtils.isEmpty(name)) {
                name = task.getName()
            }
            viewHolder.titleView?.text = name
            viewHolder.trailingIcon?.visibility = View.GONE
            viewHolder.itemView.setOnClickListener(View.OnClickListener { v: View? -> listener?.onWorkflowSelected(task) })
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Removes by equals and only changes the list; the adapter is not notified here.
     */
    fun removeItems(entities: List<ObjectRef>) {
        items.removeAll(entities)
    }

    /**
     * Collections.sort is stable, so items that compare as 0 keep their current relative order;
     * like removeItems, this does not notify the adapter.
     */
    fun sortItems() {
        Collections.sort(items, comparator)
    }

    fun selectionMode(): Boolean {
        return isSelectionMode
    }

    /**
     * Uses the last-modified or updated time and falls back to the created time when that is 0.
     * Any other type returns 0, which places it after every item with a positive timestamp, since
     * larger values sort first.
     */
    fun getSortTimestamp(entityBase: ObjectRef): Long {
        var ts: Long = 0
        if (entityBase is Document2) {
            val entity = entityBase
            ts = entity.getLastModifiedTime()
            if (ts == 0L) {
                ts = entity.getCreatedTime()
            }
        } else if (entityBase is BinderTransaction) {
            val transaction = entityBase
            ts = transaction.getUpdatedTime()
            if (ts == 0L) {
                ts = transaction.getCreatedTime()
            }
        }
        return ts
    }

    /**
     * Builds center-crop plus rounded-corner options and then loads either the page thumbnail path
     * or a fallback into the target view.
     */
    private fun loadThumbnail(thumbnailTarget: ImageView, thumbnailPath: String?, entity: Document2) {
        val requestOptions: BaseRequestOptions<RequestOptions> = RequestOptions()
        requestOptions.transform(
            CenterCrop(),
            RoundedCorners(ApplicationDelegate.getDimensionPixelSize2(DimenRes.thumbnailCornerRadius))
        )
        val page = entity.getFirstPage()
        // Pages of type 0 fall back to a page placeholder, everything else to a file type icon
        if (page != null && page.getPageType() == 0) {
            // Page thumbnails may be darkened by force-dark on Android Q and later, while
            // file-type icons below have it turned off. The flag is reset in both branches because
            // the view may be recycled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                thumbnailTarget.setForceDarkAllowed(true)
            }
            // A null or empty path falls back to a placeholder built from the first page.
            val thumbnail: Any =
                if (thumbnailPath != null && !thumbnailPath.isEmpty()) thumbnailPath else PageHelper.createPagePlaceholder(
                    page
                )
            Glide.with(ApplicationDelegate.getContext())
                .load(thumbnail)
                .apply(requestOptions)
                .into(thumbnailTarget)
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                thumbnailTarget.setForceDarkAllowed(false)
            }
            // A null or empty path falls back to the value BinderFileUtil gives for the entity's
            // file extension.
            val imageUrl: Any =
                if (thumbnailPath == null || thumbnailPath.isEmpty()) BinderFileUtil.getFileTypeByExtension(
                    FileUtils2.getFileExtension(entity)
                ) else thumbnailPath
            Glide.with(ApplicationDelegate.getContext())
                .load(imageUrl)
                .apply(requestOptions)
                .into(thumbnailTarget)
        }
    }

    /**
     * The tag on secondaryIcon records which entity this holder shows now. Each thumbnail load
     * first compares it with the entity id, so a late callback for an entity the holder no longer
     * shows is dropped.
     */
    private fun bindFileItem(viewHolder: ContentViewHolder, entity: Document2) {
        viewHolder.secondaryIcon?.tag = entity.getId()

        // load the thumbnail of the first page
        val page = entity.getFirstPage()
        if (page == null) {
            if (entity.getId() == viewHolder.secondaryIcon?.tag) viewHolder.secondaryIcon?.let {
                loadThumbnail(it, null, entity)
            }
        } else if (!TextUtils.isEmpty(page.getThumbnailPath())) {
            if (entity.getId() == viewHolder.secondaryIcon?.tag) viewHolder.secondaryIcon?.let {
                loadThumbnail(it, page.getThumbnailPath(), entity)
            }
        } else {
            // No thumbnail path exists yet, so one is requested. The load happens in the listener
            // callback, possibly after the holder has been rebound, which is why the tag is
            // checked again there.
            page.createThumbnailPath(object : ObjectRef.UpdateListener {
                override fun onStringProperty(requestId: String, result: String) {
                    if (entity.getId() == viewHolder.secondaryIcon?.tag) {
                        viewHolder.secondaryIcon?.let {
                            loadThumbnail(it, page.getThumbnailPath(), entity)
                        }
                    }
                }

                override fun onLongProperty(requestId: String, currentValue: Long, newValue: Long) {
                }

                // This callback also loads; if the thumbnail path is still null or empty,
                // loadThumbnail shows its fallback image.
                override fun onIntProperty(requestId: String, code: Int, errorMessage: String) {
                    if (entity.getId() == viewHolder.secondaryIcon?.tag) {
                        viewHolder.secondaryIcon?.let {
                            loadThumbnail(it, page.getThumbnailPath(), entity)
                        }
                    }
                }
            })
        }
        // The badge is loaded for every plain file, whether or not the thumbnail branch above
        // loaded anything.
        viewHolder.badgeIcon?.let {
            Glide.with(ApplicationDelegate.getContext())
                .load(FileUtils2.getBadgeIconUrl(entity))
                .transform(
                    RoundedCorners(
                        ApplicationDelegate
                            .getDimensionPixelSize2(DimenRes.badgeCornerRadius)
                    )
                )
                .into(it)
        }
    }

    /**
     * One holder class serves all four layouts. findViewById returns null for ids a layout lacks,
     * so the fields are nullable and the ?. calls on them do nothing for those views.
     */
    class ContentViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(
        itemView
    ) {
        val leadingIcon: ImageView?
        val secondaryIcon: ImageView?
        val badgeIcon: ImageView?
        val trailingIcon: ImageView?
        val titleView: TextView?

        init {
            leadingIcon = itemView.findViewById(ViewIds.leadingIcon)
            secondaryIcon = itemView.findViewById(ViewIds.secondaryIcon)
            badgeIcon = itemView.findViewById(ViewIds.badgeIcon)
            trailingIcon = itemView.findViewById(ViewIds.trailingIcon)
            titleView = itemView.findViewById(ViewIds.titleText)
        }
    }

    companion object {
        /**
         * The four values only need to be distinct from one another; onCreateViewHolder and
         * getItemViewType are the only places that use them.
         */
        private const val VIEW_TYPE_HEADER = 111
        private const val VIEW_TYPE_ITEM = 112
        private const val VIEW_TYPE_NEW_ACTION = 113
        private const val VIEW_TYPE_GALLERY = 114
    }
}
