/*
 * Holds a list row and finds its drag handle by the shared static id when it is built. The adapter
 * reads that handle to start drags. Clicks do nothing, and long clicks are reported as handled.
 */
package app.drag.list;

import android.view.View;

import app.files.SelectableItemHolder;
import app.files.SelectionTracker;

public class DragItemViewHolder extends SelectableItemHolder implements View.OnClickListener, View.OnLongClickListener {

    private View handleView;

    public static int dragHandleId = 0;

    public DragItemViewHolder(View paramView, SelectionTracker selectionTracker) {
        super(paramView, selectionTracker);
        // Null when the row has no view with this id, and the adapter then skips the handle.
        handleView = paramView.findViewById(dragHandleId);
        paramView.setOnClickListener(this);
        paramView.setOnLongClickListener(this);
    }

    public View getHandleView() {
        return handleView;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onLongClick(View v) {
        // Returning true marks the long click as consumed.
        return true;
    }
}
