/*
 * View contract the list presenter drives: it receives valid and invalid transaction lists
 * separately, or an empty-state signal.
 */
package binder.approval;

import app.ui.BaseView;

import com.belrazo.binder.model.entity.UserBinderTransaction;

import java.util.List;

public interface ProcessListView extends BaseView {
    public void showValidTransactions(List<UserBinderTransaction> transactions);
    public void showInvalidTransactions(List<UserBinderTransaction> transactions);
    public void showEmptyState();
}
