/*
 * Shows the resend-invite screen: a header with the target's name and a time label, one radio row
 * each for email and phone, and a send item in the options menu. onCreate picks the presenter from
 * the fragment arguments and onViewCreated attaches it. The presenter then calls showMemberRole,
 * which builds the rows. The rows' listeners keep emailSelected, emailText and phoneText in step
 * with the user's choice, and the send item passes those three values to
 * presenter.showResultDialog. The presenter answers through onMemberAdded, onMemberRemoved,
 * setMemberCount or setLoading; setLoading finishes the activity with a result.
 */
package com.belrazo.mepsdk.workflow;

import app.ui.BaseActivity;
import app.ui.BaseFragment3;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.model.entity.BizGroupMember;
import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.vo.UserRelationVO;
import com.belrazo.mepsdk.util2.ActorNames;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.CountFormatter;
import com.belrazo.mepsdk.util2.LinkUtil;
import com.belrazo.mepsdk.util2.PhoneNumberFormatter;
import com.belrazo.mepsdk.helpers.CommonUtils;
import com.belrazo.mepsdk.helpers.MepUiUtil;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;
import com.belrazo.util.Log;

import java.util.concurrent.atomic.AtomicReference;

import org.parceler.Parcels;

import app.feed.CoreManager;

import dialog.AlertDialogBuilder;

import com.google.i18n.phonenumbers.Phonenumber;

import app.util2.StringUtils;

import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringRes;
import app.resources.ViewIds;

/**
 * The presenter field is inherited from BaseFragment3 and is typed as MemberSettingsView, so
 * either presenter class chosen in onCreate fits it.
 */
public class InviteFragment extends BaseFragment3<MemberSettingsView> implements MemberListView, BaseActivity.BackPressHandler {
    /**
     * Set by showMemberRole and read by the rows for the contact text they display; it is null
     * until the presenter first calls showMemberRole.
     */
    private UserRelation relation;
    /**
     * The send item. It is null until onCreateOptionsMenu runs, and until then setSubmitEnabled
     * and showProgress have no effect.
     */
    private MenuItem menuItem;
    private TextView nameView;
    private TextView countView;
    private LinearLayout container;

    /**
     * Each row is inflated on its own, so these radios are not in one group; onEmailSelected and
     * onPhoneSelected uncheck the other one by hand. Both fields are replaced each time
     * showMemberRole rebuilds the rows.
     */
    private RadioButton emailRadio;
    private RadioButton phoneRadio;
    private TextInputLayout emailInputLayout;
    private EditPhoneNumberView phoneNumberView;

    /**
     * Holds the enabled flag of whichever row is selected, email or phone: true when the chosen
     * row is an editable input, false when it shows an existing contact. The presenters use it to
     * choose between a lookup and a direct resend.
     */
    private boolean emailSelected = false;
    /**
     * Contact texts sent on submit. A click on either radio sets the other text to null, so after
     * any click at most one of them is non-null.
     */
    private String emailText = null;
    private String phoneText = null;

    /**
     * Forces the radio to redraw; setEmailEnabled schedules this 500 ms after each change of the
     * check state.
     */
    private void invalidateEmailRadio() {
        emailRadio.invalidate();
    }

    private void invalidatePhoneRadio() {
        phoneRadio.invalidate();
    }


    /**
     * Shows the spinner and disables send before handing off to the presenter, so the item cannot
     * be tapped again until setMemberCount re-enables it or an edit re-judges it.
     */
    private void submit() {
        showProgress(true);
        setSubmitEnabled(false);
        checkInput();
    }

    /**
     * The phone error is always switched off, but the email error is cleared only while its layout
     * is on screen.
     */
    private void clearErrors() {
        if (phoneNumberView != null) {
            phoneNumberView.setErrorEnabled(false);
        }
        if (emailInputLayout != null && emailInputLayout.isShown()) {
            emailInputLayout.setError("");
            emailInputLayout.setErrorEnabled(false);
        }

    }

    private void checkInput() {
        if (presenter != null) {
            presenter.showResultDialog(emailSelected, emailText, phoneText);
        }
    }

