/*
 * Turns user, roster and feed objects into display strings: names, a deleted or unknown label,
 * team names, and one- or two-letter initials. Most entry points apply two rules before their
 * fallback chain. First, when a binder reports isAcd or isSr and the user isInternal, only the
 * first name is returned. Second, a deleted user shows the DELETED_USER string unless the sync
 * manager's isShowDeletedUserName setting is on. The fallback chains try the name fields in
 * different orders, so switching methods can change what a user with several filled fields sees. A
 * null input gives an empty string in most methods, and "#" in getInitials and
 * getInitialsFallback.
 */
package com.belrazo.mepsdk.util2;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderEntity;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BoardUser;
import com.belrazo.binder.model.entity.SessionRoster;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import java.util.Locale;
import java.util.regex.Pattern;

import app.ApplicationDelegate;

import app.feed.CoreManager;
import app.util.NameFormatter;
import app.resources.StringRes;

public class ActorNames {

    private static final String logTag = "u0";
    /**
     * Matches characters in the CJK range; buildInitials only ever tests a single character
     * against it.
     */
    private static Pattern chinesePattern = Pattern.compile("[\u4e00-\u9fa5]+");
    /**
     * Tested against a character that has already been upper-cased, so lowercase latin letters
     * match too, but accented letters such as "É" do not.
     */
    private static Pattern upperCasePattern = Pattern.compile("[A-Z]");
    private static final Pattern digitPattern = Pattern.compile("[0-9]");

    /**
     * The binder for the isAcd/isSr rule is the feed's getCurrentUser, and the actor is getActor2.
     * An actor outside that rule goes through getFallbackName. A feed with no actor is logged and
     * gives an empty string.
     */
    public static String getActorNameFromFeed(BinderFeed binderFeed) {
        if (binderFeed == null) {
            Log.w(logTag, "getActorFullNameFromFeed: no feed object!");
            return "";
        }

        BinderEntity binder = binderFeed.getCurrentUser();

        User2 actor = binderFeed.getActor2();
        if (actor != null) {
            if (binder != null && (binder.isAcd() || binder.isSr()) && actor.isInternal()) {
                return actor.getFirstName();
            }
            return getFallbackName(actor);
        }

        Log.w(logTag, "getActorFullNameFromFeed: no feed actor! feed={}", binderFeed);
        return "";
    }

    /**
     * The deleted check runs before the team check, so a deleted board member shows the deleted
     * label while the setting is off. Board members and group users show their team name. Everyone
     * else shows the display name, then the email, then an empty string, never the UNKNOWN label
     * that getFallbackName uses.
     */
    public static String getDisplayName(BoardUser boardUser) {
        if (boardUser == null) {
            return "";
        }

        if (boardUser.isDeleted() && !isFeatureEnabled()) {
            return ApplicationDelegate.getStringById(StringRes.DELETED_USER);
        }
        if (boardUser.isBoardMemberType() || boardUser.isBoardGroupUser()) {
            return boardUser.getTeamName();
        }
        String displayName = boardUser.getDisplayName();
        if (LinkUtil.isBlank(displayName)) {
            displayName = boardUser.getEmail();
        }
        return LinkUtil.isBlank(displayName) ? "" : displayName;
    }

    /**
     * Same rule as getDisplayNameForUser, but the fallback is getDisplayName, so team names apply
     * and no UNKNOWN label appears.
     */
    public static String getDisplayNameForActor(BoardUser user, BinderEntity binder) {
        if (user == null) {
            return "";
        }

        if (binder != null && (binder.isAcd() || binder.isSr()) && user.isInternal()) {
            return user.getFirstName();
        }
        return getDisplayName(user);
    }

