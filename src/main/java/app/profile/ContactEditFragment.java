/*
 * Lets the user change the account email or phone number and report the change back to the calling
 * activity. The "arg_edit_type" argument picks the mode: 0 shows the email field, and any other
 * value shows the phone field. Tapping save either finishes at once when nothing changed, or asks
 * the presenter to request the change. The presenter answers through the ContactEditView
 * callbacks. A verify-code screen is pushed onto the parent fragment manager, and its result is
 * passed back to the presenter after that screen is popped. Call onCreate before onViewCreated,
 * because every branch reads editType.
 */
package app.profile;

import app.ui.MvpFragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.GroupObject;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.mepsdk.alerts.AlertDialogFragment;
import com.belrazo.mepsdk.profile.password.VerifyCodeFragment;
import com.belrazo.mepsdk.util2.StringHelper;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;

import app.feed.CoreManager;

import app.resources.LayoutRes;
import app.resources.StringRes;
import app.resources.ViewIds;

import dialog.AlertDialogBuilder;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

public class ContactEditFragment extends MvpFragment<ContactEditPresenter> implements ContactEditView, View.OnClickListener {
    /**
     * Read once when the fragment instance is built; onClick consults it to decide whether an
     * email change skips verification.
     */
    private GroupObject group = CoreManager.getInstance().getUserManager().getCurrentGroup();

    private TextView titleView;
    private TextView subtitleView;
    private TextView errorView;
    private TextInputEditText emailInput;
    private TextInputLayout emailLayout;
    private EditPhoneNumberView phoneInput;
    private MaterialButton saveButton;
    /**
     * Assigned on every view creation but attached only in email mode; phone mode uses the phone
     * view's own watcher.
     */
    private TextWatcher textWatcher;
    private int editType = 0; // 0 edits the email, any other value the phone number

    /**
     * The presenter is created here rather than injected, so it exists before onViewCreated
     * attaches the view.
     */
    public ContactEditFragment() {
        presenter = new VerificationPresenterImpl();
    }

    /**
     * Returns "" when there are no arguments or no "arg_email" key. The value feeds both the
     * subtitle and the no-change check in onClick.
     */
    private String getInitialEmail() {
        if (getArguments() != null && getArguments().containsKey("arg_email")) {
            return getArguments().getString("arg_email");
        } else {
            return "";
        }
    }

    /**
     * Same lookup as getInitialEmail for "arg_phone". onClick compares this value with the
     * international form from the phone view, so it must be stored in that form for an unchanged
     * number to be recognized.
     */
    private String getInitialPhone() {
        if (getArguments() != null && getArguments().containsKey("arg_phone")) {
            return getArguments().getString("arg_phone");
        } else {
            return "";
        }
    }

