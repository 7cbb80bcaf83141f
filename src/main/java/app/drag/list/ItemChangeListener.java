/*
 * Callbacks for data moves, view moves and item removals in a list.
 */
package app.drag.list;

public interface ItemChangeListener {

    public void onDataMoved(int fromIndex, int toIndex);

    public void onItemMoved(int fromItemIndex, int toItemIndex);
    public void onItemRemoved(int position);

}