    /**
     * Tries first name, then last name, then display name; there is no deleted check and no email
     * step.
     */
    public static String getNameForMember(SessionRoster sessionRoster) {
        if (sessionRoster == null) {
            return "";
        }

        String memberName = sessionRoster.getFirstName();
        if (LinkUtil.isBlank(memberName)) {
            memberName = sessionRoster.getLastName();
        }
        if (LinkUtil.isBlank(memberName)) {
            memberName = sessionRoster.getDisplayName();
        }
        return LinkUtil.isBlank(memberName) ? "" : memberName;
    }

    /**
     * Order here is first, last, display, email, then the lower-cased UNKNOWN label. For a user
     * with a blank first name, last name "Lee" and display name "Ann Lee", this gives "Lee" where
     * getFallbackName gives "Ann Lee". The team name is used only for isBoardMemberType, not for
     * group users.
     */
    public static String getDisplayNameOfEntity(User2 entity) {
        if (entity == null) {
            return "";
        }

        if (entity.isDeleted() && !isFeatureEnabled()) {
            return ApplicationDelegate.getStringById(StringRes.DELETED_USER);
        }
        if (entity instanceof BoardUser && ((BoardUser) entity).isBoardMemberType()) {
            return ((BoardUser) entity).getTeamName();
        }

        String name = entity.getFirstName();
        if (LinkUtil.isBlank(name)) {
            name = entity.getLastName();
        }
        if (LinkUtil.isBlank(name)) {
            name = entity.getDisplayName();
        }
        if (LinkUtil.isBlank(name)) {
            name = entity.getEmail();
        }
        if (LinkUtil.isBlank(name)) {
            name = ApplicationDelegate.getStringById(StringRes.UNKNOWN_USER).toLowerCase();
        }
        return name;
    }

    /**
     * The same first-name rule as the other context methods, with getDisplayNameOfEntity as the
     * fallback.
     */
    public static String getDisplayNameWithContext(User2 entity, BinderEntity binderWasSr) {
        if (entity == null) {
            return "";
        }
        if (binderWasSr != null && (binderWasSr.isSr() || binderWasSr.isAcd()) && entity.isInternal()) {
            return entity.getFirstName();
        }
        return getDisplayNameOfEntity(entity);
    }

    /**
     * Takes a UserBinder rather than a BinderEntity; otherwise it matches getDisplayNameForUser.
     */
    public static String getNameForBinderContext(User2 user, UserBinder binder) {
        if (user == null) {
            return "";
        }

        if (binder != null && (binder.isAcd() || binder.isSr()) && user.isInternal()) {
            return user.getFirstName();
        }
        return getFallbackName(user);
    }

    /**
     * Commas count as spaces. "Smith, John" becomes "Smith  John", which splits into three pieces
     * and gives "Smith". A single word such as "John" is returned unchanged, and null or empty
     * input gives an empty string.
     */
    public static String getFirstName(String name) {
        String firstName;
        if (!TextUtils.isEmpty(name)) {
            String s = name.replace(",", " ");
            String[] names = s.split(" ");
            if (names.length > 1) {
                firstName = names[0].trim();
            } else {
                firstName = name;
            }
        } else {
            firstName = "";
        }
        return firstName;
    }

    public static String formatPersonName(String firstName, String lastName) {
        return NameFormatter.formatDisplayName(firstName, lastName, null, null);
    }

    /**
     * Read through CoreManager on every call rather than cached. True means deleted users keep
     * their real names.
     */
    private static boolean isFeatureEnabled() {
        return CoreManager.getInstance().getUserManager().getSyncManager().isShowDeletedUserName();
    }

    /**
     * A null feed and a feed with no first affected user both give an empty string.
     */
    public static String getNameFromFeed(BinderFeed binderFeed) {
        if (binderFeed == null || binderFeed.getFirstEffectedUser() == null) {
            return "";
        }
        return getNameForContact(binderFeed.getFirstEffectedUser());
    }

    /**
     * A board member shows the team name even when deleted, because the deleted check only happens
     * inside getFallbackName.
     */
    public static String getNameForContact(BoardUser entity) {
        if (entity == null) {
            return "";
        }
        if (entity.isBoardMemberType()) {
            return entity.getTeamName();
        }
        return getFallbackName(entity);
    }

