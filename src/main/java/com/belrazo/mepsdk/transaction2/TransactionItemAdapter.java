/*
 * Binds the mandatory-read attachments of a transaction into list rows and opens one when it is
 * tapped. setData replaces the rows. Each row uses the first reference file of the attachment's
 * binder entity for its title and icon. A row is styled read or unread depending on whether that
 * entity's id is in the app-wide hidden-items set. A tap opens the attachment through Navigator,
 * scoped by a new BinderEntity that carries the transaction's object id, and read-only while the
 * row is not yet marked read.
 */
package com.belrazo.mepsdk.transaction2;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textview.MaterialTextView;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.vo.MandatoryReadAttachmentVO;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.util2.BinderFileUtil;
import com.belrazo.mepsdk.util2.ImageLoader;
import com.belrazo.mepsdk.util2.PageHelper;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

import app.ApplicationDelegate;

import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.ViewIds;

import app.ui2.BaseViewHolder;

import app.util.FileUtils2;

public class TransactionItemAdapter extends RecyclerView.Adapter<TransactionItemAdapter.ItemViewHolder> {

    private static final String TAG = "a";

    private List<BinderTransaction.MandatoryReadAttachment> items = new ArrayList<>();
    private final BinderTransaction transaction;
    private Context context;
    private Boolean fromTransactionOverview = Boolean.FALSE;

    public TransactionItemAdapter(Context context, BinderTransaction transaction) {
        setHasStableIds(false);
        this.context = context;
        this.transaction = transaction;
    }

    /**
     * Does nothing without an entity, a transaction or an attachment, and does nothing for objects
     * other than a Page or Document2. The attachment is copied into a VO before navigation.
     */
    private void openAttachment(Context context, BinderEntity objectEntity, EntityBase object, BinderTransaction.MandatoryReadAttachment mandatoryReadAttachment, boolean isReadOnly) {
        if (objectEntity == null || this.transaction == null
                || mandatoryReadAttachment == null) {
            return;
        }

        if (object instanceof Page || object instanceof Document2) {
            MandatoryReadAttachmentVO mandatoryReadAttachmentVO =
                    new MandatoryReadAttachmentVO();
            mandatoryReadAttachmentVO.copyFrom(mandatoryReadAttachment);
            Navigator.navigateToMandatoryAttachments(context, objectEntity, (this.transaction),
                    object, mandatoryReadAttachmentVO,
                    true, true, isReadOnly, fromTransactionOverview, true);
        }
    }

    @Override
    public int getItemCount() {
        return size();
    }

    /**
     * Returns null for out-of-range positions, for example -1 or items.size().
     */
    public BinderTransaction.MandatoryReadAttachment getItem(int position) {
        if (position >= 0 && position < items.size())
            return items.get(position);
        return null;
    }

    public void setFromTransactionOverview(Boolean isFromTransactionOverview) {
        fromTransactionOverview = isFromTransactionOverview;
    }

    /**
     * A null list is ignored and the current rows stay. Otherwise the entries are copied into the
     * adapter's own list, so later changes to the caller's list are not shown.
     */
    public void setData(List<BinderTransaction.MandatoryReadAttachment> list) {
        Log.i(TAG, "setData: data={}", list);
        if (list != null) {
            items.clear();
            items.addAll(list);
            notifyDataSetChanged();
        }
    }

    protected int size() {
        return items != null ? items.size() : 0;
    }

    class ItemViewHolder extends BaseViewHolder {

        private final ImageView icon;
        private final TextView titleView;
        private MaterialTextView statusText;
        private ViewGroup container;
        private ImageView checkIcon;
        /**
         * The file or page shown by this row, set during bind and read by onItemClick. It is null
         * when the entity has no reference files.
         */
        private EntityBase currentItem;

        public ItemViewHolder(View view) {
            super(view);
            icon = view.findViewById(ViewIds.file_icon);
            titleView = view.findViewById(ViewIds.file_name);
            statusText = view.findViewById(ViewIds.status_text);
            container = view.findViewById(ViewIds.item_container);
            checkIcon = view.findViewById(ViewIds.check_icon);
        }

