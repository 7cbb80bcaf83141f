/*
 * Shows progress of bulk transaction processing: status counts are read from the shared
 * TransactionProcessor when a view attaches or a refresh is asked, and progress callbacks are
 * forwarded to the view on the main thread. initialize must run before attachView or
 * refreshProcessing, which read the processor's counts directly.
 */
package binder.approval;

import android.os.Handler;
import android.os.Looper;

import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.util.Log;

import java.util.Collection;

import app.feed.CoreManager;
import app.feed.ListListener;
import app.feed.TransactionManager;

import app.chat.TransactionProcessor;

public class ProcessPresenterImpl implements ProcessPresenter, TransactionProcessor.ProcessListener, ListListener<UserBinderTransaction> {

    private static final String TAG = "c";

    private TransactionProcessor approvalManager;

    private TransactionManager binderManager;

    //view
    private ProcessView view;

    @Override
    public void attachView(ProcessView view) {
        this.view = view;
        if (binderManager != null) {
            binderManager.addListener(this);
        }
        if (approvalManager != null) {
            approvalManager.addListener(this);
        }
        refreshProcessingInfo();
    }

    private void refreshProcessingInfo() {
        Log.d(TAG, "getProcessingInfo");
        // The array is read as pending, processed and failed at indexes 0, 1 and 2.
        int[] info = approvalManager.countStatuses();
        int pending = info[0];
        int processed = info[1];
        int failed = info[2];
        // Once processed plus failed equals pending, zeros are shown; e.g. 5,3,2 shows 0,0,0 while
        // 5,3,1 shows 5,3,1.
        if (pending == processed + failed) { // Done then!
            if (view != null) {
                view.showProcessingInfo(0, 0, 0);
            }
        } else {
            if (view != null) {
                view.showProcessingInfo(pending, processed, failed);
            }
        }
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    // TransactionProcessor.ProcessListener methods
    @Override
    public void onProcessProgress(final int pending, final int processed, final int failed) {
        Log.d(TAG, "onProcessResult");
        // Progress may arrive off the main thread, so the update is posted to the main looper; the
        // view is checked when the post runs, so a detach in between skips it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                dispatchResult(pending, processed, failed);
            }
        });
    }

    /**
     * Passes counts through as received, without the zeroing refreshProcessingInfo applies.
     */
    private void dispatchResult(int pending, int processed, int failed) {
        if (view != null) {
            view.showProcessingInfo(pending, processed, failed);
        }
    }

    /**
     * Registered with the transaction manager in attachView, but these change callbacks do
     * nothing.
     */
    @Override
    public void onCreated(Collection<UserBinderTransaction> list) {

    }

    @Override
    public void onUpdated(Collection<UserBinderTransaction> list) {
    }

    @Override
    public void onDeleted(Collection<UserBinderTransaction> list) {

    }

    @Override
    public void initialize(Void arg) {
        approvalManager = TransactionProcessor.getInstance();
        binderManager = CoreManager.getInstance().getFileManager();
    }

    @Override
    public void cleanup() {
        if (approvalManager != null) {
            approvalManager.removeListener(this);
        }
        if (binderManager != null) {
            binderManager.removeListener(this);
        }
    }

    @Override
    public void cancelProcess() {
        // Delegates to the processor's processPending; does nothing before initialize.
        if(approvalManager != null) {
            approvalManager.processPending();
        }
    }

    @Override
    public void refreshProcessing() {
        refreshProcessingInfo();
    }
}
