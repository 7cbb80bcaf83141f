/*
 * Shows an alert dialog for editing a description. The text is passed in through fragment
 * arguments and the result is returned to a ChatView listener. The description is stored in the
 * argument bundle. A listener set through setListener is not kept there, so a re-created fragment
 * has no listener until setListener is called again.
 */
package com.belrazo.mepsdk.chat3;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.belrazo.binder.ui.util.UiUtils;

import dialog.AlertDialogBuilder;

import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;

public class DescriptionDialogFragment extends DialogFragment {

    private ChatView listener;

    public static DescriptionDialogFragment newInstance(String description) {
        DescriptionDialogFragment f = new DescriptionDialogFragment();
        Bundle args = new Bundle();
        args.putString("description", description);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialogBuilder builder = new AlertDialogBuilder(requireContext());

        builder.setTitleRes(StringRes.description);
        View contentView = getActivity().getLayoutInflater().inflate(LayoutRes.dialog_edit_description, null);

        final EditText editText = contentView.findViewById(ViewIds.et_description);
        editText.setMinLines(6);
        // A missing argument becomes an empty string, so the edit box starts blank.
        String desc = super.getArguments().getString("description", "");
        editText.setText(desc);

        if (!TextUtils.isEmpty(desc)) {
            // Puts the cursor after the existing text, so typing appends rather than overwrites.
            editText.setSelection(desc.length());
        }

        builder.setView(contentView);

        builder.setPositiveButton(StringRes.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // With no listener, OK just closes the dialog and the edited text is
                        // discarded.
                        if (listener != null) {
                            listener.updateDescription(editText.getText().toString());
                        }
                        // Both buttons hide the keyboard explicitly, because dismissing the dialog
                        // does not do it for this EditText.
                        UiUtils.hideSoftInputView(getActivity(), editText);
                    }
                });

        builder.setNegativeButton(StringRes.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                UiUtils.hideSoftInputView(getActivity(), editText);
            }
        });

        return builder.create();
    }

    public void setListener(ChatView listener) {
        this.listener = listener;
    }
}
