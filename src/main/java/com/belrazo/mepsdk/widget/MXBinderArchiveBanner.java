/*
 * Inflates the archive banner and shows the message for the current archive scope. Its unarchive
 * button opens a confirm dialog whose two buttons call the listeners set through
 * setDialogListeners.
 */
package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;

/**
 * The bar an archived conversation shows: whether it is archived for everyone or only for the
 * user, and an unarchive button that asks first; the answer goes to the dialog listeners.
 */
public class MXBinderArchiveBanner extends ConstraintLayout {

    /**
     * Starts with the archived-for-me message, and setArchiveForAllMembers switches it.
     */
    private TextView messageView;
    /**
     * Both listeners are read each time the dialog is built on a tap, so setting them any time
     * before the tap is enough. A null listener just lets that button dismiss the dialog.
     */
    private DialogInterface.OnClickListener negativeListener;
    private DialogInterface.OnClickListener positiveListener;

    public MXBinderArchiveBanner(Context context) {
        super(context);
        initView(context);
    }

    public MXBinderArchiveBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(LayoutRes.mx_binder_archive_banner, this);
        messageView = view.findViewById(ViewIds.archive_banner_message);
        messageView.setText(StringRes.archive_banner_message);
        // Each tap builds and shows a new confirm dialog.
        view.findViewById(ViewIds.archive_banner_unarchive).setOnClickListener(this::onUnarchiveClick);
    }

    private void onUnarchiveClick(View v) {
        new AlertDialog.Builder(getContext())
                .setTitle(StringRes.unarchive_banner_confirm_title)
                .setMessage(StringRes.unarchive_banner_confirm_message)
                .setNegativeButton(StringRes.Cancel, negativeListener)
                .setPositiveButton(StringRes.unarchive_banner_action, positiveListener)
                .show();
    }

    public void setArchiveForAllMembers(boolean forAllMembers) {
        // Can be called again at any time, and the text follows the latest call.
        messageView.setText(forAllMembers ? StringRes.archive_banner_message_all : StringRes.archive_banner_message);
    }

    public void setDialogListeners(DialogInterface.OnClickListener negative, DialogInterface.OnClickListener positive) {
        negativeListener = negative;
        positiveListener = positive;
    }
}
