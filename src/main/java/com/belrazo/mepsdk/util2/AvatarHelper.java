/*
 * Resolves a user's avatar either as a string returned at once (the get methods) or as an
 * asynchronous load reported to a property listener (the load methods). Both are keyed by a size
 * code: 1 for the standard picture, 2 for the 2x picture used as the thumbnail, and 4 for the 4x
 * picture used as the large image. Deleted users never get an avatar, and users without their own
 * picture fall back to one built from their lowercased initials. The two Uri helpers build server
 * asset paths from the same initials.
 */
package com.belrazo.mepsdk.util2;

import android.net.Uri;

import app.ApplicationDelegate;
import app.util2.StringUtils;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.User2;

public final class AvatarHelper {

    public static String getAvatar(User2 user) {
        return getAvatarByType(user, 1);
    }

    /**
     * Unknown codes fall through to the standard picture via the default branch. With no custom
     * picture, the result is initials avatar data, or "" when the initials are empty. user must be
     * non-null.
     */
    private static String getAvatarByType(User2 user, int type) {
        if (user.isDeleted()) {
            return "";
        }
        if (hasCustomAvatar(user)) {
            switch (type) {
                case 2:
                    return user.getPicture2x();

                case 4:
                    return user.getPicture4x();

                case 1: // fall through
                default:
                    return user.getPicture();
            }
        } else {
            return getInitialsAvatar(user);
        }
    }

    public static void loadAvatar(User2 user, EntityBase.PropertyListener handler) {
        loadAvatarByType(user, handler, 1);
    }

    /**
     * When a handler is given, every outcome reaches it: it is passed to a picture load or to a
     * default-avatar load built from the initials. Otherwise it gets onIntProperty with code -1
     * and a reason, for deleted users and for users without initials. A null handler is allowed,
     * and these outcomes are then silent.
     */
    private static void loadAvatarByType(User2 user, EntityBase.PropertyListener handler, int type) {
        if (user.isDeleted()) {
            if (handler != null) {
                handler.onIntProperty("", -1, "deleted user has no avatar");
            }
            return;
        }
        if (hasCustomAvatar(user)) {
            switch (type) {
                case 2:
                    user.loadPicture2x(handler);
                    break;

                case 4:
                    user.loadPicture4x(handler);
                    break;

                case 1: // fall through
                default:
                    user.loadPicture(handler);
                    break;
            }
        } else if (hasInitials(user)) {
            user.loadDefaultAvatar(getInitials(user), handler);
        } else {
            if (handler != null) {
                handler.onIntProperty("", -1, "user has no avatar");
            }
        }
    }

    public static String getAvatarThumbnail(User2 user) {
        return getAvatarByType(user, 2);
    }

    public static void loadAvatarThumbnail(User2 user, EntityBase.PropertyListener handler) {
        loadAvatarByType(user, handler, 2);
    }

    public static String getAvatarLarge(User2 user) {
        return getAvatarByType(user, 4);
    }

    private static String getInitialsAvatar(User2 user) {
        String initials = getInitials(user);
        if (StringUtils.isNullOrEmpty(initials)) {
            return "";
        }
        return user.createAvatarData(initials);
    }

    /**
     * Lowercases the initials from ActorNames, so "JD" becomes "jd"; every avatar and Uri path in
     * this class uses this lowercased form.
     */
    private static String getInitials(User2 user) {
        return ActorNames.getInitialsOnly(user).toLowerCase();
    }

    /**
     * Returns null when there are no initials. Otherwise it appends the initials asset path to the
     * base URL from the application's biz server factory, so initials "jd" end in
     * /web/assets/initials/jd.png.
     */
    public static Uri getInitialsUri(User2 user) {
        String initials = getInitials(user);
        if (StringUtils.isNullOrEmpty(initials)) {
            return null;
        }
        return Uri.parse(ApplicationDelegate.getInstance().getBizServerFactory().getValues().getUrl() + "/web/assets/initials/" + initials + ".png");
    }

    /**
     * Built the same way as getInitialsUri, but under the roles asset folder, and still keyed by
     * the user's initials.
     */
    public static Uri getRoleIconUri(User2 user) {
        String initials = getInitials(user);
        if (StringUtils.isNullOrEmpty(initials)) {
            return null;
        }
        return Uri.parse(ApplicationDelegate.getInstance().getBizServerFactory().getValues().getUrl() + "/web/assets/roles/" + initials + ".png");
    }

    private static boolean hasInitials(User2 user) {
        String initials = getInitials(user);
        return !StringUtils.isNullOrEmpty(initials);
    }

    private static boolean hasCustomAvatar(User2 user) {
        return user.hasPicture();
    }
}
