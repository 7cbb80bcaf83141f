package app.ui;

import android.widget.ListView;

import androidx.fragment.app.ListFragment;

/**
 * Base of the list screens: a ListFragment whose content view is its list (the layout holds a
 * ListView with the id android.R.id.list).
 */
public class BaseListFragment extends ListFragment {

    protected ListView getContentView() {
        return getListView();
    }
}