        /**
         * Only the first file of the binder is shown. A binder with no files clears the title,
         * shows the placeholder icon and leaves currentItem null.
         */
        private void bindAttachment(BinderEntity model) {
            currentItem = null;
            titleView.setText("");
            icon.setImageResource(ResourceIdsMain.file_placeholder);
            if (model != null) {
                List<EntityBase> fileOfBinder = model.getReferenceFiles();
                if (fileOfBinder != null && !fileOfBinder.isEmpty()) {
                    bindItem(fileOfBinder.get(0));
                }
            }
        }

        /**
         * For a document, page becomes its first page. A document with an empty name therefore
         * takes the type label of that page.
         */
        private void bindItem(EntityBase object) {
            this.currentItem = object;
            if (object != null) {
                Document2 document = null;
                Page page = null;
                String name = null;
                if (object instanceof Document2) {
                    document = (Document2) object;
                    page = document.getFirstPage();
                    name = document.getName();
                } else if (object instanceof Page) {
                    page = (Page) object;
                    name = page.getName();
                }

                if (TextUtils.isEmpty(name)) {
                    name = PageHelper.getTypeLabel(page);
                }

                if (!TextUtils.isEmpty(name)) {
                    titleView.setText(name);
                } else {
                    titleView.setText("");
                }

                // Every Page sets page, so the document branch is reached only by a document
                // without a first page. Its icon is chosen from the file extension. Other
                // entities show the placeholder.
                if (page != null) {
                    ImageLoader.loadPageThumbnailWithPlaceholder(page, icon, ResourceIdsMain.file_placeholder);
                } else if (object instanceof Document2) {
                    String fileName = FileUtils2.getFileName((Document2) object);
                    icon.setImageResource(BinderFileUtil.getFileTypeByExtension(fileName));
                } else {
                    icon.setImageResource(ResourceIdsMain.file_placeholder);
                }
            }
        }

        /**
         * Assumes the position is in range and the attachment carries a transaction entity, since
         * both are dereferenced. A read row gets the read background and check icon and hides the
         * status text; an unread row is the reverse.
         */
        @Override
        public void bind(int position) {
            BinderTransaction.MandatoryReadAttachment mandatoryReadAttachment = getItem(position);
            bindAttachment(mandatoryReadAttachment.transaction);

            if (ApplicationDelegate.getInstance().getHiddenItems()
                    .contains(mandatoryReadAttachment.transaction.getId())) {
                container.setBackground(ApplicationDelegate.getContext().getResources().getDrawable(ResourceIdsMain.bg_file_read));
                statusText.setVisibility(View.GONE);
                checkIcon.setVisibility(View.VISIBLE);
            } else {
                container.setBackground(ApplicationDelegate.getContext().getResources().getDrawable(ResourceIdsMain.bg_file_unread));
                statusText.setVisibility(View.VISIBLE);
                checkIcon.setVisibility(View.GONE);
            }
        }

        @Override
        public void onItemClick(View v, int pos) {
            Log.i(TAG, "onItemClick: mFileOrPage={}, mBaseObject={}", currentItem, transaction);
            BinderTransaction.MandatoryReadAttachment mandatoryReadAttachment = TransactionItemAdapter.this.getItem(pos);
            boolean isReadOnly = !ApplicationDelegate.getInstance().getHiddenItems()
                    .contains(mandatoryReadAttachment.transaction.getId());
            if (currentItem != null && transaction != null) {
                BinderEntity objectEntity = new BinderEntity();
                objectEntity.setObjectId(transaction.getObjectId());
                TransactionItemAdapter.this.openAttachment(ApplicationDelegate.getContext(), objectEntity,
                        currentItem,
                        mandatoryReadAttachment,
                        isReadOnly);
            }
        }

    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(LayoutRes.item_mandatory_read_file, parent, false);
        return new ItemViewHolder(view);
    }

}