    /**
     * Keeps the input and the plain contact text enabled in step with the radio's check state.
     */
    private void setEmailEnabled(@NonNull EditText editEmail, @NonNull TextView emailView, @NonNull CompoundButton buttonView, boolean b) {
        editEmail.setEnabled(b);
        emailView.setEnabled(b);
        emailRadio.postDelayed(this::invalidateEmailRadio, 500);
    }

    private void setPhoneEnabled(@NonNull TextView phoneTextView, @NonNull CompoundButton buttonView, boolean b) {
        phoneNumberView.setEnabled(b);
        phoneTextView.setEnabled(b);
        phoneRadio.postDelayed(this::invalidatePhoneRadio, 500);
    }

    /**
     * The value sits in an AtomicReference so that the lambda in showMemberRole can read a value
     * that a later callback sets. A value of 0 hides the label, and any other value, negatives
     * included, shows it formatted.
     */
    private void updateCount(AtomicReference<Long> reference) {
        countView.setVisibility(reference.get() != 0 ? View.VISIBLE : View.GONE);
        countView.setText(getString(StringRes.time_label, CountFormatter.format(reference.get(), false, false)));
    }

    /**
     * Runs on a click, not on a check change. The input is always validated, but updateSubmitState
     * ignores the result for a plain row. An editable row takes its text from the input, and a
     * plain row takes the stored contact.
     */
    private void onEmailSelected(boolean enabled, EditText editEmail, String email, View view1) {
        if (phoneRadio != null) {
            phoneRadio.setChecked(false);
        }
        updateSubmitState(enabled, LinkUtil.isEmail(editEmail.getText().toString()));
        emailSelected = enabled;
        if (!enabled) {
            emailText = email;
        } else {
            editEmail.requestFocus();
            emailText = editEmail.getText().toString();
        }
        phoneText = null;
    }

    /**
     * The phone counterpart of onEmailSelected; an editable row sends the E.164 form read from the
     * phone view.
     */
    private void onPhoneSelected(boolean enabled, String phone, View view) {
        if (emailRadio != null) {
            emailRadio.setChecked(false);
        }
        updateSubmitState(enabled, phoneNumberView.isValidNumber());
        emailSelected = enabled;
        if (!enabled) {
            phoneText = phone;
        } else {
            phoneText = phoneNumberView.getE164Number();
        }
        emailText = null;
    }

    /**
     * Called by the phone view's watcher on each change; phoneText is read back from the view in
     * E.164 form.
     */
    private void onPhoneNumberChanged(boolean enabled, Phonenumber.PhoneNumber phoneNumber) {
        updateSubmitState(enabled, phoneNumberView.isValidNumber());
        phoneText = phoneNumberView.getE164Number();
    }

    /**
     * The title and message are fixed, so the dialog looks the same for every errorCode.
     */
    private void showInviteError(int errorCode) {
        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        builder.setTitle(StringRes.error_title).setMessage(StringRes.error_message);
        builder.setNegativeButton(StringRes.dismiss, null).show();
    }

