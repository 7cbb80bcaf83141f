/*
 * Shows read receipts for one feed item. onCreateView inflates the layout. onViewCreated wires the
 * toolbar's back arrow, builds the list and its adapter, and rebuilds the BinderFeed from the
 * Parceler-wrapped argument. It then hands the feed to a ReadReceiptsPresenterImpl. The presenter
 * calls back through showReadReceipts and updateReadReceipt, which fill the adapter, and
 * onDestroyView detaches it.
 */
package com.belrazo.mepsdk.chat3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.parceler.Parcels;

import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.ui.BaseFragment2;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.ui.vo.BinderFeedVO;

import java.util.List;

public class BinderFeedFragment extends BaseFragment2 implements ReadReceiptsView {
    private FeedPresenter presenter;

    private RecyclerView recyclerView;

    private ReadReceiptsAdapter adapter;

    private BinderFeed binderFeed;

    private void onNavigateBack(View view) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void showReadReceipts(List<BinderInteractor.ItemUpdate> list) {
        // The adapter exists only after onViewCreated, so presenter callbacks that arrive before
        // then are dropped rather than failing.
        ReadReceiptsAdapter readReceiptsAdapter = this.adapter;
        if (readReceiptsAdapter != null) {
            readReceiptsAdapter.setMembers(list);
            // setMembers replaces the whole list, so the full refresh is needed; updateReadReceipt
            // below changes only one member.
            this.adapter.notifyDataChanged();
        }
    }

    @Override
    public void updateReadReceipt(BinderInteractor.ItemUpdate itemUpdate) {
        ReadReceiptsAdapter readReceiptsAdapter = this.adapter;
        if (readReceiptsAdapter != null) {
            readReceiptsAdapter.updateMember(itemUpdate);
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The inflated view is kept in the base class's rootView field, which onViewCreated later
        // searches for the list.
        this.rootView = layoutInflater.inflate(LayoutRes.fragment_read_receipts, viewGroup, false);
        return this.rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FeedPresenter feedPresenter = this.presenter;
        if (feedPresenter != null) {
            // The presenter is null if the view was never created; it is also detached when the
            // feed argument was missing and attachView never ran.
            feedPresenter.detachView();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        ((Toolbar) view.findViewById(ViewIds.toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                BinderFeedFragment.this.onNavigateBack(clickedView);
            }
        });
        this.presenter = new ReadReceiptsPresenterImpl();
        this.recyclerView = this.rootView.findViewById(ViewIds.read_receipts_list);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        this.adapter = new ReadReceiptsAdapter(getActivity());
        this.recyclerView.setAdapter(this.adapter);
        // The fragment must be created with arguments, or getArguments fails here. The
        // "BinderFeedVO" entry is unwrapped with Parceler, and when it or the rebuilt feed is null
        // the screen stays empty.
        BinderFeedVO binderFeedVO = (BinderFeedVO) Parcels.unwrap(getArguments().getParcelable("BinderFeedVO"));
        if (binderFeedVO != null) {
            this.binderFeed = binderFeedVO.toBinderFeed();
            BinderFeed binderFeed = this.binderFeed;
            if (binderFeed != null) {
                this.adapter.setBinder(binderFeed.getCurrentUser());
                // The order matters: the presenter is initialized with the feed's current user,
                // then gets this view, and only then is asked to load the feed, so its results
                // have a view to reach.
                this.presenter.initialize(this.binderFeed.getCurrentUser());
                this.presenter.attachView(this);
                this.presenter.showFeed(this.binderFeed);
            }
        }
    }
}
