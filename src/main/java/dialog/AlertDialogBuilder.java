/*
 * Each override calls the AppCompat setter and returns this instead of the base builder, so
 * chained calls keep this class's type and can reach the alias methods further down. The aliases
 * forward to those overrides, so a chain may mix the names freely. No dialog exists until build(),
 * create(), showDialog(), display() or show() is called, and everything set before that point is
 * applied then.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;

/**
 * The alert builder the screens use: AppCompat's AlertDialog.Builder whose setters return this
 * type, so a chain can end in showDialog()/display(). The screens name the same setters in
 * several ways (titleRes, withTitle, messageText, ...); each is the plain setter.
 */
public class AlertDialogBuilder extends AlertDialog.Builder {

    /**
     * Uses the alert dialog theme resolved from the context.
     */
    public AlertDialogBuilder(Context context) {
        super(context);
    }

    /**
     * themeResId picks the dialog theme instead of the one resolved from the context.
     */
    public AlertDialogBuilder(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    public AlertDialogBuilder setTitle(int titleId) {
        // The base setter returns AlertDialog.Builder; discarding that and returning this keeps
        // the subclass type, which the covariant return type of this override allows.
        super.setTitle(titleId);
        return this;
    }

    @Override
    public AlertDialogBuilder setTitle(CharSequence title) {
        super.setTitle(title);
        return this;
    }

    @Override
    public AlertDialogBuilder setMessage(int messageId) {
        super.setMessage(messageId);
        return this;
    }

    @Override
    public AlertDialogBuilder setMessage(CharSequence message) {
        super.setMessage(message);
        return this;
    }

    @Override
    public AlertDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        // The listener receives the dialog and DialogInterface.BUTTON_POSITIVE, and the dialog is
        // dismissed after a button click.
        super.setPositiveButton(textId, listener);
        return this;
    }

    @Override
    public AlertDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setPositiveButton(text, listener);
        return this;
    }

    @Override
    public AlertDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        // A null listener still shows the button; tapping it only dismisses the dialog.
        super.setNegativeButton(textId, listener);
        return this;
    }

    @Override
    public AlertDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setNegativeButton(text, listener);
        return this;
    }

    @Override
    public AlertDialogBuilder setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
        super.setNeutralButton(textId, listener);
        return this;
    }

    @Override
    public AlertDialogBuilder setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        super.setNeutralButton(text, listener);
        return this;
    }

    @Override
    public AlertDialogBuilder setCancelable(boolean cancelable) {
        // With false, the back key and a touch outside no longer cancel the dialog.
        super.setCancelable(cancelable);
        return this;
    }

    @Override
    public AlertDialogBuilder setView(View view) {
        super.setView(view);
        return this;
    }

    @Override
    public AlertDialogBuilder setView(int layoutResId) {
        // The layout is inflated when the dialog is created, not here.
        super.setView(layoutResId);
        return this;
    }

    @Override
    public AlertDialogBuilder setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        // The listener gets the tapped item's index as which, and the dialog closes after the tap.
        super.setItems(items, listener);
        return this;
    }

    @Override
    public AlertDialogBuilder setItems(int itemsId, DialogInterface.OnClickListener listener) {
        super.setItems(itemsId, listener);
        return this;
    }

    @Override
    public AlertDialogBuilder setAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        super.setAdapter(adapter, listener);
        return this;
    }

    @Override
    public AlertDialogBuilder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        // checkedItem is the index shown as selected, or -1 for none; unlike plain items, a tap
        // does not close the dialog by itself.
        super.setSingleChoiceItems(items, checkedItem, listener);
        return this;
    }

    @Override
    public AlertDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
        // Runs on every dismissal, whether it comes from a button, a cancel or dismiss().
        super.setOnDismissListener(listener);
        return this;
    }

    /**
     * The alias names start here; each returns its target's result, so they chain the same way as
     * the overrides.
     */
    public AlertDialogBuilder setTitleRes(int titleId) {
        return setTitle(titleId);
    }

    public AlertDialogBuilder titleRes(int titleId) {
        return setTitle(titleId);
    }

    public AlertDialogBuilder setTitleId(int titleId) {
        return setTitle(titleId);
    }

    public AlertDialogBuilder title(int titleId) {
        return setTitle(titleId);
    }

    public AlertDialogBuilder withTitle(int titleId) {
        return setTitle(titleId);
    }

    public AlertDialogBuilder title(CharSequence title) {
        return setTitle(title);
    }

    public AlertDialogBuilder withTitle(CharSequence title) {
        return setTitle(title);
    }

    public AlertDialogBuilder setMessageRes(int messageId) {
        return setMessage(messageId);
    }

    public AlertDialogBuilder messageRes(int messageId) {
        return setMessage(messageId);
    }

    public AlertDialogBuilder setMessageId(int messageId) {
        return setMessage(messageId);
    }

    public AlertDialogBuilder message(int messageId) {
        return setMessage(messageId);
    }

    public AlertDialogBuilder withMessage(int messageId) {
        return setMessage(messageId);
    }

    public AlertDialogBuilder setMessageText(CharSequence message) {
        return setMessage(message);
    }

    public AlertDialogBuilder messageText(CharSequence message) {
        return setMessage(message);
    }

    public AlertDialogBuilder message(CharSequence message) {
        return setMessage(message);
    }

    public AlertDialogBuilder withMessage(CharSequence message) {
        return setMessage(message);
    }

    public AlertDialogBuilder cancelable(boolean cancelable) {
        return setCancelable(cancelable);
    }

    public AlertDialogBuilder setDismissible(boolean cancelable) {
        return setCancelable(cancelable);
    }

    public AlertDialogBuilder setDialogTitle(int titleId) {
        return setTitle(titleId);
    }

    /**
     * Same as setSingleChoiceItems, with the same index rules.
     */
    public AlertDialogBuilder setChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
        return setSingleChoiceItems(items, checkedItem, listener);
    }

    public AlertDialogBuilder setListAdapter(ListAdapter adapter, DialogInterface.OnClickListener listener) {
        return setAdapter(adapter, listener);
    }

    /** Same as create(). */
    public AlertDialog build() {
        // Builds the dialog without showing it; the caller decides when to call show() on the
        // result.
        return create();
    }

    /** Same as show(): makes the dialog, shows it and returns it. */
    public AlertDialog showDialog() {
        // Each call makes and shows a new dialog, so calling it twice gives two dialogs with the
        // same settings.
        return show();
    }

    /** Same as show(): makes the dialog, shows it and returns it. */
    public AlertDialog display() {
        return show();
    }
}
