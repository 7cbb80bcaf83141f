/*
 * Connects one transaction's data to a TransactionView2 and keeps the view current as the data
 * changes. initialize creates the transaction interactor, a file observer and the user binder
 * listener. subscribeTransactionObject, loadTransaction and onOfflineChanged register this
 * presenter with the interactor for the transaction. Step callbacks update the view, and step and
 * reference callbacks re-fetch the references through refreshAttachments. That method filters the
 * references, shows them, and subscribes to the folder of the first one, so later file updates
 * trigger the same refresh again. Some methods use the interactor without a null check, so they
 * need initialize first and must not run after cleanup nulls it.
 */
package com.belrazo.mepsdk.transaction2;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.Page;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.Document2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.Element2;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderContentInteractor2;
import com.belrazo.binder.model.interactor.BinderFileFolderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor4;
import com.belrazo.binder.model.interactor.BinderInteractor5;
import com.belrazo.binder.model.interactor.BinderTransactionInteractor;
import com.belrazo.binder.model.interactor.BinderTransactionInteractor2;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.TransactionListInteractorImpl;
import com.belrazo.binder.model.interactor.UserMeetsInteractor;
import com.belrazo.binder.model.interactor.ViewTokenInteractor;
import com.belrazo.binder.ui.action.ActionDetailsFragment;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.feed.model.ActionResult;
import app.feed2.BinderPresenter;
import app.files.AttachmentProvider;
import app.chat.TransactionProcessor;
import app.push.BinderNotificationManager;
import binder.steps.StepRowViews;

/**
 * Presenter for a single transaction: its steps, attachments and reminders.
 */
