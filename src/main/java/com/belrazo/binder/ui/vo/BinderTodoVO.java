/*
 * Maps a Task's object id and id to the VO's object id and item id and back, either onto a new VO
 * or onto an existing one.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Task;

import org.parceler.Parcel;

@Parcel
public class BinderTodoVO extends EntityVO {

    public static final String NAME = "BinderTodoVO";

    /**
     * Builds a new VO with the same mapping copyFrom applies to an existing instance.
     */
    public static BinderTodoVO from(Task todo) {
        BinderTodoVO todoVO = new BinderTodoVO();
        todoVO.setObjectId(todo.getObjectId());
        todoVO.setItemId(todo.getId());
        return todoVO;
    }

    public void copyFrom(Task o) {
        setObjectId(o.getObjectId());
        setItemId(o.getId());
    }

    /**
     * Returns a new Task carrying only the two ids.
     */
    public Task toBinderTodo() {
        Task o = new Task();
        o.setObjectId(getObjectId());
        o.setId(getItemId());
        return o;
    }

}
