/*
 * Receives the result of opening a chat from the mentions list and closes the hosting activity. On
 * success it finishes the activity. On the not-found error code it also queues a dialog task
 * before finishing. Every other error code is ignored.
 */
package app.mentions;

import com.belrazo.mepsdk.util2.TaskQueue;

import app.callback.ResultCallback;

import app.meet.error.MeetErrorCode;

class MentionsCallback implements ResultCallback<Void> {
    final MentionsListFragment fragment;

    MentionsCallback(MentionsListFragment f) {
        this.fragment = f;
    }

    @Override
    public void onError(int i, String s) {
        if (i == MeetErrorCode.MEPObjectNotFoundError.getCode()) {
            // The dialog is queued as a task that is handed an Activity when it runs, rather than
            // drawn on the fragment's activity, which is finished on the next lines.
            TaskQueue.getInstance().addTask(new ShowErrorDialogTask(this));
            if (this.fragment.getActivity() != null) {
                this.fragment.getActivity().finish();
            }
        }
    }

    @Override
    public void onCompleted(Void param) {
        if (this.fragment.getActivity() != null) {
            this.fragment.getActivity().finish();
        }
    }
}
