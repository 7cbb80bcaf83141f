/*
 * Shows a password prompt and reports the user's choice to a PasswordInputListener that the owning
 * code sets through setListener. Each text change clears any error on the input layout and keeps
 * the confirm button enabled only while the field holds text. Confirm passes the typed text to
 * onConfirm. Cancel hides the soft keyboard and then calls onCancel. The toolbar's navigation
 * button calls onBack, but only when a listener is set. The owner calls showPasswordError to mark
 * a rejected password, and the next keystroke removes that error.
 */
package com.belrazo.mepsdk.profile.password;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputLayout;

import app.ApplicationDelegate;
import app.feed.CoreManager;
import app.resources.ColorIds;
import app.resources.LayoutRes;
import app.res.ResourceIdsMain;
import app.resources.StringRes;
import app.res.StyleIds;
import app.resources.ViewIds;
import app.ui.BaseFragment2;

import com.belrazo.binder.ui.util.AndroidUtils;

import androidx.core.content.ContextCompat;
import theme.ThemeColors;

public class PasswordInputFragment extends BaseFragment2 implements View.OnClickListener, TextWatcher
{
    private PasswordInputListener listener;

    private TextInputLayout inputLayout;
    private EditText passwordEdit;
    private Button confirmButton;
    private TextView cancelButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(LayoutRes.fragmentPasswordInput, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        MaterialToolbar toolbar = view.findViewById(ViewIds.passwordToolbar);
        toolbar.setNavigationOnClickListener(v -> onBackClicked(v));

        inputLayout = view.findViewById(ViewIds.passwordInputLayout);

        // Whether the eye toggle that reveals the typed password appears comes from the current
        // group of the user manager, read each time the view is created.
        inputLayout.setPasswordVisibilityToggleEnabled(
            CoreManager.getInstance().getUserManager().getCurrentGroup().isPasswordShowButtonEnabled());

        passwordEdit = view.findViewById(ViewIds.passwordEdit);
        passwordEdit.addTextChangedListener(this);

        confirmButton = view.findViewById(ViewIds.passwordConfirm);
        confirmButton.setOnClickListener(this);

        cancelButton = view.findViewById(ViewIds.passwordCancel);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        // Any keystroke removes an error set by showPasswordError, so the message stays only until
        // the user edits the password.
        if (inputLayout != null) {
            inputLayout.setErrorEnabled(false);
        }

        // The confirm button follows the field: deleting the last character disables it and typing
        // any character enables it. The isEnabled checks skip setEnabled when the state already
        // matches.
        if (TextUtils.isEmpty(passwordEdit.getText())) {
            if (confirmButton.isEnabled()) {
                confirmButton.setEnabled(false);
            }
        } else {
            if (!confirmButton.isEnabled()) {
                confirmButton.setEnabled(true);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s)
    {
    }

    private void onBackClicked(View v)
    {
        if (listener != null) {
            listener.onBack();
        }
    }

    void showPasswordError()
    {
        if (inputLayout != null) {
            // The four letters of "icon" are a placeholder that the ImageSpan below covers with
            // the error drawable, and the two spaces leave a gap before the message.
            String errorText = "icon  " + ApplicationDelegate.getStringById(StringRes.passwordError);
            SpannableString spannableString = new SpannableString(errorText);

            Drawable drawable = ContextCompat.getDrawable(requireContext(), ResourceIdsMain.passwordErrorIcon);
            // LightingColorFilter multiplies the drawable's colors by black, which zeroes them,
            // and then adds the themed color, so the icon is drawn in that single color.
            drawable.setColorFilter(new LightingColorFilter(Color.BLACK, ThemeColors.getColor(inputLayout, ColorIds.passwordErrorIconColor)));
            // The span range 0 to 4 covers exactly the "icon" prefix, so changing the prefix text
            // requires changing these indexes.
            spannableString.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), 0, 4, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            inputLayout.setErrorTextAppearance(StyleIds.passwordErrorTextAppearance);
            inputLayout.setError(spannableString);
        }
    }

    /**
     * Must be called before confirm or cancel is clicked, because onClick invokes the listener
     * without a null check. Only onBackClicked tolerates a missing listener.
     */
    void setListener(PasswordInputListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == ViewIds.passwordConfirm) {
            listener.onConfirm(passwordEdit.getText().toString());
        } else if (id == ViewIds.passwordCancel) {
            AndroidUtils.hideSoftKeyboard2(getContext(), v);
            listener.onCancel();
        }
    }

    interface PasswordInputListener
    {
        void onConfirm(String password);

        void onCancel();

        void onBack();
    }
}
