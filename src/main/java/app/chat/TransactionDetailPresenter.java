/*
 * Drives the stage screen from a BinderTransaction: attachView stores the view, loadItems picks
 * the steps of the requested stage and shows the header, updateView counts step statuses and picks
 * one display mode, and a listener then waits for deletions. loadItems must run before updateView
 * because it fills items and stepCount. detachView and cleanup both unregister the listener and
 * drop the view.
 */
package app.chat;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.UserBinderTransaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.ApplicationDelegate;
import app.feed.CoreManager;
import app.feed.ListListener;
import app.feed.TransactionManager;
import app.resources.PluralRes;

class TransactionDetailPresenter implements TransactionPresenter {
    private final BinderTransaction transaction;
    private final int stepOrder;
    private final int currentOrder;

    private final TransactionManager eventBus;

    private TransactionView view;
    private List<BinderTransaction.Step> items;
    private BinderTransaction.StepGroupProgress step;
    private int stepCount;

    private final ListListener<UserBinderTransaction> userListener = new ListListener<UserBinderTransaction>() {
        @Override
        public void onCreated(Collection<UserBinderTransaction> transactions) {
        }

        @Override
        public void onUpdated(Collection<UserBinderTransaction> transaction) {

        }

        @Override
        public void onDeleted(Collection<UserBinderTransaction> transactions) {
            // Only deletions are handled: each deleted transaction whose folder name (custom or
            // default) equals this one's closes the view, possibly more than once.
            if (view == null) return;
            for (UserBinderTransaction bt : transactions) {
                if (transaction.getCustomFolderNameOrDefault().equals(bt.getCustomFolderNameOrDefault())) {
                    view.close();
                }
            }
        }
    };

    TransactionDetailPresenter(BinderTransaction transaction, int stepOrder, int currentOrder) {
        this.transaction = transaction;
        this.stepOrder = stepOrder;
        this.currentOrder = currentOrder;
        this.eventBus = CoreManager.getInstance().getFileManager();
    }

    private void updateView() {
        int approvedCount = 0;
        int rejectedCount = 0;
        int skippedCount = 0;
        boolean hasActive = false;
        // Statuses 20, 30 and 40 go to approvedCount, rejectedCount and skippedCount, any other
        // status counts as pending, and hasActive is set once any assignee reports isMyself2.
        for (BinderTransaction.Step item : items) {
            int status = item.getStatus();
            switch (status) {
                case 20:
                    approvedCount++;
                    break;
                case 30:
                    rejectedCount++;
                    break;
                case 40:
                    skippedCount++;
                    break;
            }
            if (!hasActive) {
                BoardUser user = item.getAssignee();
                if (user.isMyself2()) {
                    hasActive = true;
                }
            }
        }

        TransactionView view = this.view;
        if (view == null) return;

        // The first matching branch wins. With stepCount 2 and statuses 20, 30, 40: approved 1,
        // pending 0, and 1 + 0 < 2 gives the waiting status. With 20, 20, 30: approved 2 meets
        // stepCount with none pending, giving full step progress. A pending step falls through to
        // the transaction status, isStarted, the order comparison, and finally the progress bar.
        int pendingCount = items.size() - approvedCount - rejectedCount - skippedCount;
        if (approvedCount + pendingCount < stepCount && pendingCount == 0) {
            view.showWaitingStatus(hasActive);
        } else if (approvedCount >= stepCount && pendingCount == 0) {
            view.showStepProgress(stepCount, hasActive);
        } else if (transaction.getStatus() == 30) {
            view.showStepProgress(stepCount, hasActive);
        } else if (transaction.isStarted()) {
            view.showPendingStatus(hasActive);
        } else if (stepOrder > currentOrder) {
            view.showProgressInStage(stepCount, hasActive);
        } else {
            view.showProgressBar(approvedCount, stepCount);
        }
        view.setTransactionItems(items);
    }

    private void loadItems() {
        List<BinderTransaction.StepGroupProgress> stages = transaction.getStepGroupProgressList();
        // When no group progress has the requested order number, step keeps its previous value and
        // the fallbacks below apply.
        for (BinderTransaction.StepGroupProgress item : stages) {
            if (item.getOrderNumber() == stepOrder) {
                step = item;
                break;
            }
        }

        List<BinderTransaction.Step> stepItems = transaction.getSteps();
        items = new ArrayList<>(stepItems.size());
        // Counts the distinct order numbers before this stage to get its position
        int index = 1;
        int lastOrderNumber = 0;
        // Steps must be sorted by order number, since the loop stops at the first one past
        // stepOrder. For orders 1, 1, 2, 3, 3 and stepOrder 3, index goes 1, 2, 3 and the last two
        // steps are collected. The index == 1 test counts the first earlier step even when its
        // order number equals the initial 0.
        for (BinderTransaction.Step item : stepItems) {
            int orderNumber = item.getOrderNumber();
            if (orderNumber < stepOrder) {
                if (index == 1 || orderNumber != lastOrderNumber) {
                    index++;
                    lastOrderNumber = orderNumber;
                }
            } else if (orderNumber > stepOrder) {
                break;
            } else {
                items.add(item);
            }
        }

        TransactionView view = TransactionDetailPresenter.this.view;
        // items and step are set even without a view; only the header needs one.
        if (view == null) return;

        int size = items.size();
        String name;
        if (step == null) {
            name = ApplicationDelegate.getQuantityString2(PluralRes.l, size, size);
            stepCount = size;
        } else {
            name = step.getGroupName();
            stepCount = step.getRequiredAssignees();
            // The required count is clamped to the number of steps: required 0 or 5 with 3 steps
            // gives 3.
            if (stepCount <= 0 || stepCount > size) {
                stepCount = size;
            }
        }
        view.showTransactionInfo(index, name, stepCount, items.size());

    }

    @Override
    public void detachView() {
        // Drops the listener and the view reference so no callbacks reach a destroyed view;
        // cleanup does the same.
        eventBus.removeListener(userListener);
        this.view = null;
    }

    @Override
    public void cleanup() {
        eventBus.removeListener(userListener);
        this.view = null;
    }

    @Override
    public void attachView(TransactionView baseView) {
        // The view is set first because loadItems and updateView return early without one; the
        // listener is registered only after the first render.
        this.view = baseView;
        loadItems();
        updateView();
        eventBus.addListener(userListener);
    }
}
