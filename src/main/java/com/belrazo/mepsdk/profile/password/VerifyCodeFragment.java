/*
 * Drives the screen where the user types a verification code sent to an email address or phone
 * number. All requests go through an AccountSetupPresenter, and the fragment reacts to the
 * presenter's AccountSetupView callbacks. onCreate reads the arguments written by the two
 * newInstance factories and builds the presenter. onViewCreated wires the views, attaches the
 * fragment to the presenter and may request a code at once. A full-length code is sent either for
 * verification or for organization lookup, depending on action, and a verified result reaches
 * OnVerifiedListener after a short delay. One Handler runs a 60-second resend countdown in phone
 * mode or a two-second hint in email mode.
 */
package com.belrazo.mepsdk.profile.password;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import account.AccountSetupPresenter;
import account.AccountSetupView;
import app.ApplicationDelegate;
import app.feed.CoreManager;
import app.resources.LayoutRes;
import app.resources.MepClient;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment2;

import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.util2.PhoneNumberFormatter;
import com.belrazo.mepsdk.widget.MXVerifyCodeView;
import com.belrazo.util.Log;

import java.util.List;

import dialog.AlertDialogBuilder;

public class VerifyCodeFragment extends BaseFragment2 implements AccountSetupView
{
    public static final String TAG = "g";

    private AccountSetupPresenter presenter;
    private String domain;
    private boolean autoSend = false;

    private String account = null;
    /**
     * Stays 100 only when there are no arguments. When arguments exist but lack the key, getInt
     * returns 0.
     */
    private int action = 100;
    /**
     * Assigned only by the factory methods, never read from the arguments bundle.
     */
    private OnVerifiedListener verifiedListener;

    /**
     * Filled asynchronously in onStart by the domain lookup. It stays null if the lookup fails or
     * has not returned when verification succeeds, and it is passed to the listener as it is.
     */
    private GroupObject groupObject;
    private TextView countdownText;
    private MXVerifyCodeView verifyCodeView;
    private TextView errorText;
    private View loadingView;
    private TextView resendButton;
    private TextView resendHint;
    private final Handler handler = new Handler();
    /**
     * Non-null only while a phone-mode countdown is running. Clearing it stops CountdownTask from
     * reposting itself.
     */
    private Runnable countdownTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            domain = bundle.getString("domain");
            action = bundle.getInt("verification_code_action");
            String qrToken = bundle.getString("qr_token");
            autoSend = bundle.getBoolean("arg_auto_send", false);

