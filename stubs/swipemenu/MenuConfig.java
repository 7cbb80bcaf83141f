package swipemenu;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the swipe-menu library's menu: the items a swiped row offers, in order.
 */
public class MenuConfig {
    private final List<SwipeMenuItem> items = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return items;
    }
}
