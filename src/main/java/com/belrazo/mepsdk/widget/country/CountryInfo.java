package com.belrazo.mepsdk.widget.country;

/**
 * One country of the phone number picker: its region code (uppercase, as libphonenumber names
 * regions) and the string resource of its name.
 */
final class CountryInfo {

    final String code;
    final int nameRes;

    CountryInfo(String code, int nameRes) {
        this.code = code;
        this.nameRes = nameRes;
    }
}
