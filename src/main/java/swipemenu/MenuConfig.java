package swipemenu;

import java.util.ArrayList;
import java.util.List;

/**
 * The swipe menu of one row, filled by the list's menu creator.
 */
public class MenuConfig {
    private final List<SwipeMenuItem> menuItems = new ArrayList<>();

    public void addMenuItem(SwipeMenuItem item) {
        menuItems.add(item);
    }

    public List<SwipeMenuItem> getMenuItems() {
        return menuItems;
    }
}
