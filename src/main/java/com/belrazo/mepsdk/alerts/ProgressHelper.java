/*
 * Keeps one tracked progress dialog in static state shared by every caller. Each show variant ends
 * in showWithOptions, which closes any dialog still showing, records the calling context, builds a
 * themed ProgressDialog2 and shows it. dismiss2 closes whatever tracked dialog is showing.
 * dismissFor closes it only for the context that last showed one, so another screen cannot close
 * it. The alias methods forward to these paths. ProgressDialog2 lays out a primary message that is
 * hidden when empty, an optional secondary text, and an indicator whose visibility is reapplied on
 * each window focus change.
 */
package com.belrazo.mepsdk.alerts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.belrazo.util.Log;

import app.branding.OrgBranding;
import app.resources.LayoutRes;
import app.res.StyleIds;
import app.resources.ViewIds;

public class ProgressHelper {
    private static final String TAG = "g";
    /**
     * The tracked dialog. showWithOptions sets it, and dismiss2 clears it only when it was
     * showing. A dialog the user cancelled stays referenced here until the next show or a matching
     * dismissFor.
     */
    private static ProgressDialog2 dialog;
    /**
     * The context that last showed a dialog, compared by reference in dismissFor. It is reset to
     * null when the calling activity is finishing.
     */
    private static Context currentContext;

    /**
     * Matching is by identity, not equals. On a match both fields are cleared, even when dismiss2
     * found nothing showing.
     */
    public static void dismissFor(final Context context) {
        if (currentContext == context) {
            dismiss2();
            currentContext = null;
            dialog = null;
        }
    }

    /**
     * Always cancelable with no cancel listener. The message is passed on as the dialog's title
     * text.
     */
    public static void show(final Context context, final CharSequence message) {
        showCancelable(context, message, true, null);
    }

    public static void showWithOptions(final Context context, final CharSequence title, final CharSequence msg, final boolean cancelable, final DialogInterface.OnCancelListener cancelListener) {
        // A null context returns before dismissing, so any dialog already showing stays up.
        if (context == null) {
            return;
        }
        // Closing the previous dialog first keeps a single tracked dialog. Without this, the old
        // dialog would stay on screen with no reference left to close it.
        dismiss2();

        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            // A finishing activity gets no new dialog. The previous one was already closed above,
            // and currentContext is cleared.
            if (activity.isFinishing()) {
                currentContext = null;
                Log.w("g", "{} destroyed", activity);
                return;
            }
        }

        if (context != currentContext) {
            currentContext = context;
        }

        // title goes in as createDefault's message, with the indicator visible and no text size or
        // window size override.
        dialog = ProgressDialog2.createDefault(context, title, false, cancelable, cancelListener);

