/*
 * Finishes the template-board path by handing the already created board to the stored callback
 * once createWorkflow answers. Success and failure both call onSuccess with that board, so the
 * caller learns of the board even when its workflow could not be created.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.Workflow;
import com.belrazo.util.Log;

class WorkflowCallback implements Callback<Workflow> {
    final UserBindersInteractorImpl outer;
    final UserBinder binder;
    final Callback callback;

    WorkflowCallback(UserBindersInteractorImpl userBindersInteractorImpl, Callback callback, UserBinder userBinder) {
        this.outer = userBindersInteractorImpl;
        this.callback = callback;
        this.binder = userBinder;
    }

    @Override
    public void onSuccess(Workflow workflow) {
        Log.d("UserBindersInteractorImpl", "createWorkflow: success");
        if (this.callback != null) {
            this.callback.onSuccess(this.binder);
        }
    }

    @Override
    public void onError3(int errorCode, String errorMessage) {
        // The workflow error is only logged; the caller still receives the board through
        // onSuccess.
        Log.e("UserBindersInteractorImpl", "createWorkflow: errorCode={}, message={}", errorCode, errorMessage);
        if (this.callback != null) {
            this.callback.onSuccess(this.binder);
        }
    }
}
