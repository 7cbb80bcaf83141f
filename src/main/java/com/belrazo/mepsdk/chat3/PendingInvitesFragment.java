/*
 * Shows the pending invites and requests of one binder as a list with approve and deny buttons,
 * backed by an InvitePresenterImpl. onCreate creates the presenter, initializes it from the
 * wrapped UserBinderVO argument and caches the binder's display name. onViewCreated sets up the
 * toolbar, builds the adapter and only then attaches itself as the presenter's view, so incoming
 * results find an adapter ready. Row buttons and the approve all and deny all menu entries all
 * become presenter calls. The presenter reports back through the ItemListView methods that fill
 * the list or close the screen.
 */
package com.belrazo.mepsdk.chat3;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.ApplicationDelegate;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment3;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.alerts.ObjectListAdapter;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.ItemStatusText;

import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;

public class PendingInvitesFragment extends BaseFragment3<InvitePresenter> implements ItemListView {
    private ListView listView;
    private PendingInviteAdapter adapter;
    /**
     * Set in onCreate, where a null name becomes an empty string; bind passes it into every row
     * message.
     */
    private String binderName;

    /**
     * Collects the pending rows from the adapter and hands them to the presenter in one list; with
     * no adapter or no pending rows the presenter gets an empty list and sends nothing.
     */
    private void approveAll() {
        List<BinderFeed> requests = new ArrayList<>();
        if (adapter != null) {
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                BinderFeed req = adapter.getItem(i);
                // status 10: still pending
                if (req != null && req.getStatus() == 10) {
                    requests.add(req);
                }
            }
        }

