package transaction.ui;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.UserBinderTransaction;

import java.util.List;

/**
 * The view interface to display transactions.
 */
public interface TransactionsView extends BaseView {

    /**
     * Shows a list of transactions.
     * @param transactions a list of transactions
     */
    public void showTransactions(List<UserBinderTransaction> transactions);
}
