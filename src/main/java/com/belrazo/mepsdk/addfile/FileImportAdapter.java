/*
 * RecyclerView adapter that shows an array of AddFileEntry rows, choosing between two row layouts
 * by whether AddFileManager.shouldShowEntry accepts the entry id. setEntries swaps the array and
 * sortEntries reorders it in place; neither notifies the RecyclerView, so callers must do that
 * themselves. Binding shows a fixed icon resource when one is set. Otherwise it shows a rounded
 * placeholder, which may later be replaced by a string fetched through
 * MyProfileInteractorImpl.getDisplayName that Glide loads as the image.
 */
package com.belrazo.mepsdk.addfile;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;

import com.bumptech.glide.request.RequestOptions;

import java.util.Arrays;
import java.util.Comparator;

import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import app.ApplicationDelegate;
import app.resources.DimenRes;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;

class FileImportAdapter extends RecyclerView.Adapter<EntryViewHolder> {
    private final Context context;
    private AddFileEntry[] entries;
    private Comparator<AddFileEntry> comparator;

    public FileImportAdapter(Context context) {
        entries = new AddFileEntry[0];
        // moves entry 40 to the front and entry 24 back
        comparator = new Comparator<AddFileEntry>() {
            @Override
            public int compare(AddFileEntry lhs, AddFileEntry rhs) {
                // Equal ids must return 0 here first; otherwise two entries with id 40 would each
                // claim to come first.
                if (lhs.getId() == rhs.getId()) {
                    return 0;
                }
                if (lhs.getId() == 40 || rhs.getId() == 24) {
                    return -1;
                }
                if (rhs.getId() == 40 || lhs.getId() == 24)
                    return 1;
                // Pairs involving neither 40 nor 24 compare equal; Arrays.sort on objects is
                // stable, so such entries keep their current relative order.
                return 0;
            }
        };
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return entries.length;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 selects the primary row layout and type 1 the secondary one in
        // onCreateViewHolder.
        return AddFileManager.shouldShowEntry(entries[position].getId()) ? 0 : 1;
    }

    public void sortEntries() {
        // Guards against a null array passed to setEntries as well as the empty array from the
        // constructor.
        if (entries != null && entries.length > 0) {
            Arrays.sort(entries, comparator);
        }
    }

    public void setEntries(AddFileEntry[] ids) {
        // The caller's array is stored without copying, so sortEntries also reorders the caller's
        // array.
        this.entries = ids;
    }

    @Override
    public void onBindViewHolder(final EntryViewHolder entryHolder, int position) {
        final AddFileEntry entry = entries[position];

        int iconRes = entry.getIconResId();
        if (iconRes != 0) {
            // Clears any pending Glide request on this recycled holder first, so an earlier
            // asynchronous load cannot overwrite the resource icon.
            Glide.with(ApplicationDelegate.getContext()).clear(entryHolder.iconView);
            entryHolder.iconView.setImageResource(iconRes);
        } else {
            RequestOptions bitmapTransformation = RequestOptions.bitmapTransform(new RoundedCorners(context.getResources().getDimensionPixelSize(DimenRes.entryIconCornerRadius)));
            Glide.with(ApplicationDelegate.getContext()).applyDefaultRequestOptions(bitmapTransformation)
                    .load(ResourceIdsMain.entryIconPlaceholder).placeholder(ResourceIdsMain.entryIconPlaceholder).error(ResourceIdsMain.entryIconPlaceholder).into(entryHolder.iconView);

            String fileName = entry.getPath();
            if (!TextUtils.isEmpty(fileName)) {
                // Takes the text after the last slash, e.g. "docs/img.png" gives "img.png"; a path
                // without a slash gives -1 and no lookup is made.
                int index = fileName.lastIndexOf("/");
                if ((index >= 0) && (index < fileName.length())) {
                    String imgName = fileName.substring(index + 1);
                    MyProfileInteractorImpl.getInstance().getDisplayName(imgName, new Callback<String>() {
                        @Override
                        public void onSuccess(String text) {
                            // The holder may have been recycled for another entry before the
                            // callback arrives. The position and identity checks apply the image
                            // only if this holder still shows the same entry object.
                            int pos = entryHolder.getAdapterPosition();
                            if (!TextUtils.isEmpty(text) && pos != RecyclerView.NO_POSITION
                                    && pos < entries.length && entries[pos] == entry) {
                                Glide.with(ApplicationDelegate.getContext()).applyDefaultRequestOptions(bitmapTransformation).load(text)
                                        .placeholder(ResourceIdsMain.entryIconPlaceholder).error(ResourceIdsMain.entryIconPlaceholder).into(entryHolder.iconView);
                            }
                        }

                        @Override
                        public void onError3(int errorCode, String errorMessage) {
                        }
                    });
                }
            }
        }

        entryHolder.titleView.setText(entry.getLabel());
        // The listener is reset on every bind, even to null, so a recycled row never keeps a
        // previous entry's click handler.
        entryHolder.itemView.setOnClickListener(entry.getListener());
    }

    @Override
    public EntryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        if (viewType == 0) {
            view = LayoutInflater.from(context).inflate(LayoutRes.fileImportEntryItem, viewGroup, false);
        } else {
            view = LayoutInflater.from(context).inflate(LayoutRes.fileImportEntryItemSecondary, viewGroup, false);
        }
        return new EntryViewHolder(view);
    }
}
