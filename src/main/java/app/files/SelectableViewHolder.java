/*
 * Base holder that keeps the shared SelectionTracker. refreshSelection registers the holder with
 * it under the current position and item id and applies the current state, and does nothing when
 * no tracker was given.
 */
package app.files;

import android.view.View;

import viewholder.ItemViewHolder;

public abstract class SelectableViewHolder extends ItemViewHolder implements SelectableItem {

    protected final SelectionTracker selection;

    public SelectableViewHolder(View itemView, SelectionTracker selection) {
        super(itemView);
        this.selection = selection;
    }

    public void refreshSelection() {
        if (selection != null) {
            selection.bindHolder(this, getPosition(), getItemId());
        }
    }
}
