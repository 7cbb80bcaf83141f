/*
 * Parses in three steps on the trimmed input. First the name and URI are split at the first '<'
 * and the last '>'. Next a sip, sips or tel scheme is dropped. Last, the number is cut at the
 * earliest '@', ';' or '?'.
 */
package com.belrazo.mepsdk.util2;

/**
 * Splits a SIP address such as {@code "Jane Doe" <sip:+15551234@pbx.example.com;user=phone>} into
 * its display name and the number (the user part of the URI). Parts that are absent are empty.
 */
public final class PhoneNumberUtil {

    public static final class ParsedNumber {
        public final String name;
        public final String number;

        ParsedNumber(String name, String number) {
            this.name = name;
            this.number = number;
        }
    }

    private PhoneNumberUtil() {
    }

    public static ParsedNumber parse(String sipAddress) {
        String address = sipAddress == null ? "" : sipAddress.trim();
        String name = "";
        String uri = address;
        int open = address.indexOf('<');
        int close = address.lastIndexOf('>');
        // With no bracketed pair, the whole trimmed address is the URI and the name stays empty.
        if (open >= 0 && close > open) {
            name = address.substring(0, open).trim();
            if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
                name = name.substring(1, name.length() - 1).trim();
            }
            uri = address.substring(open + 1, close).trim();
        }
        // Other schemes are kept, so "mailto:x" comes back as the number "mailto:x".
        int colon = uri.indexOf(':');
        if (colon >= 0) {
            String scheme = uri.substring(0, colon).toLowerCase(java.util.Locale.ROOT);
            if (scheme.equals("sip") || scheme.equals("sips") || scheme.equals("tel")) {
                uri = uri.substring(colon + 1);
            }
        }
        // For "tel:+100;ext=2" the remainder is "+100;ext=2", and the earliest stop, ';' at index
        // 4, leaves "+100". With no stop the whole remainder is kept.
        int end = uri.length();
        for (char stop : new char[]{'@', ';', '?'}) {
            int i = uri.indexOf(stop);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        return new ParsedNumber(name, uri.substring(0, end).trim());
    }
}
