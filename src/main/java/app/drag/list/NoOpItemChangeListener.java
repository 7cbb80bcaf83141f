package app.drag.list;

/**
 * Implements every ItemChangeListener callback as an empty method, for use where a listener is
 * needed.
 */
public class NoOpItemChangeListener implements ItemChangeListener {
    @Override
    public void onDataMoved(int fromItemIndex, int toItemIndex) {
    }

    @Override
    public void onItemMoved(int fromItemIndex, int toItemIndex) {
    }

    @Override
    public void onItemRemoved(int position) {
    }
}
