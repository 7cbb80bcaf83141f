/*
 * A compound view with a country field and a phone field that keeps one libphonenumber PhoneNumber
 * in step with what the user types. Typing reaches onPhoneNumberTextChanged through a formatting
 * watcher bound to the current region. That method stores the digits and the leading-zero flag in
 * the shared phoneNumber and tells the PhoneNumberWatcher only when they change. setCountry,
 * reached from init, the picker dialog and setE164PhoneNumber, swaps the region, the calling code
 * and the formatting watcher. The picker opens only after setFragmentManager has been called, and
 * the getters format whatever phoneNumber holds at that moment.
 */
package com.belrazo.mepsdk.widget.country;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.icu.util.TimeZone;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;

import app.phone.format.PhoneNumberFormattingWatcher;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import app.resources.LayoutRes;
import app.resources.ViewIds;

public class EditPhoneNumberView extends ConstraintLayout {
    private PhoneNumberWatcher phoneNumberWatcher;

    private TextInputEditText countryEdit;
    private TextInputLayout countryLayout;

    private TextInputEditText phoneEdit;
    private TextInputLayout phoneLayout;

    /**
     * Multiplying by 0xFF000000 zeroes each color channel, and the second value is then added, so
     * every pixel takes that one color.
     */
    private final static ColorFilter lightFilter = new LightingColorFilter(0xFF000000, 0xFF606369);
    private final static ColorFilter darkFilter = new LightingColorFilter(0xFF000000, 0xFFBCC2CC);

    private FragmentManager fragmentManager;


    private boolean errorShown = false;
    private TextView errorView;
    /**
     * The current ISO region. Only setCountry sets it, and it serves as the default region
     * whenever text is parsed.
     */
    private String countryCode;
    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            onPhoneNumberTextChanged();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * One instance for the life of the view. The watcher receives this same object every time, so
     * its fields change under any reference the listener keeps.
     */
    private final Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber();

