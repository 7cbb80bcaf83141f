package app.util;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.GroupObject;

/**
 * Builds display names from first and last names, and one-letter initials from group names. A last
 * name that starts with a CJK character goes first with no space.
 */
public class NameFormatter {

    /**
     * Formats the display name from the first and last name. A CJK last name is put
     * before the first name without a space.
     *
     * @param firstName   formatted first name of the contact
     * @param lastName    formatted last name of the contact
     * @param email       fallback when no name can be built
     * @param displayName used when both names are empty
     * @return the trimmed display name, the email, or an empty String
     */
    public static String formatDisplayName(String firstName, String lastName, String email, String displayName) {
        firstName = firstName == null ? "" : firstName;
        lastName = lastName == null ? "" : lastName;

        // Only the first character of the last name is tested. For example, "王" + "小明" gives
        // "王小明", while "Ann" + "Lee" gives "Ann Lee".
        boolean ifLastNameCJK = !TextUtils.isEmpty(lastName) && NameFormatter.isCjkChar(lastName.charAt(0));
        // A name is built when at least one part is non-empty. If both are empty, the caller's
        // displayName is kept as passed.
        if (!(TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName))) {
            if (ifLastNameCJK) {
                displayName = lastName + firstName;
            } else {
                // If one part is empty this leaves a stray space, e.g. "" + " " + "Lee" gives "
                // Lee". The trim() at the return removes it.
                displayName = firstName + " " + lastName;
            }
        }

        if (TextUtils.isEmpty(displayName)) {
            if (!TextUtils.isEmpty(email)) {
                return email;
            } else {
                return "";
            }
        } else {
            return displayName.trim();
        }
    }

    /**
     * Resolves the display name following the rules:
     * <ol>
     * <li>if the given display name is empty, build it from the first and last name
     * like {@link #formatDisplayName(String, String, String, String)},</li>
     * <li>if the result is empty, use the given common user name</li>
     * <li>if the common user name is empty, use the email</li>
     * <li>if the email is empty, use empty String</li>
     * </ol>
     *
     * @param firstName      formatted first name of the contact
     * @param lastName       formatted last name of the contact
     * @param commonUserName first fallback name
     * @param email          second fallback name
     * @param displayName    the display name to use when not empty
     * @return the resolved display name
     */
    public static String resolveDisplayName(String firstName, String lastName,
                                            String commonUserName, String email, String displayName) {
        // A non-empty displayName wins, and the names are not looked at.
        if (TextUtils.isEmpty(displayName)) {
            firstName = firstName == null ? "" : firstName;
            lastName = lastName == null ? "" : lastName;

            boolean ifLastNameCJK = !TextUtils.isEmpty(lastName) && NameFormatter.isCjkChar(lastName.charAt(0));
            if (!(TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName))) {
                if (ifLastNameCJK) {
                    displayName = lastName + firstName;
                } else {
                    displayName = firstName + " " + lastName;
                }
            }
        }

        if (TextUtils.isEmpty(displayName)) {
            if (!TextUtils.isEmpty(commonUserName)) {
                return commonUserName;
            } else if (!TextUtils.isEmpty(email)) {
                return email;
            } else {
                return "";
            }
        } else {
            return displayName.trim();
        }
    }

    /**
     * Returns the upper-cased first non-blank character of the brand-or-name value, e.g. "  acme"
     * gives "A". Returns "" when the value is null or blank.
     */
    public static String getFirstNameInitial(GroupObject entity) {

        String firstname = entity.getOrgConfigBrandNameOrName();
        String firstNameInitial = "";
        // The trimmed-length check rejects whitespace-only names, so substring(0, 1) never runs on
        // an empty string.
        if (!TextUtils.isEmpty(firstname) && firstname.trim().length() > 0) {
            firstNameInitial = firstname.trim().substring(0, 1);
            firstNameInitial = firstNameInitial.toUpperCase();
        }
        return firstNameInitial;
    }

    public static String getLastNameInitial(GroupObject entity) {

        String lastname = entity.getGroupName();
        String lastNameInitial = "";
        if (!TextUtils.isEmpty(lastname) && lastname.trim().length() > 0) {
            lastNameInitial = lastname.trim().substring(0, 1);
            lastNameInitial = lastNameInitial.toUpperCase();
        }
        return lastNameInitial;
    }

    /**
     * Besides ideograph blocks, this accepts CJK punctuation, full-width forms and general
     * punctuation. A last name starting with any of those is also placed first.
     */
    public static boolean isCjkChar(char ch){
        Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);
        return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
                || block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B
                || block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS
                || block == Character.UnicodeBlock.GENERAL_PUNCTUATION;
    }
}
