/*
 * Builds its layout in code: a vertical column with one text input and a submit button, both
 * filling the width. The button's click runs submit, which reads the input, sets the result on the
 * host activity and finishes it, so the activity that started this screen must be the one reading
 * that result.
 */
package signature;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;

import app.resources.StringRes;

/**
 * Asks for the reason a signee declines a signature file. Submitting ends the screen with
 * RESULT_OK and the reason under "KEY_DECLINE_REASON"; the caller declines the file with it.
 */
public class SignatureDeclineFragment extends Fragment {
    public static final String KEY_DECLINE_REASON = "KEY_DECLINE_REASON";

    private EditText reasonInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels for the current screen: a density of 2.0 gives 32 px, and 1.5
        // gives 24; the cast truncates any fraction.
        int padding = (int) (16 * inflater.getContext().getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);

        reasonInput = new EditText(inflater.getContext());
        reasonInput.setHint(StringRes.signature_decline_reason);
        root.addView(reasonInput, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        MaterialButton submitButton = new MaterialButton(inflater.getContext());
        submitButton.setText(StringRes.submit);
        submitButton.setOnClickListener(v -> submit());
        root.addView(submitButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    private void submit() {
        Activity activity = getActivity();
        // A fragment no longer attached to an activity has no result to set, so the click does
        // nothing.
        if (activity == null) {
            return;
        }
        Intent data = new Intent();
        // The text is trimmed, and an empty input is still sent as "" with RESULT_OK; no check
        // stops a blank reason.
        data.putExtra(KEY_DECLINE_REASON, reasonInput.getText().toString().trim());
        activity.setResult(Activity.RESULT_OK, data);
        activity.finish();
    }
}
