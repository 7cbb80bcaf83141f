/*
 * Lets the user enter a new password after the old one has been verified. The verified password
 * comes in the "pwd" argument, and the password rules appear once the host fetches them. The
 * toolbar's done action validates the new value locally before handing old and new passwords to
 * the listener. setListener4 must be called before the view is created, because onViewCreated
 * calls requestPasswordRule on the listener at once.
 */
package com.belrazo.mepsdk.profile.password;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import app.ApplicationDelegate;
import app.feed.CoreManager;
import app.resources.LayoutRes;
import app.resources.MenuRes;
import app.resources.StringRes;
import app.resources.ViewIds;
import app.ui.BaseFragment2;
import app.ui2.ActionTextView;

import apimodel.ResponseData;

import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.widget.MXPasswordView;

public class ChangePasswordFragment extends BaseFragment2 implements View.OnClickListener {
    private MenuItem doneMenuItem;
    private MXPasswordView passwordView;
    private ChangePasswordFragmentListener listener;

    @Override
    public void onClick(View v) {

    }

    /**
     * preCode receives the verified old password and newCode the new one.
     */
    interface ChangePasswordFragmentListener {
        void changePassword(String preCode, String newCode);
        void requestPasswordRule();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LayoutRes.L7, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        androidx.appcompat.app.AppCompatActivity activity = (androidx.appcompat.app.AppCompatActivity)getActivity();
        if (activity != null) {
            Toolbar myToolbar = view.findViewById(ViewIds.o5);
            // The fragment's toolbar becomes the action bar, and the options menu is enabled only
            // when that yields an action bar.
            activity.setSupportActionBar(myToolbar);
            androidx.appcompat.app.ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                setHasOptionsMenu(true);
            }
        }
        passwordView = view.findViewById(ViewIds.Rp);
        passwordView.setHintText(ApplicationDelegate.getStringById(StringRes.Dc));
        // Whether the show-password toggle appears comes from the current group's setting.
        boolean enable = CoreManager.getInstance().getUserManager().getCurrentGroup().isPasswordShowButtonEnabled();
        passwordView.setPasswordVisibilityToggleEnabled(enable);
        passwordView.focusPasswordField();
        // The rules arrive later through showPasswordRule once the host's request completes.
        listener.requestPasswordRule();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow goes through the activity's onBackPressed, so the flow's back rules
                // apply to it too.
                getActivity().onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so items from the host or earlier screens do not remain.
        menu.clear();
        inflater.inflate(MenuRes.J, menu);

        doneMenuItem = menu.findItem(ViewIds.Um);
        ActionTextView atv = new ActionTextView(requireContext());
        atv.setText(getString(StringRes.jn));
        atv.setOnClickListener(this::onDoneClicked);
        // The done item is drawn as an ActionTextView whose click submits the new password.
        doneMenuItem.setActionView(atv);

        super.onCreateOptionsMenu(menu, inflater);
    }

    private void onDoneClicked(View view) {
        submitNewPassword();
    }

    private void submitNewPassword() {
        // Returns without feedback from this method when the connection check fails.
        if (!AndroidUtils.checkConnectionAndBizReady(getContext())) {
            return;
        }
        // Hide keyboard
        UiUtils.hideSoftInputView(getActivity(), passwordView);
        passwordView.clearEditFocus();

        if (!passwordView.isPasswordValid(passwordView.getPassword())) {
            // An invalid password only shows its errors on the view, and nothing is sent.
            passwordView.updateErrors(true);
        } else {
            listener.changePassword(getArguments().getString("pwd"), passwordView.getPassword());
        }
    }

    void setListener4(ChangePasswordFragmentListener listener) {
        this.listener = listener;
    }

    public void showPasswordRule(ResponseData rule) {
        // passwordView is null until onViewCreated runs, so a rule result that arrives earlier is
        // dropped.
        if (passwordView != null) {
            passwordView.setPasswordRuleVos(rule);
        }
    }
}
