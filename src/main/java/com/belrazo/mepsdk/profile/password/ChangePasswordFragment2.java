/*
 * Shows a screen where the user types a new password and sends it to a reset-password presenter,
 * using either an account plus a verification code or a token. The static factories put these
 * values into the argument bundle, and onViewCreated copies them into fields and sets up the
 * toolbar and its submit action. onStart asks the presenter for the password rule and the group
 * settings that configure the password view. The presenter answers through the ResetPasswordView
 * callbacks: success goes to the listener or to a queued snackbar, and each error code leads to a
 * dialog or to navigation away. The presenter is created in onCreate and attached in
 * onViewCreated, and the fragment lifecycle runs both before onStart fetches anything.
 */
package com.belrazo.mepsdk.profile.password;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuProvider;

import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.alerts.Navigator;
import com.belrazo.mepsdk.util2.SnackbarUtils;
import com.belrazo.mepsdk.util2.TaskQueue;
import com.belrazo.mepsdk.util2.ActivityTask;
import com.belrazo.mepsdk.widget.MXPasswordView;
import com.belrazo.util.MXKtxKt;

import account.ContactSupportFragment;
import account.ResetPasswordPresenter;
import account.ResetPasswordPresenterImpl;
import account.ResetPasswordView;

import app.resources.DrawableIds;
import app.resources.ViewIds;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringRes;
import app.ui2.ActionTextView;
import apimodel.ResponseData;
import app.ApplicationDelegate;
import app.ui.BaseFragment2;
import dialog.AlertDialogBuilder;

public class ChangePasswordFragment2 extends BaseFragment2 implements ResetPasswordView, View.OnClickListener {

    /**
     * Argument keys shared by the factories and onViewCreated; the domain and action-type keys are
     * written as string literals at each use instead.
     */
    private static String fromProfileKey = "from_profile";
    private static String accountKey = "account";
    private static String isPhoneNumberKey = "is_phone_number";
    private static String verificationCodeKey = "verification_code";
    private static String tokenKey = "token";
    private MenuItem menuItem;
    private MXPasswordView passwordView;
    /**
     * Set directly by the factories and not stored in the arguments, so a fragment the framework
     * rebuilds from its arguments has a null listener and takes the snackbar path in
     * onPasswordResetSuccess.
     */
    private ChangePasswordListener listener;
    private ResetPasswordPresenter presenter;

    private String domain;
    private String account;
    private String verificationCode;
    private String token;
    private boolean isPhoneNumber;
    /**
     * Read from the arguments in onCreate; onViewCreated uses it only on the profile path, where
     * 2000 selects the change-password title and 1000 the secondary title, and any other value
     * leaves the toolbar title unchanged.
     */
    private int actionType = 2000;

    public interface ChangePasswordListener {
        void onResult(boolean success);
    }

