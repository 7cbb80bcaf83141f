/*
 * Shows one email address, passed in the "email" argument, and offers to copy it to the clipboard
 * or open the system contact editor with it filled in. onCreate reads the argument, and
 * onViewCreated sets up the toolbar, the text and both buttons. Both click handlers then read the
 * same email field. A missing argument leaves the email null, so the address text shows nothing
 * and the editor opens without an address.
 */
package com.belrazo.mepsdk.workflow;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment2;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.util2.SnackbarUtils;

public class EmailContactFragment extends BaseFragment2 {
    private String email;

    /**
     * rootView is passed in so the snackbar anchors to this fragment's layout. When the fragment
     * has no activity, nothing is copied.
     */
    private void onCopyEmailClicked(View rootView, View v) {
        Context context = getActivity();
        if (context == null) {
            return;
        }

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("MEP", email);
        clipboard.setPrimaryClip(clip);
        // The confirmation is shown only when the clipboard reports a primary clip after the copy.
        if (clipboard.hasPrimaryClip()) {
            // -1 is a short snackbar duration
            SnackbarUtils.showSnackbarFromResId(rootView, StringRes.copied_to_clipboard, -1);
        }
    }

    private void onAddContactClicked(View v) {
        openContactEditor();
    }

    /**
     * ACTION_INSERT_OR_EDIT with the contact item type lets the user pick an existing contact to
     * add the address to, or create a new one.
     */
    private void openContactEditor() {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        // The address is prefilled, tagged as a work email, only when it is non-empty.
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
        }

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            UiUtils.replaceToast(getContext(), StringRes.no_app_found);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            email = bundle.getString("email");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_email_contact, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.setSupportActionBar((Toolbar) view.findViewById(ViewIds.email_toolbar));
            ActionBar ab = activity.getSupportActionBar();
            // The up arrow and options menu are enabled only when the toolbar became the action
            // bar, so onOptionsItemSelected sees the home item only then.
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        TextView emailTv = view.findViewById(ViewIds.email_text);
        emailTv.setText(email);
        view.findViewById(ViewIds.copy_email_button).setOnClickListener(v -> onCopyEmailClicked(view, v));
        view.findViewById(ViewIds.add_contact_button).setOnClickListener(this::onAddContactClicked);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
