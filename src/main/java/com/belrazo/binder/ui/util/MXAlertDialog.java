/*
 * Shows modal alert dialogs from any Context by starting this activity, which hosts one
 * DialogFragment. The static show methods pack the dialog type, texts and button label ids into
 * the Intent extras. They add the caller's callback to the static gAlertCallbackList, and the
 * Intent carries only the callback's hashCode. The activity hands the extras to an AlertFragment
 * tagged with that hash; the fragment builds one of four dialog kinds. On a button or list tap the
 * fragment looks up the callback by hash, calls it and finishes the activity, so a callback must
 * be registered before startActivity and is reachable only while it stays in the list.
 */
package com.belrazo.binder.ui.util;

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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.fragment.app.DialogFragment;

import app.ApplicationDelegate;
import app.branding.OrgBranding;
import app.resources.StringRes;
import com.belrazo.mepsdk.util2.FragmentDialogHelper;
import com.belrazo.util.Log;
import dialog.AlertDialogBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class MXAlertDialog extends AppCompatActivity {

    private static final String TAG = "MXAlertDialog";
    /**
     * Selects the dialog kind in onCreateDialog: 0 is a message with one button, 1 a confirm with
     * two buttons, 2 a list and 3 a custom view; any other value falls back to the kind for 0.
     */
    private static final String KEY_DIALOG_TYPE = "@alert_dialog_type@";

    /**
     * The most recently created instance, cleared in onDestroy; dismissAlertByListener finishes it
     * whatever dialog it currently shows.
     */
    private static MXAlertDialog gAlertActivity;
    /**
     * Callbacks registered by the show methods. An entry stays until its dialog dismisses itself,
     * dismissAlertByListener removes it, or this activity is destroyed other than for a
     * configuration change.
     */
    private static Vector<AlertCallback> gAlertCallbackList = new Vector<>();
    /**
     * Views for list titles and custom dialogs, looked up by the int in
     * KEY_CUSTOMIZE_VIEW_HASH_ID. dismissSelf removes an entry by the view's own hashCode, so an
     * entry is dropped there only if it was stored under that key.
     */
    private static HashMap<Integer, View> gAlertViewList = new HashMap<>();
    private static final String KEY_TITLE = "@alert_dialog_param_title@";
    private static final String KEY_MSG = "@alert_dialog_param_message@";
    private static final String KEY_POSITIVE_MSG = "@alert_dialog_param_positive_msg@";
    private static final String KEY_NEGATIVE_MSG = "@alert_dialog_param_negative_msg@";
    /**
     * Extra holding the callback's hashCode; when it is absent, the activity and fragment use 0.
     */
    private static final String KEY_CALLBACK_HASH_ID = "@mxalertactivity_callback_hashid@";
    private static final String KEY_CUSTOMIZE_VIEW_HASH_ID =
            "@mxalertactivity_customize_view_hashid@";
    private static final String KEY_LIST_ITEMS = "@alert_dialog_param_items@";

    /**
     * Builds the dialog chosen by KEY_DIALOG_TYPE from its arguments and routes each button or
     * item tap to the registered callback, then closes the hosting activity through dismissSelf.
     */
    public static class AlertFragment extends DialogFragment {

        /**
         * Links this dialog to its entry in gAlertCallbackList; it is saved in the instance state
         * because a recreated fragment comes through the no-argument constructor and starts at 0.
         */
        private int callbackHashId;

        private View listCustomView;

        private View customView;

        /**
         * Set by the plain, list and custom builders; createDialogWithNegative keeps its dialog
         * local, so for type 1 this stays null and onDestroy skips it.
         */
        private AlertDialog dialog;

        /**
         * DialogFragment needs a public no-argument constructor for recreation; the 0 set here is
         * replaced by setCallbackHashId or by the saved state in onCreate.
         */
        public AlertFragment() {
            callbackHashId = 0;
        }

        private Dialog createAlertDialog(@NonNull Bundle args) {
            Log.d(TAG, "createAlertDialog args=" + args);
            String msg = args.getString(KEY_MSG);
            String title = args.getString(KEY_TITLE);
            int pos_msg_id = args.getInt(KEY_POSITIVE_MSG);
            // A zero or missing label id falls back to the platform OK string; showSimpleMessage
            // passes 0, so its button reads OK.
            if (pos_msg_id == 0) {
                pos_msg_id = android.R.string.ok;
            }
            OrgBranding branding = OrgBranding.getInstance();
            // Every builder wraps the context in the theme from OrgBranding, so the dialogs use
            // that theme rather than the activity's own.
            int theme = branding.getThemeRes(requireContext());
            ContextThemeWrapper wrapper =
                    new ContextThemeWrapper(requireContext(), theme);
            AlertDialogBuilder builder = new AlertDialogBuilder(wrapper)
                    .setMessage(msg)
                    .setPositiveButton(getString(pos_msg_id),
                            (dialog, which) -> {
                                onPositive(dialog, which);
                            });
            // The title is set only when non-empty, so a null or empty title leaves a message-only
            // dialog.
            if (!TextUtils.isEmpty(title)) {
                builder.setTitle(title);
            }
            dialog = builder.create();
            return dialog;
        }

        private void onPositive(DialogInterface dialog, int which) {
            // Plain alerts call onAccept for their only button, so a ConfirmCallback registered
            // for one would run onNegativeClick through its default method.
            if (findCallback(callbackHashId) != null) {
                findCallback(callbackHashId).onAccept();
            }

            // dismissSelf runs whether or not a callback is found, so the activity closes either
            // way.
            dismissSelf();
        }

        private void onListItemClick(
                ArrayList<Integer> positions,
                DialogInterface dialog,
                int position) {
            // Hides the progress indicator shown by createListDialog before the callback runs.
            AndroidUtils.showProgress(false, getActivity());

            // The callback must implement ListCallback for the cast. It receives the string
            // resource id stored at the tapped index, not the index: with positions [idA, idB],
            // tapping the second row passes idB.
            if (findCallback(callbackHashId) != null) {
                ((ListCallback) findCallback(callbackHashId)).onItemSelected(positions.get(position));
            }

            dismissSelf();
        }

        /**
         * Returning true consumes a completed back-key release; together with
         * setCancelable(false), back doesn't close the dialog, and only its buttons or list items
         * end it.
         */
        private static boolean onKeyDismiss(DialogInterface dialog, int keyCode, KeyEvent event) {
            return keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled();
        }

        private Dialog createDialogWithNegative(@NonNull Bundle args) {
            String title = args.getString(KEY_TITLE);
            String msg = args.getString(KEY_MSG);
            int pos_msg_id = args.getInt(KEY_POSITIVE_MSG);
            // -1 marks a missing negative label: showConfirmDialog leaves the key out when given
            // -1, and the builder then uses StringRes.cancel.
            int nega_msg_id = args.getInt(KEY_NEGATIVE_MSG, -1);

            OrgBranding branding = OrgBranding.getInstance();
            int theme = branding.getThemeRes(requireContext());
            ContextThemeWrapper wrapper =
                    new ContextThemeWrapper(requireContext(), theme);
            // Positive goes to onPositiveCallback, which calls onConfirm. Negative goes to
            // onCustomNegativeDismiss, which calls onAccept, and a ConfirmCallback's default
            // onAccept runs onNegativeClick. Unlike the plain alert, a zero positive id gets no OK
            // fallback here.
            AlertDialogBuilder builder = new AlertDialogBuilder(wrapper)
                    .setMessage(msg)
                    .setPositiveButton(ApplicationDelegate.getStringById(pos_msg_id), (dialog, which) -> {
                        onPositiveCallback(dialog, which);
                    })
                    .setNegativeButton(ApplicationDelegate.getStringById(nega_msg_id == -1 ? StringRes.cancel : nega_msg_id), (dialog, which) -> onCustomNegativeDismiss(dialog, which));
            AlertDialog dialog = builder.create();

            // The title is applied to the built dialog after create(); empty or null titles are
            // skipped.
            if (!TextUtils.isEmpty(title)) {
                dialog.setTitle(title);
            }

            return dialog;
        }

        private void onPositiveCallback(DialogInterface dialog, int which) {
            // The callback must be a ConfirmCallback for the cast; its default onConfirm runs
            // onPositiveClick.
            if (findCallback(callbackHashId) != null) {
                ((ConfirmCallback) findCallback(callbackHashId)).onConfirm();
            }
            dismissSelf();
        }

        private Dialog createCustomDialog(@NonNull Bundle args) {
            String title = args.getString(KEY_TITLE);
            // Reads the view key from getArguments(), the same bundle that onCreateDialog passes
            // as args. A key with no map entry gives null, and the dialog then shows only its
            // title and buttons.
            int customId = getArguments().getInt(KEY_CUSTOMIZE_VIEW_HASH_ID);
            customView = gAlertViewList.get(customId);
            int pos_msg_id = args.getInt(KEY_POSITIVE_MSG);
            OrgBranding branding = OrgBranding.getInstance();
            int theme = branding.getThemeRes(requireContext());
            ContextThemeWrapper wrapper =
                    new ContextThemeWrapper(requireContext(), theme);
            // Cancel goes to onCustomNegative, which reports onAccept; the positive label resolves
            // through getStringById, as in the confirm dialog.
            AlertDialogBuilder builder = new AlertDialogBuilder(wrapper)
                    .setPositiveButton(ApplicationDelegate.getStringById(pos_msg_id),
                            (dialog, which) -> {
                                onCustomPositive(dialog, which);
                            })
                    .setNegativeButton(StringRes.cancel, (di, i) -> onCustomNegative(di, i));
            AlertDialog dialog = builder.create();
            if (!TextUtils.isEmpty(title)) {
                dialog.setTitle(title);
            }
            if (customView != null) {
                // Detach the view from any previous dialog before reusing it
                ViewParent vp = customView.getParent();
                if (vp instanceof ViewGroup) {
                    ((ViewGroup) vp).removeAllViews();
                }
                dialog.setView(customView);
            }
            // Kept so that onDestroy can detach the custom view from this dialog.
            this.dialog = dialog;
            return dialog;
        }

        private void onCustomNegativeDismiss(DialogInterface dialog, int which) {
            if (findCallback(callbackHashId) != null) {
                findCallback(callbackHashId).onAccept();
            }
            dismissSelf();
        }

        private Dialog createListDialog(@NonNull Bundle args) {
            // The items are string resource ids. List dialogs need KEY_LIST_ITEMS, since a missing
            // list leaves positions null and the size call below throws a NullPointerException.
            ArrayList<Integer> positions = args.getIntegerArrayList(KEY_LIST_ITEMS);
            String title = args.getString(KEY_TITLE);
            int customId = getArguments().getInt(KEY_CUSTOMIZE_VIEW_HASH_ID);
            listCustomView = gAlertViewList.get(customId);
            // An empty list gives a dialog with no rows, only the title and the cancel button.
            String[] items = new String[positions.size()];
            for (int i = 0; i < positions.size(); i++) {
                // Each id is resolved to its text for display, and positions is kept so that a tap
                // maps back to the id.
                items[i] = getString(positions.get(i));
            }

            OrgBranding branding = OrgBranding.getInstance();
            int theme = branding.getThemeRes(requireContext());
            ContextThemeWrapper wrapper =
                    new ContextThemeWrapper(requireContext(), theme);
            AlertDialogBuilder builder = new AlertDialogBuilder(wrapper)
                    .setItems(items, (dialog, which) -> onListItemClick(positions, dialog, which))
                    .setNegativeButton(getText(StringRes.cancel), (dialog, which) -> onListNegative(dialog, which));
            AlertDialog dialog = builder.create();
            // Kept so that onDestroy can clear the custom title.
            this.dialog = dialog;
            if (listCustomView != null) {
                // A custom view replaces the plain title
                ViewParent vp = listCustomView.getParent();
                if (vp instanceof ViewGroup) {
                    ((ViewGroup) vp).removeAllViews();
                }
                dialog.setCustomTitle(listCustomView);
            } else {
                // Without a custom view the title is set even when null, unlike in the other
                // kinds.
                dialog.setTitle(title);
            }
            // The indicator shown here is hidden again by onListItemClick and onListNegative, so
            // it stays up while the list is open.
            AndroidUtils.showProgress(true, getActivity());
            return dialog;
        }

        private void onCustomPositive(DialogInterface dialog, int which) {
            if (findCallback(callbackHashId) != null) {
                ((ConfirmCallback) findCallback(callbackHashId)).onConfirm();
            }
            dismissSelf();
        }

        /**
         * Cancel on the custom dialog reports onAccept, as the confirm dialog's negative button
         * does.
         */
        private void onCustomNegative(DialogInterface dialog, int which) {
            if (findCallback(callbackHashId) != null) {
                findCallback(callbackHashId).onAccept();
            }
            dismissSelf();
        }

        private void onListNegative(DialogInterface dialog, int which) {
            // Hides the list's progress indicator before reporting onAccept.
            AndroidUtils.showProgress(false, getActivity());
            if (findCallback(callbackHashId) != null) {
                findCallback(callbackHashId).onAccept();
            }
            dismissSelf();
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // getInt returns 0 when the key is missing, so such arguments build the plain alert.
            int type = getArguments().getInt(KEY_DIALOG_TYPE);
            Log.d(TAG, "onCreateDialog args=" + getArguments());
            Dialog dialog = null;
            switch (type) {
                case 0:
                default:
                    dialog = createAlertDialog(getArguments());
                    break;
                case 1:
                    dialog = createDialogWithNegative(getArguments());
                    break;
                case 2:
                    dialog = createListDialog(getArguments());
                    break;
                case 3:
                    dialog = createCustomDialog(getArguments());
                    break;
            }
            // Applied to every kind: back is consumed, and outside touches or cancel requests
            // don't close the dialog. Each dialog therefore ends through a handler that reaches
            // the callback and dismissSelf.
            dialog.setOnKeyListener((di, keyCode, event) -> onKeyDismiss(di, keyCode, event));
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            return dialog;
        }

        void dismissSelf() {
            // Finishing the host activity also removes the dialog. overridePendingTransition(0, 0)
            // has to follow finish to suppress the exit animation.
            getActivity().finish();
            getActivity().overridePendingTransition(0, 0);
            // Unregisters the callback so that the static list no longer holds it; one
            // registration is removed per call.
            removeCallback(callbackHashId);
            // Custom views leave gAlertViewList under the view's hashCode.
            if (listCustomView != null) {
                removeCustomView(listCustomView.hashCode());
            }
            if (customView != null) {
                removeCustomView(customView.hashCode());
            }
        }

        /**
         * Called by showNormalDialog before show.
         */
        public void setCallbackHashId(int callbackHashId) {
            this.callbackHashId = callbackHashId;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.d(TAG, "showNormalDialog savedInstance=" + savedInstanceState);
            // After recreation the constructor has reset the hash to 0, so it is restored from the
            // saved state.
            if (savedInstanceState != null) {
                callbackHashId = savedInstanceState.getInt(KEY_CALLBACK_HASH_ID);
            }
            // Without arguments no dialog can be built, so the host activity is finished.
            if (getArguments() == null) {
                getActivity().finish();
            }
        }

        @Override
        public void onDestroy() {
            // Clears the dialog's custom view and title, so that a view kept in gAlertViewList
            // isn't left inside a destroyed dialog when a later dialog reuses it.
            if (dialog != null) {
                dialog.setView(null);
                dialog.setCustomTitle(null);
            }
            super.onDestroy();
        }

        @Override
        public void onSaveInstanceState(@NonNull Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putInt(KEY_CALLBACK_HASH_ID, callbackHashId);
        }
    }

    /**
     * Receives the single button of a plain alert and the negative or cancel button of the other
     * kinds.
     */
    public interface AlertCallback {
        void onAccept();
    }

    /**
     * The screens implement the two buttons as onPositiveClick and onNegativeClick; the dialog
     * calls onConfirm for the positive button and onAccept for the negative one.
     */
    public interface ConfirmCallback extends AlertCallback {
        default void onConfirm() {
            onPositiveClick();
        }

        @Override
        default void onAccept() {
            onNegativeClick();
        }

        void onPositiveClick();

        void onNegativeClick();
    }

    /**
     * Used by list dialogs; onItemSelected gets the string resource id of the chosen row, not its
     * index.
     */
    public interface ListCallback extends AlertCallback {
        void onItemSelected(int i);
    }

    /**
     * res_id labels the only button; passing 0 gives OK.
     */
    public static void showMessageDialog(Context context, String msg, int res_id,
            final AlertCallback callback) {
        showDialog(context, 0, null, msg, res_id, callback);
    }

    public static void showSimpleMessage(Context context, String msg,
            final AlertCallback callback) {
        showDialog(context, 0, null, msg, 0, callback);
    }

    public static void showConfirmDialog(Context context, String title, String msg, int yes_res_id,
            int no_res_id, final ConfirmCallback callback) {
        // Builds the type 1 Intent here instead of through showDialog, so the title key is stored
        // even when null; the fragment still shows no title for null.
        Intent intent = new Intent(context, MXAlertDialog.class);
        // NEW_TASK lets a non-activity Context, such as the application, start this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle params = new Bundle();
        params.putInt(KEY_DIALOG_TYPE, 1);
        params.putString(KEY_TITLE, title);
        params.putString(KEY_MSG, msg);
        params.putInt(KEY_POSITIVE_MSG, yes_res_id);
        // Given -1, the key is left out, and the fragment's default of -1 selects the cancel
        // label.
        if (no_res_id != -1) {
            params.putInt(KEY_NEGATIVE_MSG, no_res_id);
        }
        intent.putExtras(params);
        // The callback is registered before the activity starts, so the fragment can find it by
        // hash when a button is tapped. Without a callback no hash extra is sent, and the fragment
        // searches for 0.
        if (callback != null) {
            gAlertCallbackList.add(callback);
            int hashID = callback.hashCode();
            intent.putExtra(KEY_CALLBACK_HASH_ID, hashID);
        }
        context.startActivity(intent);
    }

    public static void showDialogWithTitle(Context context, String title, String msg, int res_id,
            final AlertCallback callback) {
        showDialog(context, 0, title, msg, res_id, callback);
    }

    /**
     * A confirm dialog with the default cancel label.
     */
    public static void showConfirm(Context context, String title, String msg, int res_id,
            final ConfirmCallback callback) {
        showConfirmDialog(context, title, msg, res_id, -1, callback);
    }

    // The callers' names for the dialogs above: a message with OK, with a given button label, or
    // with a title too.

    public static void showAlert(Context context, String msg, final AlertCallback callback) {
        showSimpleMessage(context, msg, callback);
    }

    public static void showAlert(Context context, String msg, int res_id, final AlertCallback callback) {
        showMessageDialog(context, msg, res_id, callback);
    }

    public static void showAlert(Context context, String title, String msg, int res_id,
            final AlertCallback callback) {
        showDialogWithTitle(context, title, msg, res_id, callback);
    }

    public static void showMessage(Context context, String msg, final AlertCallback callback) {
        showSimpleMessage(context, msg, callback);
    }

    public static void showWithCallback(Context context, String msg, final AlertCallback callback) {
        showSimpleMessage(context, msg, callback);
    }

    public static void showWithButton(Context context, String msg, int res_id, final AlertCallback callback) {
        showMessageDialog(context, msg, res_id, callback);
    }

    public static void showAlertWithButton(Context context, String msg, int res_id,
            final AlertCallback callback) {
        showMessageDialog(context, msg, res_id, callback);
    }

    public static void showMessageWithButton(Context context, String msg, int res_id,
            final AlertCallback callback) {
        showMessageDialog(context, msg, res_id, callback);
    }

    /**
     * Finishes whichever dialog activity is current, not only the one for this listener, and
     * unregisters the listener without calling it. The finish later runs onDestroy, which clears
     * the remaining callbacks unless a configuration change is under way.
     */
    public static void dismissAlertByListener(final AlertCallback listener) {
        Log.i(TAG, "dismissAlertByListener: gAlertActivity={}", gAlertActivity);
        if (gAlertActivity != null) {
            gAlertActivity.finish();
            gAlertActivity = null;
        }
        if (gAlertCallbackList != null) {
            gAlertCallbackList.remove(listener);
        }
    }

    /** The callers' name for dismissAlertByListener. */
    public static void dismiss(final AlertCallback listener) {
        dismissAlertByListener(listener);
    }

    // Returns the first registered callback with the given hash code
    private static AlertCallback findCallback(int callbackHashId) {
        // Returns null when nothing matches, for example after a dismiss or onDestroy emptied the
        // list; matching uses hashCode alone, so callbacks with equal hash codes can't be told
        // apart.
        Iterator<AlertCallback> it = gAlertCallbackList.iterator();

        while (it.hasNext()) {
            AlertCallback c = it.next();
            if (c.hashCode() == callbackHashId) {
                return c;
            }
        }
        return null;
    }

    private static void removeCallback(int callbackHashId) {
        // Vector.remove drops the first equal element, so a callback registered twice keeps one
        // entry.
        if (findCallback(callbackHashId) != null) {
            gAlertCallbackList.remove(findCallback(callbackHashId));
        }
    }

    private static void showDialog(Context context, int dialog_type, String title,
            String msg, int res_id, AlertCallback callback) {
        // With a null context nothing is shown, and the callback is not registered.
        if (context == null) {
            Log.w(TAG, "showDialog: no context!");
        } else {
            Log.d(TAG, "showDialog type=" + dialog_type + " title=" + title + " message=" + msg);
            Intent intent = new Intent(context, MXAlertDialog.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle params = new Bundle();
            params.putInt(KEY_DIALOG_TYPE, dialog_type);
            // Absent title and message keys read back as null in the fragment.
            if (title != null) {
                params.putString(KEY_TITLE, title);
            }
            if (msg != null) {
                params.putString(KEY_MSG, msg);
            }
            // Always stored; 0 makes the plain alert fall back to OK.
            params.putInt(KEY_POSITIVE_MSG, res_id);
            intent.putExtras(params);
            if (callback != null) {
                gAlertCallbackList.add(callback);
                int hashID = callback.hashCode();
                intent.putExtra(KEY_CALLBACK_HASH_ID, hashID);
            }

            context.startActivity(intent);
        }
    }

    private void showNormalDialog(int callbackHashId, Bundle args) {
        Log.d(TAG, "showNormalDialog args=" + args);
        // The fragment tag is the callback hash as text; onNewIntent uses it to find and remove
        // dialogs by callback.
        AlertFragment dialogFragment = new AlertFragment();
        dialogFragment.setCallbackHashId(callbackHashId);
        dialogFragment.setArguments(args);
        dialogFragment.show(getSupportFragmentManager(), String.valueOf(callbackHashId));
    }

    private static void removeCustomView(int callbackHashId) {
        if (gAlertViewList != null)
            gAlertViewList.remove(callbackHashId);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded first, so that dismissAlertByListener can close this instance.
        gAlertActivity = this;
        Intent intent;
        Log.d(TAG, "onCreate");
        // On recreation the FragmentManager restores the AlertFragment with its saved hash, so a
        // new fragment is shown only on first creation.
        if ((intent = super.getIntent()) != null && savedInstanceState == null) {
            int hashcode = intent.getIntExtra(KEY_CALLBACK_HASH_ID, 0);
            showNormalDialog(hashcode, intent.getExtras());
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        gAlertActivity = null;
        // Destroying the activity drops every pending callback, including those whose dialogs
        // never ran a button. A configuration change keeps them: the restored dialog still needs
        // its callback.
        if (!isChangingConfigurations()) {
            gAlertCallbackList.clear();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        super.onNewIntent(intent);
        // The hash of the requested dialog; 0 when the Intent carried no callback.
        int callbackHashId = intent.getIntExtra(KEY_CALLBACK_HASH_ID, 0);

        // Drop dialogs of other callbacks; show the requested one unless it is already shown
        boolean hasShown = false;
        // The callbacks of removed dialogs are not called and stay in the list until onDestroy or
        // dismissAlertByListener clears them.
        for (AlertCallback callback : gAlertCallbackList) {
            if (callback.hashCode() != callbackHashId) {
                FragmentDialogHelper.removeByTag(
                        getSupportFragmentManager(),
                        String.valueOf(callback.hashCode()));
            } else {
                hasShown = FragmentDialogHelper.findByTag(
                        getSupportFragmentManager(),
                        String.valueOf(callbackHashId)) != null;
            }
        }
        // If no registered callback matches, for example a dialog without a callback and therefore
        // hash 0, hasShown stays false and a new dialog is shown.
        if (!hasShown) {
            showNormalDialog(callbackHashId, intent.getExtras());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // ApplicationDelegate's current activity points here only while this activity is resumed.
        ApplicationDelegate.setCurrentActivity(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationDelegate.setCurrentActivity(this);
    }

    /** A confirm dialog whose negative button reads cancel. */
    public static void showConfirmDialog(Context context, String title, String msg, int yes_res_id,
            final ConfirmCallback callback) {
        showConfirmDialog(context, title, msg, yes_res_id, -1, callback);
    }
}
