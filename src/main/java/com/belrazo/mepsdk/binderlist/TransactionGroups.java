/*
 * Public holder of UserBinderTransaction lists grouped into approval, completed, archived,
 * transaction and signature items, plus integer counters that start at zero and are set separately
 * from the lists.
 */
package com.belrazo.mepsdk.binderlist;

import com.belrazo.binder.model.entity.UserBinderTransaction;

import java.util.List;

public class TransactionGroups {
    public List<UserBinderTransaction> approvalItems;
    public  int approvalCount = 0;
    public  List<UserBinderTransaction> completedItems;
    public int completedCount = 0;
    public List<UserBinderTransaction> archivedItems;
    public int signatureCount = 0;
    public List<UserBinderTransaction> transactionItems;
    public int transactionCount = 0;
    public List<UserBinderTransaction> signatureTransactions;
}
