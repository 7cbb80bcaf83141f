/*
 * Edits the invitation message. On view creation the presenter pushes the stored text through
 * setInvitationMessage, and that text becomes originalMessage, the baseline for enabling Save.
 * Each edit runs updateHint, which shows a hint for blank text and re-evaluates the Save action
 * view. Save sends the trimmed text to the presenter and finishes the activity; back finishes
 * without saving. The presenter is created in onCreate, detached in onDestroyView and cleaned up
 * in onDestroy.
 */
package com.belrazo.mepsdk.clientgroup;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment2;
import app.ui2.ActionTextView;

public class InvitationMessageFragment extends BaseFragment2 implements InvitationMessageView {
    private InvitationMessagePresenter presenter;
    /**
     * Baseline compared with the current text. It is null until the presenter calls
     * setInvitationMessage.
     */
    private String originalMessage;
    private EditText messageEditText;
    /**
     * Null until onCreateOptionsMenu runs, which is why updateSendButton checks it.
     */
    private MenuItem sendMenuItem;

    /**
     * Enables Save only when the text differs from the baseline. For example, baseline "Hi" and
     * text "Hi " enables it. The save trims that to "Hi", and the presenter then writes nothing
     * because the stored value is equal. The method also reads messageEditText, so it relies on
     * the view having been created.
     */
    private void updateSendButton() {
        if (sendMenuItem != null && sendMenuItem.getActionView() != null) {
            String message = messageEditText.getText().toString();
            sendMenuItem.getActionView().setEnabled(!TextUtils.equals(originalMessage, message));
        }
    }

    /**
     * Finishes right after handing off the text, without waiting for the write.
     */
    private void sendMessage() {
        this.presenter.saveInvitationMessage(this.messageEditText.getText().toString().trim());
        if (getActivity() != null) {
            getActivity().finish();
        }

    }

    /**
     * A null text counts as not blank. Whitespace such as "  " trims to empty, so the field takes
     * focus and shows the hint, and its content description is set to match. Any other text clears
     * both.
     */
    private void updateHint(String text, boolean flag) {
        boolean flag1;
        if (text != null) {
            flag1 = TextUtils.isEmpty(text.trim());
        } else {
            flag1 = false;
        }

        if (flag1) {
            if (!this.messageEditText.hasFocus()) {
                this.messageEditText.requestFocus();
            }

            this.messageEditText.setHint(StringRes.invitation_message_hint);
            EditText editText = this.messageEditText;
            editText.setContentDescription(getString(StringRes.invitation_message_hint));
        } else {
            this.messageEditText.setHint("");
            this.messageEditText.setContentDescription("");
        }

        // Every text change re-checks whether Save should be enabled.
        updateSendButton();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.presenter = new InvitationMessagePresenterImpl();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuRes.menu_invitation_message, menu);
        // A custom action view replaces the default item rendering, so its enabled state can be
        // toggled and its clicks reach onSendClicked.
        this.sendMenuItem = menu.findItem(ViewIds.menu_save);
        ActionTextView actionTextView = new ActionTextView(requireContext());
        actionTextView.setText(getString(StringRes.save));
        actionTextView.setOnClickListener((v) -> {
            this.onSendClicked(v);
        });
        this.sendMenuItem.setActionView(actionTextView);
        // Sets the initial enabled state once the menu exists.
        this.updateSendButton();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.fragment_invitation_message, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after onDestroyView has already detached the view.
        this.presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The presenter stops holding this fragment once its views are gone.
        this.presenter.detachView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The cast requires an AppCompatActivity host.
        AppCompatActivity activity = (AppCompatActivity)this.getActivity();
        MaterialToolbar toolbar = (MaterialToolbar)view.findViewById(ViewIds.invitation_toolbar);
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu is requested only when an action bar exists, so without one no
                // Save item appears.
                setHasOptionsMenu(true);
            }

            // Back finishes without saving.
            toolbar.setNavigationOnClickListener((v) -> {
                this.onBackClicked(v);
            });
        }

        TextView emptyTitle = (TextView)view.findViewById(ViewIds.invitation_title);
        emptyTitle.setText(StringRes.invitation_message_title);
        this.messageEditText = (EditText)view.findViewById(ViewIds.invitation_message_input);
        // setText in setInvitationMessage also fires this watcher, so loading the stored message
        // reruns updateHint.
        this.messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                InvitationMessageFragment.this.updateHint(text.toString(), true);
            }
        });
        // Sets the hint state for the empty field before the presenter fills it.
        this.updateHint(this.messageEditText.getText().toString(), false);
        // Must come after messageEditText is assigned, because attachView calls
        // setInvitationMessage right away.
        this.presenter.attachView(this);
    }

    private void onSendClicked(View view) {
        this.sendMessage();
    }

    private void onBackClicked(View view) {
        if (getActivity() != null) {
            getActivity().finish();
        }

    }

    @Override
    public void setInvitationMessage(String message) {
        // The baseline is set before setText so the watcher's check compares against the new value
        // and leaves Save disabled.
        this.originalMessage = message;
        this.messageEditText.setText(message);
    }
}
