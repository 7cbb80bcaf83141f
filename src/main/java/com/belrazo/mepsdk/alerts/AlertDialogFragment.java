/*
 * Builds an AlertDialog from values stored in the fragment's arguments and sends its events to a
 * receiver found at the moment of each event. The Builder collects the texts, color, stacking flag
 * and caller extras into a Bundle, keeps the listeners in fields, and create copies both onto a
 * new fragment. onCreateDialog rebuilds the dialog from the arguments and asks a view provider for
 * a content view. It applies the enabled state, color and stacking once the dialog shows. Each
 * callback finds its receiver through target: the explicit listener first, then the parent
 * fragment, then the activity.
 */
package com.belrazo.mepsdk.alerts;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * An alert kept in a DialogFragment, so it survives a rotation and can be queued by the base
 * screens while they are paused. Its texts travel in the arguments; callers add their own
 * arguments (setArguments/setExtras) and read them back from getArguments() in the callbacks.
 * <p>
 * Results go to the listener the builder was given, else to the parent fragment, else to the
 * activity, whichever implements the callback type: the positive button calls
 * {@link DialogListener#onDialogResult}, the negative button and a cancel call
 * {@link DialogCallback#onDialogCancel}; showing and dismissing call onDialogShow and
 * onDialogDismiss. A {@link ActivityCallback} (the view provider) may supply a content view.
 */
public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * These keys share one Bundle with the caller's extras. If an extra uses the same key,
     * whichever call comes later on the Builder wins.
     */
    private static final String ARG_TITLE = "alert_title";
    private static final String ARG_MESSAGE = "alert_message";
    private static final String ARG_POSITIVE = "alert_positive";
    private static final String ARG_NEGATIVE = "alert_negative";
    private static final String ARG_POSITIVE_COLOR = "alert_positive_color";
    private static final String ARG_BUTTONS_STACKED = "alert_buttons_stacked";

    /** Receives the positive result. */
    public interface DialogListener {
        void onDialogResult(AlertDialogFragment dialog);
    }

    /** Receives the whole life of the dialog. */
    public interface DialogCallback extends DialogListener {
        /**
         * The empty default lets a DialogCallback ignore the positive button. target still treats
         * a DialogCallback as a DialogListener, so it can be picked for the positive result.
         */
        @Override
        default void onDialogResult(AlertDialogFragment dialog) {
        }

        void onDialogCancel(AlertDialogFragment dialog);

        void onDialogShow(AlertDialogFragment dialog);

        void onDialogDismiss(AlertDialogFragment dialog);
    }

    /** Supplies the content view of the dialog, or null for none. */
    public interface ActivityCallback {
        View onCreateDialogView(AlertDialogFragment dialog);
    }

    /**
     * The builder's listeners live only in these fields. A fragment recreated by the system starts
     * without them, and target then falls back to the parent fragment or the activity.
     */
    private DialogListener listener;
    private DialogListener negativeListener;
    private ActivityCallback viewProvider;
    private View contentView;
    /**
     * Holds a state set before the dialog or its buttons exist, so the show listener can apply it.
     */
    private boolean positiveEnabled = true;

    public void setListener(DialogListener listener) {
        this.listener = listener;
    }

    public void setViewProvider(ActivityCallback viewProvider) {
        this.viewProvider = viewProvider;
    }

    /** The content view the provider gave, or null. */
    public View getContentView() {
        return contentView;
    }

    public View getDialogContent() {
        return getContentView();
    }

    public View getDialogView() {
        return getContentView();
    }

    public void setPositiveButtonEnabled(boolean enabled) {
        // This works both before and after the dialog exists. The field is read by the show
        // listener, and an existing AlertDialog's button is updated directly. getButton can still
        // return null before the dialog has shown.
        positiveEnabled = enabled;
        Dialog dialog = getDialog();
        if (dialog instanceof AlertDialog) {
            Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setEnabled(enabled);
            }
        }
    }

    public void setPositiveEnabled(boolean enabled) {
        setPositiveButtonEnabled(enabled);
    }

    /**
     * The first candidate that is an instance of type wins; null if none is. Example: with no
     * listener, and both the parent fragment and the activity implementing DialogCallback,
     * onDialogCancel goes to the parent fragment.
     */
    private <T> T target(Class<T> type) {
        if (type.isInstance(listener)) {
            return type.cast(listener);
        }
        Fragment parent = getParentFragment();
        if (type.isInstance(parent)) {
            return type.cast(parent);
        }
        if (type.isInstance(getActivity())) {
            return type.cast(getActivity());
        }
        return null;
    }

    private ActivityCallback provider() {
        // An explicit provider wins. Otherwise the listener, the parent fragment or the activity
        // may supply the view, if it implements ActivityCallback.
        if (viewProvider != null) {
            return viewProvider;
        }
        return target(ActivityCallback.class);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A fragment made without the builder has no arguments. The empty Bundle then gives a
        // dialog with no title, message or buttons.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        CharSequence title = args.getCharSequence(ARG_TITLE);
        CharSequence message = args.getCharSequence(ARG_MESSAGE);
        CharSequence positive = args.getCharSequence(ARG_POSITIVE);
        CharSequence negative = args.getCharSequence(ARG_NEGATIVE);
        if (title != null) {
            builder.setTitle(title);
        }
        if (message != null) {
            builder.setMessage(message);
        }
        // A button is added only when its text was set, and clicks on it come to this fragment's
        // onClick.
        if (positive != null) {
            builder.setPositiveButton(positive, this);
        }
        if (negative != null) {
            builder.setNegativeButton(negative, this);
        }
        ActivityCallback provider = provider();
        // The provider is asked again each time the dialog is created, for example after a
        // rotation. The view is kept until onDestroyView clears it.
        contentView = provider != null ? provider.onCreateDialogView(this) : null;
        if (contentView != null) {
            builder.setView(contentView);
        }
        final AlertDialog dialog = builder.create();
        // Button changes wait for the show event, because an AlertDialog's buttons are not there
        // to fetch before it is shown.
        dialog.setOnShowListener(d -> {
            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null) {
                button.setEnabled(positiveEnabled);
                if (args.containsKey(ARG_POSITIVE_COLOR)) {
                    button.setTextColor(args.getInt(ARG_POSITIVE_COLOR));
                }
                // Stacking only turns a LinearLayout parent vertical; with any other parent the
                // flag has no effect.
                if (args.getBoolean(ARG_BUTTONS_STACKED) && button.getParent() instanceof android.widget.LinearLayout) {
                    ((android.widget.LinearLayout) button.getParent()).setOrientation(android.widget.LinearLayout.VERTICAL);
                }
            }
            // The receiver is looked up when the dialog shows, not when the builder ran.
            DialogCallback callback = target(DialogCallback.class);
            if (callback != null) {
                callback.onDialogShow(this);
            }
        });
        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // The positive result goes to the first DialogListener found. A DialogCallback gets
            // its empty default unless it overrides onDialogResult.
            DialogListener l = target(DialogListener.class);
            if (l != null) {
                l.onDialogResult(this);
            }
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            // A plain listener given for the negative button gets onDialogResult and nothing else.
            // A DialogCallback given for it gets onDialogCancel. With none, target looks for a
            // DialogCallback. Example: a plain listener passed to both setPositiveButton and
            // setNegativeButton gets onDialogResult from either button.
            if (negativeListener != null && !(negativeListener instanceof DialogCallback)) {
                negativeListener.onDialogResult(this);
                return;
            }
            DialogCallback callback = negativeListener instanceof DialogCallback
                    ? (DialogCallback) negativeListener : target(DialogCallback.class);
            if (callback != null) {
                callback.onDialogCancel(this);
            }
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // This runs for back or a touch outside, and only while the fragment is cancelable. Button
        // clicks close the dialog without cancelling it, so they arrive through onClick instead.
        super.onCancel(dialog);
        DialogCallback callback = target(DialogCallback.class);
        if (callback != null) {
            callback.onDialogCancel(this);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        // This runs after every close, including button clicks and cancels. A DialogCallback
        // therefore hears onDialogDismiss after onDialogResult or onDialogCancel.
        super.onDismiss(dialog);
        DialogCallback callback = target(DialogCallback.class);
        if (callback != null) {
            callback.onDialogDismiss(this);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the view keeps the fragment from holding a view of a destroyed dialog; the next
        // onCreateDialog asks the provider again.
        contentView = null;
    }

    /**
     * Collects the texts, the caller's arguments and the listeners, and makes the fragment.
     */
    public static class Builder {
        private final Context context;
        /**
         * create copies this Bundle, so one builder can make several fragments that do not share
         * arguments.
         */
        private final Bundle args = new Bundle();
        private boolean cancelable = true;
        private DialogListener listener;
        private DialogListener negativeListener;
        private ActivityCallback viewProvider;

        public Builder(Context context) {
            this.context = context;
        }

        private CharSequence text(int resId) {
            return context.getText(resId);
        }

        public Builder setTitle(int resId) {
            return setTitle(text(resId));
        }

        public Builder setTitle(CharSequence title) {
            args.putCharSequence(ARG_TITLE, title);
            return this;
        }

        public Builder setMessage(int resId) {
            return setMessage(text(resId));
        }

        public Builder setMessage(CharSequence message) {
            args.putCharSequence(ARG_MESSAGE, message);
            return this;
        }

        public Builder setPositiveButton(int resId) {
            return setPositiveButton(text(resId));
        }

        public Builder setPositiveButton(CharSequence text) {
            args.putCharSequence(ARG_POSITIVE, text);
            return this;
        }

        public Builder setPositiveButton(int resId, DialogListener listener) {
            return setPositiveButton(text(resId), listener);
        }

        public Builder setPositiveButton(CharSequence text, DialogListener listener) {
            // setListener ignores null, so a null listener here keeps the one set earlier.
            setListener(listener);
            return setPositiveButton(text);
        }

        /** The positive button drawn in color (a color value, not a resource). */
        public Builder setPositiveButton(int resId, DialogListener listener, int color) {
            // The color is a raw int applied only when its key exists. A stored 0 is therefore
            // still applied, giving fully transparent text.
            args.putInt(ARG_POSITIVE_COLOR, color);
            return setPositiveButton(resId, listener);
        }

        /** The buttons one above the other rather than side by side. */
        public Builder setButtonsStacked(boolean stacked) {
            args.putBoolean(ARG_BUTTONS_STACKED, stacked);
            return this;
        }

        public Builder setColoredPositiveButton(int resId, DialogListener listener, int color) {
            return setPositiveButton(resId, listener, color);
        }

        public Builder setOkButton(int resId, DialogListener listener) {
            return setPositiveButton(resId, listener);
        }

        public Builder setPositiveButtonText(CharSequence text, DialogListener listener) {
            return setPositiveButton(text, listener);
        }

        public Builder setNegativeButton(int resId) {
            return setNegativeButton(text(resId));
        }

        public Builder setNegativeButton(CharSequence text) {
            args.putCharSequence(ARG_NEGATIVE, text);
            return this;
        }

        public Builder setNegativeButton(int resId, DialogListener listener) {
            return setNegativeButton(text(resId), listener);
        }

        public Builder setNegativeButton(CharSequence text, DialogListener listener) {
            this.negativeListener = listener;
            // A DialogCallback given for the negative button also becomes the main listener if
            // none was set yet, so it also hears show, dismiss and cancel. A later
            // setPositiveButton with a listener replaces it for those events, but the negative
            // button keeps it.
            if (this.listener == null && listener instanceof DialogCallback) {
                setListener(listener);
            }
            return setNegativeButton(text);
        }

        public Builder setNegativeButtonText(CharSequence text, DialogListener listener) {
            return setNegativeButton(text, listener);
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Adds the caller's own values to the arguments, read back through getArguments(). */
        public Builder setArguments(Bundle extras) {
            if (extras != null) {
                args.putAll(extras);
            }
            return this;
        }

        public Builder setExtras(Bundle extras) {
            return setArguments(extras);
        }

        public Builder setListener(DialogListener listener) {
            // Null is ignored, so this cannot clear a listener set earlier.
            if (listener != null) {
                this.listener = listener;
            }
            return this;
        }

        public Builder setDialogListener(DialogListener listener) {
            return setListener(listener);
        }

        public Builder setViewProvider(ActivityCallback viewProvider) {
            this.viewProvider = viewProvider;
            return this;
        }

        public AlertDialogFragment create() {
            AlertDialogFragment fragment = new AlertDialogFragment();
            // The fragment gets its own copy of the arguments. The listeners and view provider go
            // into fields and so hold only for this instance.
            fragment.setArguments(new Bundle(args));
            // With false, neither back nor a touch outside closes the dialog, so onDialogCancel
            // comes only from the negative button.
            fragment.setCancelable(cancelable);
            fragment.listener = listener;
            fragment.negativeListener = negativeListener;
            fragment.viewProvider = viewProvider;
            return fragment;
        }

        public AlertDialogFragment build() {
            return create();
        }
    }
}
