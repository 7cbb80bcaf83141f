/*
 * Shows the mandatory-read attachments of one transaction step action and lets the user close the
 * screen once all are read. onCreate builds a TransactionPresenter, hands it the transaction
 * unwrapped from the arguments and selects the step and action by id. onViewCreated then sets up
 * the toolbar, list adapter and done button and attaches itself, which makes the presenter push
 * the list into showTransactions. The presenter forwards marked attachments to onAttachmentMarked,
 * which records them in the app-wide hidden-items set. The done button is enabled only while that
 * set's size equals the row count.
 */
package com.belrazo.mepsdk.transaction2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.vo.MandatoryReadAttachmentVO;
import com.belrazo.binder.ui.vo.BinderTransactionVO;

import java.util.List;

import app.ApplicationDelegate;

import app.dialog.PermissionHelper;

import app.feed.model.ActionResult;

import org.parceler.Parcels;

import app.resources.LayoutRes;
import app.resources.ViewIds;

import app.ui.BaseFragment2;
import app.ui.BaseFragment3;

public class TransactionFragment extends BaseFragment3<TransactionPresenter>
        implements TransactionView, View.OnClickListener {

    private RecyclerView recyclerView;
    private TransactionItemAdapter adapter;
    private RecyclerView.AdapterDataObserver adapterObserver;
    private Button doneButton;

    protected final PermissionHelper<BaseFragment2> presenterRef =
            PermissionHelper.forDialog(this);

    /**
     * Returns null when there are no arguments, when the "arg_binder_transaction" entry is absent,
     * or when it unwraps to null. Both onCreate and onViewCreated call it separately.
     */
    private BinderTransaction getTransactionFromArgs() {
        if (getArguments() == null) {
            return null;
        }
        if (getArguments().containsKey("arg_binder_transaction")) {
            BinderTransactionVO vo = Parcels.unwrap(
                    getArguments().getParcelable("arg_binder_transaction"));
            if (vo != null) {
                return vo.toBinderTransaction();
            }
        }
        return null;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(ViewIds.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        recyclerView = view.findViewById(ViewIds.recycler_view);
        // The adapter gets the transaction from the arguments too. The overview flag defaults to
        // false when it is absent.
        adapter = new TransactionItemAdapter(getActivity(), getTransactionFromArgs());
        if (getArguments() != null) {
            adapter.setFromTransactionOverview(getArguments()
                    .getBoolean("extra_is_from_transaction_overview", false));
        }
        adapterObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
            }
        };
        adapter.registerAdapterDataObserver(adapterObserver);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);

        doneButton = view.findViewById(ViewIds.btn_done);
        doneButton.setOnClickListener(this);

        // Attaching makes the presenter load the list through showTransactions, so the adapter and
        // done button must already exist at this point.
        if (presenter != null) {
            ((TransactionPresenter) presenter).attachView(this);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_mandatory_read, container, false);
    }

    @Override
    public void onDestroyView() {
        if (adapter != null) {
            adapter.unregisterAdapterDataObserver(adapterObserver);
        }
        unregisterForContextMenu(recyclerView);
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The presenter must be fully prepared here, because onViewCreated attaches the view later
        // and that triggers loading.
        TransactionPresenter presenter = new TransactionPresenter();
        this.presenter = presenter;
        //set transaction
        presenter.setTransaction(getTransactionFromArgs());

        //set selected
        String stepId
                = (getArguments()).containsKey("arg_transaction_step_id") ?
                getArguments().getString("arg_transaction_step_id") : "";
        // A missing id defaults to "", which selectStep treats as no selection. The list then
        // never loads.
        String stepActionId
                = (getArguments()).containsKey("arg_transaction_stepaction_id") ?
                getArguments().getString("arg_transaction_stepaction_id") : "";
        presenter.selectStep(stepId, stepActionId);
    }

    @Override
    public void showTransactions(List<BinderTransaction.MandatoryReadAttachment> list) {
        if (adapter != null) {
            adapter.setData(list);
            if (doneButton != null) {
                // Compares sizes only, not membership. With 3 rows, the button turns on once the
                // app-wide set holds 3 ids.
                doneButton.setEnabled(ApplicationDelegate.getInstance().getHiddenItems().size()
                        == adapter.getItemCount());
            }
        }
    }

    @Override
    public void onAttachmentMarked(MandatoryReadAttachmentVO vo) {
        // Records the id in the app-wide set and rebinds every row so the read styling updates.
        // The done button is then rechecked exactly as in showTransactions.
        ApplicationDelegate.getInstance().getHiddenItems().add(vo.id);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            if (doneButton != null) {
                doneButton.setEnabled(ApplicationDelegate.getInstance().getHiddenItems().size()
                        == adapter.getItemCount());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (ViewIds.btn_done == id) {
            // Posts result code 210 on the default EventBus before finishing the host activity.
            org.greenrobot.eventbus.EventBus.getDefault().post(new ActionResult(210));
            getActivity().finish();
        }
    }
}
