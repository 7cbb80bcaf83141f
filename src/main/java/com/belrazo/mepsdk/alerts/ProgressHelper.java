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

/**
 * Keeps at most one progress dialog in static fields, together with the context it was shown for,
 * so any caller can dismiss it.
 */
public class ProgressHelper {
    private static final String TAG = "g";
    private static ProgressDialog2 dialog;
    private static Context currentContext;

    /**
     * Compares by reference: only the context that showed the current dialog can dismiss it, and
     * calls from any other context are ignored.
     */
    public static void dismissFor(final Context paramContext) {
        if (currentContext == paramContext) {
            dismiss2();
            currentContext = null;
            dialog = null;
        }
    }

    public static void show(final Context paramContext, final CharSequence paramCharSequence) {
        showCancelable(paramContext, paramCharSequence, true, null);
    }

    /**
     * A null context does nothing. Any dialog already showing is dismissed first so that only one
     * is ever on screen. For a finishing Activity the stored context is cleared and nothing is
     * shown.
     */
    public static void showWithOptions(final Context paramContext, final CharSequence paramCharSequenceTitle, final CharSequence msg, final boolean paramBoolean, final DialogInterface.OnCancelListener paramOnCancelListener) {
        if (paramContext == null) {
            return;
        }
        dismiss2();

        if (paramContext instanceof Activity) {
            final Activity baseActivity1 = (Activity) paramContext;
            if (baseActivity1.isFinishing()) {
                currentContext = null;
                Log.w("g", "{} destroyed", baseActivity1);
                return;
            }
        }

        if (paramContext != currentContext) {
            currentContext = paramContext;
        }

        dialog = ProgressDialog2.createDefault(paramContext, paramCharSequenceTitle, false, paramBoolean, paramOnCancelListener);

        dialog.setMessage(paramCharSequenceTitle);
        // The secondary line is touched only for non-empty text; otherwise it keeps whatever
        // visibility the layout gives it.
        if( !TextUtils.isEmpty(msg)) {
            dialog.setSecondaryText(msg);
        }
        dialog.show();
    }

    /**
     * The boolean decides whether the dialog can be cancelled, and the listener may be null.
     */
    public static void showCancelable(final Context paramContext, final CharSequence paramCharSequenceTitle, final boolean paramBoolean, final DialogInterface.OnCancelListener paramOnCancelListener) {
           showWithOptions(paramContext,paramCharSequenceTitle,null,paramBoolean,paramOnCancelListener);
    }

    /**
     * A null title makes setMessage hide the message view, leaving only the progress indicator.
     */
    public static void showIndefinite(final Context paramContext, final boolean paramBoolean) {
        showCancelable(paramContext, null, paramBoolean, null);
    }

    public static void showIndefiniteWithListener(final Context paramContext, final boolean paramBoolean, final DialogInterface.OnCancelListener paramOnCancelListener) {
        showCancelable(paramContext, null, paramBoolean, paramOnCancelListener);
    }

