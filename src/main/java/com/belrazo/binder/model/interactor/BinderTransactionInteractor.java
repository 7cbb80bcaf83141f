/*
 * Declares the operations on one binder transaction and a listener for its changes. Callers set
 * the transaction and listener, subscribe to or fetch its references (binders), submit or assign
 * steps, update its name, due date, reminder and view time, and add or remove references. Results
 * come back through Callback objects, while pushed changes arrive in batches on
 * BinderTransactionListener. cancel ends the work, and cleanup is a default that hands on to it.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.Folder;

import java.util.List;

import org.json.JSONArray;

public interface BinderTransactionInteractor {
    /**
     * Each method receives one batch of entities for a single kind of change, with references and
     * steps reported separately.
     */
    public interface BinderTransactionListener {
        void onReferencesAdded(List<BinderEntity> binders);
        void onReferencesUpdated(List<BinderEntity> binders);
        void onReferencesDeleted(List<BinderEntity> binders);
        void onStepsAdded(List<BinderTransaction.Step> steps);
        void onStepsUpdated(List<BinderTransaction.Step> steps);
        void onStepsDeleted(List<BinderTransaction.Step> steps);
    }

    /**
     * The sync flag is part of the contract, so implementations may answer the callback in a
     * different way depending on it.
     */
    public void subscribeReferences3(boolean sync, Callback<List<BinderEntity>> callback);

    public void setTransaction(BinderTransaction transaction, BinderTransactionListener listener);

    /**
     * Takes both a reason and a comment along with a queue number, while submitStepCustomData
     * carries only a free action text.
     */
    public void submitStep(BinderTransaction.Step step, BinderTransaction.StepAction action,
                             int queueNumber, String reason, String comment, Callback<Void> callback);

    public void submitStepCustomData(BinderTransaction.Step step, BinderTransaction.StepAction action, String actionText, Callback<Void> callback);

    /**
     * The flag is a boxed Boolean, so callers can pass null as well as true or false.
     */
    public void setAssignee2(BinderTransaction.Step step, String status, String message, Boolean flag, Callback<Void> callback);

    public void cancel();

    /** The teardown name the presenters call; hands on to cancel(). */
    default void cleanup() {
        cancel();
    }

    /**
     * This overload adds an entity type and a useWebNote flag; the other one takes removeAll in
     * their place, and both share the filter, notify and sync options.
     */
    public void updateTransaction(final String name, String binderId, long transactionId,
                                  int transactionEntityType, final Boolean isMaskChange, String assigneeJson,
                                  final boolean notify, String stickerUrl, final TransactionFilter filter,
                                  boolean sync, final boolean useWebNote, Callback<Boolean> callback);

    public void updateTransaction(String name, String binderId, long transactionId, final Boolean isMaskChange,
                                  String assigneeJson, final boolean notify, String stickerUrl, final TransactionFilter filter,
                                  boolean sync, boolean removeAll,  Callback<Boolean> callback);
    public void setReminderTime(long transactionKey, Callback<Void> callback);
    public void updateViewTime(String newName, Callback<Void> callback);

    public void deleteReferences(List<BinderEntity> binders, Callback<Void> callback);
    public void updateDueDate(long transactionKey, Callback<Boolean> callback);
    public void refresh();

    /**
     * Clear the cache for the current transaction.
     *
     * @param callback
     */
    void resetTransaction(Callback<Void> callback);

    /**
     * Decides per transaction, given its owner and viewer lists as JSON arrays, whether it is
     * kept; both updateTransaction overloads take one.
     */
    public interface TransactionFilter {
        boolean accept(BinderTransaction transaction, JSONArray owners, JSONArray viewerList);
    }

    /**
     * Retrieve the binders of the transaction.
     * @param callback
     */
    void getReferences(Callback<List<BinderEntity>> callback);

    /**
     * Remove the binders with the given ids.
     * @param binderIds
     * @param callback
     */
    void removeBinders(List<String> binderIds, Callback<Void> callback);

    /**
     * Attach a document to the transaction.
     * @param binder
     * @param useWebNote
     * @param callback
     */
    void createReference(Document2 binder, boolean useWebNote, Callback<Void> callback);

    /**
     * Set whether archived items are shown.
     * @param isShowArchive
     * @param callback
     */
    void reopenTransaction(boolean isShowArchive, Callback<Void> callback);

    /**
     * Remove the specified folder.
     * @param folder
     * @param callback
     */
    public void moveAttachments(Folder folder, Callback<Void> callback);
}
