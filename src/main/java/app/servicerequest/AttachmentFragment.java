/*
 * Lists a binder's files in a vertical list on screen. onCreate turns the "UserBinderVO" argument
 * into a UserBinder and gives it to a new AttachmentPresenterImpl. onViewCreated sets up the
 * toolbar, list and adapter, and only then attaches this view to the presenter, which starts
 * loading. The presenter's callbacks go to the adapter: showSearchResults and showSuggestions
 * replace its items, while showBinderList appends to them.
 */
package app.servicerequest;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.ui.BaseFragment3;

import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.vo.UserBinderVO;

import java.util.List;

import org.parceler.Parcels;

public class AttachmentFragment extends BaseFragment3<SrListPresenter>
        implements SrListView {
    public static final String TAG = "d";

    private UserBinder binder;
    private RecyclerView recyclerView;
    private BinderItemAdapter adapter;

    /**
     * Does nothing until onViewCreated has created the adapter, so any result that arrives earlier
     * is dropped.
     */
    @Override
    public void showSearchResults(List<Document2> results) {
        if (null != adapter) {
            adapter.setItems(results);
        }
    }

    /**
     * Appends rather than replaces, so each batch of added files is shown after the items already
     * in the list.
     */
    @Override
    public void showBinderList(List<Document2> results) {
        if (null != adapter) {
            adapter.addItems(results);
        }
    }

    @Override
    public void showSuggestions(List<Document2> results) {
        if (null != adapter) {
            adapter.setItems(results);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This argument must be present: if the unwrapped value is null, binder stays null, and
        // the presenter's initialize reads the board id from it straight away.
        Parcelable parcelable = getArguments().getParcelable("UserBinderVO");
        UserBinderVO vo = Parcels.unwrap(parcelable);
        if (null != vo) {
            binder = vo.toUserBinder();
        }

        // The presenter is created in onCreate, but it gets this view only in onViewCreated, once
        // the adapter exists.
        presenter = new AttachmentPresenterImpl();
        presenter.initialize(binder);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Keeps the inflated layout in the inherited rootView field as well as returning it.
        return rootView = inflater.inflate(LayoutRes.fragment_attachment, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow closes the whole hosting activity; the event still goes on to the
            // superclass.
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(ViewIds.attachment_toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (null != actionBar) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu is only turned on when the activity provides an action bar, so
                // Up handling depends on that bar.
                setHasOptionsMenu(true);
            }

        }
        recyclerView = view.findViewById(ViewIds.attachment_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        adapter = new BinderItemAdapter(getContext());
        recyclerView.setAdapter(adapter);
        // Must come last. attachView starts the load, and the resulting callbacks need the adapter
        // set up above.
        presenter.attachView(this);
    }
}
