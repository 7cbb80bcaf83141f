/*
 * Shows the signed-in accounts and lets the user switch to one or log one out. The list is a
 * RecyclerView built in code. It is fed by the activity-scoped MultiAccountViewModel through three
 * observed results: the account list fills the adapter, any logout result triggers a fresh fetch,
 * and a completed switch closes the activity. Tapping a row calls switchAccount, and a row's
 * action calls logoutAccount.
 */
package com.belrazo.mepsdk.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.chatmodel.AsyncResult;
import com.belrazo.binder.model.entity.Account;
import com.belrazo.mepsdk.util2.SignViewModelFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The signed-in accounts: picking one switches to it (the screen closes once the switch is done),
 * the row's menu action logs that account out.
 */
public class SwitchAccountFragment extends Fragment implements AccountListAdapter.AccountActionListener {
    private MultiAccountViewModel viewModel;
    private AccountListAdapter adapter;

    public static SwitchAccountFragment newInstance() {
        return new SwitchAccountFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        return list;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter starts empty and in its default, non-edit mode.
        adapter = new AccountListAdapter(requireContext(), new ArrayList<>(), this);
        ((RecyclerView) view).setAdapter(adapter);
        viewModel = new ViewModelProvider(requireActivity(),
                SignViewModelFactory.getOrCreateInstance(requireActivity().getApplication()))
                .get(MultiAccountViewModel.class);
        viewModel.getAccountList().observe(getViewLifecycleOwner(), this::showAccounts);
        // The result is not inspected, so the list is fetched again after every logout result,
        // success or failure.
        viewModel.getLogoutState().observe(getViewLifecycleOwner(), result -> viewModel.retrieveAccountList());
        viewModel.getSwitchState().observe(getViewLifecycleOwner(), result -> {
            // Only COMPLETED closes the screen; any other state of the switch leaves it open.
            if (result != null && result.getState() == AsyncResult.RequestState.COMPLETED) {
                // This finishes the whole activity, not only this fragment.
                requireActivity().finish();
            }
        });
        // The list is fetched once on creation; later refreshes come from the logout observer.
        viewModel.retrieveAccountList();
    }

    private void showAccounts(AsyncResult<List<Account>> result) {
        if (result != null && result.getData() != null) {
            adapter.setAccounts(result.getData());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAccountAction(Account account, int position) {
        viewModel.logoutAccount(account);
    }

    @Override
    public void onAccountSelected(Account account, int position) {
        // A successful switch closes the screen through the switch-state observer above.
        viewModel.switchAccount(account, false);
    }
}
