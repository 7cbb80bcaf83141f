/*
 * Static helpers that sort a user's binder transactions into groups, find the step the current
 * user must act on, narrow a collection by filters and open a transaction's detail screen.
 * categorizeTransactions and partitionTransactions share one grouping rule, checked in order:
 * started forms first, then forms with an actionable step and status 10, then all the rest.
 * filterTransactions edits the collection it is given rather than returning a new one.
 */
package com.belrazo.mepsdk.helpers;

import android.content.Context;
import android.os.Bundle;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderTransactionVO;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.binderlist.TransactionGroups;

import org.parceler.Parcels;

import transactionfilter.TransactionFilter;
import transactionfilter.TransactionFilterMatcher;
import app.chat.TransactionDetailFragment2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class BinderTransactionUtils {

    /**
     * Returns the current user's step only if no open step with a higher order number than the
     * first open one comes before it; every other case gives null. A step is skipped when it is
     * finished, or when the view type is 100 and it has action logs, because && binds tighter than
     * ||. Example: orders 1 (finished), 2 (other user), 2 (me) returns the third step, while
     * orders 2 (other user), 3 (me) breaks at 3 and returns null.
     */
    public static final BinderTransaction.Step findActiveEntry(UserBinderTransaction entry) {
        if (entry.getStatus() != 10) {
            return null;
        }
        BinderTransaction.Step ret = null;
        Integer smallestOrder = null;
        for (BinderTransaction.Step step : entry.getSteps()) {
            if (entry.getViewType() == 100 && step.hasActionLogs() || step.isFinished()) {
                continue;
            }
            int currentOrder = step.getOrderNumber();
            if (smallestOrder == null) {
                smallestOrder = currentOrder;
            } else if (currentOrder > smallestOrder) {
                ret = null;
                break;
            }
            User2 user = step.getAssignee();
            if (user != null && user.isMyself2()) {
                ret = step;
                break;
            }
        }
        return ret;
    }

    /**
     * Splits forms by the same rule as partitionTransactions and also counts them. signatureCount
     * and transactionCount sum the member counts of the actionable and the remaining forms, and
     * approvalCount and completedCount count the overdue forms in each of those groups. The lists
     * go to fields as follows: transactionItems gets actionable forms, approvalItems the remaining
     * ones, completedItems the started ones, and signatureTransactions a copy of all input.
     * archivedItems gathers every overdue form that is not started, from either group.
     */
    public static TransactionGroups categorizeTransactions(Collection<UserBinderTransaction> forms) {
        TransactionGroups result = new TransactionGroups();

        List<UserBinderTransaction> actionableUserForms = new ArrayList<>();
        List<UserBinderTransaction> userForms = new ArrayList<>();
        List<UserBinderTransaction> startedForms = new ArrayList<>();
        List<UserBinderTransaction> archivedForms = new ArrayList<>();
        for (UserBinderTransaction form : forms) {
            if (form.isStarted()) {
                startedForms.add(form);
            } else if (form.hasActionableStep() && form.getStatus() == 10) {
                actionableUserForms.add(form);
                result.signatureCount += form.getMemberCount();

                if (form.isOverdue() && !form.isStarted()) {
                    result.approvalCount += 1;
                }
            } else {
                userForms.add(form);
                result.transactionCount += form.getMemberCount();

                if (form.isOverdue() && !form.isStarted()) {
                    result.completedCount += 1;
                }
            }
            if (form.isOverdue() && !form.isStarted()) {
                archivedForms.add(form);
            }
        }

        result.signatureTransactions = new ArrayList<>(forms);
        result.transactionItems = actionableUserForms;
        result.approvalItems = userForms;
        result.completedItems = startedForms;
        result.archivedItems = archivedForms;
        return result;
    }

    public static void openTransactionDetail(Context context, final UserBinderTransaction transaction) {
        BinderTransactionVO vo = new BinderTransactionVO();
        vo.copyFrom(transaction);
        Bundle args = new Bundle();
        args.putParcelable("BinderTransactionVO", Parcels.wrap(vo));
        // The details load from the transaction's binder, as TransactionDetailFragment2.newInstance
        // passes it.
        args.putString("binderId", transaction.getCustomFolderNameOrDefault());

        // The detail fragment is shown inside the activity class Navigator returns for 8, with the
        // fragment's simple class name as its tag.
        Class navClass = Navigator.getActivityClass(8);
        String clsName = TransactionDetailFragment2.class.getName();
        String tag = TransactionDetailFragment2.class.getSimpleName();

        UiUtils.startStackActivityWithArg(context, navClass, clsName, args, tag);
    }

    /**
     * Appends each form to exactly one of the three output collections, using the same order of
     * checks as categorizeTransactions. The outputs are not cleared first, so anything already in
     * them remains.
     */
    public static void partitionTransactions(Collection<UserBinderTransaction> collection,
            Collection<UserBinderTransaction> actionableUserForms,
            Collection<UserBinderTransaction> userForms,
            Collection<UserBinderTransaction> startedForms) {
        Iterator<UserBinderTransaction> iterator = collection.iterator();
        while (iterator.hasNext()) {
            UserBinderTransaction form = iterator.next();
            if (form.isStarted()) {
                startedForms.add(form);
            } else if (form.hasActionableStep() && form.getStatus() == 10) {
                actionableUserForms.add(form);
            } else {
                userForms.add(form);
            }
        }
    }

    /**
     * Removes, in place, every transaction the matcher rejects; a null or empty filter list leaves
     * the collection untouched. The collection's iterator must support remove.
     */
    public static void filterTransactions(Collection<UserBinderTransaction> collection, List<TransactionFilter> filters) {
        if (filters != null && filters.size() > 0) {
            TransactionFilterMatcher matcher = new TransactionFilterMatcher(filters);
            Iterator<UserBinderTransaction> iterator = collection.iterator();
            while (iterator.hasNext()) {
                boolean matched = matcher.matches(iterator.next());
                if (!matched) {
                    iterator.remove();
                }
            }
        }
    }
}