    public static String getNameForContextual(BoardUser entity, BinderEntity binderWasSr) {
        if (entity == null) {
            return "";
        }

        if (binderWasSr != null && (binderWasSr.isAcd() || binderWasSr.isSr()) && entity.isInternal()) {
            return entity.getFirstName();
        }
        return getNameForContact(entity);
    }

    public static String getInitials(SessionRoster user) {
        if (user == null) {
            return "#";
        }
        String firstName = user.getFirstName();
        String lastName = user.getLastName();

        if (LinkUtil.isBlank(firstName) && LinkUtil.isBlank(lastName)) {
            return buildInitials(user.getEmail(), "");
        }
        return buildInitials(firstName, lastName);
    }

    /**
     * Order here is display name, then first, then last, then email. For example, display name
     * blank, first "Ann" and last "Lee" gives "Ann".
     */
    public static String getFallbackName(User2 user) {
        if (user == null) {
            return "";
        }

        if (!isFeatureEnabled()) {
            if (user.isDeleted()) {
                return ApplicationDelegate.getStringById(StringRes.DELETED_USER);
            }
        }

        String name = user.getDisplayName();
        if (LinkUtil.isBlank(name)) {
            name = user.getFirstName();
        }
        if (LinkUtil.isBlank(name)) {
            name = user.getLastName();
        }
        if (LinkUtil.isBlank(name)) {
            name = user.getEmail();
        }
        // This last check uses TextUtils.isEmpty rather than LinkUtil.isBlank, so the UNKNOWN
        // label replaces only a null or zero-length result.
        return (name == null || TextUtils.isEmpty(name)) ? ApplicationDelegate.getStringById(StringRes.UNKNOWN_USER).toLowerCase() : name;
    }

    public static String getDisplayNameForUser(User2 user, BinderEntity binder) {
        if (user == null) {
            return "";
        }
        if (binder != null && (binder.isAcd() || binder.isSr()) && user.isInternal()) {
            return user.getFirstName();
        }
        return getFallbackName(user);
    }

    /**
     * Returns everything after the first space-separated piece, with commas treated as spaces. A
     * single word, null or empty input gives an empty string.
     */
    public static String getLastName(String name) {
        String last = "";
        if (!TextUtils.isEmpty(name)) {
            String s = name.replace(",", " ");
            String[] names = s.split(" ");
            if (names.length > 1) {
                // Adding 1 to the first piece's length skips the separator. "Smith, John" becomes
                // "Smith  John"; the substring from index 6 is " John", which trims to "John".
                last = s.substring(names[0].length() + 1).trim();
            }
        }
        return last;
    }

    /**
     * Each part contributes its upper-cased first character, with one exception: a CJK initial
     * brings in a whole name. A CJK first name is kept whole only when there is no last name. A
     * CJK last name discards what the first name added and stands alone. For example, ("anna",
     * "lee") gives "AL", while ("Wei", a CJK surname) gives just the surname. Digits and any other
     * characters are appended like latin letters, so "9" or "é" become the initial as-is.
     */
    public static String buildInitials(String firstName, String lastName) {
        StringBuilder sb = new StringBuilder();
        if (!LinkUtil.isBlank(firstName)) {
            // For latin letters, take the first letters of first name and last name
            String initial = firstName.substring(0, 1).toUpperCase();
            if (upperCasePattern.matcher(initial).find()) {
                sb.append(initial);
            } else if (chinesePattern.matcher(initial).find()) {
                // For a Chinese name without last name, take the whole name
                if (LinkUtil.isBlank(lastName))
                    sb.append(firstName);
            } else if (digitPattern.matcher(initial).find()) {
                // For digits, keep the first digit
                sb.append(initial);
            } else {
                sb.append(initial);
            }
        }
        if (!LinkUtil.isBlank(lastName)) {
            String initial = lastName.substring(0, 1).toUpperCase();
            if (upperCasePattern.matcher(initial).find()) {
                sb.append(initial);
            } else if (chinesePattern.matcher(initial).find()) {
                // The reset is why a CJK last name wins over any initial already taken from the
                // first name.
                sb = new StringBuilder();
                sb.append(lastName);
            } else if (digitPattern.matcher(initial).find()) {
                // For digits, keep the first digit
                sb.append(initial);
            } else {
                sb.append(initial);
            }
        }
        return sb.toString();
    }

