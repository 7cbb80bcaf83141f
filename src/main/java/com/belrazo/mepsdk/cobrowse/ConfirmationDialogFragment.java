/*
 * Shows a short dialog pinned to the bottom of the screen with two panels, an approve panel and a
 * progress panel, only one of which is visible at a time. onViewCreated finds the views, picks the
 * first panel from the arguments bundle and attaches the single listener from setClickListener to
 * both buttons and the progress area. The show methods can switch the panel or text later, but
 * they do nothing until onViewCreated has set messageView.
 */
package com.belrazo.mepsdk.cobrowse;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.ApplicationDelegate;

import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;

import com.belrazo.binder.ui.util.UiUtils;

public class ConfirmationDialogFragment extends DialogFragment {

    private LinearLayout approveLayout;
    private Button primaryButton;
    private Button secondaryButton;
    private LinearLayout progressLayout;
    private TextView messageView;
    /**
     * Read only in onViewCreated, so a listener set after the view exists is never applied to the
     * buttons.
     */
    private View.OnClickListener clickListener;

    /**
     * Set before the dialog is shown; onViewCreated hands it to both buttons and the progress area.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Switches to the progress panel and builds the text from message_with_count, passing the
     * message and the count boxed as an Integer.
     */
    public void showProgress(String message, int count) {
        if(messageView != null) {
            approveLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);

            messageView.setText(ApplicationDelegate.getStringWithArgs(StringRes.message_with_count, message, Integer.valueOf(count)));
        }
    }

    public void showApprovePrompt(String message) {
        if(messageView != null) {
            // Uses the fragment's own getString, unlike the other two methods, so it needs the
            // fragment to be attached.
            messageView.setText(getString(StringRes.approve_prompt, message));
            approveLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the same progress panel as showProgress, but builds the text from message_with_detail
     * using the detail string instead of a count.
     */
    public void showMessageWithDetail(String message, String detail) {
        if(messageView != null) {
            approveLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);

            messageView.setText(ApplicationDelegate.getStringWithArgs(StringRes.message_with_detail, message, detail));
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect when it is called before the dialog is created, which is why
        // it runs in onCreate.
        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.confirmation_dialog, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        requireDialog().getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Window placement runs in onStart, when the dialog and its window exist: full width and
        // 144 dp tall, converted to pixels for the current density.
        requireDialog().getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, UiUtils.dpToPx(getContext(), 144.0f));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        messageView = view.findViewById(ViewIds.message_text);
        primaryButton = view.findViewById(ViewIds.primary_button);
        secondaryButton = view.findViewById(ViewIds.secondary_button);
        progressLayout = view.findViewById(ViewIds.progress_layout);
        approveLayout = view.findViewById(ViewIds.approve_layout);

        Bundle extra = getArguments();
        // With no arguments no panel is chosen, and both keep their layout visibility. Otherwise
        // showApprove wins; if it is false, an empty or missing message2 selects the progress
        // panel, with count 0 when absent; if not, message and message2 are shown together.
        // Example: showApprove false and message2 "" lead to showProgress.
        if (extra != null) {
            boolean showApprove = extra.getBoolean("showApprove");
            if (showApprove) {
                String message = extra.getString("message");
                showApprovePrompt(message);
            } else if (TextUtils.isEmpty(extra.getString("message2"))) {
                String message = extra.getString("message");
                int count = extra.getInt("count");
                showProgress(message, count);
            } else {
                String message = extra.getString("message");
                String message2 = extra.getString("message2");
                showMessageWithDetail(message, message2);
            }
        }

        primaryButton.setOnClickListener(clickListener);
        secondaryButton.setOnClickListener(clickListener);
        progressLayout.setOnClickListener(clickListener);
    }
}
