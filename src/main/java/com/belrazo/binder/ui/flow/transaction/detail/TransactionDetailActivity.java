/*
 * Shows one transaction's details in the stack container, driven by a ChatPresenter to which this
 * activity attaches as its ChatView. The binder and transaction ids come from intent extras on
 * create and on each new intent; a changed pair asks the presenter to open the transaction, and
 * the results come back through onTransactionLoaded or onUserTransactionLoaded. Each callback puts
 * a fresh detail fragment in the container, adding it when empty and replacing it otherwise.
 * Missing ids finish the activity.
 */
package com.belrazo.binder.ui.flow.transaction.detail;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.chat.ChatPresenter;
import app.chat.ChatView;
import app.chat.TransactionDetailFragment2;
import app.resources.ViewIds;

import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.binder.ui.common.MXStackActivity;

import java.util.Objects;

/**
 * a stack activity for transaction detail
 */
public class TransactionDetailActivity extends MXStackActivity implements ChatView {
    /**
     * The ids last sent to the presenter; both start null, so the first valid pair always counts
     * as changed.
     */
    private String binderId;
    private String transactionId;

    private ChatPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is attached before loadIntentExtras asks for a transaction, so any result the
        // presenter delivers has this view to reach.
        presenter = new ChatPresenter();
        presenter.onResult(null);
        presenter.attachView(this);
        loadIntentExtras();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent that loadIntentExtras reads; without it
        // the old ids would be read again and the change missed.
        setIntent(intent);
        loadIntentExtras();
    }

    private void loadIntentExtras() {
        Intent intent = getIntent();
        String newBinderId = intent == null ? null : intent.getStringExtra("binder_id");
        String newTransactionId = intent == null ? null : intent.getStringExtra("transaction_id");
        // Either id missing or empty finishes the activity, even on a new intent arriving after a
        // valid one.
        if (TextUtils.isEmpty(newBinderId) || TextUtils.isEmpty(newTransactionId)) {
            finish();
        } else if (!Objects.equals(newBinderId, binderId) || !Objects.equals(newTransactionId, transactionId)) {
            if (presenter != null) {
                presenter.openTransaction(newBinderId, newTransactionId);
            }
            // The ids are stored even when presenter is null, so a later identical intent is still
            // treated as handled.
            binderId = newBinderId;
            transactionId = newTransactionId;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.cleanup();
        }
    }

    @Override
    public void onTransactionLoaded(BoardItem transaction) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The first result adds the fragment; later ones, for example after a new intent opened
        // another transaction, replace it so only one detail fragment occupies the container.
        if (fragmentManager.findFragmentById(ViewIds.fragment_container) == null) {
            FragmentTransaction transactions = fragmentManager.beginTransaction();
            TransactionDetailFragment2 detailFragment = TransactionDetailFragment2.newFlowInstance(transaction);
            transactions.add(ViewIds.fragment_container, detailFragment)
                    .commit();
        } else {
            FragmentTransaction transactions = fragmentManager.beginTransaction();
            TransactionDetailFragment2 detailFragment = TransactionDetailFragment2.newFlowInstance(transaction);
            transactions.replace(ViewIds.fragment_container, detailFragment)
                    .commit();
        }

    }

    @Override
    public void onUserTransactionLoaded(UserBinderTransaction transaction) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentById(ViewIds.fragment_container) == null) {
            FragmentTransaction transactions = fragmentManager.beginTransaction();
            // Same add-or-replace handling as onTransactionLoaded, but the fragment is built from
            // a UserBinderTransaction through newInstance with true.
            TransactionDetailFragment2 detailFragment = TransactionDetailFragment2.newInstance(transaction, true);
            transactions.add(ViewIds.fragment_container, detailFragment)
                    .commit();
        } else {
            FragmentTransaction transactions = fragmentManager.beginTransaction();
            TransactionDetailFragment2 detailFragment = TransactionDetailFragment2.newInstance(transaction, true);
            transactions.replace(ViewIds.fragment_container, detailFragment)
                    .commit();
        }
    }
}
