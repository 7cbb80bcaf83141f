/*
 * Shows a two-option radio dialog and reports the checked option through SelectionListener when
 * the user confirms. The radio buttons themselves are made non-clickable, so checking happens only
 * through the surrounding option rows. Each row handler sets both buttons together, so a row tap
 * leaves just that option checked. The listener is read at confirm time, so it may be set before
 * or after show.
 */
package app.ui2;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.material.radiobutton.MaterialRadioButton;

import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;

import dialog.AlertDialogBuilder;

public class RadioChoiceDialog {
    private Activity activity;

    private SelectionListener listener;

    public RadioChoiceDialog(Activity context) {
        this.activity = context;
    }

    /**
     * If neither button is checked, as when no row was tapped and the layout checks none, no
     * callback fires; a null listener also drops the choice.
     */
    private void onConfirm(MaterialRadioButton radioObj1, MaterialRadioButton radioObj2, DialogInterface dialog, int which) {
        if (listener != null) {
            if (radioObj1.isChecked()) {
                listener.onFirstSelected();
            } else if (radioObj2.isChecked()) {
                listener.onSecondSelected();
            }
        }
    }

    private static void selectFirst(MaterialRadioButton radioObj1, MaterialRadioButton radioObj2, View v) {
        radioObj1.setChecked(true);
        radioObj2.setChecked(false);
    }

    private static void selectSecond(MaterialRadioButton radioObj1, MaterialRadioButton radioObj2, View v) {
        radioObj1.setChecked(false);
        radioObj2.setChecked(true);
    }

    public void show() {
        // With a null root, the root element's layout_ attributes are not applied.
        View contentView = LayoutInflater.from(activity)
                .inflate(LayoutRes.radio_choice_dialog, null);

        final MaterialRadioButton radioObj1 = contentView.findViewById(ViewIds.first_radio);
        // Non-clickable so the button cannot toggle on its own and get out of step with the row
        // handlers.
        radioObj1.setClickable(false);
        final MaterialRadioButton radioObj2 = contentView.findViewById(ViewIds.second_radio);
        radioObj2.setClickable(false);

        contentView.findViewById(ViewIds.first_option).setOnClickListener(v -> selectFirst(radioObj1, radioObj2, v));
        contentView.findViewById(ViewIds.second_option).setOnClickListener(v -> selectSecond(radioObj1, radioObj2, v));

        final AlertDialogBuilder alertDialog = new AlertDialogBuilder(activity);
        alertDialog.setTitleRes(StringRes.radio_choice_title)
                .setView(contentView)
                .setPositiveButton(StringRes.confirm, (dialog, which) -> onConfirm(radioObj1, radioObj2, dialog, which))
                .setNegativeButton(StringRes.cancel, null);

        alertDialog.showDialog();
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    public interface SelectionListener {

        void onFirstSelected();

        void onSecondSelected();
    }
}