        // A null or empty title leaves the primary message view GONE, so only the indicator and
        // any secondary text show.
        dialog.setMessage(title);
        // With an empty msg, the secondary view is left as the layout declares it.
        if( !TextUtils.isEmpty(msg)) {
            dialog.setSecondaryText(msg);
        }
        dialog.show();
    }

    /**
     * Never sets secondary text.
     */
    public static void showCancelable(final Context context, final CharSequence title, final boolean cancelable, final DialogInterface.OnCancelListener cancelListener) {
           showWithOptions(context,title,null,cancelable,cancelListener);
    }

    /**
     * The null title hides the primary message, leaving only the indicator.
     */
    public static void showIndefinite(final Context context, final boolean cancelable) {
        showCancelable(context, null, cancelable, null);
    }

    public static void showIndefiniteWithListener(final Context context, final boolean cancelable, final DialogInterface.OnCancelListener cancelListener) {
        showCancelable(context, null, cancelable, cancelListener);
    }

    /**
     * Goes through show, so the dialog is always cancelable here.
     */
    public static void showSimple(final Context context) {
        show(context, null);
    }

    /** Same as showSimple: a progress dialog with no message. */
    public static void show(final Context context) {
        showSimple(context);
    }

    /** Same as showSimple: the callers that name it showProgress. */
    public static void showProgress(final Context context) {
        showSimple(context);
    }

    /** Same as showIndefinite. */
    public static void showProgress(final Context context, final boolean cancelable) {
        showIndefinite(context, cancelable);
    }

    /** Same as show: a progress dialog carrying the message. */
    public static void showMessage(final Context context, final CharSequence message) {
        show(context, message);
    }

    /** Same as dismiss2, for the callers that name it dismissProgress. */
    public static void dismissProgress() {
        dismiss2();
    }

    /** Same as dismiss2, for the callers that name it hide. */
    public static void hide() {
        dismiss2();
    }

    /** Same as dismissFor: only the context that showed the dialog dismisses it. */
    public static void dismiss(final Context context) {
        dismissFor(context);
    }

    /** Same as dismissFor, called when the showing screen goes away. */
    public static void release(final Context context) {
        dismissFor(context);
    }

    /**
     * Returns true only when a showing dialog was dismissed. Any Throwable from the dismissal is
     * logged and reported as false.
     */
    public static boolean dismiss2() {
        try {
            Dialog current = dialog;
            if (current != null && current.isShowing()) {
                dialog.dismiss();

                // Cleared only on this branch, so a dialog that is no longer showing keeps its
                // reference.
                dialog= null;

                return true;
            }
        } catch (Throwable e) {
            Log.e(TAG, "dismiss() {}", e);
        }
        return false;
    }

    /**
     * Registers itself as its own dismiss, show and cancel listener, all with empty bodies.
     * createAndConfigure then replaces the cancel listener with the caller's.
     */
    protected static class ProgressDialog2 extends android.app.Dialog implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener, DialogInterface.OnCancelListener {
        /**
         * Drives the progress_indicator view, not the message text. It is applied in
         * onWindowFocusChanged rather than when set.
         */
        private boolean messageVisible;

        public ProgressDialog2(Context context, int themeResId) {
            super(context, themeResId);
            setupListeners();
        }

        /**
         * Width and height of 0 leave the window size from the theme.
         */
        private static ProgressDialog2 createWithSize(final Context context, final CharSequence message, final boolean paramBoolean1, boolean cancelable, final DialogInterface.OnCancelListener cancelListener, final boolean messageVisible, final float textSizeSp) {
           return createAndConfigure(context,message,paramBoolean1,cancelable,cancelListener,messageVisible,textSizeSp,0,0);
        }

        private void setupListeners() {
            super.setOnDismissListener(this);
            super.setOnShowListener(this);
            super.setOnCancelListener(this);
            // The indicator defaults to visible until a creator overrides it.
            setMessageVisible(true);
        }

        private static ProgressDialog2 createAndConfigure( final Context context, final CharSequence message, final boolean paramBoolean1, boolean cancelable,  DialogInterface.OnCancelListener cancelListener, final boolean messageVisible,
                                                            final float textSizeSp,int width , int height) {

            // Wrapping the context in the branding theme lets the dialog's views resolve that
            // theme's attributes, while the window uses the progress style.
            ContextThemeWrapper contextWrapper = new ContextThemeWrapper(context, OrgBranding.getInstance().getThemeRes(context));

            final ProgressDialog2 delegate = new ProgressDialog2(contextWrapper, StyleIds.progress_dialog_style);
            delegate.setMessageVisible(messageVisible);
            delegate.setTitle("");
            // The content view must be set before the findViewById calls below; before this they
            // return null.
            delegate.setContentView(LayoutRes.dialog_progress);

            TextView textView = delegate.findViewById(ViewIds.progress_message);
            // A size is applied only when positive, and the unit is scaled pixels. createDefault
            // passes 0, so the layout size is kept.
            if (textSizeSp > 0) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
            }

            // An empty message hides the message view.
            delegate.setMessage(message);
            delegate.setCancelable(cancelable);
            // Replaces the self-listener set in setupListeners, so a null cancelListener leaves no
            // cancel listener at all.
            delegate.setOnCancelListener(cancelListener);

            // Centers the window. Only positive sizes override: width 600 sets 600 pixels, while 0
            // keeps the theme's width.
            WindowManager.LayoutParams layoutParams = delegate.getWindow().getAttributes();

            layoutParams.gravity = Gravity.CENTER;
            if (width > 0) {
                layoutParams.width = width;
            }

            if (height > 0) {
                layoutParams.height = height;
            }

            // Changes to the attributes take effect only once they are written back to the window.
            delegate.getWindow().setAttributes(layoutParams);

            return delegate;
        }

        /**
         * The indicator stays visible, and a text size of 0 keeps the layout's size.
         */
        private static ProgressDialog2 createDefault(Context context, CharSequence message, boolean paramBoolean1,boolean cancelable, DialogInterface.OnCancelListener cancelListener ) {
           return createWithSize(context,message,paramBoolean1,cancelable,cancelListener,true,0.0F);
        }

        /**
         * Returns silently when no content view is set yet. Otherwise non-empty text is shown and
         * empty text sets the view GONE.
         */
        public void setMessage(CharSequence message) {
            TextView messageView = findViewById(ViewIds.progress_message);
            if (messageView == null) {
                return;
            }
            findViewById(ViewIds.progress_indicator).getVisibility();
            if (!TextUtils.isEmpty(message)) {
                messageView.setVisibility(View.VISIBLE);
                messageView.setText(message);
            } else {
                messageView.setVisibility(View.GONE);
            }
        }

        public void setMessageVisible(boolean visible) {
            messageVisible = visible;
        }

        /**
         * Expects the layout to contain the secondary view. The view is made visible even for
         * empty text, which ProgressHelper avoids by checking msg first.
         */
        public void setSecondaryText(CharSequence message) {

            TextView textView = findViewById(ViewIds.progress_secondary_text);
            textView.setText(message);
            textView.setVisibility(View.VISIBLE);
        }

        public boolean isMessageVisible() {
            return messageVisible;
        }

        @Override
        public void onCancel(DialogInterface dialogInterface) {
        }

        @Override
        public void onDismiss(DialogInterface dialogInterface) {
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {
        }

        /**
         * Runs on both gaining and losing focus, so a change to messageVisible shows up at the
         * next focus change.
         */
        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            View progressMessage  =findViewById(ViewIds.progress_indicator);
            if(!isMessageVisible()){
                progressMessage.setVisibility(View.GONE);
            }else {
                progressMessage.setVisibility(View.VISIBLE);
            }
        }
    }
}
