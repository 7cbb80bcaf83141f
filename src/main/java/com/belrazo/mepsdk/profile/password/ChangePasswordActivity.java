/*
 * Runs the password change flow by stacking fragments in one container, each added to the back
 * stack. With action type 2000, the default, the user first enters the current password in
 * PasswordInputFragment. The presenter checks it, and ChangePasswordFragment is then added
 * carrying that password so a new one can be submitted. Any other type starts with a code sent to
 * the user's email or phone through VerifyCodeFragment, and ChangePasswordFragment2 then sets the
 * new password. The presenter answers through the ChangePasswordView methods, a back stack
 * listener keeps only the newest flow fragment visible, and success queues a snackbar task and
 * finishes.
 */
package com.belrazo.mepsdk.profile.password;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.ApplicationDelegate;
import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseActivity;

import apimodel.ResponseData;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.mepsdk.util2.ActivityTask;
import com.belrazo.mepsdk.util2.SnackbarUtils;
import com.belrazo.mepsdk.util2.TaskQueue;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ChangePasswordActivity extends BaseActivity implements ChangePasswordView {

    /**
     * Back stack names and fragment tags for the two screens this activity builds itself, used by
     * the filter, lookups and back handling below.
     */
    private static final String changePasswordFragmentTag = ChangePasswordFragment.class.getSimpleName();
    private static final String verifyFragmentTag = PasswordInputFragment.class.getSimpleName();
    /**
     * Chooses which flow runs; it stays 2000 when the intent carries no extras.
     */
    private int actionType = 2000;
    private ChangePasswordPresenter passwordPresenter;
    /**
     * Kept so a failed password check can be shown on the input screen.
     */
    private PasswordInputFragment verifyFragment;

    /**
     * The extra key must match the one onCreate reads, or the flow falls back as described there.
     */
    public static Intent newIntent(Context context, int actionType) {
        Intent intent = new Intent(context, ChangePasswordActivity.class);
        intent.putExtra("arg_change_password_action_type", actionType);
        return intent;
    }

    /**
     * Runs on every back-stack change. It keeps only the four flow fragments (the tags
     * isPersistentFragment rejects) and finishes when none remain. Otherwise it shows the newest one
     * and hides the one before it.
     */
    private void popToPreviousFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // Copied because the filter removes items, which the manager's own list must not have.
        List<Fragment> fragmentList = new ArrayList<>(fm.getFragments());
        Iterator<Fragment> iterator = fragmentList.iterator();
        while (iterator.hasNext()) {
            Fragment fragment = iterator.next();
            // True means the tag is none of the four flow tags. That covers "FPFragment" and
            // untagged fragments, since a null tag equals none of them.
            if (isPersistentFragment(fragment.getTag())) {
                iterator.remove();
            }
        }
        int size = fragmentList.size();
        // For example, popping the only entry, the first screen, leaves an empty list and the
        // activity closes.
        if (size == 0) {
            finish();
        } else {
            // The last kept fragment is taken as the newest. For a list [PasswordInputFragment,
            // ChangePasswordFragment] this shows ChangePasswordFragment and hides the input
            // screen.
            Fragment fragment = fragmentList.get(size - 1);
            if (size > 1) {
                Fragment prevFragment = fragmentList.get(size - 2);
                fm.beginTransaction().show(fragment).hide(prevFragment).commit();
            } else {
                fm.beginTransaction().show(fragment).commit();
            }
        }
    }

    /**
     * Only the account, phone flag and verification code go forward; the group and member are not
     * used.
     */
    private void onGroupMemberSelected(final String account, final boolean isPhoneNumber, GroupObject group, String code, BizGroupMember member) {
        showSetNewPassword(account, code, isPhoneNumber);
    }

    /**
     * On failure it goes back to the code screen with autoSend true. An existing
     * VerifyCodeFragment then submits its code again; otherwise a new one is built.
     */
    private void onSetNewPasswordResult(final String account, final boolean isPhoneNumber, boolean result) {
        if (result) {
            TaskQueue.getInstance().addTask(
                new ChangePasswordSnackbarAction(this)
            );
            finish();
        } else {
            showVerification(account, isPhoneNumber, true);
        }
    }

    /**
     * Shows the alert through the application context rather than this activity.
     */
    private void showErrorDialog(String title, String message) {
        MXAlertDialog.showDialogWithTitle(ApplicationDelegate.getContext(),
            title, message, StringRes.pj, null);
    }

    /**
     * Returns false for the four flow tags and true for every other tag, null included.
     */
    private static boolean isPersistentFragment(String tag) {
        if (changePasswordFragmentTag.equals(tag)) {
            return false;
        }

        if (verifyFragmentTag.equals(tag)) {
            return false;
        }

        if (VerifyCodeFragment.TAG.equals(tag)) {
            return false;
        }

        if ("SetNPFragment".equals(tag)) {
            return false;
        }

        return true;
    }

    /**
     * Forwards the typed password to the presenter; the answer arrives later in
     * onVerifyPasswordResult.
     */
    private final PasswordInputFragment.PasswordInputListener verifyListener
        = new PasswordInputFragment.PasswordInputListener() {
        @Override
        public void onConfirm(String password) {
            if (passwordPresenter != null) {
                passwordPresenter.verifyPassword(password);
            }
        }

        @Override
        public void onCancel() {
            // Cancel switches to the fingerprint screen instead of leaving.
            showFingerprintFragment();
        }

        @Override
        public void onBack() {
            finish();
        }
    };

    /**
     * Wired into ChangePasswordFragment so its rule requests and submissions reach the presenter.
     */
    private final ChangePasswordFragment.ChangePasswordFragmentListener changePasswordListener
        = new ChangePasswordFragment.ChangePasswordFragmentListener() {

        @Override
        public void requestPasswordRule() {
            if (passwordPresenter != null) {
                passwordPresenter.getPasswordRule(new Callback<ResponseData>() {
                    @Override
                    public void onError3(int errorCode, String message) {
                        Log.e("getPasswordRule", "errorCode={},message={}", errorCode, message);
                    }

                    @Override
                    public void onSuccess(ResponseData responseData) {
                        // Looked up when the answer arrives, since the fragment may have been
                        // popped while the request ran; nothing happens then.
                        ChangePasswordFragment currentFragment = (ChangePasswordFragment)getSupportFragmentManager()
                            .findFragmentByTag(changePasswordFragmentTag);
                        if (currentFragment != null)
                            currentFragment.showPasswordRule(responseData);
                    }
                });
            }
        }

        @Override
        public void changePassword(String oldPassword, String newPassword) {
            if (passwordPresenter != null) {
                passwordPresenter.changePassword(oldPassword, newPassword);
            }
        }
    };

    private void showFingerprintFragment() {
        FragmentManager fm = getSupportFragmentManager();
        // Reuses a fragment already registered under "FPFragment" before creating one.
        Fragment fragment = fm.findFragmentByTag("FPFragment");
        if (fragment == null) {
            fragment = new FingerprintFragment();
        }
        fm.beginTransaction().add(ViewIds.wj, fragment, "FPFragment")
            .addToBackStack("FPFragment")
            .commit();
    }

    private void popBackStackToTag(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        // Flag 0 keeps the named entry and pops only those above it. Immediate execution means the
        // fragment is back on top before the caller's next statement.
        fm.popBackStackImmediate(tag, 0);
    }

    /**
     * Held in a field so onDestroy can remove the same listener instance it added.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener4 = this::popToPreviousFragment;

    /**
     * Email wins over phone number. If both are empty, no fragment is added and the container
     * stays empty.
     */
    public void startPasswordFlow() {
        User2 user2 = MyProfileInteractorImpl.getInstance().getSettings();
        String email = user2.getEmail();
        String phoneNumber = user2.getPhoneNumber();
        if (!TextUtils.isEmpty(email))          {
            showVerification(email, false, true);
        } else if (!TextUtils.isEmpty(phoneNumber)) {
            showVerification(phoneNumber, true, true);
        }
    }

    @Override
    public void showError(int errorCode, String message) {
        Log.d(changePasswordFragmentTag, "showAlert(), errorCode: {}, message: {}", errorCode, message);
        // Code 400 shows a fixed dialog, 3000 is handled exactly like success, and any other code
        // shows the raw message.
        if (errorCode == 400) {
            showErrorDialog(getString(StringRes.ca), getString(StringRes.da));
        } else if (errorCode == 3000) {
            onSuccess();
        } else {
            showToast(message);
        }
    }

    @Override
    public void showVerification(final String account, final boolean isPhoneNumber, boolean autoSend) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag(VerifyCodeFragment.TAG);
        if (f == null) {
            // Mode is 100 for action type 2000 and 800 otherwise; it is passed to
            // VerifyCodeFragment unchanged.
            int mode = 800;
            if (actionType == 2000) {
                mode = 100;
            }

            // The listener captures the account and phone flag so the code result can open the new
            // password screen for the same account.
            VerifyCodeFragment.OnVerifiedListener listener = (groupObject, verificationCode, member)
                -> onGroupMemberSelected(account, isPhoneNumber, groupObject, verificationCode, member);
            f = isPhoneNumber ?
                VerifyCodeFragment.newInstanceByPhone(null, account, null, mode, autoSend, listener) :
                VerifyCodeFragment.newInstanceByEmail(null, account, null, mode, autoSend, listener);

            fm.beginTransaction().add(ViewIds.wj, f, VerifyCodeFragment.TAG)
                .addToBackStack(VerifyCodeFragment.TAG)
                .commit();
        } else {
            // When the fragment already exists, the stack is popped back to it, and then the code
            // is resent or its loading state cleared.
            popBackStackToTag(VerifyCodeFragment.TAG);
            if (autoSend)
                ((VerifyCodeFragment)f).submitCode();
            else ((VerifyCodeFragment)f).hideLoading();
        }
    }

    public void showSetNewPassword(String account, String verificationCode, boolean isPhoneNumber) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag("SetNPFragment");
        if (f == null) {
            // The fragment's result callback feeds onSetNewPasswordResult with the account and
            // flag captured here.
            ChangePasswordFragment2 fragment = ChangePasswordFragment2.newInstance(null, account, verificationCode, isPhoneNumber,
                true, actionType, resultOk -> onSetNewPasswordResult(account, isPhoneNumber, resultOk));
            fm.beginTransaction().add(ViewIds.wj, fragment, "SetNPFragment")
                .addToBackStack("SetNPFragment")
                .commit();
        } else {
            popBackStackToTag("SetNPFragment");
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment current = fm.findFragmentById(ViewIds.wj);
        // Back on the new password screen depends on the action type. With 2000 it pops back to
        // the password input entry, with 1000 it closes, and with any other type it pops one
        // entry.
        if (current instanceof ChangePasswordFragment2) {
            if (actionType == 2000) {
                popBackStackToTag(verifyFragmentTag);
            } else if (actionType == 1000) {
                finish();
            } else {
                fm.popBackStack();
            }
            return;
        }

        // One remaining entry is the first screen, so back closes the activity instead of emptying
        // the container.
        if (fm.getBackStackEntryCount() > 1) {
            fm.popBackStack();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.Q6);
        if (getIntent().getExtras() != null) {
            // If extras exist but lack the key, getInt yields 0, which is not 2000, so the code
            // verification path runs.
            actionType = getIntent().getExtras().getInt("arg_change_password_action_type");
        }
        // The presenter is attached before any fragment can call into it.
        passwordPresenter = new ChangePasswordPresenterImpl();
        passwordPresenter.initialize(null);
        passwordPresenter.attachView(this);

        FragmentManager fm = getSupportFragmentManager();
        fm.addOnBackStackChangedListener(backStackListener4);
        int containerId = ViewIds.wj;
        // A non-null fragment means it was restored after recreation. Listeners live in fields and
        // are not restored, so they are set again.
        Fragment current = fm.findFragmentById(containerId);
        if (current == null) {
            if (actionType == 2000) {
                verifyFragment = new PasswordInputFragment();
                getSupportFragmentManager().beginTransaction().add(containerId, verifyFragment, verifyFragmentTag)
                    .addToBackStack(verifyFragmentTag)
                    .commit();
                // commit only schedules the transaction, so the listener is set before the
                // fragment is attached.
                verifyFragment.setListener(verifyListener);
            } else {
                startPasswordFlow();
            }
        } else if (current instanceof PasswordInputFragment) {
            verifyFragment = (PasswordInputFragment)current;
            verifyFragment.setListener(verifyListener);
        } else if (current instanceof ChangePasswordFragment) {
            ((ChangePasswordFragment)current).setListener4(changePasswordListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching makes late presenter callbacks see no view and drop their results.
        if (passwordPresenter != null) {
            passwordPresenter.detachView();
            passwordPresenter.cleanup();
        }
        // The listener is removed so the manager no longer calls back into this activity after it
        // is destroyed.
        getSupportFragmentManager().removeOnBackStackChangedListener(backStackListener4);
    }

    @Override
    public void onSuccess() {
        // hide soft input
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        View findViewById = findViewById(android.R.id.content);
        // Hides the keyboard using the content view's window token before the activity closes.
        imm.hideSoftInputFromWindow(findViewById.getWindowToken(), 0);
        // The task is handed an Activity when TaskQueue runs it, so the snackbar can appear after
        // this activity finishes.
        TaskQueue.getInstance().addTask(new ActivityTask() {
            @Override
            public void run(Activity activity) {
                // get container view
                View containerView = activity.findViewById(android.R.id.content);
                if (containerView == null) {
                    return;
                }
                // show snackbar
                SnackbarUtils.showSnackbarFromResId(containerView, StringRes.Fw, 0);
            }
        });
        finish();
    }

    @Override
    public void onVerifyPasswordResult(boolean isSuccess, String password) {
        // The result arrives asynchronously; once the activity is finishing or destroyed, no
        // fragment is added.
        if (super.isFinishing() || super.isDestroyed()) {
            return;
        }

        if (isSuccess) {
            ChangePasswordFragment fg = new ChangePasswordFragment();
            // The listener must be set before commit, because the fragment's onViewCreated calls
            // requestPasswordRule on it at once.
            fg.setListener4(changePasswordListener);
            Bundle args = new Bundle();
            // The verified password is read back later as the old password in changePassword.
            args.putString("pwd", password);
            fg.setArguments(args);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(ViewIds.wj, fg, changePasswordFragmentTag)
                .addToBackStack(changePasswordFragmentTag)
                .commit();
        } else {
            if (verifyFragment != null) {
                // On failure the input screen stays and marks the password as wrong.
                verifyFragment.showPasswordError();
            }
        }
    }
}
