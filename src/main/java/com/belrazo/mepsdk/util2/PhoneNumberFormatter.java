package com.belrazo.mepsdk.util2;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.User2;
import com.belrazo.mepsdk.contact2.ContactInfo;

import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

public final class PhoneNumberFormatter {

    /**
     * format the phone number of user, if can not formatted, return the origin number without
     * format
     */
    public static String formatEntityPhone(User2 user) {
        String phoneNumber = user.getPhoneNumber();
        // A null or empty number is returned as is, without parsing.
        return TextUtils.isEmpty(phoneNumber) ? phoneNumber : formatPhoneNumber(phoneNumber);
    }

    /**
     * format the phone number of contact, if can not formatted, return the origin phone without
     * format
     */
    public static String formatContactPhone(ContactInfo info) {
        String phoneNumber = info.getPhoneNumber();
        return TextUtils.isEmpty(phoneNumber) ? phoneNumber : formatPhoneNumber(phoneNumber);
    }

    /**
     * Parsing uses no default region, so only numbers written with a leading '+' can be valid. For
     * example, "+14155550100" becomes "+1 415-555-0100". Invalid or unparsable input is returned
     * unchanged.
     */
    public static String formatPhoneNumber(String rawNumber) {
        String result = rawNumber;
        try {
            PhoneNumberUtil numberUtil = PhoneNumberUtil.getInstance();
            PhoneNumber phoneNumber = numberUtil.parse(rawNumber, null);
            if (numberUtil.isValidNumber(phoneNumber)) {
                result = numberUtil.format(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
            }
        } catch (Exception e) {
        }
        return result;
    }
}
