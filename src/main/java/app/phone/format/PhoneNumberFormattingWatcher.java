package app.phone.format;

import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.TtsSpan;

import com.google.i18n.phonenumbers.AsYouTypeFormatter;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

/**
 * Formats a phone number while it is being typed.
 */
public class PhoneNumberFormattingWatcher implements TextWatcher {

    /** The formatter that actually does the work. */
    private AsYouTypeFormatter formatter;

    /** This is used to avoid endless recursive calls to afterTextChanged(). */
    private boolean replacing = false;

    /**
     * Set when the user adds or removes a separator by hand. Formatting stays off until the
     * field is cleared.
     */
    private boolean userEdited;

    /** Creates a watcher that formats numbers for the given country code. */
    public PhoneNumberFormattingWatcher(String countryCode) {
        // Rejects null up front so the formatter is always built for a real country code.
        if (countryCode == null) {
            throw new IllegalArgumentException();
        }
        formatter = PhoneNumberUtil.getInstance().getAsYouTypeFormatter(countryCode);
    }

    /**
     * Keeps only dial-pad keys, turning every other character into a space, collapsing spaces and
     * trimming. For example, "(555) 123-4567" becomes "555 123 4567".
     */
    private static String normalizeDigits(CharSequence phoneNumber) {
        StringBuilder sb = new StringBuilder(phoneNumber.length());
        for (int i = 0; i < phoneNumber.length(); i++) {
            char c = phoneNumber.charAt(i);
            sb.append(PhoneNumberUtils.is12Key(c) ? c : ' ');
        }

        String normalized = sb.toString();
        return normalized.replaceAll(" +", " ").trim();
    }

    /**
     * Used only below Android M. Null input gives a null span, and an unparsable number falls back
     * to its normalized digits.
     */
    private static TtsSpan buildTtsSpan(String phoneNumber) {
        if (phoneNumber == null) {
            return null;
        }

        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber number = null;
        try {
            number = phoneUtil.parse(phoneNumber, null);
        } catch (NumberParseException ignore) {
            // We couldn't parse the number. Ignore.
        }
        TtsSpan.TelephoneBuilder builder = new TtsSpan.TelephoneBuilder();
        // Only supply digits and formatting characters if we could not parse the digits.
        if (number == null) {
            builder.setNumberParts(normalizeDigits(phoneNumber));
        } else {
            // The country code is set only when the number has one. The number parts are then the
            // plain national digits, and any separators typed are dropped.
            if (number.hasCountryCode()) {
                builder.setCountryCode(Integer.toString(number.getCountryCode()));
            }
            builder.setNumberParts(Long.toString(number.getNationalNumber()));
        }
        return builder.build();
    }

    /**
     * Formats a single digit appropriately for the appending position.
     *
     * @param lastDigit Whether the formatter should remember the position of this digit.
     * @return The digit string formatted.
     */
    private String formatDigit(char digit, boolean lastDigit) {
        if (lastDigit) {
            return formatter.inputDigitAndRememberPosition(digit);
        } else {
            return formatter.inputDigit(digit);
        }
    }

    /**
     * Feeds every non-separator character of the buffer to the formatter, remembering the
     * position of the character just before the cursor.
     *
     * @param currentBuffer The current text buffer in the EditText.
     * @param cursorOffset The position of where the cursor originally is in the EditText before
     * the formatting.
     * @return The formatted text, or null if the buffer holds no non-separator character.
     */
    private String formatAtCursor(CharSequence currentBuffer, int cursorOffset) {
        // Each character is held back until the next non-separator arrives, so the remembered one
        // is the last non-separator at or before the cursor. In "555-12" with the cursor at 6, the
        // '2' is fed with remembering. With the cursor at 0, lastNonSeparator is -1, so nothing is
        // remembered.
        int currentLen = currentBuffer.length();
        int lastNonSeparator = cursorOffset-1;
        String nonSeparatorStr = null;

        // Each pass reformats the whole buffer from an empty formatter, so no earlier state leaks
        // in.
        formatter.clear();
        char charAtCurrentPos = '\0';
        boolean rememberPosition = false;
        for (int i = 0; i < currentLen; i++) {
            char c = currentBuffer.charAt(i);
            if (PhoneNumberUtils.isNonSeparator(c)) {
                // Feed the previous character; the current one is held back until the next one
                // (or the end of the buffer) is reached.
                if (charAtCurrentPos != '\0') {
                    nonSeparatorStr = formatDigit(charAtCurrentPos, rememberPosition);
                    rememberPosition = false;
                }

                charAtCurrentPos = c;
            }
            if (i == lastNonSeparator) {
                // The cursor follows this position.
                rememberPosition = true;
            }
        }

        // Feed the last held-back character.
        if (charAtCurrentPos != '\0') {
            nonSeparatorStr = formatDigit(charAtCurrentPos, rememberPosition);
        }

        return nonSeparatorStr;
    }

    /**
     * Stops formatting and clears the formatter. Called when the user adds or removes a
     * separator by hand.
     */
    private void onUserEdit() {
        userEdited = true;
        formatter.clear();
    }

    /**
     * Checks the half-open range [start, start + count). A count of 0 returns false.
     */
    private boolean hasSeparator(CharSequence text, int start, int count) {
        for (int i = start; i < start + count; i++) {
            if (!PhoneNumberUtils.isNonSeparator(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public synchronized void afterTextChanged(Editable text) {
        // While paused, nothing is formatted. Clearing the field lifts the pause, but that
        // clearing call still returns without formatting.
        if (userEdited) {
            userEdited = (text.length() == 0) ? false : true;
            return;
        }

        if (replacing) return;

        int offset = Selection.getSelectionEnd(text);
        String formatted = formatAtCursor(text, offset);

        if (formatted != null) {
            // The cursor position is taken from the formatter for the text just produced.
            int newOffset = formatter.getRememberedPosition();
            // This guard makes the watcher callbacks fired by the replace below return at once, so
            // the formatter's own separators are not taken as user edits.
            replacing = true;
            text.replace(0, text.length(), formatted, 0, formatted.length());
            // Input filters on the Editable can change the replaced text. The cursor is moved only
            // when the result matches exactly.
            if (formatted.equals(text.toString())) {
                // Text replaced, now set cursor offset
                Selection.setSelection(text, newOffset);
            }
            replacing = false;
        }

        // On M and above, the platform builds the span; older builds get one made here. Either way
        // it covers the whole text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PhoneNumberUtils.addTtsSpan(text, 0, text.length());
        } else {
            int end = text.length();
            CharSequence displayText = text.subSequence(0, end);
            text.setSpan(PhoneNumberFormattingWatcher.buildTtsSpan(displayText.toString()),
                    0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // If a deleted range holds a separator, the user removed it by hand, and formatting stops.
        if ((replacing) || (userEdited)) {
            return;
        }

        if (count > 0 && hasSeparator(s, start, count)) {
            onUserEdit();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if ((replacing) || (userEdited)) {
            return;
        }

        // If an inserted range holds a separator, the user typed it, and formatting stops.
        if (count > 0 && hasSeparator(s, start, count)) {
            onUserEdit();
        }
    }
}
