/*
 * Shows alert dialogs from any Context by starting this activity and hosting an
 * AlertDialogFragment inside it. The static helpers put the dialog type, title, message and button
 * text into intent extras. Callbacks and custom views cannot go into an intent, so they wait in
 * static collections and the extras carry only their hashCode. onCreate keeps the callback for the
 * current request, dismisses older dialog fragments and shows a new one, which builds one of four
 * dialog kinds and routes clicks back through the callback found by that hash. Dismissing finishes
 * the activity and drops the stored callback and view.
 */
package com.belrazo.binder.ui.util;

import app.ui.BaseActivity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.resources.StringRes;
import app.res.StyleIds;

import com.belrazo.mepsdk.util2.FragmentDialogHelper;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import dialog.AlertDialogBuilder;

public class MXProxyAuthorizationDialog extends BaseActivity {
    /**
     * Set in onCreate and cleared in onDestroy.
     */
    private static MXProxyAuthorizationDialog activeInstance = null;
    private static final String TAG = MXProxyAuthorizationDialog.class.getSimpleName();
    private static int themeResId = StyleIds.alertDialogTheme;
    /**
     * Shared by every launch and matched by hashCode against the id in the intent or saved
     * fragment state; onCreate trims it to the current request's callback, and dismissDialog
     * removes that one.
     */
    private static Vector<DialogCallback> callbacks = new Vector<>();
    /**
     * Custom views keyed by their hashCode, because a View cannot be carried in a Bundle;
     * dismissDialog removes the entry.
     */
    private static HashMap<Integer, View> customViews = new HashMap<>();

    /**
     * onCancel is reached from the negative buttons and also from the single button of a message
     * dialog.
     */
    public interface DialogCallback {
        void onCancel();
    }

    /**
     * Confirm and custom-view dialogs cast the stored callback to this type on their positive
     * button, so callbacks registered for them must implement it.
     */
    public interface ConfirmCallback extends DialogCallback {
        void onConfirm();
    }

    public interface AlertCallback extends ConfirmCallback {
    }

    /**
     * onItemSelected receives the string resource id of the tapped item, not its index:
     * onItemClicked passes items.get(which), so tapping the second of [idA, idB] passes idB.
     */
    public interface ItemCallback extends DialogCallback {
        void onItemSelected(int position);
    }

    /**
     * Shows an alert dialog with a message.
     * 
     * @param context The Android Context<p>
     * @param message The message of the dialog.<p>
     * @param positiveMsgId The positive button text.<p>
     * @param callback The callback when dialog dismisses.
     */
    public static void showSimpleDialog(Context context, String message, int positiveMsgId,
            DialogCallback callback) {
        // Type 0 is the message dialog; a null title adds no title extra.
        showDialog(context, 0, null, message, positiveMsgId, callback);
    }

