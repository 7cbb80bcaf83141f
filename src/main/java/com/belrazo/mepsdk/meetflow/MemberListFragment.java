/*
 * Shows a binder's members in a list under a titled toolbar and fetches presence only for the rows
 * on screen. onCreate reads the binder and restart flag from the arguments, then creates and
 * initializes the presenter. onViewCreated builds the toolbar, list and adapter, and only after
 * that attaches itself to the presenter. showMembers stores the count for the title and hands the
 * list to the adapter. It then queues a query about the visible rows, and the same query repeats
 * each time scrolling stops. showPresence redraws every row from the adapter's items without using
 * its argument.
 */
package com.belrazo.mepsdk.meetflow;

import app.ui.BaseFragment3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.contact2.ContactInfo;
import com.belrazo.util.Log;

import org.parceler.Parcels;

import java.util.List;

import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;

public class MemberListFragment extends BaseFragment3<MeetListView> implements com.belrazo.mepsdk.schedule.MemberListView.MemberListListener, MemberListView {
    public static final String TAG = "m";
    private UserBinder binder;
    /**
     * Member count shown in the toolbar title. Only showMembers sets it.
     */
    private int count = 0;
    private MemberListAdapter adapter;
    protected RecyclerView recyclerView;
    /**
     * Read from the arguments and passed to the presenter as the progress visibility.
     */
    private boolean restartFlag = false;
    private Toolbar toolbar;

    private void scheduleQueryPresence() {
        queryPresence();
    }

    public MemberListFragment() {
    }

    // Requests presence for the currently visible members
    private void queryPresence() {
        if (adapter != null && recyclerView != null) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // The positions stay -1 if the layout manager is not linear. That makes firstPos 0 and
            // lastPos 0 below, so no query is made.
            int firstPos = -1;
            int lastPos = -1;
            if (layoutManager instanceof LinearLayoutManager) {
                firstPos = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
                lastPos = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            }
            List<MemberItem> items = adapter.getItems();
            if (firstPos < 0) {
                firstPos = 0;
            }
            // The last visible position is inclusive while subList's end is exclusive, so one is
            // added. Example: with rows 3 to 9 visible, this gives subList(3, 10), which holds
            // seven items.
            lastPos = lastPos + 1;
            // Bounding the end by the current list size keeps subList within range when the list
            // is shorter than the reported positions.
            if (lastPos > 0 && lastPos <= items.size()) {
                Log.d(TAG, "queryPresence firstPos = {} lastPos = {}", firstPos, lastPos);
                // subList returns a view backed by the adapter's list, not a copy.
                List<MemberItem> subs = items.subList(firstPos, lastPos);
                if (presenter != null) {
                    presenter.showMeetList(subs);
                }
            }
        }
    }

    private void updateTitle() {
        String title;
        if (toolbar == null)
            return;
        // Example: a count of 12 gives the string resource followed by "(12)".
        title = getString(StringRes.bk) + "(" + count + ")";
        toolbar.setTitle(title);
    }

    @Override
    public void showMembers(List<MemberItem> items) {
        // Members that arrive before onViewCreated has built the adapter, or while no binder is
        // set, are dropped and the title is left unchanged.
        if (items != null && binder != null && adapter != null) {
            this.count = items.size();
            adapter.setItems(items);
            // Posting defers the presence query to a later pass of the main thread instead of
            // reading visible positions during this call.
            recyclerView.post(() -> MemberListFragment.this.scheduleQueryPresence());
            updateTitle();
        }
    }

    @Override
    public void onBinderDeleted() {
        UiUtils.navigateBack(getActivity());
    }

    @Override
    public void showPresence(List<MemberItem> items) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The restart flag is optional and stays false when absent. The arguments bundle and its
        // UserBinderVO entry must be present, because neither is null-checked.
        if (args.containsKey("start_meet_is_restart_flag")) {
            restartFlag = args.getBoolean("start_meet_is_restart_flag");
        }
        UserBinderVO binderVO = Parcels.unwrap(args.getParcelable("UserBinderVO"));
        // The presenter is created here, before any view exists, but it receives the view only in
        // onViewCreated.
        presenter = new MemberListPresenter();
        this.binder = binderVO.toUserBinder();
        presenter.initialize(this.binder);
        presenter.setProgressVisible(restartFlag);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.i2, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = view.findViewById(ViewIds.Ny);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
        recyclerView = view.findViewById(ViewIds.Gs);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MemberListAdapter(getActivity());
        recyclerView.setAdapter(adapter);
        // Presence is requested again whenever scrolling comes to rest, which covers rows that
        // scrolled into view.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    queryPresence();
                }
            }
        });
        // Attaching after the toolbar, list and adapter exist lets showMembers and updateTitle
        // find them set.
        if (presenter != null) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onItemRemoved(ContactInfo contactInfo) {
        // A null info, or a target that is not an EntityBase, is ignored. Otherwise a new
        // BoardUser that copies only the object id and id is passed to the presenter.
        if (contactInfo == null)
            return;
        Object object = contactInfo.getTarget();
        if (object instanceof EntityBase) {
            final BoardUser user = new BoardUser();
            user.setObjectId(((EntityBase) object).getObjectId());
            user.setId(((EntityBase) object).getId());
            if (presenter != null) {
                presenter.showMember(user);
            }
        }
    }

    /**
     * Child clicks are accepted and ignored.
     */
    @Override
    public void onChildClick(View view) {

    }
}
