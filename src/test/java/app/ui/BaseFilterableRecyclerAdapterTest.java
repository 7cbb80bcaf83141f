package app.ui;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
// A plain Application: no SDK start-up needed here.
@Config(application = android.app.Application.class)
public class BaseFilterableRecyclerAdapterTest {

    static class NameAdapter extends BaseFilterableRecyclerAdapter<String, RecyclerView.ViewHolder> {
        @Override
        protected boolean matches(String inst) {
            return constraint == null || inst.contains(constraint);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }
    }

    @Test
    public void addedItemIsShownOnlyWhenItMatchesTheConstraint() {
        NameAdapter adapter = new NameAdapter();
        adapter.setConstraint("an");
        adapter.addItem("anna");
        adapter.addItem("bob");
        adapter.addItem("dan");

        assertEquals(2, adapter.getItemCount());
        assertEquals("dan", adapter.getItem(1));
    }
}
