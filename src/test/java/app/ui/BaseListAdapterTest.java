package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// A plain Application: no SDK start-up needed here.
@Config(application = android.app.Application.class)
public class BaseListAdapterTest {

    static class NameAdapter extends BaseListAdapter<String> {
        NameAdapter(Context context) {
            super(context);
        }

        @Override
        protected View createView(Context context, int position, ViewGroup parent, int resourceId) {
            return new View(context);
        }

        @Override
        protected void bindView(View view, Context context, int position) {
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean matches(String object, String filter) {
            return object.startsWith(filter);
        }
    }

    @Test
    public void filterShowsOnlyMatchesAndKeepsApplyingToNewItems() {
        NameAdapter adapter = new NameAdapter(RuntimeEnvironment.getApplication());
        adapter.add("anna");
        adapter.add("bob");
        adapter.filter("a");
        adapter.add("alex");
        adapter.add("carl");

        assertEquals(2, adapter.getCount());
        assertEquals("anna", adapter.getItem(0));
        assertEquals("alex", adapter.getItem(1));
        assertEquals(-1, adapter.positionOf("bob"));
        assertNull(adapter.getItem(2));
    }

    @Test
    public void addedItemReachesTheListView() {
        NameAdapter adapter = new NameAdapter(RuntimeEnvironment.getApplication());
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        list.setAdapter(adapter);
        adapter.add("anna");

        assertEquals(1, list.getCount());
    }
}
