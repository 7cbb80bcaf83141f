package app.ui;

import androidx.fragment.app.DialogFragment;

import com.belrazo.mepsdk.alerts.AlertDialogFragment;

/**
 * The base of the presenter-driven screens: BaseFragment2 with the dialog calls under the names
 * these screens use. A positive alert result arrives in onAlertDialogResult.
 *
 * @param <T> the type of the screen's presenter
 */
public abstract class BaseFragment3<T> extends BaseFragment2 {

    /** The screen's presenter; the screen creates it and hands itself to it. */
    public T presenter;

    /** Shows the dialog on the child fragment manager, or queues it while paused. */
    public void showDialog(DialogFragment dialog, String tag) {
        showDialog3(dialog, tag);
    }

    public void showDialogFragment(DialogFragment dialog, String tag) {
        showDialog3(dialog, tag);
    }

    @Override
    public void onDialogResult(AlertDialogFragment dialog) {
        onAlertDialogResult(dialog);
    }

    /** Override to handle the positive button of an alert this screen showed. */
    public void onAlertDialogResult(AlertDialogFragment dialog) {
    }
}
