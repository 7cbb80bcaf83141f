/*
 * Lets the user choose whether a verification code goes to their email address or their phone
 * number. updateViews reads the account from the verification presenter, shows only the options
 * that apply and preselects one. The two radio listeners keep at most one option checked, and Next
 * asks the presenter to send a code for the checked option. When the presenter reports the code
 * was sent, a host activity that implements ChangePasswordView is asked to show the verification
 * step; send failures become dialogs chosen by error code.
 */
package com.belrazo.mepsdk.profile.password;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.util2.PhoneNumberFormatter;
import com.belrazo.mepsdk.helpers.CommonUtils;

import app.resources.ViewIds;
import app.resources.LayoutRes;
import app.resources.StringRes;

import app.ui.BaseFragment2;
import app.util2.StringUtils;
import account.VerificationPresenter;
import account.VerificationView;
import account.VerificationPresenterImpl;
import dialog.AlertDialogBuilder;

public class ProfileEmailPhoneFragment extends BaseFragment2 implements VerificationView {

    private RadioButton emailRadio;
    private TextView emailText;
    private RadioButton phoneRadio;
    private TextView phoneText;
    private Button nextButton;

    private VerificationPresenter presenter;
    private User2 currentEntity;

    /**
     * Stores the account in currentEntity for onNextClicked. The phone option needs both
     * canUseEmail and a valid phone number. When both options show, canUsePhone decides: true
     * checks phone, false checks email. When neither shows, nothing is checked and Next does
     * nothing.
     */
    private void updateViews() {
        currentEntity = presenter.getAccountInfo();
        String email = currentEntity.getEmail();
        boolean validPhone = CommonUtils.isValidPhoneNumber(currentEntity.getPhoneNumber());
        boolean canUseEmail = presenter.canUseEmail();
        boolean hasPhone = canUseEmail && validPhone;
        phoneRadio.setVisibility(hasPhone ? View.VISIBLE : View.GONE);
        phoneText.setVisibility(hasPhone ? View.VISIBLE : View.GONE);

        boolean hasEmail = !StringUtils.isNullOrEmpty(email);
        emailRadio.setVisibility(hasEmail ? View.VISIBLE : View.GONE);
        emailText.setVisibility(hasEmail ? View.VISIBLE : View.GONE);
        emailText.setText(email);
        phoneText.setText(PhoneNumberFormatter.formatEntityPhone(currentEntity));

        if (hasPhone && hasEmail) {
            if (presenter.canUsePhone()) {
                phoneRadio.setChecked(true);
            } else {
                emailRadio.setChecked(true);
            }
        } else if (hasEmail) {
            emailRadio.setChecked(true);
        } else if (hasPhone) {
            phoneRadio.setChecked(true);
        }
    }

    /**
     * Keeps the choice exclusive by hand: checking one option unchecks the other, and unchecking
     * leaves the other alone.
     */
    private void onEmailCheckedChanged(CompoundButton button, boolean checked) {
        if (checked) {
            phoneRadio.setChecked(false);
        }
    }

    private void onPhoneCheckedChanged(CompoundButton button, boolean checked) {
        if (checked) {
            emailRadio.setChecked(false);
        }
    }

    private void onBackClicked(View v) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * The phone path sends the raw number from the account, not the formatted text shown on
     * screen, and sends an empty string if the account was never loaded. The email path sends the
     * displayed text, which updateViews set to the raw email.
     */
    private void onNextClicked(View v) {
        if (phoneRadio.isChecked()) {
            String phoneNumber = "";
            if (currentEntity != null) {
                phoneNumber = currentEntity.getPhoneNumber();
            }
            presenter.sendVerificationCode(null, phoneNumber);
        } else if (emailRadio.isChecked()) {
            String email = emailText.getText().toString();
            presenter.sendVerificationCode(email, null);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new VerificationPresenterImpl();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.profileEmailPhoneFragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.attachView(this);
        Toolbar toolbar = view.findViewById(ViewIds.emailPhoneToolbar);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
        emailRadio = view.findViewById(ViewIds.emailRadio);
        // Radio text is white in dark mode on Android Q and later; it is black otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(getContext())) {
            emailRadio.setTextColor(Color.WHITE);
        } else {
            emailRadio.setTextColor(Color.BLACK);
        }
        emailText = view.findViewById(ViewIds.emailText);
        phoneRadio = view.findViewById(ViewIds.phoneRadio);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(getContext())) {
            phoneRadio.setTextColor(Color.WHITE);
        } else {
            phoneRadio.setTextColor(Color.BLACK);
        }
        phoneText = view.findViewById(ViewIds.phoneText);
        nextButton = view.findViewById(ViewIds.nextButton);
        nextButton.setOnClickListener(this::onNextClicked);
        emailRadio.setOnCheckedChangeListener(this::onEmailCheckedChanged);
        phoneRadio.setOnCheckedChangeListener(this::onPhoneCheckedChanged);
        // Runs after the listeners are attached, so the preselection also clears the other option.
        updateViews();
    }

    @Override
    public void onVerificationCodeSent(String account, boolean isEmail) {
        // Hosts that don't implement ChangePasswordView get no navigation after a code is sent.
        if (getActivity() instanceof ChangePasswordView) {
            ((ChangePasswordView) getActivity()).showVerification(account, isEmail, false);
        }
    }

    @Override
    public void showVerificationError(int error) {
        // Every branch assigns message. Title and button default to the generic ones; 413 and 429
        // replace all three values, while 3000 replaces the title only when the device is offline.
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        int message;
        int title = StringRes.errorTitle;
        int button = StringRes.errorDialogButton;
        switch (error) {
            case 413:
                title = StringRes.requestTooLargeTitle;
                message = StringRes.requestTooLargeMessage;
                button = StringRes.dialogPositiveButton;
                break;
            case 429:
                title = StringRes.tooManyRequestsTitle;
                message = StringRes.tooManyRequestsMessage;
                button = StringRes.dialogPositiveButton;
                break;
            case 3000:
                if (!AndroidUtils.isNetworkConnected(getActivity())) {
                    title = StringRes.connectionErrorTitle;
                    message = StringRes.connectionErrorMessage;
                } else {
                    message = StringRes.errorMessage;
                }
                break;
            default:
                message = StringRes.errorMessage;
                break;
        }
        builder.setTitleRes(title).setMessageRes(message).setPositiveButton(button, null);
        builder.showDialog();
    }
}
