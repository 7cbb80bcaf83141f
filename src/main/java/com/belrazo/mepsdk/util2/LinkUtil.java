/*
 * String helpers for links, email addresses and file paths. Web URL and email detection use two
 * fixed regexes. View, meeting and room detection build their patterns on each call around the
 * service host, which is the ApplicationDelegate domain URL with its scheme removed. isPlainUrl
 * combines all of these and accepts a web URL only when it matches none of the special kinds.
 */
package com.belrazo.mepsdk.util2;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ApplicationDelegate;

/**
 * Utility about link.
 */
public class LinkUtil {

    private static final Pattern URL_PATTERN = Pattern.compile(
            "^((https|http)?://)?" +
                    "(([0-9]{1,3}\\.){3}[0-9]{1,3}|" +
                    "([0-9a-z_!~*'()-]+\\.)*" +
                    "([0-9a-z][0-9a-z-]{0,61})?[0-9a-z]\\.[a-z]{2,6})" +
                    "(:[0-9]{1,5})?((/?)|" +
                    "(/[0-9a-z_!~*'().;?:@&=+$,%#-]+)+/?)$", Pattern.CASE_INSENSITIVE);

    public static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[_a-zA-Z0-9\\-']+(\\.[_a-zA-Z0-9\\-']+)*@[a-zA-Z0-9-]+"
                    + "(\\.[a-zA-Z0-9-]+)*(\\.[a-zA-Z]{2,})$");

    /**
     * get service domain host
     * @return the service url without its scheme
     */
    private static String getServerHost(){
        String url = ApplicationDelegate.getInstance().getDomainUrl();
        int pos = url.indexOf("://");
        if (pos >= 0){
            url = url.substring(pos + 3);
        }

        return url;
    }

    public static String emptyIfBlank(String str) {
        if (isBlank(str) == true) {
            return "";
        }
        return str;
    }

    public static String decodeBytes(byte[] bytes, int start, int length, String charSetName) {
        if (bytes == null)
        {
            throw new IllegalArgumentException("Parameter may not be null");
        }

        if (charSetName == null || charSetName.isEmpty()){
            throw new IllegalArgumentException("charset may not be null or empty");
        }

        try {
            return new String(bytes, start, length, charSetName);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name falls back to the platform default charset instead of
            // throwing.
            return new String(bytes, start, length);
        }
    }

    public static String getUsernameFromEmail(String email) {
        String emailName = "";
        if (!TextUtils.isEmpty(email)) {
            String[] split = email.split("@");
            // Exactly one @ is required. For example, a@b gives a, and a@b@c gives an empty
            // string. a@ splits into a single part and also gives an empty string.
            if ((split != null) && (split.length == 2)) {
                emailName = split[0];
            }
        }
        return emailName;
    }

    public static String getFileName(String string) {
        if (string == null) {
            return null;
        }
        // With no slash, lastSlashIndex returns -1, so substring(0) returns the whole string.
        return string.substring(lastSlashIndex(string) + 1);
    }

    public static int lastSlashIndex(String string) {
        if (string == null) {
            return -1;
        }
        return string.lastIndexOf("/");
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * Determine the given URL is a view link or not.
     */
    public static boolean isViewLink(String url){
        // The host is quoted so that its dots match literally. The link must end with 50 to 60
        // alphanumeric characters after /#view/, /#/view/ or /v/.
        String pattern = "^((https|http)://)?"
                + Pattern.quote(getServerHost()) // service domain
                + "(/[a-zA-Z0-9]*)?" // optional company path
                + "(/#view|/#/view|/v)/"
                + "[a-zA-Z0-9]{50,60}$";

        return Pattern.compile(pattern).matcher(url).matches();
    }

    public static boolean isWebUrl(String url) {
        return URL_PATTERN.matcher(url).matches();
    }

    private  static boolean isMeetOrRoomLink(String url){
        String host = Pattern.quote(getServerHost()); // service domain
        String patternAssignedMeet = "^((https|http)://)?"
                + host
                + "/\\d{9,15}$";
        String patternPersonalMeet = "^((https|http)://)?"
                + host
                + "(/[a-zA-Z0-9]*)?" // optional company path
                + "(/#meet|/#/meet)/[a-zA-Z0-9]{23,40}$";
        String patternRoom = "^((https|http)://)?"
                + host
                + "(/[a-zA-Z0-9]*)?" // optional company path
                + "(/#room|/#/room|/room)/.*";

        // All three patterns are compiled and tested on every call; the room pattern accepts
        // anything after the room segment.
        Pattern assignedMeetPattern = Pattern.compile(patternAssignedMeet);
        Pattern personalMeetPattern = Pattern.compile(patternPersonalMeet);
        Pattern roomPattern = Pattern.compile(patternRoom);
        boolean isAssignedMeet = assignedMeetPattern.matcher(url).matches();
        boolean isPersonalMeet = personalMeetPattern.matcher(url).matches();
        boolean isRoom = roomPattern.matcher(url).matches();

        return isAssignedMeet || isPersonalMeet || isRoom;
    }

    public static boolean isEmail(String string) {
        if (null == string) {
            return false;
        }
        // The regex is matched against the untrimmed string, so leading or trailing spaces make
        // the match fail.
        if (isBlank(string) == true) {
            return false;
        }
        Matcher localMatcher = EMAIL_PATTERN.matcher(string);
        return localMatcher.matches();
    }


    public static boolean isPlainUrl(String url) {
        return isWebUrl(url) && !(isEmail(url)) && !isViewLink(url) && !isMeetOrRoomLink(url);
    }
}