public class TransactionPresenter2 extends BinderPresenter<TransactionView2, BinderTransaction>
        implements BinderTransactionInteractor.BinderTransactionListener, BinderInteractor.TransactionListener, AttachmentProvider {
    private static final String TAG = "TransactionContract";
    /**
     * Created in initialize and set to null in cleanup. Methods that check it do nothing while it
     * is null, but loadTransaction, setStepField, updateReminderTime and onOfflineChanged call it
     * directly.
     */
    private BinderTransactionInteractor transactionInteractor;

    /**
     * Created in initialize when binderObject exists, or later by syncAttachmentsByObject. Its
     * file-update callback is what re-runs refreshAttachments when a referenced file changes.
     */
    protected BinderContentInteractor2 binderFileObserver;
    /**
     * The binder read through a view token in findTransactionObject. It stays null until that read
     * succeeds.
     */
    private BinderEntity transactionObject;
    /**
     * Set only by the second read in findTransactionObject. It is separate from baseObject, which
     * subscribeTransactionObject sets.
     */
    private BinderTransaction transaction;
    private final BinderInteractor4 userBinderInteractor = new UserMeetsInteractor();
    /**
     * Shared by getAttachments calls: each subscribeElements drops the list request of the call before.
     */
    private final BinderInteractor5 attachmentInteractor = new PageProfileInteractorImpl();
    private UserBinder userBinder = null;
    /**
     * Loaded, changed and deleted batches all run the same board id check, so any of them can make
     * the view reload its user binder.
     */
    private final BinderInteractor4.BinderBatchListener userBinderListener = new BinderInteractor4.BinderBatchListener() {

        @Override
        public void onLoaded2(List<UserBinder> binders) {
            onUserBinderUpdated(binders);
        }


        @Override
        public void onChanged2(List<UserBinder> binders) {
            onUserBinderUpdated(binders);
        }

        @Override
        public void onDeleted(List<UserBinder> binders) {
            onUserBinderUpdated(binders);
        }
    };

    /**
     * Each call builds a new observer for binderObject, and does nothing when binderObject is
     * null. Of all the events, only file updates cause work; page updates are logged and the rest
     * are ignored.
     */
    private void initBinderFileObserver() {
        if (binderObject == null) {
            return;
        }

        binderFileObserver = new BinderFileFolderInteractor();
        binderFileObserver.initializeWithDefaults(binderObject, new BinderContentInteractor2.BinderFilesListener() {
            @Override
            public void onFilesCleared() {

            }

            @Override
            public void onFoldersAdded(List<Folder> fileFolders) {

            }

            @Override
            public void onFoldersUpdated(List<Folder> fileFolders) {

            }

            @Override
            public void onFileOrderUpdated(Folder parentFolder) {

            }

            @Override
            public void onFilesDeleted(List<Document2> documents) {

            }

            @Override
            public void onFilesAdded(List<Document2> documents) {

            }

            // A changed file in the subscribed folder re-fetches the references, and that fetch
            // subscribes to the first attachment's folder again.
            @Override
            public void onFilesUpdated(List<Document2> documents) {
                Log.d(TAG, "onBinderFilesUpdated = {}", documents);
                refreshAttachments();
            }

            @Override
            public void onPagesUpdated(List<Page> binderPages) {
                Log.d(TAG, "onBinderPagesUpdated = {}", binderPages);
            }

            @Override
            public void onPagesAdded(List<Page> binderPages) {

            }

            @Override
            public void onPagesDeleted(List<Page> binderPages) {

            }

            @Override
            public void onFoldersDeleted(List<Folder> fileFolders) {

            }
        }, null);
    }

    /**
     * Runs only for workspace binders, and binderObject must be non-null here. It posts code 244
     * with the current base object on the default EventBus.
     */
    private void postObjectUpdateEvent() {
        if (binderObject.isWorkspace()) {
            Log.d(TAG, "postActionObjectUpdateEvent mBaseObject = {}", baseObject);
            ActionResult event = new ActionResult(baseObject, 244);
            org.greenrobot.eventbus.EventBus.getDefault().post(event);
        }
    }

    /**
     * Only the first attachment's first reference file matters. A Document2 gives its own parent
     * folder, and a Page gives the parent of its file. For example, if the first attachment
     * references a page of document D in folder F, the observer subscribes to F. Any other type
     * leaves parent null, and nothing is subscribed.
     */
    private void syncAttachmentsByObject(List<BinderEntity> boards) {
        if (boards == null || boards.isEmpty()) return;
        final BinderEntity flow = boards.get(0);
        final List<EntityBase> files = flow.getReferenceFiles();
        if (files.isEmpty()) return;
        EntityBase baseObject = files.get(0);
        Folder parent = null;
        if (baseObject instanceof Document2) {
            final Document2 document2 = (Document2) baseObject;
            parent = document2.getParent();
        } else if (baseObject instanceof Page) {
            final Page page = (Page) baseObject;
            parent = page.getFile().getParent();
        }

        if (parent != null) {
            // The observer is created here if initialize did not create it.
            if (binderFileObserver == null) {
                initBinderFileObserver();
            }

            binderFileObserver.subscribeFiles(parent, null);
        }
    }

    /**
     * A batch causes a reload only if one of its binders has the tracked binder's board id and the
     * view is an ActionDetailsFragment. reloadUserBinder runs once for each matching entry in the
     * batch.
     */
    private void onUserBinderUpdated(List<UserBinder> userBinders) {
        if (userBinder == null) return;
        for (UserBinder binder : userBinders) {
            if (binder.getBoardId().equals(userBinder.getBoardId()) && view instanceof ActionDetailsFragment) {
                ((ActionDetailsFragment) view).reloadUserBinder();
            }
        }
    }

    public BinderEntity getTransactionObject() {
        return transactionObject;
    }

    public BinderTransaction getTransaction() {
        return transaction;
    }

    /**
     * Collects the given files plus the document behind each page, dropping pages that have no
     * file, and creates one reference per document. For example, 2 files and 3 pages, one of them
     * without a file, give 4 createReference calls. Duplicates are not removed. An empty
     * collection is logged and nothing is sent. Without an interactor, the method does nothing.
     */
    @Override
    protected void onFilesReady(List<Document2> files, List<Page> pages) {
        Log.d(TAG, "createAttachments()");
        if (transactionInteractor != null) {
            List<Document2> refs = new ArrayList<>();
            if (files != null && !files.isEmpty()) {
                refs.addAll(files);
            }
            if (pages != null && !pages.isEmpty()) {
                for (Page page : pages) {
                    Document2 doc = page.getFile();
                    if (doc != null) {
                        refs.add(doc);
                    }
                }
            }
            if (refs.isEmpty()) {
                Log.e(TAG, "Transaction createAttachments refs can not be null");
                return;
            }
            for (Document2 document2 : refs) {
                // Each reference is created on its own. Failures are only logged, and this
                // callback does not touch the view.
                transactionInteractor.createReference(document2, true, new Callback<Void>() {
                    @Override
                    public void onError3(int errorCode, String message) {
                        Log.e(TAG, "createReference onError errorCode = {}, message = {}", errorCode, message);
                    }

                    @Override
                    public void onSuccess(Void resp) {
                        Log.i(TAG, "Transaction createReference onCompleted called with: response = {}", resp);
                    }
                });
            }
        }
    }

    /**
     * The shown transaction becomes the base object, and the transaction interactor reports its
     * steps and references to this presenter.
     */
    public void subscribeTransactionObject(BinderTransaction transaction) {
        // The base object is set before registering, so callbacks that compare against baseObject,
        // such as onTransactionsUpdated, already see this transaction.
        setBaseObject(transaction);
        // Before initialize, only the base object is stored. loadTransaction or onOfflineChanged
        // registers it with the interactor later.
        if (transactionInteractor != null) {
            transactionInteractor.setTransaction(transaction, this);
        }
    }

    /**
     * Marks the user board read and cancels the binder's notifications, unless the flow was
     * skipped. Listeners stay registered; cleanup is what releases them.
     */
    public void unsubscribeTransactionObject() {
        if (binderObject != null && !flowSkipped) {
            binderObject.getUserBoard().markAsRead(null);
            BinderNotificationManager.getInstance().cancelBinderNotifications(binderObject.getObjectId());
        }
    }

    /**
     * Re-registers the current base object, which must be a BinderTransaction, and then refreshes.
     * The refresh runs even when there is no base object, and the interactor must exist.
     */
    public void loadTransaction() {
        if (baseObject != null) {
            transactionInteractor.setTransaction((BinderTransaction) baseObject, this);
        }
        transactionInteractor.refresh();
    }

    /**
     * Clears the listeners of the inherited binder interactor only. The transaction interactor
     * keeps reporting to this presenter.
     */
    public void unregisterBinderListener() {
        if (binderInteractor != null) {
            binderInteractor.clearListeners();
        }
    }

    /**
     * Every step update also re-fetches the references, even when the view is detached.
     */
    @Override
    public void onStepsUpdated(List<BinderTransaction.Step> list) {
        if (view != null) {
            view.showUpdatedSteps(list);
        }
        refreshAttachments();
    }

    @Override
    public void onTransactionsCreated(List<BinderTransaction> list) {

    }

    @Override
    public void onTransactionsDeleted(List<BinderTransaction> list) {

    }

    public void onTransactionsLoaded() {

    }

    /**
     * The deleted steps are passed to showStepList, and attachments are not refreshed.
     */
    @Override
    public void onStepsDeleted(List<BinderTransaction.Step> list) {
        if (view != null) {
            view.showStepList(list);
        }
    }

    /**
     * Added, deleted and updated references all re-fetch the whole filtered list instead of
     * applying the change.
     */
    @Override
    public void onReferencesAdded(List<BinderEntity> list) {
        refreshAttachments();
    }

    @Override
    public void onReferencesDeleted(List<BinderEntity> list) {
        refreshAttachments();
    }

    @Override
    public void onReferencesUpdated(List<BinderEntity> list) {
        refreshAttachments();
    }

    public void onTransactionsLoadFailed(int errorCode) {

    }

    /**
     * Newly added steps go to showStepsLoaded, which is separate from showUpdatedSteps.
     */
    @Override
    public void onStepsAdded(List<BinderTransaction.Step> list) {
        if (view != null) {
            view.showStepsLoaded(list);
        }
    }

    /**
     * The view is notified once for each entry equal to the shown transaction. The workspace event
     * is posted for every batch, including a null or unrelated one.
     */
    @Override
    public void onTransactionsUpdated(List<BinderTransaction> list) {
        if (list != null) {
            for (BinderTransaction t : list) {
                if (baseObject != null && ((BinderTransaction) baseObject).equals(t)) {
                    if (view != null) {
                        view.onTransactionUpdated();
                    }
                }
            }
        }
        postObjectUpdateEvent();
    }

    /**
     * Runs after super.initialize. Each call creates a new transaction interactor and adds the
     * user binder listener again.
     */
    @Override
    public void initialize(BoardItem board) {
        super.initialize(board);
        transactionInteractor = new BinderTransactionInteractor2();
        initBinderFileObserver();
        userBinderInteractor.addBatchListener(userBinderListener);
    }

    @Override
    public void attachView(TransactionView2 view) {
        super.attachView(view);
    }

    /**
     * Makes two chained reads. The view token yields the binder, which is stored in
     * transactionObject, and then the transaction with the base object's sequence is looked up in
     * it. baseObject must be set by the time the first read succeeds. Either failure is only
     * logged and leaves the earlier values in place.
     */
    public void findTransactionObject(String mToken) {
        final ViewTokenInteractor interactor = new ViewTokenInteractor();
        interactor.init(mToken);
        interactor.readBinder(null, new Callback<BinderEntity>() {
            @Override
            public void onError3(int errorCode, String message) {
                Log.e(TAG, "findTransactionObject errorCode={},message={}", errorCode, message);
            }

            @Override
            public void onSuccess(BinderEntity binderEntity) {
                transactionObject = binderEntity;
                interactor.findTransactionObject(baseObject.getSequence(), new Callback<BinderTransaction>() {
                    @Override
                    public void onError3(int errorCode, String message) {
                        Log.e(TAG, "findTransactionObject errorCode={},message={}", errorCode, message);
                    }

                    @Override
                    public void onSuccess(BinderTransaction binderTransaction) {
                        transaction = binderTransaction;
                        if (view != null) {
                            view.showTransaction(binderTransaction);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns whatever the reference holds when subscribeElements returns. That is the delivered
     * elements if the callback already ran, otherwise the empty list it started with. The
     * AtomicReference lets the anonymous callback write to this local. Each call re-registers the
     * shared interactor for the given page.
     */
    @Override
    public List<Element2> getAttachments(Page page) {
        final AtomicReference<List<Element2>> attachments = new AtomicReference<>(new ArrayList<>());
        attachmentInteractor.registerListener(page, null);
        attachmentInteractor.subscribeElements(new Callback<List<Element2>>() {
            @Override
            public void onError3(int errorCode, String message) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errorCode, message);
            }

            @Override
            public void onSuccess(List<Element2> members) {
                attachments.set(members);
            }
        });
        return attachments.get();
    }

    /**
     * Does nothing without an interactor. On success, the result replaces the view's whole
     * attachment list.
     */
    public void refreshAttachments() {
        if (transactionInteractor != null) {
            transactionInteractor.getReferences(new Callback<List<BinderEntity>>() {
                @Override
                public void onError3(int errorCode, String message) {
                    Log.e(TAG, "fetchFlowAttachments: errorCode={}, message={}", errorCode, message);
                }

                @Override
                public void onSuccess(List<BinderEntity> response) {
                    Log.i(TAG, "fetchFlowAttachments: success");
                    List<BinderEntity> attachmentList = new ArrayList<>();
                    if (response != null && !response.isEmpty()) {
                        for (BinderEntity attachment : response) {
                            // For example, a response of [type 0 present, type 5 with its original
                            // deleted, type 3] keeps only the first entry.
                            final int type = attachment.getBinderType();
                            // Only types 0 and 5 are kept, and only while their original file exists
                            if (type == 0 || type == 5) {
                                if (!attachment.isOriginalFileDeleted()) attachmentList.add(attachment);
                                continue;
                            }
                        }
                    }
                    // The view gets the filtered list even when it is empty, which clears what it
                    // showed. Then the first kept attachment decides which folder is watched.
                    if (view != null) {
                        view.showAttachments(attachmentList);
                    }
                    syncAttachmentsByObject(attachmentList);
                }
            });
        }
    }

    /**
     * Progress is shown first, and the logging callback hides it once the delete succeeds or
     * fails.
     */
    public void deleteActionAttachment(BinderEntity attachment) {
        Log.i(TAG, "deleteActionAttachment: attachment={}", attachment);
        if (view != null) {
            view.showProgress();
        }
        if (transactionInteractor != null) {
            transactionInteractor.deleteReferences(Arrays.asList(attachment), createLoggingCallback(Void.class, TAG));
        }
    }

    /**
     * A 409 error shows the conflict only when actionPerformFrom is not -1 and the base object's
     * type is not 77. For example, origin 2, error 409 and type 0 show the conflict, while origin
     * -1 with the same error is only logged. Every other error is only logged.
     */
    public void submitStepDetails(BinderTransaction.Step step, BinderTransaction.StepAction stepAction, int actionPerformFrom, String message, String idempotency) {
        if (transactionInteractor != null) {
            transactionInteractor.submitStep(step, stepAction, actionPerformFrom, message, idempotency, new Callback<Void>() {
                @Override
                public void onError3(int errCode, String message) {
                    Log.e(TAG, "submitStep onError message 01 = " + message);
                    if (actionPerformFrom != -1 && errCode == 409 && baseObject.getType() != 77) {
                        if (view != null) {
                            view.showConflictError();
                        }
                    }
                }

                @Override
                public void onSuccess(Void response) {
                    Log.d(TAG, "submitStep onCompleted 1");
                }
            });
        }
    }

    /**
     * The step ids go to removeBinders. Here a 409 error always shows the conflict.
     */
    public void submitStepIds(List<String> ids) {
        if (transactionInteractor != null) {
            transactionInteractor.removeBinders(ids, new Callback<Void>() {
                @Override
                public void onError3(int errCode, String message) {
                    Log.i(TAG, "submitStep onError message = " + message);
                    if (errCode == 409) {
                        if (view != null) {
                            view.showConflictError();
                        }
                    }
                }

                @Override
                public void onSuccess(Void response) {
                    Log.i(TAG, "submitStep onCompleted");
                }
            });
        }
    }

    /**
     * Sends custom data for a step action. Errors here are only logged; no conflict is shown.
     */
    public void submitStepMessage(BinderTransaction.Step step, BinderTransaction.StepAction stepAction, String message) {
        if (transactionInteractor != null) {
            transactionInteractor.submitStepCustomData(step, stepAction, message, new Callback<Void>() {
                @Override
                public void onError3(int errorCode, String message) {
                    Log.e(TAG, "submitStep onError message = " + message);
                }

                @Override
                public void onSuccess(Void aVoid) {
                    Log.d(TAG, "submitStep onCompleted");
                }
            });
        }
    }

    /**
     * The caller's listener receives the interactor's result directly. There is no null check, so
     * initialize must have run.
     */
    public void setStepField(BinderTransaction.Step step, String field, String value, Boolean isOverwritten,
                             Callback<Void> listener) {
        transactionInteractor.setAssignee2(step, field, value, isOverwritten, listener);
    }

    /**
     * A new list interactor bound to the current binder deletes the base object, which must be a
     * BinderTransaction. The logging callback hides progress on either outcome.
     */
    public void removeTransaction() {
        TransactionListInteractorImpl interactor = new TransactionListInteractorImpl();
        interactor.setBinder(binderObject);
        interactor.deleteTransaction((BinderTransaction) baseObject, createLoggingCallback(Void.class, TAG));
    }

    /**
     * Logs the outcome under tag and hides the progress the request showed.
     */
    private <R> Callback<R> createLoggingCallback(Class<R> type, String tag) {
        return new Callback<R>() {
            @Override
            public void onError3(int errorCode, String message) {
                Log.e(tag, "onError errorCode={}, message={}", errorCode, message);
                hideProgress();
            }

            @Override
            public void onSuccess(R result) {
                Log.d(tag, "onCompleted");
                hideProgress();
            }
        };
    }

    /**
     * No callback is passed, so the outcome is not reported to the view.
     */
    public void updateReminderTime(long time) {
        transactionInteractor.setReminderTime(time, null);
    }

    /**
     * Sends nothing when the transaction's callback URL or the built body is empty. If an access
     * token can be generated, the request is forwarded with that token; if generation fails, it is
     * sent without one.
     */
    public static void sendRequestToCallbackUrl(BinderTransaction transaction, BinderTransaction.Step updatedStep, BinderTransaction.StepAction stepAction) {
        String url = transaction.getCallbackUrl();
        Log.d(TAG, "sendRequestToCallbackUrl: url={}", url);
        if (!TextUtils.isEmpty(url)) {
            String body = TransactionProcessor.buildNewRequestBody(transaction, updatedStep, stepAction);
            Log.d(TAG, "sendRequestToCallbackUrl: body={}", body);
            if (!TextUtils.isEmpty(body)) {
                MyProfileInteractorImpl.generateAccessToken(new Callback<String>() {
                    @Override
                    public void onError3(int errCode, String message) {
                        TransactionProcessor.sendHttpRequest(url, body, null, null);
                    }

                    @Override
                    public void onSuccess(String accessToken) {
                        TransactionProcessor.forwardHttpRequest(url, body, accessToken, null);
                    }
                });
            }
        }
    }

    /**
     * Returns early, without calling the callback, in these cases: a workspace binder where my
     * access type is not 10; a missing or mock base object; type 0; or a status other than 10.
     * Otherwise it updates the view time of the first unfinished step whose assignee is
     * assignable, so it makes at most one call. For steps [finished, unfinished and unassignable,
     * unfinished and assignable S3], only S3 is updated.
     */
    public void updateTransactionViewTime(Callback<Void> callback) {
        Log.d(TAG, "updateTransactionViewTime: ");
        if (binderObject != null && binderObject.isWorkspace() && binderObject.getMyMember().getAccessType() != 10) {
            return;
        }
        if (baseObject == null || baseObject.isMock()) return;
        if (baseObject.getType() == 0 || baseObject.getStatus() != 10) return;
        final BinderTransaction transaction = (BinderTransaction) baseObject;
        for (BinderTransaction.Step step : transaction.getSteps()) {
            if (step.isFinished()) continue;
            final BoardUser assignee = step.getAssignee();
            if (StepRowViews.Companion.isAssignable(assignee)) {
                if (transactionInteractor == null) return;
                Log.d(TAG, "updateTransactionViewTime: step.getId() = {}", step.getId());
                transactionInteractor.updateViewTime(step.getId(), callback);
                break;
            }
        }
    }

    /**
     * Unlike onCounterChanged, this path reports a 409 error from the reminder update to the view
     * as a conflict.
     */
    @Override
    public void onCounterUpdated(long countDownTimer) {
        if (transactionInteractor != null) {
            transactionInteractor.setReminderTime(countDownTimer, new Callback<Void>() {
                @Override
                public void onError3(int errorCode, String message) {
                    Log.i(TAG, "setMyReminderMe onError message = " + message);
                    if (errorCode == 409) {
                        if (view != null) {
                            view.showConflictError();
                        }
                    }
                }

                @Override
                public void onSuccess(Void aVoid) {
                    Log.i(TAG, "setMyReminderMe onCompleted");
                }
            });
        }
    }

    public void refreshBinderTransaction() {
        TransactionListInteractorImpl interactor = new TransactionListInteractorImpl();
        interactor.setBinder(binderObject);
        interactor.refreshTransaction(baseObject, null);
    }

    /**
     * Code 210 goes to onIdsChanged and code 238 to onStepIdsUpdated. The payload is cast to
     * List<Long> without a check, and a null payload passes null on. Every event, handled here or
     * not, then reaches the superclass.
     */
    @Override
    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeEvent(ActionResult event) {
        List<Long> ids = null;
        switch (event.getCode()) {
            case 210:
                if (event.getPayload() != null) {
                    ids = (List<Long>) event.getPayload();
                }
                if (view != null) {
                    view.onIdsChanged(ids);
                }
                break;
            case 238:
                if (event.getPayload() != null) {
                    ids = (List<Long>) event.getPayload();
                }
                if (view != null) {
                    view.onStepIdsUpdated(ids);
                }
                break;
        }
        super.onSubscribeEvent(event);
    }

    /**
     * Stores the new time with no callback, so errors are not surfaced.
     */
    @Override
    public void onCounterChanged(long timestamp) {
        updateReminderTime(timestamp);
    }

    /**
     * Registers the transaction again after the superclass handles the change. When a base object
     * is set, the interactor must exist.
     */
    @Override
    public void onOfflineChanged(boolean offline) {
        super.onOfflineChanged(offline);
        if (baseObject != null)
            transactionInteractor.setTransaction((BinderTransaction) baseObject, this);
    }

    /**
     * The first call stores the binder and asks for all binders, so the listener receives batches.
     * Later calls replace the binder only when its board id differs, and they do not request
     * binders again. copy must be non-null.
     */
    protected void setUserBinder(final UserBinder copy) {
        if (userBinder != null) {
            if (!userBinder.getBoardId().equals(copy.getBoardId()))
                userBinder = copy;
        } else {
            userBinder = copy;
            userBinderInteractor.getAllBinders(null);
        }
    }

    /**
     * Runs the superclass cleanup first and then releases this presenter's resources. The
     * transaction interactor and file observer are nulled, so their guarded methods do nothing
     * afterwards.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        releaseUserBinder();
        attachmentInteractor.clearListeners();
        if (transactionInteractor != null) {
            transactionInteractor.cleanup();
            transactionInteractor = null;
        }
        if (binderFileObserver != null) {
            binderFileObserver.cleanup();
            binderFileObserver = null;
        }
    }

    /**
     * Refreshes the user binder interactor and then forgets the tracked binder. It does nothing
     * when no binder is tracked.
     */
    protected void releaseUserBinder() {
        if (userBinder != null) {
            userBinderInteractor.refresh();
            userBinder = null;
        }
    }

    /** The attached view, for the presenter's Kotlin extensions. */
    public TransactionView2 getView() {
        return view;
    }
}