    /**
     * Shows an alert dialog with custom view.
     * 
     * @param context The Android Context<p>
     * @param title The title of the dialog.<p>
     * @param customView The custom view of the dialog.<p>
     * @param positiveMsgId The positive button text.<p>
     * @param callback The callback when dialog dismisses.
     */
    public static void showCustomViewDialog(Context context, String title, View customView,
            int positiveMsgId, AlertCallback callback) {
        Intent intent = new Intent(context, MXProxyAuthorizationDialog.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a Context that is not an
        // Activity, such as the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle args = new Bundle();
        // Type 3 selects createCustomViewDialog in the fragment.
        args.putInt("@alert_dialog_type@", 3);
        if (title != null) {
            args.putString("@alert_dialog_param_title@", title);
        }
        args.putInt("@alert_dialog_param_positive_msg@", positiveMsgId);
        // Only the int key travels in the extras; a second view with an equal hashCode would
        // replace this entry.
        customViews.put(customView.hashCode(), customView);
        args.putInt("@mxalertactivity_customize_view_hashid@", customView.hashCode());
        intent.putExtras(args);
        if (callback != null) {
            callbacks.add(callback);
            intent.putExtra("@mxalertactivity_callback_hashid@", callback.hashCode());
        }
        context.startActivity(intent);
    }

    /**
     * The fragment tag is the callback hash (0 when there is no callback); onCreate later
     * dismisses fragments by this tag.
     */
    private void showFragmentDialog(int callbackHashId, Bundle bundle) {
        Log.d(TAG, "showNormalDialog args=" + bundle);
        FragmentManager fm = this.getSupportFragmentManager();
        AlertDialogFragment alertFragment = new AlertDialogFragment();
        alertFragment.setCallbackHashId(callbackHashId);
        alertFragment.setArguments(bundle);
        alertFragment.show(fm, String.valueOf(callbackHashId));
    }

    /**
     * Linear search for the first callback whose hashCode equals hashId; resetting to null after
     * each miss makes the method return null when nothing matches. Different objects with equal
     * hashCodes cannot be told apart here.
     */
    private static DialogCallback findCallback(int hashId) {
        DialogCallback callback = null;
        Iterator<DialogCallback> iterator = callbacks.iterator();
        while (iterator.hasNext()) {
            callback = iterator.next();
            if (callback.hashCode() == hashId) {
                break;
            }
            callback = null;
        }
        return callback;
    }

    /**
     * Vector.remove(Object) uses equals, so it removes the first element equal to the callback
     * found.
     */
    private static void removeCallback(int hashId) {
        if (findCallback(hashId) != null) {
            callbacks.remove(findCallback(hashId));
        }
    }

    /**
     * Null title or message adds no extra, so the fragment's getString for that key returns null.
     */
    private static void showDialog(Context context, int type, String title, String message,
            int positiveMsgId, DialogCallback callback) {
        Log.d(TAG, "showDialog type=" + type + " title=" + title + " message=" + message);
        Intent intent = new Intent(context, MXProxyAuthorizationDialog.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle args = new Bundle();
        args.putInt("@alert_dialog_type@", type);
        if (title != null) {
            args.putString("@alert_dialog_param_title@", title);
        }
        if (message != null) {
            args.putString("@alert_dialog_param_message@", message);
        }
        args.putInt("@alert_dialog_param_positive_msg@", positiveMsgId);
        intent.putExtras(args);
        if (callback != null) {
            callbacks.add(callback);
            intent.putExtra("@mxalertactivity_callback_hashid@", callback.hashCode());
        }
        context.startActivity(intent);
    }

    /**
     * Removing an absent key is a no-op.
     */
    private static void removeCustomView(int hashId) {
        if (customViews != null) {
            customViews.remove(hashId);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the dialog from its arguments and reports clicks to the callback with callbackHashId.
     * That id is set before show and restored in onCreate, because a recreated fragment loses its
     * fields.
     */
    public static class AlertDialogFragment extends DialogFragment {
        private AlertDialog alertDialog;
        private int callbackHashId = 0;
        private View customView;
        private View customListView;

        private Dialog createMessageDialog(Bundle args) {
            Log.d(TAG, "createAlertDialog args=" + args);
            String message = args.getString("@alert_dialog_param_message@");
            int positiveMsgId = args.getInt("@alert_dialog_param_positive_msg@");

            // A button id of 0 means no text was supplied, so the platform OK string is used;
            // showSimpleDialog(ctx, "msg", 0, cb) shows an OK button.
            if (positiveMsgId == 0) {
                positiveMsgId = android.R.string.ok;
            }
            alertDialog = new AlertDialogBuilder(getActivity(), themeResId)
                    .setMessage(message)
                    .setPositiveButton(positiveMsgId, (dialog, which) -> onPositiveClicked(dialog, which))
                    .create();
            return alertDialog;
        }

        /**
         * The message dialog has only this button and reports it through onCancel.
         */
        private void onPositiveClicked(DialogInterface dialog, int which) {
            DialogCallback callback = findCallback(callbackHashId);
            if (callback != null) {
                callback.onCancel();
            }
            dismissDialog();
        }

        private void onItemClicked(ArrayList items, DialogInterface dialog, int which) {
            // Releases the orientation lock set in createListDialog before reporting the choice.
            AndroidUtils.lockOrientation(false, getActivity());
            DialogCallback callback = findCallback(callbackHashId);
            if (callback != null) {
                ((ItemCallback) callback).onItemSelected(((Integer) items.get(which)).intValue());
            }
            dismissDialog();
        }

        // Consumes the release of the back key so the dialog cannot be dismissed with it.
        private static boolean onBackKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // The key-down event and canceled releases return false; the default handling that
            // follows cannot close the dialog because onCreateDialog makes it non-cancelable.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && (!event.isCanceled())) {
                return true;
            }
            return false;
        }

        private Dialog createConfirmDialog(Bundle args) {
            String title = args.getString("@alert_dialog_param_title@");
            String message = args.getString("@alert_dialog_param_message@");
            int positiveMsgId = args.getInt("@alert_dialog_param_positive_msg@");
            // -1 marks a missing negative text, which falls back to the cancel string resource.
            int negativeMsgId = args.getInt("@alert_dialog_param_negative_msg@", -1);

            AlertDialog alert =
                    new AlertDialogBuilder(getActivity(), themeResId)
                            .setMessage(message)
                            .setPositiveButton(positiveMsgId, (dialog, which) -> onConfirmClicked(dialog, which))
                            .setNegativeButton((negativeMsgId == -1) ? StringRes.cancel :
                                    negativeMsgId, (dialog, which) -> onNegativeClicked(dialog, which))
                            .create();
            // The title is set only when it is non-empty.
            if (!TextUtils.isEmpty(title)) {
                alert.setTitle(title);
            }
            return alert;
        }

        private void onConfirmClicked(DialogInterface dialog, int which) {
            // A callback that is only a DialogCallback would make this cast throw
            // ClassCastException.
            ConfirmCallback callback = (ConfirmCallback) findCallback(callbackHashId);
            if (callback != null) {
                callback.onConfirm();
            }
            dismissDialog();
        }

        private Dialog createCustomViewDialog(Bundle args) {
            String title = args.getString("@alert_dialog_param_title@");
            // getArguments() is the same bundle onCreateDialog passes in as args.
            int customViewHashId =
                    getArguments().getInt("@mxalertactivity_customize_view_hashid@");
            customView = customViews.get(customViewHashId);

            int positiveMsgId = args.getInt("@alert_dialog_param_positive_msg@");

            AlertDialog alert =
                    new AlertDialogBuilder(getActivity(), themeResId)
                            .setPositiveButton(positiveMsgId, (dialog, which) -> onCustomPositiveClicked(dialog, which))
                            .setNegativeButton(StringRes.cancel, (dialog, which) -> onCustomNegativeClicked(dialog, which))
                            .create();
            if (!TextUtils.isEmpty(title)) {
                alert.setTitle(title);
            }
            if (customView != null) {
                // A View can have only one parent, and adding one that is still attached throws
                // IllegalStateException. Clearing the old parent frees the view to be reused after
                // a recreation.
                ViewParent parent = customView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeAllViews();
                }
                alert.setView(customView);
            }
            // Kept so onDestroy can detach the custom view from the dialog.
            alertDialog = alert;
            return alert;
        }

        private void onNegativeClicked(DialogInterface dialog, int which) {
            DialogCallback callback = findCallback(callbackHashId);
            if (callback != null) {
                callback.onCancel();
            }
            dismissDialog();
        }

        private Dialog createListDialog(Bundle args) {
            // The list must be non-null; each element is a string resource id resolved into a
            // label, so [idA, idB] gives two rows in that order.
            ArrayList<Integer> items = args.getIntegerArrayList("@alert_dialog_param_items@");
            String title = args.getString("@alert_dialog_param_title@");

            int customViewHashId =
                    getArguments().getInt("@mxalertactivity_customize_view_hashid@");
            // A registered view replaces the plain title as the custom title.
            customListView = customViews.get(customViewHashId);

            String[] lists = new String[items.size()];
            for (int i = 0; i < items.size(); i++) {
                lists[i] = getString(items.get(i).intValue());
            }
            alertDialog = new AlertDialogBuilder(getActivity(), themeResId)
                    .setItems(lists, (dialog, which) -> onItemClicked(items, dialog, which))
                    .setNegativeButton(getText(StringRes.cancel), (dialog, which) -> onListNegativeClicked(dialog, which))
                    .create();
            if (customListView != null) {
                ViewParent parent = customListView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeAllViews();
                }
                alertDialog.setCustomTitle(customListView);
            } else {
                alertDialog.setTitle(title);
            }
            // Orientation stays locked until an item or the cancel button is tapped, and both
            // handlers unlock it.
            AndroidUtils.lockOrientation(true, getActivity());
            return alertDialog;
        }

        private void onCustomPositiveClicked(DialogInterface dialog, int which) {
            // Looks up the callback, casts it to ConfirmCallback, then calls onConfirm if it is
            // non-null.
            if (findCallback(callbackHashId) != null) {
                ConfirmCallback callback = (ConfirmCallback) findCallback(callbackHashId);
                if (callback != null) {
                    callback.onConfirm();
                }
            }
            dismissDialog();
        }

        private void onCustomNegativeClicked(DialogInterface dialog, int which) {
            DialogCallback callback = findCallback(callbackHashId);
            if (callback != null) {
                callback.onCancel();
            }
            dismissDialog();
        }

        private void onListNegativeClicked(DialogInterface dialog, int which) {
            // Releases the orientation lock before reporting cancel.
            AndroidUtils.lockOrientation(false, getActivity());
            DialogCallback callback = findCallback(callbackHashId);
            if (callback != null) {
                callback.onCancel();
            }
            dismissDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Type 0 gives a message dialog, 1 a confirm dialog, 2 a list and 3 a custom view; any
            // other value leaves the dialog null.
            int type = getArguments().getInt("@alert_dialog_type@");
            Dialog dialog = null;
            Log.d(TAG, "onCreateDialog args=" + getArguments());
            switch (type) {
                case 0:
                    dialog = createMessageDialog(getArguments());
                    break;
                case 1:
                    dialog = createConfirmDialog(getArguments());
                    break;
                case 3:
                    dialog = createCustomViewDialog(getArguments());
                    break;
                case 2:
                    dialog = createListDialog(getArguments());
            }
            if (dialog != null) {
                // Back key and outside touches cannot close the dialog, so it ends only through
                // the click handlers, each of which calls dismissDialog.
                dialog.setOnKeyListener((dialog1, keyCode, event) -> onBackKey(dialog1, keyCode, event));
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
            }
            return dialog;
        }

        public void dismissDialog() {
            // Finishing the host closes the dialog; overridePendingTransition(0, 0) right after
            // finish() suppresses the exit animation.
            getActivity().finish();
            getActivity().overridePendingTransition(0, 0);
            // Drops the static references to the callback and views so they are not held after
            // this request.
            MXProxyAuthorizationDialog.removeCallback(callbackHashId);
            if (customListView != null) {
                MXProxyAuthorizationDialog.removeCustomView(customListView.hashCode());
            }
            if (customView != null) {
                MXProxyAuthorizationDialog.removeCustomView(customView.hashCode());
            }
        }

        public void setCallbackHashId(int callbackHashId) {
            this.callbackHashId = callbackHashId;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.d(TAG, "showNormalDialog savedInstance=" + savedInstanceState);
            // setCallbackHashId is not called on a fragment restored by the fragment manager, so
            // the id comes back from the state saved in onSaveInstanceState.
            if (savedInstanceState != null) {
                callbackHashId = savedInstanceState.getInt("@mxalertactivity_callback_hashid@");
            }
            // A fragment without arguments cannot build a dialog, so the host is closed.
            if (this.getArguments() == null) {
                this.getActivity().finish();
            }
        }

        @Override
        public void onDestroy() {
            // Detaches the custom view and custom title from the dialog while the fragment is
            // destroyed.
            if (alertDialog != null) {
                alertDialog.setView(null);
                alertDialog.setCustomTitle(null);
            }
            super.onDestroy();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Saves the id that onCreate reads back after recreation.
            outState.putInt("@mxalertactivity_callback_hashid@", callbackHashId);
        }
    }