    /**
     * BoardUser inputs go through getDisplayName, so the deleted and team rules apply to them.
     * Other users get the display name, then the email, then an empty string.
     */
    public static String getNameOrEmpty(User2 entity) {
        String name = "";
        if (entity == null) {
            return name;
        }

        if (entity instanceof BoardUser) {
            BoardUser boardUser = (BoardUser) entity;
            name = getDisplayName(boardUser);
        } else {
            String displayName = entity.getDisplayName();
            if (LinkUtil.isBlank(displayName)) {
                displayName = entity.getEmail();
            }
            name = LinkUtil.isBlank(displayName) ? "" : displayName;
        }
        return name;
    }

    /**
     * Returns "" as soon as a present part starts with anything outside A–Z after upper-casing. So
     * ("ann", "lee") gives "AL", while ("ann", "9lee") gives "". The display name is used only
     * when both parts are empty, and only its first character counts, so "Ann Lee" gives "A". The
     * emptiness test is TextUtils.isEmpty, so a whitespace-only part also leads to "".
     */
    public static String getInitialsOnly(User2 entity) {
        StringBuilder sb = new StringBuilder();
        String firstName = entity.getFirstName();
        String lastName = entity.getLastName();

        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            firstName = entity.getDisplayName();
        }
        if (!TextUtils.isEmpty(firstName)) {
            // Only latin capital letters are taken as initials
            String initial = firstName.substring(0, 1).toUpperCase();
            if (upperCasePattern.matcher(initial).find()) {
                sb.append(initial);
            } else {
                return "";
            }
        }
        if (!TextUtils.isEmpty(lastName)) {
            String initial = lastName.substring(0, 1).toUpperCase();
            if (upperCasePattern.matcher(initial).find()) {
                sb.append(initial);
            } else {
                return "";
            }
        }
        return sb.toString();
    }

    /** The user's full name as the lists show it (see getFallbackName). */
    public static String getFullName(User2 user) {
        return getFallbackName(user);
    }

    public static String getName(BoardUser boardUser) {
        return getDisplayName(boardUser);
    }

    /** The first name alone, or the full name when there is no first name. */
    public static String getShortName(User2 user) {
        if (user != null && !LinkUtil.isBlank(user.getFirstName())) {
            return user.getFirstName();
        }
        return getFallbackName(user);
    }

    /**
     * Both getOwnerName and getFeedActorName return exactly what getActorNameFromFeed does.
     */
    public static String getOwnerName(BinderFeed binderFeed) {
        return getActorNameFromFeed(binderFeed);
    }

    public static String getFeedActorName(BinderFeed binderFeed) {
        return getActorNameFromFeed(binderFeed);
    }

    public static String getPrimaryName(User2 user) {
        return user.getFirstName();
    }

    /**
     * When first and last names are both blank, tries the display name and then the email, each as
     * a lone first name. A display name of "ann lee" therefore gives just "A".
     */
    public static String getInitialsFallback(User2 user) {
        if (user == null) {
            return "#";
        }
        String firstName = user.getFirstName();
        String lastName = user.getLastName();

        if (LinkUtil.isBlank(firstName) && LinkUtil.isBlank(lastName)) {
            String displayName = user.getDisplayName();
            if (!LinkUtil.isBlank(displayName)) {
                return buildInitials(displayName, "");
            }
            return buildInitials(user.getEmail(), "");
        }
        return buildInitials(firstName, lastName);
    }
}
