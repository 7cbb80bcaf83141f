/*
 * Holds the fixed list of countries that the phone widgets offer, plus small helpers around it.
 * Each entry pairs an ISO region code with a string resource for the country's name. The picker
 * dialog shows the entries in array order, and isSupportedRegion checks membership in the same
 * array. Adding or removing an entry therefore changes both what is shown and which regions the
 * phone view accepts as its starting country. Dialing codes are not stored; they are looked up
 * from libphonenumber's metadata each time.
 */
package com.belrazo.mepsdk.widget.country;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import app.resources.StringRes;

final class CountryUtils {

    /**
     * Puts a plus in front of libphonenumber's calling code for the region, so "US" gives "+1". A
     * region the library does not know yields code 0, and the text becomes "+0".
     */
    static String formatDialingCode(String countryCode) {
        return "+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCode);
    }

    /**
     * A linear, case-insensitive scan, so "us" and "US" both match. A null region matches nothing
     * and returns false, since equalsIgnoreCase treats null as unequal. Only the region code is
     * compared; the name resource plays no part.
     */
    static boolean isSupportedRegion(String region) {
        for (CountryInfo country : COUNTRIES) {
            if (country.code.equalsIgnoreCase(region)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The fallback when the device's region is not in the list. It is itself an entry of
     * COUNTRIES, so the phone view always starts on a region the picker lists.
     */
    static String getDefaultRegion() {
        return "US";
    }

    /**
     * The order here is the display order and the basis of the picker's selected index. Entries
     * run mostly alphabetically by country name rather than by code; for example, Croatia's HR
     * follows Costa Rica's CR. Codes are upper case, which matters because the picker's lookup is
     * an exact match. The dialog wraps this array with Arrays.asList without copying it, so
     * changing an element here changes the list.
     */
    final static CountryInfo[] COUNTRIES = {
            new CountryInfo("AF", StringRes.countryAf),
            new CountryInfo("AL", StringRes.countryAl),
            new CountryInfo("DZ", StringRes.countryDz),
            new CountryInfo("AD", StringRes.countryAd),
            new CountryInfo("AR", StringRes.countryAr),
            new CountryInfo("AM", StringRes.countryAm),
            new CountryInfo("AW", StringRes.countryAw),
            new CountryInfo("AU", StringRes.countryAu),
            new CountryInfo("AT", StringRes.countryAt),
            new CountryInfo("AZ", StringRes.countryAz),
            new CountryInfo("BH", StringRes.countryBh),
            new CountryInfo("BD", StringRes.countryBd),
            new CountryInfo("BY", StringRes.countryBy),
            new CountryInfo("BE", StringRes.countryBe),
            new CountryInfo("BA", StringRes.countryBa),
            new CountryInfo("BR", StringRes.countryBr),
            new CountryInfo("BN", StringRes.countryBn),
            new CountryInfo("BG", StringRes.countryBg),
            new CountryInfo("CA", StringRes.countryCa),
            new CountryInfo("CL", StringRes.countryCl),
            new CountryInfo("CN", StringRes.countryCn),
            new CountryInfo("CO", StringRes.countryCo),
            new CountryInfo("CR", StringRes.countryCr),
            new CountryInfo("HR", StringRes.countryHr),
            new CountryInfo("CY", StringRes.countryCy),
            new CountryInfo("CZ", StringRes.countryCz),
            new CountryInfo("DK", StringRes.countryDk),
            new CountryInfo("DO", StringRes.countryDo),
            new CountryInfo("EC", StringRes.countryEc),
            new CountryInfo("EG", StringRes.countryEg),
            new CountryInfo("SV", StringRes.countrySv),
            new CountryInfo("EE", StringRes.countryEe),
            new CountryInfo("FI", StringRes.countryFi),
            new CountryInfo("FR", StringRes.countryFr),
            new CountryInfo("GE", StringRes.countryGe),
            new CountryInfo("DE", StringRes.countryDe),
            new CountryInfo("GR", StringRes.countryGr),
            new CountryInfo("GT", StringRes.countryGt),
            new CountryInfo("HN", StringRes.countryHn),
            new CountryInfo("HK", StringRes.countryHk),
            new CountryInfo("HU", StringRes.countryHu),
            new CountryInfo("IS", StringRes.countryIs),
            new CountryInfo("IN", StringRes.countryIn),
            new CountryInfo("ID", StringRes.countryId),
            new CountryInfo("IE", StringRes.countryIe),
            new CountryInfo("IL", StringRes.countryIl),
            new CountryInfo("IT", StringRes.countryIt),
            new CountryInfo("JP", StringRes.countryJp),
            new CountryInfo("JO", StringRes.countryJo),
            new CountryInfo("KZ", StringRes.countryKz),
            new CountryInfo("KE", StringRes.countryKe),
            new CountryInfo("XK", StringRes.countryXk),
            new CountryInfo("KW", StringRes.countryKw),
            new CountryInfo("LV", StringRes.countryLv),
            new CountryInfo("LB", StringRes.countryLb),
            new CountryInfo("LT", StringRes.countryLt),
            new CountryInfo("LU", StringRes.countryLu),
            new CountryInfo("MK", StringRes.countryMk),
            new CountryInfo("MG", StringRes.countryMg),
            new CountryInfo("MY", StringRes.countryMy),
            new CountryInfo("MV", StringRes.countryMv),
            new CountryInfo("MT", StringRes.countryMt),
            new CountryInfo("MU", StringRes.countryMu),
            new CountryInfo("MX", StringRes.countryMx),
            new CountryInfo("MD", StringRes.countryMd),
            new CountryInfo("MA", StringRes.countryMa),
            new CountryInfo("NP", StringRes.countryNp),
            new CountryInfo("NL", StringRes.countryNl),
            new CountryInfo("NZ", StringRes.countryNz),
            new CountryInfo("NI", StringRes.countryNi),
            new CountryInfo("NG", StringRes.countryNg),
            new CountryInfo("NO", StringRes.countryNo),
            new CountryInfo("OM", StringRes.countryOm),
            new CountryInfo("PK", StringRes.countryPk),
            new CountryInfo("PA", StringRes.countryPa),
            new CountryInfo("PY", StringRes.countryPy),
            new CountryInfo("PE", StringRes.countryPe),
            new CountryInfo("PH", StringRes.countryPh),
            new CountryInfo("PL", StringRes.countryPl),
            new CountryInfo("PT", StringRes.countryPt),
            new CountryInfo("QA", StringRes.countryQa),
            new CountryInfo("RO", StringRes.countryRo),
            new CountryInfo("RU", StringRes.countryRu),
            new CountryInfo("SA", StringRes.countrySa),
            new CountryInfo("RS", StringRes.countryRs),
            new CountryInfo("SG", StringRes.countrySg),
            new CountryInfo("SK", StringRes.countrySk),
            new CountryInfo("SI", StringRes.countrySi),
            new CountryInfo("ZA", StringRes.countryZa),
            new CountryInfo("KR", StringRes.countryKr),
            new CountryInfo("ES", StringRes.countryEs),
            new CountryInfo("LK", StringRes.countryLk),
            new CountryInfo("SE", StringRes.countrySe),
            new CountryInfo("CH", StringRes.countryCh),
            new CountryInfo("TW", StringRes.countryTw),
            new CountryInfo("TH", StringRes.countryTh),
            new CountryInfo("TR", StringRes.countryTr),
            new CountryInfo("UA", StringRes.countryUa),
            new CountryInfo("AE", StringRes.countryAe),
            new CountryInfo("GB", StringRes.countryGb),
            new CountryInfo("US", StringRes.countryUs),
            new CountryInfo("UY", StringRes.countryUy),
            new CountryInfo("VN", StringRes.countryVn)
    };
}
