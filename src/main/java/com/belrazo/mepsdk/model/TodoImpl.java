package com.belrazo.mepsdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.BaseTask;
import com.belrazo.binder.model.entity.BoardItem;
import com.belrazo.binder.model.entity.Task;
import com.belrazo.mepsdk.user.UserContactAdapter;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.model.User;
import com.belrazo.util.Log;

import java.util.Objects;

/**
 * Simple DTO of the to-do item.
 */
public class TodoImpl implements Todo {

    private final User creator;
    private final User assignee;
    private final String title;
    private final long dueDate;
    private final long createDate;
    private final boolean flag;
    private final boolean completed;

    private final BaseTask binder;

    public TodoImpl(BaseTask task) {
        binder = task;
        // Each user is wrapped only when the task has one; otherwise creator or assignee stays
        // null and toString prints null.
        creator = task.getCreator() != null ? new UserContactAdapter(task.getCreator()) : null;
        assignee = task.getAssignee() != null ? new UserContactAdapter(task.getAssignee()) : null;
        title = task.getName();
        dueDate = task.getDueDate();
        createDate = task.getCreatedTime();
        flag = task.isMarked();
        Log.d("Todo", "TodoImpl: mFlag={}", flag);
        completed = task.isCompleted();
    }

    public BaseTask getBinder() {
        return binder;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TodoImpl todo = (TodoImpl) o;
        return binder.equals(todo.binder);
    }

    @Override
    public int hashCode() {
        return Objects.hash(binder);
    }

    @Override
    public String toString() {
        return "Todo{" +
                "mCreator=" + creator +
                ", mAssignee=" + assignee +
                ", mTitle='" + title + '\'' +
                ", mDueDate=" + dueDate +
                ", mCreateDate=" + createDate +
                ", mChat=" + binder.getBinderId() +
                ", mFlag=" + flag +
                ", mCompleted=" + completed +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Type marker read back by CREATOR: 0 for a Task, 1 otherwise
        if (binder instanceof Task) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
        }
        // The two ids follow the marker in the order CREATOR reads them, so changing either side
        // alone misreads the parcel.
        dest.writeString(binder.getId());
        dest.writeString(binder.getObjectId());
    }

    public static final Parcelable.Creator<TodoImpl> CREATOR = new Parcelable.Creator<TodoImpl>() {
           @Override
           public TodoImpl createFromParcel(Parcel source) {
               int item_type = source.readInt();
               String id = source.readString();
               String object_id = source.readString();
               BaseTask binder;
               // Only marker 0 restores a Task; any other value restores a BoardItem, so a
               // parceled non-Task subclass of BaseTask other than BoardItem also comes back as a
               // BoardItem.
               if (item_type == 0) {
                   binder = new Task();
               } else {
                   binder = new BoardItem();
               }
               binder.setId(id);
               binder.setObjectId(object_id);
               return new TodoImpl(binder);
           }

           @Override
           public TodoImpl[] newArray(int size) {
               return new TodoImpl[size];
           }
       };
}
