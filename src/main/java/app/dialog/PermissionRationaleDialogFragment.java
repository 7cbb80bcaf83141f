/*
 * Shows a dialog with a rationale message whose positive button opens the system details settings
 * page for this app and whose negative button only closes it. newInstance stores the message and a
 * finish flag in the fragment arguments, onCreateDialog reads the message and onDismiss reads the
 * flag, so the fragment must be built through newInstance for either to take effect. When the flag
 * is set, dismissing the dialog also finishes the host activity, except while that activity is
 * changing configuration.
 */
package app.dialog;

import dialog.AlertDialogBuilder;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.resources.StringRes;

import com.belrazo.util.Log;

/**
 * Shows a rationale message with a button that opens the app's details settings page.
 */

public class PermissionRationaleDialogFragment extends DialogFragment {

    /**
     * The keys "rational" and "finishOnDismiss" must match the ones read in onCreateDialog and
     * shouldFinishOnDismiss; keeping them in the arguments bundle lets them survive the fragment
     * being recreated.
     */
    public static PermissionRationaleDialogFragment newInstance(String rationale, boolean shouldFinish) {
        PermissionRationaleDialogFragment rationaleDialogFragment = new PermissionRationaleDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("rational", rationale);
        bundle.putBoolean("finishOnDismiss", shouldFinish);
        rationaleDialogFragment.setArguments(bundle);
        return rationaleDialogFragment;
    }

    /**
     * A fragment without arguments never finishes its activity.
     */
    private boolean shouldFinishOnDismiss(){
        if (getArguments() == null){
            return false;
        }
        return getArguments().getBoolean("finishOnDismiss", false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        Bundle arguments = getArguments();
        // Without a host activity or arguments there is no message to show, so the plain dialog
        // from the superclass is returned instead.
        if (activity == null || arguments == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setMessageText(arguments.getString("rational"))
                .setPositiveButton(StringRes.jo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Context context = getActivity();
                        if (context == null)  return;
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The package URI built from this app's own package name selects its
                        // details page rather than the general settings screen.
                        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(StringRes.T6, null);
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A rotation also dismisses the dialog; skipping finish in that case keeps the activity
        // alive while it is recreated.
        if (shouldFinishOnDismiss() && !requireActivity().isChangingConfigurations()){
            Log.d("RetionalDialogFragment", "onDismiss: finish activity on dismiss");
            requireActivity().finish();
        }
    }
}