            account = bundle.getString("email");
            // An email argument wins over a phone argument. If neither is a non-empty string, the
            // presenter stays null and onViewCreated leaves the screen.
            if (!TextUtils.isEmpty(account)) {
                presenter = VerifyCodePresenterImpl.newByEmail(domain, account, qrToken);
            } else {
                account = bundle.getString("phone");
                if (!TextUtils.isEmpty(account)) {
                    presenter = VerifyCodePresenterImpl.newByPhone(domain, account, qrToken);
                }
            }
        }
    }

    private void onCodeFocusChanged(boolean hasFocus)
    {
        // After a failed attempt the code view is in its error state. Focusing it again clears the
        // entered code and the error, so the user retypes from scratch.
        if (hasFocus && verifyCodeView.isErrorEnabled()) {
            hideLoading();
        }
    }

    private void onCodeComplete(String oldValue, String newValue)
    {
        String code = newValue;

        errorText.setVisibility(View.GONE);
        // Only a code whose length equals getmEtNumber() is submitted, and shorter input just
        // removes the error state. Input and resend then stay disabled until a presenter callback
        // such as showTermsDialog or hideLoading re-enables them.
        if (code.length() != verifyCodeView.getmEtNumber()) {
            verifyCodeView.setErrorEnabled(false);
        } else {
            verifyCodeView.setEnabled(false);
            resendButton.setEnabled(false);

            if (action == 200) {
                // isRegistrationEnabled is true only for phone-mode presenters, so the account
                // goes in the phone slot in phone mode and in the email slot otherwise.
                String email = presenter.isRegistrationEnabled() ? null : account;
                String phone = presenter.isRegistrationEnabled() ? account : null;
                String appId = ApplicationDelegate.getPackageName();
                presenter.registerAccount(domain, email, phone, code, appId);
            } else {
                presenter.checkAccount(code);
            }
        }
    }

    private void onBackClicked(View v)
    {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    private void onResendClicked(View v)
    {
        // Sends the same request as submitCode but does not first clear the entered code through
        // hideLoading.
        if (action == 200) {
            String email = presenter.isRegistrationEnabled() ? null : account;
            String phone = presenter.isRegistrationEnabled() ? account : null;
            presenter.createAccount(domain, email, phone);
        } else {
            // Action 100 requests the code with mode 2, and every other action except 200 uses
            // mode 0.
            int nationallyMode = action == 100 ? 2 : 0;
            presenter.setCountryCode(nationallyMode);
        }
    }

    private void notifyVerifySuccess(BizGroupMember member, String code)
    {
        Log.d(TAG, "showVerifySuccess(), mGroupObject={}, member={}", groupObject, member);
        if (verifiedListener != null) {
            verifiedListener.onVerified(groupObject, code, member);
        }
    }

    /**
     * Create a new instance of VerifyCodeFragment to verify a code sent by email
     */
    public static VerifyCodeFragment newInstanceByEmail(
        String domain,
        String emailAddr,
        String qrToken,
        int action,
        boolean autoSend,
        OnVerifiedListener verifiedListener)
    {

        VerifyCodeFragment fragment = new VerifyCodeFragment();

        Bundle bundle = new Bundle();
        bundle.putString("domain", domain);
        bundle.putString("email", emailAddr);
        bundle.putString("qr_token", qrToken);
        bundle.putInt("verification_code_action", action);
        bundle.putBoolean("arg_auto_send", autoSend);
        fragment.setArguments(bundle);

        fragment.verifiedListener = verifiedListener;
        return fragment;
    }

    /**
     * Create a new instance of VerifyCodeFragment to verify a code sent by phone
     */
    public static VerifyCodeFragment newInstanceByPhone(
        String domain,
        String phoneNumber,
        String qrToken,
        int action,
        boolean autoSend,
        OnVerifiedListener verifiedListener)
    {

        VerifyCodeFragment fragment = new VerifyCodeFragment();

        Bundle bundle = new Bundle();
        bundle.putString("domain", domain);
        bundle.putString("phone", phoneNumber);
        bundle.putString("qr_token", qrToken);
        bundle.putInt("verification_code_action", action);
        bundle.putBoolean("arg_auto_send", autoSend);
        fragment.setArguments(bundle);

        fragment.verifiedListener = verifiedListener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(LayoutRes.fragmentVerifyCode, container, false);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Stops a running countdown so that it no longer updates views after they are destroyed.
        handler.removeCallbacks(countdownTask);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (!TextUtils.isEmpty(domain)) {
            CoreManager.getInstance().getUserManager().retrieveGroupByDomain(domain, new Callback<GroupObject>() {
                @Override
                public void onSuccess(GroupObject groupObject)
                {
                    VerifyCodeFragment.this.groupObject = groupObject;
                }

                @Override
                public void onError3(int errorCode, String errorMsg)
                {
                    Log.e(TAG, "refreshMockGroup errorCode={},message={}", errorCode, errorMsg);
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        Activity activity = getActivity();
        // A null presenter means no account was given, so the screen is closed instead of being
        // wired.
        if (presenter == null) {
            if (activity != null) {
                activity.onBackPressed();
            }
            return;
        }

        Toolbar toolbar = view.findViewById(ViewIds.verifyCodeToolbar);
        TextView title = view.findViewById(ViewIds.verifyCodeTitle);
        verifyCodeView = view.findViewById(ViewIds.verifyCodeInput);
        loadingView = view.findViewById(ViewIds.verifyCodeLoading);
        resendButton = view.findViewById(ViewIds.verifyCodeResend);
        errorText = view.findViewById(ViewIds.verifyCodeError);
        countdownText = view.findViewById(ViewIds.verifyCodeCountdown);
        resendHint = view.findViewById(ViewIds.verifyCodeResendHint);

        // isLinked matters only for action 100. An unlinked client with action 100 falls through
        // to a null title, as does any action without its own branch.
        boolean isLinked = MepClient.isLinked();

        // Set the tool bar title;
        if (action == 300) {
            toolbar.setTitle(StringRes.titleAction300);
        } else if (action == 400) {
            toolbar.setTitle(StringRes.titleAction400);
        } else if (isLinked && action == 100) {
            toolbar.setTitle(StringRes.titleAction100);
        } else if (action == 500) {
            toolbar.setTitle(StringRes.titleAction500);
        } else if (action == 800) {
            toolbar.setTitle(StringRes.titleAction800);
        } else {
            toolbar.setTitle(null);
        }

        toolbar.setNavigationIcon(ResourceIdsMain.navigationIcon);
        toolbar.setNavigationContentDescription(StringRes.navigationDescription);
        toolbar.setNavigationOnClickListener(v -> onBackClicked(v));
        verifyCodeView.setOnChildFocusChangeListener(hasFocus -> onCodeFocusChanged(hasFocus));
        verifyCodeView.setOnCodeChangeListener((oldValue, newValue) -> onCodeComplete(oldValue, newValue));
        resendButton.setOnClickListener(view2 -> onResendClicked(view2));

        String displayValue = account;
        // Phone-mode accounts are shown formatted as phone numbers, and email addresses are shown
        // as given.
        if (presenter.isRegistrationEnabled()) {
            displayValue = PhoneNumberFormatter.formatPhoneNumber(account);
        }

        if (action == 200) {
            title.setText(getString(StringRes.verifyPromptAction200, displayValue));
        } else {
            title.setText(getString(StringRes.verifyPrompt, displayValue));
        }
        verifyCodeView.setFocusable(true);
        hideLoading();

        // Sets the initial resend controls without sending a request. Phone mode starts the
        // 60-second countdown as if a code had just been sent, and email mode shows the resend
        // button right away.
        if (presenter.isRegistrationEnabled()) {
            onAccountSetupDone();
        } else {
            onRegistrationFailed();
        }

        // Attached before submitCode so that the progress and result callbacks of the first
        // request reach this fragment.
        presenter.attachView(this);
        if (autoSend) {
            submitCode();
        }
    }

    private void onOrganizationsLoaded(List<String> countries)
    {
    }

    public void submitCode()
    {
        // Clears any partly typed code and error text before asking for a new code.
        hideLoading();
        if (presenter != null) {
            if (action == 200) {
                String email = presenter.isRegistrationEnabled() ? null : account;
                String phone = presenter.isRegistrationEnabled() ? account : null;
                presenter.createAccount(domain, email, phone);
            } else {
                int nationallyMode = action == 100 ? 2 : 0;
                presenter.setCountryCode(nationallyMode);
            }
        }
    }

    @Override
    public void onAccountCreated()
    {
        // The presenter calls this for error code 400 from verification or lookup. It shows that
        // code's message below the input and puts the code view in its error state through
        // showLoading.
        errorText.setText(StringRes.verifyCodeError400);
        errorText.setVisibility(View.VISIBLE);
        showLoading();
    }

    @Override
    public void showTermsDialog()
    {
        // Runs on every verification or lookup error, before the code-specific handling, and
        // undoes the disabling done in onCodeComplete.
        verifyCodeView.setEnabled(true);
        resendButton.setEnabled(true);
    }

    @Override
    public void showPasswordHint()
    {
        errorText.setText(StringRes.verifyCodeError2070);
        errorText.setVisibility(View.VISIBLE);
        showLoading();
    }

    @Override
    public void showLoading()
    {
        // Puts the code view into its error state and keeps it editable, without touching
        // loadingView.
        verifyCodeView.setErrorEnabled(true);
        verifyCodeView.setEnabled(true);
    }

    @Override
    public void hideLoading()
    {
        if (verifyCodeView != null) {
            // Also empties the typed code. Presenters call this after each code request, so stale
            // digits are dropped.
            verifyCodeView.clearCode();
            verifyCodeView.setEnabled(true);
            verifyCodeView.setErrorEnabled(false);
        }

        if (errorText != null) {
            errorText.setVisibility(View.GONE);
        }

        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }

        if (resendHint != null) {
            resendHint.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAccountSetupDone()
    {
        // Phone mode restarts the countdown, and any pending task is removed first.
        if (presenter.isRegistrationEnabled()) {
            resendButton.setVisibility(View.GONE);
            resendButton.setEnabled(false);
            countdownText.setVisibility(View.VISIBLE);
            handler.removeCallbacks(countdownTask);
            countdownTask = new CountdownTask();
            handler.post(countdownTask);
        } else {
            resendButton.setVisibility(View.GONE);
            resendButton.setEnabled(false);
            countdownText.setVisibility(View.GONE);
            resendHint.setVisibility(View.VISIBLE);
            // Email mode shows the resend hint for two seconds, after which onResendTimeout
            // restores the resend button.
            handler.postDelayed(() -> onResendTimeout(), 2 * 1000);
        }
    }

    private void onResendTimeout()
    {
        onRegistrationFailed();
    }

    @Override
    public void onRegistrationFailed()
    {
        if (presenter.isRegistrationEnabled()) {
            // Ends the countdown. Nulling countdownTask also keeps a CountdownTask.run that is
            // already in progress from reposting.
            handler.removeCallbacks(countdownTask);
            countdownTask = null;
            countdownText.setVisibility(View.GONE);
            resendButton.setVisibility(View.VISIBLE);
            resendButton.setEnabled(true);
        } else {
            countdownText.setVisibility(View.GONE);
            resendHint.setVisibility(View.GONE);
            resendButton.setVisibility(View.VISIBLE);
            resendButton.setEnabled(true);
        }
    }

    @Override
    public void goToNextStep()
    {
        // The presenter calls this for error code 3000, and it shows that code's dedicated dialog.
        showErrorDialog(StringRes.errorTitle3000, StringRes.errorMessage3000, StringRes.errorDialogButton);
    }

    @Override
    public void showCountries(List<String> countries)
    {
        // Shows the loading view and locks input for 1.5 seconds before the lookup result is
        // handed to onOrganizationsLoaded.
        loadingView.setVisibility(View.VISIBLE);
        verifyCodeView.setEnabled(false);
        resendButton.setEnabled(false);

        handler.postDelayed(() -> onOrganizationsLoaded(countries), 1500);
    }

    @Override
    public void showMemberInfo(String code, BizGroupMember member)
    {
        loadingView.setVisibility(View.VISIBLE);
        verifyCodeView.setEnabled(false);
        resendButton.setEnabled(false);

        // The 1.5-second delay keeps the loading view visible before the listener receives the
        // group, the verified code and the member.
        handler.postDelayed(() -> notifyVerifySuccess(member, code), 1500);
    }

    @Override
    public void showErrorCode(int errorCode)
    {
        // 413 and 429 have their own strings, and the 429 message depends on action. Any other
        // code uses the default strings.
        if (errorCode == 413) {
            showErrorDialog(StringRes.errorTitle413, StringRes.errorMessage413, StringRes.errorDialogButton);
        } else if (errorCode == 429) {
            if (action == 100) {
                showErrorDialog(StringRes.errorTitle429, StringRes.errorMessage429Action100, StringRes.errorDialogButton429);
            } else if (action == 200) {
                showErrorDialog(StringRes.errorTitle429, StringRes.errorMessage429Action200, StringRes.errorDialogButton429);
            } else if (action == 300 || action == 400) {
                showErrorDialog(StringRes.errorTitle429, StringRes.errorMessage429, StringRes.errorDialogButton429);
            } else {
                showErrorDialog(StringRes.errorTitle429, StringRes.errorMessage429, StringRes.errorDialogButton429);
            }
        } else {
            showErrorDialog(StringRes.errorTitleDefault, StringRes.errorMessageDefault, StringRes.errorDialogButton);
        }
    }

    private void showErrorDialog(int titleId, int messageId, int btnId)
    {
        // No dialog is shown when the fragment has no activity.
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        AlertDialogBuilder builder = new AlertDialogBuilder(activity);
        builder.setTitle(titleId).setMessage(messageId)
            .setPositiveButton(btnId, null);
        builder.show();
    }

    /**
     * Ticks once per second on the shared handler. Starting at 60, it shows 60, 59 and so on down
     * to 1 over about 60 seconds, and the next run, at 0, calls onRegistrationFailed to bring back
     * the resend button.
     */
    private final class CountdownTask implements Runnable
    {
        private int timeout = 60;

        @Override
        public void run()
        {
            if (timeout <= 0) {
                onRegistrationFailed();
            } else {
                if (countdownText != null) {
                    String format = getResources().getString(StringRes.resendCountdown, timeout);
                    countdownText.setText(format);
                }

                timeout -= 1;
                // Reposting the field instead of this lets onRegistrationFailed, which clears the
                // field, end the chain.
                if (countdownTask != null) {
                    handler.postDelayed(countdownTask, 1000);
                }
            }
        }
    }

    public interface OnVerifiedListener
    {

        /**
         * Receives the group looked up in onStart, which may be null, together with the verified
         * code and the member returned by verification.
         */
        void onVerified(GroupObject domain, String code, BizGroupMember member);
    }
}
