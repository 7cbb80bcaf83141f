/*
 * Hosts a single ChangePasswordFragment2 built from intent extras. A non-empty token selects the
 * token-based instance with its domain; otherwise the account, verification code and phone flag
 * are used. When the fragment reports success, a snackbar task is queued and the activity
 * finishes; a failed result leaves the screen open.
 */
package com.belrazo.mepsdk.profile.password;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.resources.LayoutRes;
import app.resources.ViewIds;
import app.ui.BaseActivity;

import com.belrazo.mepsdk.util2.TaskQueue;

public class SetNewPasswordActivity extends BaseActivity {

    /**
     * Intent extra keys read in onCreate; the "domain" key is used directly there.
     */
    private static String accountExtra = "account";
    private static String isPhoneNumberExtra = "is_phone_number";
    private static String tokenExtra = "token";
    private static String verificationCodeExtra = "verification_code";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.W);

        final FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("SetNPFragment");
        // A fragment found by tag was restored after recreation, so no second copy is added.
        if (fragment == null) {
            Intent intent = getIntent();
            String account = intent.getStringExtra(accountExtra);
            String verificationCode = intent.getStringExtra(verificationCodeExtra);
            boolean isPhoneNumber = intent.getBooleanExtra(isPhoneNumberExtra, false);
            String token = intent.getStringExtra(tokenExtra);
            String domain = intent.getStringExtra("domain");
            // With a token present, the account and verification code extras are ignored.
            if (!TextUtils.isEmpty(token)) {
                fragment = ChangePasswordFragment2.newInstanceWithToken(domain, token,
                    this::onTokenPasswordSet);
            } else {
                fragment = ChangePasswordFragment2.newInstanceDefault(null, account,
                    verificationCode, isPhoneNumber, false, this::onVerificationPasswordSet);
            }
            // Added without a back stack entry.
            fm.beginTransaction().add(ViewIds.Gc, fragment, "SetNPFragment").commit();
        }
    }

    /**
     * Only success closes the screen; a false result leaves it open.
     */
    private void onTokenPasswordSet(boolean result) {
        if (result) {
            TaskQueue.getInstance().addTask(
                new SetNewPasswordSnackbarAction(this)
            );
            finish();
        }
    }

    private void onVerificationPasswordSet(boolean result) {
        if (result) {
            TaskQueue.getInstance().addTask(
                new SetNewPasswordSnackbarRetryAction(this)
            );
            finish();
        }
    }
}
