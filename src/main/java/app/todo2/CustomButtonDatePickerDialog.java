/*
 * Adds an optional extra button to the library's date picker dialog. When the fragment arguments
 * carry "showCustomButton" set to true, onCreateView inflates a button from the app's layout,
 * gives it the theme text color and label, and inserts it into the bar holding the dialog's own
 * buttons. Clicks on it go through the overridden onClick, which dismisses the dialog and passes
 * the fragment tag and the clicked view to the listener set through setButtonListener. All other
 * clicks keep the library's handling.
 */
package app.todo2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import app.resources.ColorIds;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;

import theme.ThemeColors;


public class CustomButtonDatePickerDialog extends DatePickerDialog {
    /**
     * Optional; when it is null a custom-button click still dismisses the dialog but notifies no
     * one.
     */
    private ButtonClickListener listener;

    /**
     * A dialog created without an arguments Bundle counts as having the flag off, so it shows the
     * plain picker.
     */
    private boolean shouldShowCustomButton() {
        if (super.getArguments() == null) {
            return false;
        }
        return super.getArguments().getBoolean("showCustomButton", false);
    }

    private void onCustomButtonClicked(View v) {
        // The dialog is dismissed before the listener runs. Copying the field into a local makes
        // the null check and the call use the same reference.
        super.dismiss();
        ButtonClickListener listener = this.listener;
        if (listener != null) {
            listener.onButtonClicked(getTag(), v);
        }
    }

    @Override
    public void onClick(View v) {
        // The dialog is set as the custom button's click listener, so the view id is what
        // separates that button from the library's own buttons.
        if (v.getId() == ViewIds.customButton) {
            onCustomButtonClicked(v);
        } else {
            super.onClick(v);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup buttonsContainer = view.findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_done_background);
        // The button is added only when the container exists and the flag is on.
        if (!(buttonsContainer == null || !shouldShowCustomButton())) {
            Button customButton = (Button) inflater.inflate(LayoutRes.customButton, null, false);
            customButton.setOnClickListener(this);
            customButton.setTextColor(ThemeColors.getColor(customButton, ColorIds.customButtonTextColor));
            customButton.setText(StringRes.customButtonLabel);
            // Index 1 places the button directly after the container's first child rather than at
            // the end.
            buttonsContainer.addView(customButton, 1);
        }
        return view;
    }

    public void setButtonListener(ButtonClickListener clickListener) {
        this.listener = clickListener;
    }

    public interface ButtonClickListener {
        void onButtonClicked(String tag, View view);
    }
}
