package app.todo;

import app.ui.BaseView;

public interface AddTodoView extends BaseView {
    void dismiss();
}
