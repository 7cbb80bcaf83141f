/*
 * Binds one page to a grid cell and turns taps into either a selection toggle or a plain item
 * click. bind must run first: it stores the page that applyThumbnail and onClick read, paints the
 * selected or normal background, loads the thumbnail and shows a one-based index. The
 * SelectionTracker comes from the adapter and is shared by every holder, so a tap in one cell
 * changes the state the adapter reads back. Each child view is null-checked because findViewById
 * returns null when the inflated layout lacks that id.
 */
package binder.grid;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ApplicationDelegate;
import app.drag.list.DragItemViewHolder;
import app.files.SelectionTracker;
import app.resources.ColorRes;
import app.res.ResourceIdsMain;
import app.resources.ViewIds;

import com.belrazo.binder.model.entity.Page;
import com.belrazo.mepsdk.util2.ImageLoader;

public class GridItemViewHolder extends DragItemViewHolder {

    public final ImageView thumbnail;
    private final RelativeLayout container;
    private final TextView indexText;
    private Page item;
    private SelectableGridAdapter.ItemActionListener listener;
    private static ColorFilter dimFilter = new LightingColorFilter(0xFF000000, Color.parseColor("#A01F2126"));

    private View overlay;

    public GridItemViewHolder(
            View itemView, SelectionTracker selection,
            SelectableGridAdapter.ItemActionListener listener,
            View.OnCreateContextMenuListener contextMenuListener) {
        // Delegates with dragOnLongPress false; that constructor in turn passes dragEnabled true
        // to the full constructor.
        this(itemView, selection, false, listener);
    }

    public GridItemViewHolder(
            View itemView, SelectionTracker selection, boolean dragOnLongPress, boolean dragEnabled,
            SelectableGridAdapter.ItemActionListener listener) {
        super(itemView, selection);
        this.listener = listener;
        // The holder is its own click listener, so every tap on the cell lands in onClick.
        itemView.setOnClickListener(this);
        indexText = (TextView) itemView.findViewById(ViewIds.page_index);
        thumbnail = (ImageView) itemView.findViewById(ViewIds.page_thumbnail);
        overlay = itemView.findViewById(ViewIds.page_overlay);
        container = (RelativeLayout) itemView.findViewById(ViewIds.page_container);
    }

    public GridItemViewHolder(
            View itemView, SelectionTracker selection, boolean dragOnLongPress,
            SelectableGridAdapter.ItemActionListener listener) {
        this(itemView, selection, dragOnLongPress, true, listener);
    }

    private void applyThumbnail(ImageView imageView, boolean reMeetPhoto) {
        // Page type 0 always loads through ImageLoader; in the other branch a type 60 page without
        // a stored thumbnail shows the placeholder, and any other page loads as well. The overlay
        // gets the same color in both branches.
        if (item.getPageType() == 0) {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ImageLoader.loadPageThumbnail(item, imageView);
            if (overlay != null) {
                overlay.setBackgroundColor(ApplicationDelegate.getColor2(ColorRes.page_overlay));
            }
        } else {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (item.getPageType() == 60
                    && !item.hasThumbnail()) {
                imageView.setTag(ViewIds.thumbnail_tag, null);
                imageView.setImageResource(ResourceIdsMain.page_placeholder);
            } else {
                ImageLoader.loadPageThumbnail(item, imageView);
            }

            if (overlay != null) {
                overlay.setBackgroundColor(ApplicationDelegate.getColor2(ColorRes.page_overlay));
            }
        }
    }

    public void bind(Page item, int position) {
        // Kept so onClick can tell a bound holder from an unbound one and applyThumbnail knows
        // which page to draw.
        this.item = item;

        // Selected state is read from the shared tracker by adapter position, so a recycled holder
        // shows the state of its new position.
        boolean isSelected = selection.isSelected(position, 0);
        if (container != null) {
            container.setBackgroundResource(isSelected ? ResourceIdsMain.bg_page_selected : ResourceIdsMain.bg_page_normal);
        }

        if (thumbnail != null) {
            applyThumbnail(thumbnail, false);
        }

        if (indexText != null) {
            // The index is one-based: position 0 shows "1", position 4 shows "5".
            indexText.setText(String.valueOf(position + 1));
        }
    }

    @Override
    public void onClick(View v) {
        // Taps before the first bind are ignored.
        if (item == null) {
            return;
        }

        // When toggle returns true the tap counts as a check change: the background is repainted
        // from isActivated() and the listener gets the new state; otherwise the tap goes to the
        // listener as an ordinary item click.
        if (selection.toggle(this)) {
            if (container != null) {
                container.setBackgroundResource(
                        isActivated() ? ResourceIdsMain.bg_page_selected : ResourceIdsMain.bg_page_normal);
            }
            if (listener != null) {
                listener.onItemCheckChanged(itemView, getLayoutPosition(), getItemId(), isActivated());
            }
        } else if (listener != null) {
            listener.onItemClick(itemView, getLayoutPosition(), getItemId());
        }
    }
}