    public static void showSimple(final Context baseActivity) {
        show(baseActivity, null);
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
     * Returns true only if a dialog was showing and was dismissed. A dialog that was created but
     * is not showing keeps its reference. Any exception is logged and swallowed, and false is
     * returned.
     */
    public static boolean dismiss2() {
        try {
            Dialog current = dialog;
            if (current != null && current.isShowing()) {
                dialog.dismiss();

                dialog= null;

                return true;
            }
        } catch (Throwable localThrowable) {
            Log.e(TAG, "dismiss() {}", localThrowable);
        }
        return false;
    }

    /**
     * The dialog registers itself as its own dismiss, show and cancel listener.
     */
    protected static class ProgressDialog2 extends android.app.Dialog implements DialogInterface.OnDismissListener, DialogInterface.OnShowListener, DialogInterface.OnCancelListener {
        private boolean messageVisible;

        public ProgressDialog2(Context paramContext, int paramInt) {
            super(paramContext, paramInt);
            setupListeners();
        }

        private static ProgressDialog2 createWithSize(final Context baseActivity, final CharSequence paramCharSequence, final boolean paramBoolean1, boolean paramBoolean2, final DialogInterface.OnCancelListener paramOnCancelListener, final boolean paramBoolean3, final float paramFloat) {
           return createAndConfigure(baseActivity,paramCharSequence,paramBoolean1,paramBoolean2,paramOnCancelListener,paramBoolean3,paramFloat,0,0);
        }

        private void setupListeners() {
            // A Dialog holds one listener of each kind, so the later setOnCancelListener in
            // createAndConfigure replaces this cancel registration.
            super.setOnDismissListener(this);
            super.setOnShowListener(this);
            super.setOnCancelListener(this);
            setMessageVisible(true);
        }

        private static ProgressDialog2 createAndConfigure( final Context baseActivity, final CharSequence paramCharSequence, final boolean paramBoolean1, boolean paramBoolean2,  DialogInterface.OnCancelListener paramOnCancelListener, final boolean paramBoolean3,
                                                            final float paramFloat,int width , int height) {

            // Wraps the context in the branding theme, so the dialog layout resolves against that
            // theme.
            ContextThemeWrapper contextWrapper = new ContextThemeWrapper(baseActivity, OrgBranding.getInstance().getThemeRes(baseActivity));

            final ProgressDialog2 delegate = new ProgressDialog2(contextWrapper, StyleIds.progress_dialog_style);
            delegate.setMessageVisible(paramBoolean3);
            delegate.setTitle("");
            // The content view must be set before findViewById and setMessage; until then
            // setMessage returns early.
            delegate.setContentView(LayoutRes.dialog_progress);

            TextView textView = delegate.findViewById(ViewIds.progress_message);
            // A size is applied only when positive, and the unit is scaled pixels. createDefault
            // passes 0, so the layout size is kept.
            if (paramFloat > 0) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, paramFloat);
            }

            delegate.setMessage(paramCharSequence);
            delegate.setCancelable(paramBoolean2);
            delegate.setOnCancelListener(paramOnCancelListener);

            WindowManager.LayoutParams layoutParams = delegate.getWindow().getAttributes();

            layoutParams.gravity = Gravity.CENTER;
            // Width and height override the window only when positive. The default path passes 0
            // for both, so the style's size stays and only the centering applies.
            if (width > 0) {
                layoutParams.width = width;
            }

            if (height > 0) {
                layoutParams.height = height;
            }

            delegate.getWindow().setAttributes(layoutParams);

            return delegate;
        }

        private static ProgressDialog2 createDefault(Context baseActivity, CharSequence paramCharSequence, boolean paramBoolean1,boolean paramBoolean2, DialogInterface.OnCancelListener paramOnCancelListener ) {
           return createWithSize(baseActivity,paramCharSequence,paramBoolean1,paramBoolean2,paramOnCancelListener,true,0.0F);
        }

        /**
         * Null or empty text hides the message view with GONE. Before the content view is set,
         * this does nothing.
         */
        public void setMessage(CharSequence paramCharSequence) {
            TextView localTextView = findViewById(ViewIds.progress_message);
            if (localTextView == null) {
                return;
            }
            findViewById(ViewIds.progress_indicator).getVisibility();
            if (!TextUtils.isEmpty(paramCharSequence)) {
                localTextView.setVisibility(View.VISIBLE);
                localTextView.setText(paramCharSequence);
            } else {
                localTextView.setVisibility(View.GONE);
            }
        }

        /**
         * The value is only stored here. It takes effect on the next window focus change, where it
         * toggles the progress indicator.
         */
        public void setMessageVisible(boolean paramBoolean) {
            messageVisible = paramBoolean;
        }

        /**
         * The secondary line is always made visible, whatever text is passed.
         */
        public void setSecondaryText(CharSequence message) {

            TextView textView = (TextView)findViewById(ViewIds.progress_secondary_text);
            textView.setText(message);
            textView.setVisibility(View.VISIBLE);
        }

        public boolean isMessageVisible() {
            return messageVisible;
        }

        @Override
        public void onCancel(DialogInterface paramDialogInterface) {
        }

        @Override
        public void onDismiss(DialogInterface paramDialogInterface) {
        }

        @Override
        public void onShow(DialogInterface paramDialogInterface) {
        }

        /**
         * messageVisible is applied to the progress indicator, not the message text, and is
         * re-applied on every focus change after the dialog is shown.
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
