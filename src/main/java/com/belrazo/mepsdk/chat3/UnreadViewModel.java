package com.belrazo.mepsdk.chat3;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.UserBinder;

/**
 * The unread state of one binder that the chat screen and its settings share: the unread count
 * (which the status card also reads as its progress value: 0 idle, 100 in progress, 200 done), and
 * whether a request for the binder is running. Built for a binder through getInstance and handed
 * out by ChatViewModelFactory, so every screen of the activity sees the same instance.
 */
public class UnreadViewModel extends ViewModel {

    private final MutableLiveData<Integer> unreadCount = new MutableLiveData<>(0);
    private final BinderEntity binder;
    private boolean enabled = true;
    private boolean loading;

    public UnreadViewModel(BinderEntity binder) {
        this.binder = binder;
    }

    public static UnreadViewModel getInstance(BinderEntity binder) {
        return new UnreadViewModel(binder);
    }

    public MutableLiveData<Integer> getUnreadCountLiveData() {
        return unreadCount;
    }

    public int getUnreadCount() {
        Integer value = unreadCount.getValue();
        return value == null ? 0 : value;
    }

    /** The binder whose state this is; a chat screen that switches binders points it at the new one. */
    public void setBinderId(String binderId) {
        binder.setObjectId(binderId);
    }

    /** The time the binder was last updated. */
    public long getBinderTimestamp() {
        return binder.getUpdatedTime();
    }

    /** Reads the binder's unread count. */
    public void load() {
        UserBinder userBinder = binder.getUserBoard();
        unreadCount.postValue(userBinder == null ? 0 : userBinder.getUnreadCount());
    }

    /** Taken by a screen that opens the binder: no request of an earlier screen is running any more. */
    public void acquire() {
        loading = false;
        enabled = true;
    }

    public boolean isBusy() {
        return loading;
    }

    /** A running request shows as busy; observers are told so with the current value. */
    public void setLoading(boolean loading) {
        this.loading = loading;
        unreadCount.postValue(getUnreadCount());
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