    /**
     * enabled chooses the editable input over the plain contact text, and selected makes this row
     * the preselected one.
     */
    private void addEmailRow(boolean enabled, boolean selected, String email) {
        View rootView = LayoutInflater.from(getActivity()).inflate(LayoutRes.item_invite_email, null);
        emailRadio = rootView.findViewById(ViewIds.rb_email);
        // White radio text on Android 10 and later in dark mode, black otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(getContext())) {
            emailRadio.setTextColor(Color.WHITE);
        } else {
            emailRadio.setTextColor(Color.BLACK);
        }
        TextView emailView = rootView.findViewById(ViewIds.tv_email);
        emailInputLayout = rootView.findViewById(ViewIds.til_email);
        EditText editEmail = rootView.findViewById(ViewIds.et_email);
        editEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Every edit re-judges the send item and stores the text, so emailText follows the
            // input even before the radio is clicked.
            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitState(enabled, LinkUtil.isEmail(s.toString()));
                emailText = s.toString();
            }
        });
        editEmail.setEnabled(selected);
        emailRadio.setChecked(selected);
        emailRadio.setOnClickListener((view) -> {
            onEmailSelected(enabled, editEmail, email, view);
        });
        emailRadio.setOnCheckedChangeListener((buttonView, b) -> {
            setEmailEnabled(editEmail, emailView, buttonView, b);
        });
        // The stored address is shown only when the profile settings allow contact info and
        // MepUiUtil.isSessionLimited is true for the relation; otherwise a dash is shown.
        if (MyProfileInteractorImpl.getInstance().getSettings().isContactInfoVisible() && MepUiUtil.isSessionLimited(relation)) {
            emailView.setText(email);
        } else {
            emailView.setText("-");
        }
        emailView.setEnabled(selected);
        emailView.setVisibility(enabled ? View.GONE : View.VISIBLE);
        emailInputLayout.setVisibility(enabled ? View.VISIBLE : View.GONE);

        // A preselected row sets the submit fields here because no click will come for it; for a
        // plain row that means the stored address.
        if (selected) {
            emailSelected = enabled;
            if (!enabled) {
                emailText = email;
            }
        }
        if (container != null) {
            container.addView(rootView);
        }
        // post defers the check to a later pass of the UI thread's queue, after this method and
        // the rest of showMemberRole have returned.
        if (enabled && selected) {
            emailInputLayout.post(new Runnable() {
                @Override
                public void run() {
                    updateSubmitState(enabled, LinkUtil.isEmail(editEmail.getText().toString()));
                }
            });
        }
    }

    /**
     * Unlike the email row, this row disables the radio itself when editing is not allowed.
     * Editing needs the owner flag and either an empty phone or a true result from
     * CommonUtils.removeSession. presenter is read here without a null check.
     */
    private void addPhoneRow(boolean enabled, boolean selected, String phone) {
        boolean isOwner = presenter.isOwner();
        boolean isValidPhone = CommonUtils.removeSession(phone);
        boolean canEdit = isOwner && (StringUtils.isNullOrEmpty(phone) || isValidPhone);
        View rootView = LayoutInflater.from(getActivity()).inflate(LayoutRes.item_invite_phone, null);
        phoneRadio = rootView.findViewById(ViewIds.rb_phone);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && AndroidUtils.isDarkMode(getContext())) {
            phoneRadio.setTextColor(Color.WHITE);
        } else {
            phoneRadio.setTextColor(Color.BLACK);
        }
        TextView phoneView = rootView.findViewById(ViewIds.tv_phone);
        phoneNumberView = rootView.findViewById(ViewIds.edit_phone_number);
        phoneNumberView.setFragmentManager(getParentFragmentManager());
        phoneNumberView.setPhoneNumberWatcher((phoneNumber) -> {
            onPhoneNumberChanged(enabled, phoneNumber);
        });
        // The input is editable only when editing is allowed and the row starts selected; later
        // check changes toggle it through setPhoneEnabled.
        phoneNumberView.setEnabled(canEdit && selected);
        phoneRadio.setEnabled(canEdit);
        phoneRadio.setChecked(selected);
        phoneRadio.setOnClickListener((view) -> {
            onPhoneSelected(enabled, phone, view);
        });
        phoneRadio.setOnCheckedChangeListener((buttonView, b) -> {
            setPhoneEnabled(phoneView, buttonView, b);
        });
        if (MyProfileInteractorImpl.getInstance().getSettings().isContactInfoVisible() && MepUiUtil.isSessionLimited(relation)) {
            phoneView.setText(PhoneNumberFormatter.formatEntityPhone(relation));
        } else {
            phoneView.setText("-");
        }
        phoneView.setEnabled(selected);
        phoneView.setVisibility(enabled ? View.GONE : View.VISIBLE);
        phoneNumberView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        if (selected) {
            emailSelected = enabled;
            if (!enabled) {
                phoneText = phone;
            }
        }
        if (container != null) {
            container.addView(rootView);
        }
    }

    /**
     * For a plain contact row send stays enabled whatever valid says, and for an editable row it
     * follows valid. So (true, false) disables send and (false, false) enables it. Errors are
     * cleared on every call.
     */
    private void updateSubmitState(boolean selected, boolean valid) {
        setSubmitEnabled(!selected || valid);
        clearErrors();
    }

    private void setSubmitEnabled(boolean enabled) {
        if (menuItem != null) {
            menuItem.setEnabled(enabled);
        }
    }

    /**
     * Both presenters call this when the phone lookup finds an existing group member. Send stays
     * disabled and the phone field shows its error until the next number change clears it through
     * updateSubmitState.
     */
    @Override
    public void onMemberRemoved(BizGroupMember bizGroupMember) {
        showProgress(false);
        setSubmitEnabled(false);
        if (phoneNumberView != null) {
            phoneNumberView.setErrorEnabled(true);
        }
    }

    /**
     * Back finishes the screen the same way the home item does, with isSuccess false, and returns
     * true.
     */
    @Override
    public boolean consumeBackPress() {
        setLoading(false);
        return true;
    }

    /**
     * Rebuilds the header and both contact rows on every call, so a repeated call replaces the
     * rows instead of adding more.
     */
    @Override
    public void showMemberRole(BinderEntity binder2, UserRelation relation) {
        this.relation = relation;
        if (nameView != null) {
            // The entity's display name is used when an entity is given, otherwise the relation's
            // name.
            String entityName = binder2 != null ? BinderUtil.getEntityDisplayName(binder2) : ActorNames.getNameOrEmpty(relation);
            nameView.setText(entityName);
        }
        if (countView != null) {
            AtomicReference<Long> reference = new AtomicReference<>();
            Runnable runnable = () -> updateCount(reference);
            // An entity gives its channel read time at once. A relation uses its invited time;
            // only when that is 0 or less does it query the relation's conversation and show that
            // read time when a binder comes back. A failed query is only logged and leaves the
            // label untouched.
            if (binder2 != null) {
                reference.set(BinderUtil.getChannelReadTimeOfEntity(binder2));
                runnable.run();
            } else {
                reference.set(relation.getInvitedTime());
                if (reference.get() <= 0) {
                    CoreManager.getInstance().getSessionManager().queryMyRelationConversation(relation.getUserId(),
                            2, new Callback<UserBinder>() {
                                @Override
                                public void onSuccess(UserBinder userBinder) {
                                    if (userBinder != null) {
                                        reference.set(BinderUtil.getChannelReadTime(userBinder));
                                        runnable.run();
                                    }
                                }

                                @Override
                                public void onError3(int errorCode, String errorMessage) {
                                    Log.e("queryMyRelationConversation", "queryMyRelationConversation errorCode={}, message={}", errorCode, errorMessage);
                                }


                            });
                } else {
                    runnable.run();
                }
            }

        }
        if (container != null) {
            container.removeAllViews();
        }
        // relation must be non-null here. When neither email nor phone is set no row is added at
        // all.
        String email = relation.getEmail();
        String phone = relation.getPhoneNumber();
        boolean isAdmin = false;
        boolean isInviteInProgress = false;
        if (presenter != null) {
            isAdmin = presenter.isOwner();
            isInviteInProgress = presenter.isLoading();
        }
        // decide which contact rows are shown and which one is preselected
        if (!StringUtils.isNullOrEmpty(email) && StringUtils.isNullOrEmpty(phone)) {
            // Email only: the known address is preselected as plain text, and an empty phone input
            // is offered unselected.
            addEmailRow(false, true, email);
            addPhoneRow(true, false, phone);
        } else if (!StringUtils.isNullOrEmpty(phone) && StringUtils.isNullOrEmpty(email)) {
            // Phone only: with owner rights and a true removeSession result, the known phone is
            // preselected; in any other case the email input is, for example when the user is not
            // the owner.
            boolean isValidPhone = CommonUtils.removeSession(phone);
            boolean canEdit = isAdmin && isValidPhone;
            addPhoneRow(false, canEdit, phone);
            addEmailRow(true, !canEdit, email);
        } else if (!StringUtils.isNullOrEmpty(phone) && !StringUtils.isNullOrEmpty(email)) {
            // Both set: exactly one row is preselected. The phone row is chosen only when editing
            // is allowed and presenter.isLoading is true; for example owner, a true check and not
            // loading selects the email row.
            boolean isValidPhone = CommonUtils.removeSession(phone);
            boolean enabled = isAdmin && isValidPhone;
            addEmailRow(false, !enabled || !isInviteInProgress, email);
            addPhoneRow(false, enabled && isInviteInProgress, phone);
        }

    }


    /**
     * Error path from a presenter: hides the spinner, re-enables send so the user can retry, and
     * shows the error dialog.
     */
    @Override
    public void setMemberCount(int error) {
        showProgress(false);
        setSubmitEnabled(true);
        showInviteError(error);
    }

    /**
     * Finishes with RESULT_OK whether or not the invite succeeded, returning the VO the screen was
     * opened with plus isSuccess. With no arguments nothing happens and the screen stays open.
     */
    @Override
    public void setLoading(boolean isSuccess) {
        if (null != getActivity()) {
            if (getArguments() != null) {
                Bundle args = new Bundle();
                if (getArguments().getParcelable("UserBinderVO") != null) {
                    args.putParcelable("UserBinderVO", getArguments().getParcelable("UserBinderVO"));
                } else if (getArguments().getParcelable("UserRelationVO") != null) {
                    args.putParcelable("UserRelationVO", getArguments().getParcelable("UserRelationVO"));
                }
                Intent intent = new Intent();
                intent.putExtras(args);
                intent.putExtra("isSuccess", isSuccess);
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        }
    }

    /**
     * Swaps the send item's icon for a progress layout while a request runs, and restores it when
     * show is false.
     */
    public void showProgress(boolean show) {
        if (show) {
            if (menuItem != null) {
                menuItem.setActionView(LayoutRes.action_view_progress);
            }
        } else {
            if (menuItem != null) {
                menuItem.setActionView(null);
            }
        }
    }

    /**
     * Called when the email lookup finds a member. The error is set only while the email layout is
     * shown, and send stays disabled until the next edit re-judges it.
     */
    @Override
    public void onMemberAdded(BizGroupMember bizGroupMember) {
        showProgress(false);
        setSubmitEnabled(false);
        String errorMessage = getResources().getString(StringRes.error_member_exists);
        if (emailInputLayout.isShown()) {
            emailInputLayout.setError(errorMessage);
            emailInputLayout.setErrorEnabled(bizGroupMember != null);
        }
    }

    /**
     * The binder VO wins when both arguments are present; with neither, RelationInvitePresenter is
     * initialized with a null relation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserBinder binder = null;
        UserRelation relation = null;
        if (getArguments() != null) {
            UserBinderVO binderVO = (UserBinderVO) Parcels.unwrap(getArguments().getParcelable("UserBinderVO"));
            binder = (binderVO == null) ? null : binderVO.toUserBinder();
            UserRelationVO relationVO = (UserRelationVO) Parcels.unwrap(getArguments().getParcelable("UserRelationVO"));
            relation = (relationVO == null) ? null : relationVO.toUserRelation();
        }

        if (binder != null) {
            presenter = new BinderInvitePresenter();
            presenter.initialize(binder);
        } else {
            presenter = new RelationInvitePresenter();
            presenter.initialize(relation);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(MenuRes.menu_invite, menu);
        // Send starts enabled whatever the current input is, because earlier setSubmitEnabled
        // calls had no item to act on.
        menuItem = menu.findItem(ViewIds.menu_send);
        setSubmitEnabled(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_invite, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home finishes the screen with isSuccess false and then still falls through to the super
        // call.
        if (id == android.R.id.home) {
            setLoading(false);
        } else if (id == ViewIds.menu_send) {
            submit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The options menu is requested only when the toolbar yields an action bar, so without one
        // there is no send item.
        AppCompatActivity c = (AppCompatActivity) getActivity();
        if (null != c) {
            c.setSupportActionBar((Toolbar) view.findViewById(ViewIds.toolbar));
            ActionBar actionBar = c.getSupportActionBar();
            if (null != actionBar) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }

        nameView = view.findViewById(ViewIds.tv_name);
        countView = view.findViewById(ViewIds.tv_time);
        container = view.findViewById(ViewIds.ll_container);
        // Attached last because RelationInvitePresenter calls showMemberRole at once, and that
        // call needs the three views found above.
        presenter.attachView(this);
    }
}
