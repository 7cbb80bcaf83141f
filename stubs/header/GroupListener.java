package header;

import android.view.View;

/**
 * Stand-in for the sticky group header library's listener: names the group of a list position
 * and makes the view drawn as that group's header.
 */
public interface GroupListener {
    String getGroupName(int position);

    View getGroupView(int position);
}
