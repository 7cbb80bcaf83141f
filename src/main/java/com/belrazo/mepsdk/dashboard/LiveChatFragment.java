/*
 * A fragment that lists live-chat relations (BinderTemplate items) in a RecyclerView, fed by a
 * RelationPresenter. onCreate builds the presenter and the adapter. onViewCreated sets up the
 * toolbar and the list, then attaches this view to the presenter, so presenter callbacks find both
 * ready. Each add, remove, load or update callback re-sorts and redraws the adapter, then restarts
 * a main-looper loop that reads the office-hour status once a minute, stores it in application
 * state and redraws again. onDestroy clears that loop.
 */
package com.belrazo.mepsdk.dashboard;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ApplicationDelegate;
import app.branding.OrgBranding;
import app.feed.CoreManager;
import app.resources.ClientInternal;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment3;

import com.belrazo.binder.model.entity.BinderTemplate;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.binderlist.RelationContract;
import com.belrazo.mepsdk.binderlist.RelationPresenter;
import com.belrazo.mepsdk.binderlist.RelationView;
import com.belrazo.mepsdk.helpers.DashboardSectionHelper;
import com.belrazo.util.Log;

import java.util.List;

public class LiveChatFragment extends BaseFragment3<RelationContract> implements RelationView, ACDAdapter.OnItemClickListener {

    /**
     * Used only as the log tag in onCreateView.
     */
    public static final String TAG = "b";

    // Refreshes the count once a minute and redraws the list with it.
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // 1000 is the only message code this handler reacts to; any other message is ignored.
            if (msg.what == 1000) {
                // The read is asynchronous. On success the status is stored in shared application
                // state and the list is redrawn, so rows can reflect it. An error does nothing,
                // and the loop continues.
                CoreManager.getInstance().getUserManager().readOfficeHourStatus(new com.belrazo.binder.model.interactor.Callback<Integer>() {
                    @Override
                    public void onError(int errorCode, String message) {

                    }

                    @Override
                    public void onSuccess(Integer integer) {
                        ApplicationDelegate.getInstance().getState().setOfficeHourStatus(integer);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });

                // This reschedules right after starting the read, not when the result arrives, so
                // the period stays 60000 ms however long the read takes. The loop only stops when
                // pending messages are cleared.
                super.sendEmptyMessageDelayed(1000, 60000);
            }
        }
    };

    private ACDAdapter adapter;

    private RecyclerView recyclerView;

    public LiveChatFragment() {
        super();
    }

    @Override
    public void showAddedRelations(List<BinderTemplate> list) {
        if (adapter != null) {
            adapter.addItems(list);
            adapter.sortItems();
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
            // Clearing pending messages before sending keeps at most one 1000 message queued, so
            // repeated callbacks do not start parallel loops. The immediate send triggers a fresh
            // status read at once.
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessage(1000);
        }
    }

    /**
     * Runs only after onCreate has built the adapter. The remaining items are re-sorted, and the
     * minute loop restarts just as it does for additions.
     */
    @Override
    public void showRemovedRelations(List<BinderTemplate> list) {
        if (adapter != null) {
            adapter.removeItems(list);
            adapter.sortItems();
            adapter.notifyDataSetChanged();
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessage(1000);
        }
    }

    @Override
    public void onItemClick(BinderTemplate data) {
        ClientInternal.openLiveChat(data, null);
    }

    /**
     * Neither adapter nor recyclerView is checked here, so this must only run after onViewCreated
     * has assigned the list. A null or empty list hides the list but leaves the adapter's items
     * and any running loop as they are.
     */
    @Override
    public void showLoadedRelations(List<BinderTemplate> list) {
        if (list == null || list.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
        } else {
            adapter.setItems(list);
            adapter.sortItems();
            adapter.notifyDataSetChanged();
            recyclerView.setVisibility(View.VISIBLE);
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessage(1000);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter is initialized here but attached only in onViewCreated. The adapter is
        // also created here, so the RecyclerView can receive it when the view exists.
        presenter = new RelationPresenter();
        presenter.initialize(null);
        adapter = new ACDAdapter(getActivity());
        adapter.setOnItemClickListener(this);
    }

    /**
     * Reads the "embeddable_fragment" argument. A fragment created without arguments counts as not
     * embedded.
     */
    private boolean isEmbedded() {
        if (getArguments() == null) {
            return false;
        } else {
            return getArguments().getBoolean("embeddable_fragment", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        if (isEmbedded()) {
            int currentTheme = OrgBranding.getInstance().getThemeRes(requireContext());
            Log.d(TAG, "onCreateView: themeRes={}, running in embeddable mode.", currentTheme);
            // In embedded mode the inflater is cloned with a ContextThemeWrapper around the
            // branding theme, so the layout takes that theme instead of the host activity's theme.
            rootView = inflater.cloneInContext(new ContextThemeWrapper(requireContext(), currentTheme))
                    .inflate(LayoutRes.fragment_live_chat, container, false);
        } else {
            rootView = inflater.inflate(LayoutRes.fragment_live_chat, container, false);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the minute loop. The handler is an anonymous inner class that refers to this
        // fragment's adapter, and it would otherwise keep posting on the main looper after the
        // fragment is gone.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation finishes the whole host activity, and the event is still passed to super.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar)view.findViewById(ViewIds.toolbar);
        toolbar.setTitle(resolveTitle());
        // Unless "arg_hide_toolbar" is true, the toolbar becomes the activity's action bar with Up
        // enabled, and setHasOptionsMenu lets onOptionsItemSelected receive the home item.
        boolean hideToolbar = getArguments() != null && getArguments().getBoolean("arg_hide_toolbar", false);
        if (!hideToolbar) {
            toolbar.setVisibility(View.VISIBLE);
            androidx.appcompat.app.AppCompatActivity hostActivity = (androidx.appcompat.app.AppCompatActivity) getActivity();
            if (hostActivity != null) {
                hostActivity.setSupportActionBar(toolbar);
                androidx.appcompat.app.ActionBar actionBar = hostActivity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    setHasOptionsMenu(true);
                }
            }
        } else {
            toolbar.setVisibility(View.GONE);
        }
        recyclerView = view.findViewById(ViewIds.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // Attaching last ensures recyclerView and its adapter are in place before the presenter
        // can deliver relations.
        if (presenter != null) {
            ((RelationContract) presenter).attachView(this);
        }
    }

    /**
     * A non-empty label configured for the "livechat" section overrides the built-in live_chat
     * string.
     */
    private String resolveTitle() {
        String label = DashboardSectionHelper.getSectionLabel("livechat");
        if (!label.isEmpty()) {
            return label;
        }
        return getString(StringRes.live_chat);
    }

    /**
     * The passed list is never given to the adapter; a non-null list only triggers a re-sort of
     * the items already held. The redraw and the loop restart happen either way.
     */
    @Override
    public void showUpdatedRelations(List<BinderTemplate> list) {
        if (adapter != null) {
            if (list != null) {
                adapter.sortItems();
            }
            adapter.notifyDataSetChanged();
            handler.removeCallbacksAndMessages(null);
            handler.sendEmptyMessage(1000);
        }
    }

}