    /**
     * Clears edit focus first, then validates; an invalid password only shows the view's errors
     * and sends nothing. A non-empty account and code take precedence over the token: with account
     * "a", an empty code and token "t", the token path runs. With neither, nothing is sent and no
     * message is shown.
     */
    private void submitPassword() {
        passwordView.clearEditFocus();
        if (!passwordView.isPasswordValid(passwordView.getPassword())) {
            passwordView.updateErrors(true);
        } else {
            String pass = passwordView.getPassword();
            if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(verificationCode)) {
                presenter.resetPasswordWithVerification(domain, account, isPhoneNumber, verificationCode, pass);
            } else if (!TextUtils.isEmpty(token)) {
                presenter.resetPasswordWithCode(domain, token, pass);
            }
        }
    }

    /**
     * Shown only for verification error 2070; confirming reports failure to the listener through
     * onRetryConfirmed.
     */
    private void showRetryDialog() {
        new AlertDialogBuilder(getContext())
                .setTitle(MXKtxKt.capitalizeSentence(getString(StringRes.retryDialogTitle)))
                .setMessageRes(StringRes.retryDialogMessage)
                .setPositiveButton(StringRes.retryDialogButton, this::onRetryConfirmed)
                .showDialog();
    }

    private void showErrorDialog() {
        new AlertDialogBuilder(getContext())
                .setTitleRes(StringRes.resetErrorTitle)
                .setMessageRes(StringRes.resetErrorMessage)
                .setPositiveButton(StringRes.dialogPositiveButton, null)
                .showDialog();
    }

    /**
     * Opens the contact-support fragment full screen and then finishes the host activity; does
     * nothing when the fragment is detached.
     */
    private void openLoginAndFinish() {
        if (getActivity() != null) {
            Navigator.navigateToFullscreenFragment(getActivity(), ContactSupportFragment.class, null);
            getActivity().finish();
        }
    }

    /**
     * Leaves the account and the code out, so submitPassword takes the token path; no action type
     * is stored, so onCreate falls back to 2000.
     */
    public static ChangePasswordFragment2 newInstanceWithToken(String domain, String token, ChangePasswordListener listener) {
        ChangePasswordFragment2 f = new ChangePasswordFragment2();
        Bundle args = new Bundle();
        args.putString("domain", domain);
        args.putString(tokenKey, token);
        f.setArguments(args);
        f.listener = listener;
        return f;
    }

    /**
     * The action type goes under its own key because onCreate reads it before onViewCreated
     * unpacks the other arguments.
     */
    public static ChangePasswordFragment2 newInstance(String domain, String account, String verificationCode,
                                                      boolean isPhoneNumber, boolean fromProfile, int forgotActionType, ChangePasswordListener listener) {
        ChangePasswordFragment2 f = new ChangePasswordFragment2();
        Bundle args = new Bundle();
        args.putString("domain", domain);
        args.putString(accountKey, account);
        args.putBoolean(isPhoneNumberKey, isPhoneNumber);
        args.putString(verificationCodeKey, verificationCode);
        args.putBoolean(fromProfileKey, fromProfile);
        args.putInt("arg_change_password_action_type", forgotActionType);

        f.setArguments(args);
        f.listener = listener;
        return f;
    }

    public static ChangePasswordFragment2 newInstanceDefault(String domain, String account, String verificationCode,
                                                             boolean isPhoneNumber, boolean fromProfile, ChangePasswordListener listener) {
        // Uses 2000, the action type that selects the change-password title.
        return newInstance(domain, account, verificationCode, isPhoneNumber, fromProfile, 2000, listener);
    }


    private void onRetryConfirmed(DialogInterface dialog, int which) {
        if (listener != null) {
            listener.onResult(false);
        }
    }

    private void onBackClicked(View v) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    @Override
    public void onResetVerificationError(int errorCode, String errorMessage) {
        if (getActivity() == null) {
            return;
        }
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        switch (errorCode) {
            case 3000:
                if (!AndroidUtils.isNetworkConnected(getActivity())) {
                    builder.setTitleRes(StringRes.connectionErrorTitle).setMessageRes(StringRes.connectionErrorMessage);
                } else {
                    builder.setTitleRes(StringRes.errorTitle).setMessageRes(StringRes.errorMessage);
                }
                builder.setPositiveButton(StringRes.errorDialogButton, null);
                builder.showDialog();
                break;
            case 2070:
                showRetryDialog();
                break;
            default:
                builder.setTitleRes(StringRes.errorTitle)
                        .setMessageRes(StringRes.errorMessage)
                        .setPositiveButton(StringRes.errorDialogButton, null);
                builder.showDialog();
                break;
        }
    }

    @Override
    public void showPasswordRule(ResponseData data) {
        if (passwordView != null) {
            passwordView.setPasswordRuleVos(data);
        }
    }

    @Override
    public void showGroup(GroupObject groupObject) {
        // The visibility toggle is shown when no group is known, or when the group enables it.
        boolean showEye = groupObject == null || groupObject.isPasswordShowButtonEnabled();
        passwordView.setPasswordVisibilityToggleEnabled(showEye);
    }

    @Override
    public void onPasswordResetSuccess() {
        // With a listener, the outcome is left to it. Otherwise a task goes to the shared
        // TaskQueue; when run with an activity, it shows the success snackbar on that activity's
        // content view and does nothing if the view is missing.
        if (this.listener != null) {
            this.listener.onResult(true);
        } else {
            TaskQueue.getInstance().addTask(new ActivityTask() {
                @Override
                public void run(Activity activity) {
                    View view = activity.findViewById(android.R.id.content);
                    if (view == null) {
                        return;
                    }
                    SnackbarUtils.showSnackbarFromResId(view, StringRes.passwordResetSuccessMessage, 0);
                }
            });
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new ResetPasswordPresenterImpl();
        // Both factories set arguments; a bundle without the key yields 2000, as with the token
        // factory.
        actionType = getArguments().getInt("arg_change_password_action_type", 2000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.changePasswordFragment, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the rule and group are fetched again after the screen returns to
        // the foreground; the results arrive in showPasswordRule and showGroup.
        presenter.fetchPasswordRule(domain);
        presenter.fetchGroup(domain);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attached before the arguments are read, so any callback the presenter makes is delivered
        // to this view.
        presenter.attachView(this);
        Bundle args = getArguments();
        boolean fromProfile = false;
        if (args != null) {
            domain = args.getString("domain", null);
            account = args.getString(accountKey);
            verificationCode = args.getString(verificationCodeKey);
            isPhoneNumber = args.getBoolean(isPhoneNumberKey, false);
            token = args.getString(tokenKey);
            fromProfile = args.getBoolean(fromProfileKey, false);
        }

        Toolbar toolbar = view.findViewById(ViewIds.changePasswordToolbar);
        // Only the profile path gets the profile icon and a title; other callers get the default
        // icon and an empty title.
        if (fromProfile) {
            toolbar.setNavigationIcon(DrawableIds.profileNavigationIcon);
            if (actionType == 2000) {
                toolbar.setTitle(StringRes.changePasswordTitle);
            } else if (actionType == 1000) {
                toolbar.setTitle(StringRes.secondaryActionTitle);
            }
        } else {
            toolbar.setNavigationIcon(DrawableIds.defaultNavigationIcon);
            toolbar.setTitle(null);
        }
        // Submission is wired through a custom action view's click listener rather than
        // onMenuItemSelected, which returns false and handles nothing.
        toolbar.addMenuProvider(new MenuProvider() {

            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(MenuRes.changePasswordMenu, menu);
                menuItem = menu.findItem(ViewIds.submitMenuItem);
                ActionTextView actionTextView = new ActionTextView(requireContext());
                actionTextView.setText(getString(StringRes.submitAction));
                actionTextView.setOnClickListener(this::onSubmitClicked);
                menuItem.setActionView(actionTextView);
            }

            private void onSubmitClicked(View v) {
                submitPassword();
            }

            @Override
            public void onPrepareMenu(@NonNull Menu menu) {

            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                return false;
            }

        });
        toolbar.setNavigationOnClickListener(this::onBackClicked);
        passwordView = view.findViewById(ViewIds.passwordView);
        passwordView.setHintText(ApplicationDelegate.getStringById(StringRes.passwordHint));
        // Puts focus in the password field as soon as the view is built.
        passwordView.focusPasswordField();
    }

    @Override
    public void onResetPasswordError(int errorCode, String message) {
        if (getActivity() == null) {
            return;
        }
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        // Codes 401, 404 and 2000 leave this screen through openLoginAndFinish. Code 3000 chooses
        // its message by network state, and any other code shows the reset-specific error dialog.
        switch (errorCode) {
            case 401:
                // FALL-THROUGH
            case 404:
                // FALL-THROUGH
            case 2000:
                openLoginAndFinish();
                break;
            case 3000:
                if (!AndroidUtils.isNetworkConnected(getActivity())) {
                    builder.setTitleRes(StringRes.connectionErrorTitle).setMessageRes(StringRes.connectionErrorMessage);
                } else {
                    builder.setTitleRes(StringRes.errorTitle).setMessageRes(StringRes.errorMessage);
                }
                builder.setPositiveButton(StringRes.errorDialogButton, null);
                builder.showDialog();
                break;
            default:
                showErrorDialog();
                break;
        }
    }

    @Override
    public void onClick(View v) {

    }
}
