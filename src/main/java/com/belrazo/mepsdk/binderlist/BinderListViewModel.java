/*
 * Turns the reminder manager's binders into the list shown to the user: signatures with a valid
 * current signee, transactions with an actionable step and displayable tasks, sorted newest
 * enabled time first. Each reload publishes that list to visibleBinders and sets pendingCount to
 * the entries enabled after the user's last action access. Reloads run at construction, on each
 * create, update, delete and change callback, and once a minute from a main-looper handler.
 * Callbacks cancel the pending tick and schedule a fresh one, and only the tick checks start and
 * due times. openTransaction posts a fetched BoardItem to openBinderLiveData.
 */
package com.belrazo.mepsdk.binderlist;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.databinding.ObservableInt;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.BinderInteractor2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.mepsdk.util2.CountFormatter;

import app.binder.support.BinderFetcher;
import app.feed.AclManager;
import app.feed.CoreManager;
import app.feed.ListListener;
import app.flags.FlagManager;
import app.resources.ChatFeature;
import signature.SignatureHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BinderListViewModel extends AndroidViewModel
        implements ListListener<UserBinder>, AclManager.ChangeListener {
    /**
     * Holds the list retrieved from the reminder manager; the delete and create callbacks change
     * this same list in place rather than setting a new value.
     */
    private MutableLiveData<List<UserBinder>> allBinders = new MutableLiveData<>();
    /**
     * Replaced by a new filtered and sorted list on every reload.
     */
    private MutableLiveData<List<UserBinder>> visibleBinders = new MutableLiveData<>();
    private ObservableInt pendingCount = new ObservableInt();
    public MutableLiveData<BoardItem> openBinderLiveData = new MutableLiveData<>();

    // Re-checks the binder times once a minute.
    private Handler refreshHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // The only reload that passes true; posting again afterwards keeps the loop going
            // until removeCallbacksAndMessages clears it, and the main looper keeps setValue on
            // the main thread.
            reload(true);
            refreshHandler.sendEmptyMessageDelayed(0, 60 * 1000);
        }
    };

    public BinderListViewModel(@NonNull Application application) {
        super(application);
        // Listening starts before the first load; onCleared removes both registrations.
        CoreManager.getInstance().getReminderManager().addListener(this);
        CoreManager.getInstance().getBinderManager().addListener(this);

        loadBinders();

        // The first timed tick comes a minute after construction, after loadBinders has already
        // done an untimed reload.
        refreshHandler.sendEmptyMessageDelayed(0, 60 * 1000);
    }

    private Comparator<UserBinder> comparator = (o1, o2) -> compareBinders(o1, o2);

    /**
     * A later enabled time sorts first: for a at 100 and b at 200, Long.compare(200, 100) is
     * positive, so b goes ahead. Equal times fall back to the lower-cased names of tasks built
     * from each binder's inner board id and item id, in ascending order.
     */
    private static int compareBinders(final UserBinder a, final UserBinder b) {
        if (b.getEnabledTime() == a.getEnabledTime()) {

            Task t1 = new Task();
            t1.setObjectId(a.getInnerBoardId());
            t1.setId(a.getItemId());
            Task t2 = new Task();
            t2.setObjectId(b.getInnerBoardId());
            t2.setId(b.getItemId());
            return t1.getName().toLowerCase().compareTo(t2.getName().toLowerCase());
        } else {
            return Long.compare(b.getEnabledTime(), a.getEnabledTime());
        }
    }


    /**
     * Keeps a signature only when SignatureHelper accepts its current signee; if it has no enabled
     * time yet, the signature's updated time is written through BinderFetcher.
     */
    private void addSignature(List<UserBinder> list, UserBinder binder) {
        SignatureFile sf = new SignatureFile();
        sf.setObjectId(binder.getInnerBoardId());
        sf.setId(binder.getItemId());

        if (isValidSignature(sf)) {
            list.add(binder);
            if (binder.getEnabledTime() == 0)
                BinderFetcher.updateBinder(binder, sf.getUpdatedTime(), null);
        }
    }

    private void reload(boolean checkTime) {
        List<UserBinder> list = this.allBinders.getValue();

        List<UserBinder> out = new ArrayList<>();
        for (UserBinder binder : list) {
            // Binders that are both isSr and isBoardType100 are dropped before any type handling.
            if (binder.isSr() && binder.isBoardType100()) {
                continue;
            }
            // Any item type other than signature or transaction is handled as a task.
            if (binder.getItemType().equals("signature")) {
                addSignature(out, binder);
            } else if (binder.getItemType().equals("transaction")) {
                addTransaction(out, binder);
            } else {
                addTimedBinder(checkTime, out, binder);
            }
        }

        // Sorting happens after filtering, so only kept binders are compared.
        Collections.sort(out, comparator);


        // Counts entries enabled strictly after the action-accessed time from settings; with that
        // time at 1000, enabled times 1500 and 800 give a count of 1.
        int pending = 0;
        for (UserBinder binder : out) {
            if (binder.getEnabledTime() > MyProfileInteractorImpl.getInstance().getSettings().getActionAccessedTime())
                pending++;
        }
        pendingCount.set(pending);
        visibleBinders.setValue(out);
    }

    private void addTimedBinder(boolean checkTime, List<UserBinder> out, UserBinder binder) {
        Task task = new Task();
        task.setObjectId(binder.getInnerBoardId());
        task.setId(binder.getItemId());

        // Tasks rejected here are dropped; every other task is added below, after its enabled time
        // is filled in where needed.
        if (!isDisplayable(task))
            return;

        long startDate = task.getStartTime();
        // The due date goes through parseDueTime here, while isDisplayable uses the raw value.
        long dueDate = CountFormatter.parseDueTime(task.getDueDate());
        long enabledTime = binder.getEnabledTime();
        long update = task.getUpdatedTime();

        // In a timed pass an unenabled task gets its start time once started; otherwise, once past
        // due, it gets the due time if that precedes the start, else its updated time. With start
        // 0 and a passed due time, the due time is not below 0, so the updated time is used.
        // Untimed passes enable any unenabled task at its updated time.
        if (checkTime) {
            if (startDate != 0 && startDate <= System.currentTimeMillis()
                    && enabledTime == 0) {
                BinderFetcher.updateBinder(binder, task.getStartTime(), null);
            } else if (dueDate != 0 && dueDate <= System.currentTimeMillis()) {
                if (enabledTime == 0 && dueDate < startDate)
                    BinderFetcher.updateBinder(binder, dueDate, null);
                else if (enabledTime == 0)
                    BinderFetcher.updateBinder(binder, update, null);
            }
        } else if (enabledTime == 0) {
            BinderFetcher.updateBinder(binder, update, null);
        }

        out.add(binder);
    }

    private boolean isDisplayable(Task task) {
        long startDate = task.getStartTime();
        long dueDate = task.getDueDate();

        // Nothing is shown while the binder manager is not ready or the task_list flag is off.
        // Otherwise only a future start combined with a due date CountFormatter rejects hides the
        // task.
        if (!CoreManager.getInstance().getBinderManager().isReady() ||
                !FlagManager.getInstance().isEnabled(ChatFeature.task_list))
            return false;
        // startDate在限定時間內
        else if (startDate != 0 && startDate <= System.currentTimeMillis())
            return true;
            // dueDate在限定時間內
        else if (dueDate != 0 && CountFormatter.isValidDate(dueDate))
            return true;
        else if (startDate == 0)
            return true;
        return false;
    }

    /**
     * 是否有效的
     */
    private boolean isValidSignature(SignatureFile sf) {
        // Validity rests entirely on the current signee as judged by SignatureHelper.
        return SignatureHelper.isValid(sf.getCurrentSignee());
    }

    /**
     * 添加transaction
     */
    private static void addTransaction(List<UserBinder> out, UserBinder binder) {
        BinderTransaction t = new BinderTransaction();
        t.setObjectId(binder.getInnerBoardId());
        t.setId(binder.getItemId());

        // A transaction with an actionable step is kept and, if unenabled, enabled at its updated
        // time; one without is dropped, and any enabled time it has is reset to 0.
        if (t.hasActionableStep()) {
            out.add(binder);
            if (binder.getEnabledTime() == 0)
                BinderFetcher.updateBinder(binder, t.getUpdatedTime(), null);
        } else if (binder.getEnabledTime() != 0) {
            BinderFetcher.updateBinder(binder, 0, null);
        }
    }

    private void loadBinders() {
        // The retrieved list is stored as is and filtered without time checks.
        List<UserBinder> list = CoreManager.getInstance().getReminderManager().retrieve();
        this.allBinders.setValue(list);
        reload(false);
    }

    @Override
    public void onDeleted(Collection<UserBinder> collection) {
        // Cancels the pending tick first, so the next timed reload comes a full minute after this
        // one.
        refreshHandler.removeCallbacksAndMessages(null);
        // Removes from the stored list in place, which reload then reads.
        allBinders.getValue().removeAll(collection);
        reload(false);

        refreshHandler.sendEmptyMessageDelayed(0, 60 * 1000);
    }

    @Override
    public void onChanged() {
        // No collection comes with this callback, so the current stored list is filtered again.
        refreshHandler.removeCallbacksAndMessages(null);
        reload(false);
        refreshHandler.sendEmptyMessageDelayed(0, 60 * 1000);
    }

    @Override
    public void onCreated(Collection<UserBinder> collection) {
        refreshHandler.removeCallbacksAndMessages(null);
        // New binders are appended to the stored list before filtering.
        allBinders.getValue().addAll(collection);
        reload(false);
        refreshHandler.sendEmptyMessageDelayed(0, 60 * 1000);
    }

    public MutableLiveData<BoardItem> getOpenBinderLiveData() {
        return openBinderLiveData;
    }

    public void openTransaction(@NonNull BinderTransaction transaction) {
        // A fresh interactor is made per call; only onOfflineChanged reacts. A successful fetch
        // posts the BoardItem for the fragment's openObserver, and errors are ignored, so nothing
        // is posted on failure.
        BinderInteractor interactor = new BinderInteractor2();
        interactor.addBinderListener(new BinderInteractor.BinderListener() {
            @Override
            public void onBinderOpened() {

            }

            @Override
            public void onBinderClosed() {

            }

            @Override
            public void onSyncStarted() {

            }

            @Override
            public void onSyncFinished() {

            }

            @Override
            public void onOfflineChanged(boolean isOffline) {
                // The fetch starts from this callback whichever offline state is reported.
                interactor.fetchItemInfo(transaction, new Callback<BoardItem>() {
                    @Override
                    public void onSuccess(BoardItem item) {
                        openBinderLiveData.setValue(item);
                    }

                    @Override
                    public void onError3(int errorCode, String message) {

                    }
                });
            }

            @Override
            public void onItemsLoaded(List<BoardUser> items) {

            }

            @Override
            public void onItemsUpdated(List<BoardUser> items) {

            }

            @Override
            public void onItemsDeleted(List<BoardUser> items) {

            }

            @Override
            public void onItemChanged(BinderInteractor.ItemUpdate update) {

            }

            @Override
            public void onConnected() {

            }

            @Override
            public void onRequestCanceled(int checkpointId, String status) {

            }

            @Override
            public void onRequestWarning(int missedCheckpointId, String message) {

            }

            @Override
            public void onRequestFailed(int errCode, String message) {

            }

            @Override
            public void onItemProgress(BoardUser item, long size) {

            }

            @Override
            public void onStatusChanged(int status) {

            }

            @Override
            public void onCompleted2() {

            }

            @Override
            public void onRefresh() {

            }
        });
        // The listener above is added before loading starts, so its callbacks are received.
        interactor.loadAccount(transaction.getCustomFolderNameOrDefault(), null);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Unregisters from both managers and clears the handler, which would otherwise keep
        // reloading every minute.
        CoreManager.getInstance().getReminderManager().removeListener(this);
        CoreManager.getInstance().getBinderManager().removeListener(this);
        refreshHandler.removeCallbacksAndMessages(null);
    }


    public MutableLiveData<List<UserBinder>> getVisibleBinders() {
        return visibleBinders;
    }

    @Override
    public void onUpdated(Collection<UserBinder> collection) {
        // The collection passed in is not used; the stored list is filtered again, as in
        // onChanged.
        refreshHandler.removeCallbacksAndMessages(null);
        reload(false);
        refreshHandler.sendEmptyMessageDelayed(0, 60 * 1000);
    }

    /**
     * Exposed as an ObservableInt for data binding and set on every reload.
     */
    public ObservableInt getPendingCount() {
        return pendingCount;
    }
}
