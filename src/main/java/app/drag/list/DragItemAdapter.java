/*
 * Backs a drag-and-drop list held in a caller-supplied list that it edits in place. onDataMoved
 * reorders that list, onItemMoved only notifies the view, and onItemRemoved does both, each also
 * forwarding to the optional listener. The drag view is set on attach and is needed by the
 * touch-helper setters and by the handle touch listener installed in onBindViewHolder.
 */
package app.drag.list;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.wonshinhyo.dragrecyclerview.DragRecyclerView;

import java.util.List;

public abstract class DragItemAdapter<T> extends RecyclerView.Adapter implements DragConfig,
        ItemChangeListener {

    private final Context context;
    private DragRecyclerView dragView;
    private ItemChangeListener listener;
    protected List<T> items;

    /**
     * Read at bind time, so a change takes effect only for holders bound afterwards.
     */
    private boolean dragEnabled = true;

    public DragItemAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public void onDataMoved(int fromPosition, int toIndex) {
        List<T> items = getItems();
        // Remove-then-insert shifts the items in between; for example, [A,B,C,D] moving 0 to 2
        // gives [B,C,D] and then [B,C,A,D]. Views are not notified here.
        items.add(toIndex, items.remove(fromPosition));
        if (listener != null){
            listener.onDataMoved(fromPosition, toIndex);
        }
    }

    @Override
    public void onItemMoved(int fromPosition, int toIndex) {
        if (listener != null)
            listener.onItemMoved(fromPosition,toIndex);
        // Runs after the listener, so the listener sees the move before the view is told of it.
        notifyItemMoved(fromPosition,toIndex);
    }

    @Override
    public void setDragView(DragRecyclerView recyclerView) {
        dragView = recyclerView;
    }

    /** A DragRecyclerView showing this adapter becomes its drag view. */
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        if (recyclerView instanceof DragRecyclerView) {
            setDragView((DragRecyclerView) recyclerView);
        }
    }

    @Override
    public void onItemRemoved(int index) {
        // The item is dropped from the list and the view is notified before the listener hears of
        // the removal.
        items.remove(index);
        notifyItemRemoved(index);
        if (listener != null)
            listener.onItemRemoved(index);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public List<T> getItems(){
        return items;
    }

    public void setItemChangeListener(ItemChangeListener listener){
        this.listener = listener;
    }

    @Override
    public void setDragHandleId(int id) {
        // Static, so the id is shared by every holder and is read only when a holder is
        // constructed; it must be set before holders are created.
        DragItemViewHolder.dragHandleId = id;
    }

    public void setDragEnabled(boolean dragEnabled){
        this.dragEnabled = dragEnabled;
    }

    /**
     * Requires the adapter to be set on its DragRecyclerView first; before that, dragView is null.
     */
    public void setLongPressDragEnabled(boolean longPressEnabled) {
        dragView.getTouchHelperCallback().setLongPressDragEnabled(longPressEnabled);
    }

    public void setSwipeEnabled(boolean swipeEnabled) {
        dragView.getTouchHelperCallback().setSwipeEnabled(swipeEnabled);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder this adapter binds must be a DragItemViewHolder, or this cast throws.
        DragItemViewHolder viewHolder = (DragItemViewHolder) holder;
        View handleView = viewHolder.getHandleView();
        if (handleView != null && dragEnabled) {
            handleView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only ACTION_DOWN on the handle starts dragging this holder. Returning false
                    // leaves the touch for other handlers.
                    if (MotionEventCompat.getActionMasked(event) ==
                            MotionEvent.ACTION_DOWN) {
                        dragView.getItemTouchHelper().startDrag(viewHolder);
                    }
                    return false;
                }
            });
        } else if (handleView != null) {
            // Recycled holders may still carry a listener from an earlier bind, so it is cleared
            // when dragging is off.
            handleView.setOnTouchListener(null);
        }
    }
}