    @Override
    protected boolean isLandscapeLocked() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activeInstance = this;
        int hashId;
        DialogCallback alertActivityCallback;
        Log.d(TAG, "onCreate");
        Intent i = super.getIntent();
        // A dialog is shown on first creation or when onNewIntent set the flag. A plain recreation
        // with saved state relies on the fragment manager restoring the existing fragment.
        if ((i != null) && ((i.getBooleanExtra("@extra_new_dialog@", false) ||
                savedInstanceState == null)))

        {

            // Removing the flag keeps a later configuration-change recreation from showing the
            // dialog a second time.
            i.removeExtra("@extra_new_dialog@");

            hashId = i.getIntExtra("@mxalertactivity_callback_hashid@", 0);
            alertActivityCallback = null;
            // Dismisses any dialog fragment restored from an earlier request.
            for (Fragment f : getSupportFragmentManager().getFragments())
                if (f instanceof AlertDialogFragment) {
                    FragmentDialogHelper.dismissByTag(getSupportFragmentManager(), f.getTag());
                }
            // Dismisses fragments tagged with other callbacks' hashes and keeps the one that
            // matches this request.
            for (DialogCallback callback : callbacks)
                if (callback.hashCode() != hashId) {
                    FragmentDialogHelper.dismissByTag(getSupportFragmentManager(),
                            String.valueOf(callback.hashCode()));
                } else {
                    alertActivityCallback = callback;
                }
            // When a match is found, every other pending callback is dropped without being called.
            // With no match, for example hash 0 when no callback was given, the list is left
            // unchanged.
            if (alertActivityCallback != null) {
                callbacks.clear();
                callbacks.add(alertActivityCallback);
            }
            // The whole extras bundle becomes the fragment arguments, including the type and the
            // view key.
            showFragmentDialog(hashId, i.getExtras());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        activeInstance = null;
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        if (i != null) {
            // Marks the intent as a new request and recreates the activity, so onCreate runs with
            // saved state present but still shows the new dialog.
            i.putExtra("@extra_new_dialog@", true);
            super.setIntent(i);
            super.recreate();
        }
    }
}
