/*
 * Lets a caller hand an adapter its drag view and drag handle id.
 */
package app.drag.list;

import com.wonshinhyo.dragrecyclerview.DragRecyclerView;

public interface DragConfig {

    public void setDragView(DragRecyclerView view);
    public void setDragHandleId(int id);

}
