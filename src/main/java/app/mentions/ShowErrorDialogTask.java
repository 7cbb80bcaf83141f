/*
 * A queued task that, when run with an Activity, shows the fragment's not-found dialog on that
 * Activity, reaching the fragment through the callback.
 */
package app.mentions;

import android.app.Activity;

import com.belrazo.mepsdk.util2.ActivityTask;

class ShowErrorDialogTask extends ActivityTask {
    final MentionsCallback callback;

    ShowErrorDialogTask(MentionsCallback c) {
        this.callback = c;
    }

    @Override
    public void run(Activity activity) {
        this.callback.fragment.showErrorDialog(activity);
    }
}