    public EditPhoneNumberView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditPhoneNumberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Only android:enabled is read; it defaults to true when the attribute is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.enabled});
        final boolean enabled = a.getBoolean(0, true);
        a.recycle();

        final View v = LayoutInflater.from(context).inflate(LayoutRes.editPhoneNumberView, this);
        countryLayout = v.findViewById(ViewIds.countryCodeLayout);
        countryEdit = v.findViewById(ViewIds.countryCodeEdit);
        countryEdit.setOnClickListener(countryClickListener);

        phoneLayout = v.findViewById(ViewIds.phoneNumberLayout);

        phoneEdit = v.findViewById(ViewIds.phoneNumberEdit);

        errorView = v.findViewById(ViewIds.errorText);

        String countryCode;
        // On API 24 and later the region comes from the default time zone; on older versions it
        // comes from the default locale. A result not in CountryUtils.COUNTRIES, including an
        // empty one, is replaced by the default region.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            countryCode = TimeZone.getRegion(TimeZone.getDefault().getID());
        } else {
            countryCode = Locale.getDefault().getCountry();
        }
        if (!CountryUtils.isSupportedRegion(countryCode)) {
            countryCode = CountryUtils.getDefaultRegion();
        }

        // Runs only after all the views are found, because setCountry writes to the phone and
        // country fields.
        setCountry(countryCode);

        setEnabled(enabled);
    }

    private void onPhoneNumberTextChanged() {
        final String number = phoneEdit.getText() == null ? null : phoneEdit.getText().toString();
        final long lNumber = parseStringToLong(number);
        // Parsed against the current region, so the same digits can gain or lose the flag when the
        // region changes.
        final boolean leadingZero = hasItalianLeadingZero(number);
        // The watcher hears only changes in the digit value or the leading-zero flag, not spaces
        // or dashes added by formatting. Leading zeros carry no value beyond that flag, which is
        // set only for regions that keep the zero in the national number.
        if (lNumber != phoneNumber.getNationalNumber() || leadingZero != phoneNumber.isItalianLeadingZero()) {
            phoneNumber.setNationalNumber(lNumber);
            phoneNumber.setItalianLeadingZero(leadingZero);

            if (phoneNumberWatcher != null) {
                phoneNumberWatcher.onPhoneNumberChanged(phoneNumber);
            }
        }
    }

    private boolean hasItalianLeadingZero(String input) {
        // Any parse failure, including null or empty input, counts as no leading zero.
        try {
            return PhoneNumberUtil.getInstance().parse(input, countryCode).isItalianLeadingZero();
        } catch (Exception ex) {
            return false;
        }
    }

    // Reads only the digits of the input as one number; all other characters are skipped.
    private static long parseStringToLong(String input) {
        long result = 0;
        if (input != null) {
            int len = input.length();

            for (int i = 0; i < len; i++) {
                final char ch = input.charAt(i);

                if (Character.isDigit(ch)) {
                    // For example, "(555) 012-3456" gives 5550123456, and empty or digit-free
                    // input gives 0. Character.digit also gives values for non-ASCII digits. More
                    // than 18 digits can wrap around, as long arithmetic does.
                    result = result * 10 + Character.digit(ch, 10);
                }
            }
        }

        return result;
    }

    private void setCountry(String countrycode) {
        // The field is updated first because the leading-zero check just below parses with it.
        this.countryCode = countrycode;
        phoneNumber.setCountryCode(PhoneNumberUtil.getInstance().getCountryCodeForRegion(countrycode));
        // The leading-zero flag depends on the region, so it is read again for the new one.
        phoneNumber.setItalianLeadingZero(hasItalianLeadingZero(
                phoneEdit.getText() == null ? null : phoneEdit.getText().toString()));
        countryLayout.setHint(CountryUtils.formatDialingCode(countrycode));

        // Removing the previous watcher first leaves a single formatting watcher on the field,
        // bound to the new region.
        phoneEdit.removeTextChangedListener(textWatcher);

        textWatcher = new FormattingTextWatcher(countrycode);
        phoneEdit.addTextChangedListener(textWatcher);

        // Reports the new calling code right away, but not while the field holds no digits.
        if (phoneNumberWatcher != null && phoneNumber.getNationalNumber() != 0) {
            phoneNumberWatcher.onPhoneNumberChanged(phoneNumber);
        }
    }

    public boolean isValidNumber() {
        return PhoneNumberUtil.getInstance().isValidNumber(phoneNumber);
    }

    /**
     * For example, calling code 1 with national number 5550123456 gives "+15550123456". The result
     * reflects the last region and digits, whether or not isValidNumber holds.
     */
    public String getE164Number() {
        return PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.E164);
    }

    public String getInternationalNumber() {
        return PhoneNumberUtil.getInstance().format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    public void setE164PhoneNumber(String phoneNumber) {
        try {
            // Parsed with the current region as the default, so input without a plus is read as a
            // national number of that region.
            final Phonenumber.PhoneNumber internationalPhoneNumber = PhoneNumberUtil.getInstance().parse(phoneNumber, countryCode);

            final String numberRegion = PhoneNumberUtil.getInstance().getRegionCodeForNumber(internationalPhoneNumber);
            // When no single region matches the number, the region is taken from its calling code
            // instead.
            final String countryCode = numberRegion != null ? numberRegion
                    : PhoneNumberUtil.getInstance().getRegionCodeForCountryCode(internationalPhoneNumber.getCountryCode());
            // Checked against every region libphonenumber supports, not against
            // CountryUtils.COUNTRIES. A calling code with no region yields an unknown code that
            // fails this check and leaves the view unchanged.
            if (!PhoneNumberUtil.getInstance().getSupportedRegions().contains(countryCode)) {
                return;
            }

            // Setting the text first lets the old watcher record the digits. setCountry then
            // rebinds the region, recomputes the leading-zero flag and notifies the watcher.
            this.phoneEdit.setText(PhoneNumberUtil.getInstance().format(internationalPhoneNumber, PhoneNumberUtil.PhoneNumberFormat.NATIONAL));
            this.phoneEdit.setSelection(this.phoneEdit.getText().length());

            setCountry(countryCode);
        } catch (Exception ex) {
            // A parse failure is only logged; the view keeps its previous text and country.
            ex.printStackTrace();
        }
    }

    private final OnClickListener countryClickListener = new OnClickListener() {
        private void selectCountry(CountryPickerDialog dialog, final String countryCode) {
            setCountry(countryCode);

            dialog.dismiss();
        }

        @Override
        public void onClick(View view) {
            if (phoneEdit.hasFocus()) {
                phoneEdit.clearFocus();
            }

            // Without a FragmentManager the click does nothing; otherwise each click creates a
            // fresh dialog preset to the current region.
            if (fragmentManager != null) {
                final CountryPickerDialog dialog = new CountryPickerDialog();
                dialog.setCountryCode(countryCode, new CountryPickerDialog.OnCountrySelectedListener() {
                    @Override
                    public void onCountrySelected(String countrycode) {
                        // The dialog is passed in so the chosen country is applied before the
                        // dialog is dismissed.
                        selectCountry(dialog, countrycode);
                    }
                });
                dialog.show(fragmentManager, "country_picker");
            }
        }
    };

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The inner layouts are enabled and disabled with the container, so both fields follow it.
        countryLayout.setEnabled(enabled);
        phoneLayout.setEnabled(enabled);
    }

    private class FormattingTextWatcher extends PhoneNumberFormattingWatcher {

        FormattingTextWatcher(String defaultCountry) {
            super(defaultCountry);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            super.onTextChanged(s, start, before, count);
            onPhoneNumberTextChanged();
        }
    }

    // ============= Error view ========================
    public void setError(CharSequence error) {
        errorView.setText(error);
        // The text is set before enabling, so the visibility check sees the new text.
        setErrorEnabled(true);
    }

    public void setErrorEnabled(boolean enabled) {
        if (errorShown != enabled) {
            errorShown = enabled;
        }
        // The error view is visible only when errors are enabled and the text is not empty;
        // setError with an empty string therefore hides it.
        if (errorShown && !TextUtils.isEmpty(errorView.getText())) {
            errorView.setVisibility(VISIBLE);
        } else {
            errorView.setVisibility(GONE);
        }
    }

    public void setFragmentManager(FragmentManager fm) {
        this.fragmentManager = fm;
    }


    public void setImeOptions(int imeOptions) {
        phoneEdit.setImeOptions(imeOptions);
    }

    public void setOnEditorActionListener(TextView.OnEditorActionListener l) {
        phoneEdit.setOnEditorActionListener(l);
    }

    public interface PhoneNumberWatcher {
        void onPhoneNumberChanged(Phonenumber.PhoneNumber phoneNumber);
    }

    public void setPhoneNumberWatcher(PhoneNumberWatcher phoneNumberWatcher) {
        this.phoneNumberWatcher = phoneNumberWatcher;
    }
}