    /**
     * Needs emailInput, phoneInput, saveButton and errorView to be bound already, which is why
     * onViewCreated calls it last.
     */
    private void setupInputWatchers() {
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Save is enabled only for non-empty text whose trimmed form passes
            // StringHelper.isEmail. Any edit also hides an earlier "already used" error.
            @Override
            public void afterTextChanged(Editable s) {
                String value = s.toString();
                boolean enabled = !TextUtils.isEmpty(value) && StringHelper.isEmail(value.trim());
                if (saveButton != null) {
                    saveButton.setEnabled(enabled);
                }
                errorView.setVisibility(View.GONE);
            }
        };
        // Only one input is wired, matching the field left visible in onViewCreated.
        if (editType == 0) {
            emailInput.addTextChangedListener(textWatcher);
        } else {
            phoneInput.setPhoneNumberWatcher(phoneNumber -> onPhoneChanged(phoneNumber));
        }
    }

    /**
     * Email errors go to the separate error TextView, while phone errors are shown by the phone
     * view itself.
     */
    private void showInputError() {
        if (editType == 0) {
            errorView.setText(getString(StringRes.email_already_used));
            errorView.setVisibility(View.VISIBLE);
        } else {
            phoneInput.setError(getString(StringRes.phone_already_used));
        }
    }

    /**
     * Called by VerifyCodeFragment's listener. It first pops that screen off the back stack. A
     * non-null member means the value belongs to someone else, so the inline error is shown;
     * otherwise the presenter is notified.
     */
    private void onVerifyResult(FragmentManager fm, boolean byPhone, String value, GroupObject groupObject,String countryCode, BizGroupMember member) {
        fm.popBackStackImmediate();
        if (member != null) {
            showInputError();
        } else {
            // Posting defers the presenter call to a later pass of the main message loop, after
            // the pop and the verify callback have returned.
            new Handler().post(() -> notifyPresenter(byPhone, value, countryCode));
        }
    }

    /**
     * Phone results go to verifyChange and email results to saveChange, each with the verified
     * value and country code as its two arguments. The null checks skip the call if no presenter
     * is set.
     */
    private void notifyPresenter(boolean byPhone, String value, String countryCode) {
        if (byPhone) {
            ContactEditPresenter presenter = this.presenter;
            if (presenter != null) {
                presenter.verifyChange(value, countryCode);
            }
        } else {
            ContactEditPresenter presenter = this.presenter;
            if (presenter != null) {
                presenter.saveChange(value, countryCode);
            }
        }
    }

    /**
     * Each phone edit clears the shown error, and save stays enabled only while the view reports a
     * valid number.
     */
    private void onPhoneChanged(PhoneNumber phoneNumber) {
        phoneInput.setErrorEnabled(false);
        if (saveButton != null) {
            saveButton.setEnabled(phoneInput.isValidNumber());
        }
    }

    private void onNavigateBack(View v) {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Adds VerifyCodeFragment only once, tagged and on the back stack under
     * VerifyCodeFragment.TAG, so onVerifyResult can remove it with a single pop. If it already
     * exists, popping to that tag with flags 0 removes anything stacked above it while keeping the
     * verify screen itself.
     */
    public void showVerifyDialog(String value, boolean byPhone, boolean hasPasswords) {
        FragmentManager fm = getParentFragmentManager();
        Fragment fragment = fm.findFragmentByTag(VerifyCodeFragment.TAG);
        if (fragment == null) {
            // The listener captures fm, byPhone and value, so the result is routed back with the
            // same mode and value that opened the dialog.
            VerifyCodeFragment.OnVerifiedListener listener = (groupObject, countryCode, member)
                    -> onVerifyResult(fm, byPhone, value, groupObject, countryCode, member);
            fragment = byPhone ?
                    VerifyCodeFragment.newInstanceByPhone(null, value, null,
                            400,
                            hasPasswords, listener) :
                    VerifyCodeFragment.newInstanceByEmail(null, value, null,
                            300,
                            hasPasswords, listener);
            fm.beginTransaction()
                    .add(ViewIds.contact_edit_container,
                            fragment, VerifyCodeFragment.TAG)
                    .addToBackStack(VerifyCodeFragment.TAG).commit();
        } else {
            fm.popBackStackImmediate(VerifyCodeFragment.TAG, 0);
        }
    }

    /**
     * Does nothing once the fragment is detached from its activity. Code 409 is shown inline as
     * "already used". Codes 3000 and 400 get their own dialogs, and every other code gets the
     * generic error dialog.
     */
    @Override
    public void showError(int code) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (code == 409) {
            showInputError();
            return;
        }

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(activity);
        if (code == 3000) {
            builder.setTitle(StringRes.no_network_title)
                    .setMessage(StringRes.no_network_message)
                    .setPositiveButton(StringRes.dialog_ok, this);
        } else if (code == 400) {
            builder.setTitle(StringRes.bad_request_title)
                    .setMessage(StringRes.bad_request_message)
                    .setPositiveButton(StringRes.dialog_ok, this);
        } else {
            builder.setTitle(StringRes.generic_error_title)
                    .setMessage(StringRes.generic_error_message)
                    .setPositiveButton(StringRes.dialog_ok, this);
        }
        showDialog(builder.build(), "error");
    }

    /**
     * Returns editType in the result so the caller can tell whether the email or the phone
     * changed; the result is set only while attached to an activity.
     */
    @Override
    public void finishWithResult() {
        Intent intent = new Intent();
        intent.putExtra("arg_edit_type", editType);
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    /**
     * Only the save button is handled. An unchanged value finishes without setResult, so the
     * caller receives Activity.RESULT_CANCELED.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.contact_edit_save) {
            if (editType == 0) {
                String newEmail = emailInput.getText().toString().trim();
                if (TextUtils.equals(newEmail, getInitialEmail())) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                } else {
                    // When the current group ignores email verification, the email is saved
                    // directly with no code step; otherwise requestChange starts the verification
                    // flow.
                    if (!group.isIgnoreEmailVerification()) {
                        presenter.requestChange(newEmail, null);
                    } else {
                        ContactEditPresenter presenter = this.presenter;
                        if (presenter != null) {
                            presenter.saveChange(newEmail, null);
                        }
                    }
                }
            } else {
                // The change request sends the E.164 form of the number, while the no-change check
                // uses the international form.
                String phoneNumber = phoneInput.getE164Number();
                String rawNumber = phoneInput.getInternationalNumber();
                if (TextUtils.equals(rawNumber, getInitialPhone())) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                } else {
                    presenter.requestChange(null, phoneNumber);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present; a missing key gives 0 from Bundle.getInt, which selects email
        // mode.
        editType = getArguments().getInt("arg_edit_type");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is the field inherited from MvpFragment.
        rootView = inflater.inflate(LayoutRes.fragment_contact_edit, container, false);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // The toolbar's home item behaves like the system back button.
            getActivity().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AppCompatActivity activity = (AppCompatActivity) getActivity();

        Toolbar toolbar = view.findViewById(ViewIds.contact_edit_toolbar);
        if (activity != null) {
            toolbar.setNavigationOnClickListener(v -> onNavigateBack(v));
        }

        titleView = view.findViewById(ViewIds.contact_edit_title);
        subtitleView = view.findViewById(ViewIds.contact_edit_subtitle);
        errorView = view.findViewById(ViewIds.contact_edit_error);
        emailInput = view.findViewById(ViewIds.contact_edit_email);
        emailLayout = view.findViewById(ViewIds.contact_edit_email_layout);
        phoneInput = view.findViewById(ViewIds.contact_edit_phone);
        // The phone view is given the parent fragment manager, the same one that hosts the verify
        // screen.
        phoneInput.setFragmentManager(getParentFragmentManager());
        saveButton = view.findViewById(ViewIds.contact_edit_save);
        saveButton.setOnClickListener(this);

        // The view is attached only after every field is bound, so presenter callbacks can use the
        // views.
        presenter.attachView(this);

        // Titles, the current-value subtitle and field visibility all follow editType. The
        // subtitle shows the initial argument value, or "" when it is absent.
        if (editType == 0) {
            toolbar.setTitle(StringRes.edit_email_title);
            titleView.setText(StringRes.edit_email_heading);
            subtitleView.setText(getString(StringRes.edit_email_current, getInitialEmail()));
            phoneInput.setVisibility(View.GONE);
            emailLayout.setVisibility(View.VISIBLE);
        } else {
            toolbar.setTitle(StringRes.edit_phone_title);
            titleView.setText(StringRes.edit_phone_heading);
            subtitleView.setText(getString(StringRes.edit_phone_current, getInitialPhone()));
            phoneInput.setVisibility(View.VISIBLE);
            emailLayout.setVisibility(View.GONE);
        }
        setupInputWatchers();
    }

    /**
     * Always opens the verify screen with hasPasswords set to false.
     */
    @Override
    public void showPasswordPrompt(String verifyKey, boolean byPhone) {
        showVerifyDialog(verifyKey, byPhone, false);
    }

    /**
     * Starts from the generic title, message and OK button. For example, code 3000 while
     * AndroidUtils reports a connection keeps the generic texts. The positive button has no
     * listener, so it only dismisses the dialog.
     */
    @Override
    public void showAlert(int code) {
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        int title = StringRes.generic_error_title;
        int msg = StringRes.generic_error_message;
        int btn = StringRes.dialog_ok;

        switch (code) {
            case 429:
                title = StringRes.too_many_requests_title;
                msg = StringRes.too_many_requests_message;
                btn = StringRes.dialog_dismiss;
                break;

            case 413:
                title = StringRes.request_limit_title;
                msg = StringRes.request_limit_message;
                btn = StringRes.dialog_dismiss;
                break;

            case 3000:
                if (!AndroidUtils.isNetworkConnected(getActivity())) {
                    title = StringRes.no_network_title;
                    msg = StringRes.no_network_message;
                }
                break;

            default:
                break;
        }

        builder.setTitle(title).setMessage(msg).setPositiveButton(btn, null);
        builder.show();
    }
}