        if (presenter != null) {
            presenter.approveAll(requests);
        }
    }

    /**
     * Same filter as approveAll, ending in presenter.denyAll.
     */
    private void denyAll() {
        List<BinderFeed> requests = new ArrayList<>();
        if (adapter != null) {
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                BinderFeed req = adapter.getItem(i);
                if (req != null && req.getStatus() == 10) {
                    requests.add(req);
                }
            }
        }

        if (presenter != null) {
            presenter.denyAll(requests);
        }
    }

    private void approveInvite(BinderFeed invite) {
        if (presenter != null) {
            presenter.approveInvite(invite);
        }
    }

    private void denyInvite(BinderFeed invite) {
        if (presenter != null) {
            presenter.denyInvite(invite);
        }
    }

    /**
     * Toolbar navigation handler: it goes through the activity's back handling and does nothing
     * once the fragment is detached from its activity.
     */
    private void navigateBack(View v) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    @Override()
    public void appendItems(List<BinderFeed> items) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void close() {
        // Called from the presenter's EventBus handler; finishes the hosting activity through
        // UiUtils.
        UiUtils.finishActivity(getActivity());
    }

    @Override
    public void addItems(List<BinderFeed> items) {
        if (adapter != null) {
            adapter.addAll(items);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initialize runs only when the arguments carry a UserBinderVO; otherwise the presenter
        // has no interactor and the list stays empty.
        presenter = new InvitePresenterImpl();
        UserBinderVO binderVO = null;
        if (getArguments() != null) {
            binderVO = (UserBinderVO) Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
        }
        if (binderVO != null) {
            presenter.initialize(binderVO);
        }

        binderName = BinderUtil.getEntityDisplayName(presenter.getBinderEntity());
        // The empty fallback keeps the message formatting in bind free of a null binder name.
        if (binderName == null) {
            binderName = "";
        }
    }

    @Override()
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item ids 0 and 1 are the ones onOptionsItemSelected switches on.
        menu.add(0, 0, 0, StringRes.approve_all);
        menu.add(0, 1, 0, StringRes.deny_all);
    }

    @Override()
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutRes.fragment_pending_invites, container, false);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other id, such as the home button, falls through to super alone.
        switch (item.getItemId()) {
            case 0:
                approveAll();
                break;
            case 1:
                denyAll();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(ViewIds.toolbar);

        FragmentActivity activity = getActivity();
        if (activity instanceof AppCompatActivity) {
            ((AppCompatActivity) activity).setSupportActionBar(toolbar);
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            // The menu is requested only when the host is an AppCompatActivity, so approve all and
            // deny all exist only there; the navigation listener below is set either way.
            setHasOptionsMenu(true);
        }
        toolbar.setNavigationOnClickListener(this::navigateBack);

        listView = view.findViewById(android.R.id.list);
        adapter = new PendingInviteAdapter(getContext());
        listView.setAdapter(adapter);

        // Attach last: attachView may push results into setListItems, which needs the adapter
        // created just above.
        presenter.attachView(this);
    }

    @Override
    public void setListItems(List<BinderFeed> items) {
        if (adapter != null && items != null) {
            // Notification is switched off during the clear and the adds and fired once at the
            // end.
            adapter.setNotifyOnChange(false);
            adapter.clear();
            for (BinderFeed item : items) {
                // Keeps only pending feeds; for example, a result with statuses 10, 20, 10 leaves
                // two rows.
                if (item.getStatus() == 10) {
                    adapter.add(item);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * One per row, created in newView and kept as the row's tag; it is also the click listener for
     * both of the row's buttons.
     */
    private class InviteViewHolder implements View.OnClickListener {
        TextView message;
        Button acceptButton;
        Button denyButton;

        void bind(BinderFeed invite) {
            if (invite != null) {
                String inviteeName = ItemStatusText.getDisplayName(invite);
                // Joins the display names with a comma and a space, so names A and B become "A,
                // B".
                String inviterName = String.join(", ", ItemStatusText.getUserNamesForDisplay(invite));
                String delegateName = null;
                BoardUser delegate = invite.getDelegate2();
                if (delegate != null) {
                    delegateName = ActorNames.getNameForContact(delegate);
                }
                // A missing delegate and an empty name both end as an empty string, so the
                // approved and denied messages get a non-null fourth argument.
                if (TextUtils.isEmpty(delegateName)) {
                    delegateName = "";
                }

                // status: 10 pending, 20 approved, 30 denied
                switch (invite.getType()) {
                    case 1100:
                        switch (invite.getStatus()) {
                            case 10:
                                message.setText(ApplicationDelegate.getStringWithArgs(StringRes.invite_pending_message, inviteeName, inviterName, binderName));
                                acceptButton.setVisibility(View.VISIBLE);
                                // Each bind replaces the tag, so a button holds the feed currently
                                // shown in its row.
                                acceptButton.setTag(invite);
                                acceptButton.setOnClickListener(this);
                                denyButton.setVisibility(View.VISIBLE);
                                denyButton.setTag(invite);
                                denyButton.setOnClickListener(this);
                                break;

                            case 20:
                                // The approved and denied messages take the delegate name as a
                                // fourth argument; the pending message does not.
                                message.setText(ApplicationDelegate.getStringWithArgs(StringRes.invite_approved_message, inviteeName, inviterName, binderName, delegateName));
                                acceptButton.setVisibility(View.GONE);
                                denyButton.setVisibility(View.GONE);
                                break;

                            case 30:
                                message.setText(ApplicationDelegate.getStringWithArgs(StringRes.invite_denied_message, inviteeName, inviterName, binderName, delegateName));
                                acceptButton.setVisibility(View.GONE);
                                denyButton.setVisibility(View.GONE);
                                break;
                        }
                        break;

                    case 1110:
                        switch (invite.getStatus()) {
                            case 10:
                                message.setText(ApplicationDelegate.getStringWithArgs(StringRes.request_pending_message, inviteeName, inviterName, binderName));
                                acceptButton.setVisibility(View.VISIBLE);
                                acceptButton.setTag(invite);
                                acceptButton.setOnClickListener(this);
                                denyButton.setVisibility(View.VISIBLE);
                                denyButton.setTag(invite);
                                denyButton.setOnClickListener(this);
                                break;

                            case 20:
                                message.setText(ApplicationDelegate.getStringWithArgs(StringRes.request_approved_message, inviteeName, inviterName, binderName, delegateName));
                                acceptButton.setVisibility(View.GONE);
                                denyButton.setVisibility(View.GONE);
                                break;

                            case 30:
                                message.setText(ApplicationDelegate.getStringWithArgs(StringRes.request_denied_message, inviteeName, inviterName, binderName, delegateName));
                                acceptButton.setVisibility(View.GONE);
                                denyButton.setVisibility(View.GONE);
                                break;
                        }
                        break;
                }
            }
        }

        @Override
        public void onClick(View view) {
            // Buttons are told apart by view id; the cast holds because bind sets this listener
            // only together with a BinderFeed tag.
            int id = view.getId();
            if (id == ViewIds.btn_approve) {
                approveInvite((BinderFeed) view.getTag());
            } else if (id == ViewIds.btn_deny) {
                denyInvite((BinderFeed) view.getTag());
            }
        }
    }

    private class PendingInviteAdapter extends ObjectListAdapter<BinderFeed> {
        public PendingInviteAdapter(Context context) {
            super(context);
        }

        @Override
        protected View newView(Context context, int position, ViewGroup parent, int type) {
            InviteViewHolder holder = new InviteViewHolder();
            // The holder is stored on the row so that bindView can fetch it without looking the
            // views up again.
            View itemView = LayoutInflater.from(context).inflate(LayoutRes.item_pending_invite, null);
            holder.message = itemView.findViewById(ViewIds.invite_message);
            holder.acceptButton = (Button)itemView.findViewById(ViewIds.btn_approve);
            holder.denyButton = (Button)itemView.findViewById(ViewIds.btn_deny);
            itemView.setTag(holder);

            return itemView;
        }

        @Override
        protected void bindView(View view, Context context, int position) {
            // The cast relies on the row's tag being the holder that newView set.
            BinderFeed invite = super.getItem(position);
            InviteViewHolder holder = (InviteViewHolder) view.getTag();
            holder.bind(invite);
        }
    }
}
