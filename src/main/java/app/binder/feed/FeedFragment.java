package app.binder.feed;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.BaseFragment3;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Feed;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderTodoVO;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.util2.SnackbarUtils;

import java.util.Collection;
import java.util.List;

import app.todo2.TodoDetailsFragment;

import org.parceler.Parcels;

import app.util2.StringUtils;

import app.resources.LayoutRes;
import app.resources.MepClient;
import app.resources.StringRes;
import app.resources.ViewIds;

/**
 * {@code Fragment} to display list of feed items
 */
public class FeedFragment extends BaseFragment3<FeedPresenter> implements FeedView, FeedAdapter.FeedItemClickListener {
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private View emptyView;


    private FeedAdapter adapter;
    /**
     * Item ids for the two context menu entries; they are added in onCreateContextMenu and matched
     * in onContextItemSelected.
     */
    private static int MENU_COPY_ID = 1;
    private static int MENU_REPLY_ID = 2;

    /**
     * Shows either the empty view or the list, depending on whether the adapter is empty. It does
     * nothing before the adapter exists and skips any view missing from the layout.
     */
    private void updateEmptyState() {
        if (adapter != null) {
            boolean showEmpty = adapter.getItemCount() == 0;
            if (emptyView != null) {
                emptyView.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
            }
            if (recyclerView != null) {
                recyclerView.setVisibility(showEmpty ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Installs the toolbar as the action bar with an up arrow, which onOptionsItemSelected
     * handles. The cast requires the host activity to be an AppCompatActivity.
     */
    private void setupToolbar() {
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        }
    }

    private void openItem(Feed item) {
        if (StringUtils.isNullOrEmpty(item.getFeedId())) {
            // getBaseObjectType must not be null here, because equals is called on it.
            if (item.getBaseObjectType().equals("file")) {
                openFileItem(item);
            }
            else if (item.getBaseObjectType().equals("todo")) {
                Task task = new Task();
                task.setId(item.getBaseObject());
                task.setObjectId(item.getObjectId());
                Bundle bundle = new Bundle();
                BinderTodoVO binderTodoVO = new BinderTodoVO();
                binderTodoVO.copyFrom(task);
                bundle.putParcelable("BinderTodoVO", Parcels.wrap(binderTodoVO));
                bundle.putBoolean("extra_need_clear_focus_for_edittext", true);
                UiUtils.startStackActivityWithArg(getActivity(), Navigator.getActivityClass(8), TodoDetailsFragment.class.getName(),
                        bundle, "TodoDetailsFragment");
            }
        } else {

            BinderFeed binderFeed = new BinderFeed();
            binderFeed.setId(item.getFeedId());
            binderFeed.setObjectId(item.getObjectId());

            if (item.getBaseObjectType().equals("file") && binderFeed.getType() != 200) {
                openFileItem(item);
            } else {
                // The timeline flag chooses between opening the chat at the feed sequence and
                // sending a local broadcast with that sequence as a string, for example 42 sent as
                // "42".
                if (getArguments() != null && getArguments().getBoolean("extra_arg_is_from_timeline", false)) {
                    MepClient.openChat(item.getObjectId(), binderFeed.getFeedSequence(), null);
                } else {
                    Intent intent = new Intent("com.belrazo.action.SCROLL_TO_FEED");
                    intent.putExtra("feed_id", "" + binderFeed.getFeedSequence());
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
                }
                // Both paths then broadcast the return-to-chat action and finish the activity, so
                // getActivity() must not be null here.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("action_back_to_chat_stream"));
                getActivity().finish();
            }

        }

    }

    /**
     * Documents whose parent folder type is 20 open through the options variant with three true
     * flags; all others open in the simple page view.
     */
    private void openFileItem(Feed item) {
        Document2 document = new Document2();
        document.setId(item.getBaseObject());
        document.setObjectId(item.getObjectId());

        BinderEntity binderEntity0 = new BinderEntity(item.getObjectId());

        if (document.getParent() != null && document.getParent().getFolderType() == 20) {
            Navigator.navigateToPageViewWithOptions(getContext(), binderEntity0, document, true, true, true);
        } else {
            Navigator.navigateToPageViewSimple(getContext(), binderEntity0, document);
        }
    }

    @Override
    public void showAddedItems(Collection<Feed> items) {
        if (adapter != null)
            adapter.addItems(items);
        updateEmptyState();
    }

    @Override
    public void showItems(List<Feed> items) {
        if (adapter != null)
            adapter.replaceItems(items);
        updateEmptyState();
    }

    /**
     * Updated entities are read again on rebind, so only a redraw is requested; the empty state is
     * not rechecked because the item count does not change.
     */
    @Override
    public void showUpdatedItems(Collection<Feed> items) {
        if (adapter != null)
            adapter.resetPendingUpdates(items);
    }

    @Override
    public void showRemovedItems(Collection<Feed> items) {
        if (adapter != null)
            adapter.removeItems(items);
        updateEmptyState();
    }

    /**
     * Acts on the item recorded by the adapter's last accepted long press and does nothing if none
     * was recorded; the super call's result is returned even after the item is handled.
     */
    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        Feed item0 = adapter.getSelectedItem();
        if (item0 != null) {
            if (item.getItemId() == MENU_COPY_ID) {
                presenter.updateDescription(item0.getBaseObjectType(),item0.getBaseObject());
            }
            else if (item.getItemId() == MENU_REPLY_ID) {
                openItem(item0);
            }

        }
        return super.onContextItemSelected(item);
    }

    /**
     * The presenter is created and initialized before any view exists; a missing arguments bundle
     * gives an empty binder id.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        String binderId = getArguments() != null ? getArguments().getString("binderId") : "";
        presenter = new FeedPresenterImpl();
        presenter.initialize(binderId);
    }

    /**
     * Adds the two entries every time a context menu opens; the adapter's long-press check decides
     * whether the menu opens at all.
     */
    @Override
    public void onCreateContextMenu(@NonNull ContextMenu menu, @NonNull View v,
                                    @Nullable ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, MENU_COPY_ID, 0, StringRes.Ol);
        menu.add(0, MENU_REPLY_ID, 0, StringRes.ne);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.E2, container, false);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The adapter and click listener are set before attachView, because each show method ignores
     * pushes while the adapter is null.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(ViewIds.ry);

        setupToolbar();
        recyclerView = view.findViewById(ViewIds.nq);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // 1 is DividerItemDecoration.VERTICAL, which matches the vertical LinearLayoutManager.
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), 1));
        registerForContextMenu(recyclerView);
        emptyView = view.findViewById(ViewIds.mq);

        adapter = new FeedAdapter();
        adapter.setItemClickListener(this);
        recyclerView.setAdapter(adapter);
        presenter.attachView(this);
    }

    @Override
    public void onFeedItemClick(Feed feedItem) {
        openItem(feedItem);
    }

    @Override
    public void showErrorMessage() {
        // Relies on rootView having been inflated in onCreateView.
        SnackbarUtils.showSnackbarFromResId(rootView, StringRes.t3, 0);
    }

}
