/*
 * Collects one email address or one phone number and returns it to the calling activity. The mode
 * comes from the "extra_type" extra set by newPhoneIntent. onCreate shows either the email field
 * or the phone widget and focuses it after a short delay. Changes in either input call
 * updateDoneState, which enables the Invite action only for a valid value. Tapping that action
 * calls submitResult, which returns RESULT_OK with the trimmed value and finishes.
 */
package com.belrazo.mepsdk.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseActivity;
import app.ui2.ActionTextView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.util2.StringHelper;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;

import com.google.i18n.phonenumbers.Phonenumber;

public class InviteViaEmailActivity extends BaseActivity {
    private EditText emailField;
    /**
     * 1 means email mode and is the default when the extra is absent. Any other value, such as the
     * 2 set by newPhoneIntent, selects phone mode.
     */
    private int inputType = 1;

    private EditPhoneNumberView phoneField;

    private MenuItem menuItem;

    public static Intent newEmailIntent(Context context) {
        return new Intent(context, InviteViaEmailActivity.class);
    }

    public static Intent newPhoneIntent(Context context) {
        Intent intent = new Intent(context, InviteViaEmailActivity.class);
        intent.putExtra("extra_type", 2);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.activityInviteViaEmail);
        Toolbar toolbar = findViewById(ViewIds.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(this::onNavigationClicked);

        emailField = findViewById(ViewIds.emailInput);

        // The watcher is added in both modes, but updateDoneState reads the email field only when
        // inputType is 1.
        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateDoneState();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        TextInputLayout layout = findViewById(ViewIds.emailInputLayout);

        if (getIntent().getExtras() != null) {
            inputType = getIntent().getExtras().getInt("extra_type", 1);
        }

        phoneField = findViewById(ViewIds.phoneInput);
        // The unused input is hidden, and in email mode the phone widget is also disabled.
        if (inputType == 1) {
            toolbar.setTitle(StringRes.inviteViaEmailTitle);
            layout.setVisibility(View.VISIBLE);
            phoneField.setVisibility(View.GONE);
            phoneField.setEnabled(false);
            // Focus and the soft keyboard are requested 500 ms later through a posted task rather
            // than directly in onCreate.
            new Handler().postDelayed(this::focusEmailInput, 500);
        } else {
            toolbar.setTitle(StringRes.inviteViaPhoneTitle);
            layout.setVisibility(View.GONE);
            phoneField.setVisibility(View.VISIBLE);
            phoneField.setEnabled(true);
            phoneField.setFragmentManager(getSupportFragmentManager());
            phoneField.setPhoneNumberWatcher(this::onPhoneNumberChanged);
            new Handler().postDelayed(this::focusPhoneInput, 500);
        }
    }

    /**
     * Back navigation finishes without calling setResult, so the caller gets RESULT_CANCELED and
     * no extras.
     */
    private void onNavigationClicked(View v) {
        onBackPressed();
    }

    private void onDoneClicked(View v) {
        submitResult();
    }

    private void onPhoneNumberChanged(Phonenumber.PhoneNumber user) {
        updateDoneState();
    }

    /**
     * Email mode checks the trimmed text with StringHelper.isEmail, and phone mode asks the phone
     * widget whether its number is valid.
     */
    private void updateDoneState() {
        boolean enabled;
        if (inputType == 1) {
            String email = emailField.getText().toString().trim();
            enabled = StringHelper.isEmail(email);
        } else {
            enabled = phoneField.isValidNumber();
        }

        // The guard covers input changes that happen before the menu exists. onCreateOptionsMenu
        // calls this method again once the button is in place.
        if (menuItem != null)
            menuItem.getActionView().setEnabled(enabled);
    }

    private void focusPhoneInput() {
        AndroidUtils.showSoftKeyboard(this, phoneField);
    }

    private void focusEmailInput() {
        emailField.requestFocus();
        AndroidUtils.showSoftKeyboard(this, emailField);
    }

    private void submitResult() {
        Intent intent = new Intent();
        if (inputType == 1) {
            intent.putExtra("email", emailField.getText().toString().trim());
        } else {
            // A phone number is returned in E.164 form under "phone" and an email under "email",
            // never both.
            intent.putExtra("phone", phoneField.getE164Number().trim());
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(MenuRes.inviteViaEmail, menu);
        menuItem = menu.findItem(ViewIds.menuInvite);

        ActionTextView doneButton = new ActionTextView(this);
        doneButton.setText(getString(StringRes.inviteAction));
        doneButton.setOnClickListener(this::onDoneClicked);
        menuItem.setActionView(doneButton);
        // Synced at once, so the button starts disabled unless the field already holds a valid
        // value.
        updateDoneState();
        return super.onCreateOptionsMenu(menu);
    }
}
