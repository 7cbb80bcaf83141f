/*
 * Derives contact labels and session-timeout and visibility decisions from three sources: the
 * signed-in user's settings from MyProfileInteractorImpl, the organization flags from
 * CoreManager's user manager, and the given contact or binder. The name methods walk a fallback
 * chain of display id, e-mail, formatted phone, display e-mail and display phone. The current
 * user's bot and internal flags then decide whether that name, the contact title, the org name or
 * a placeholder is shown. The singletons are read again on every call, so results follow the
 * current settings.
 */
package com.belrazo.mepsdk.helpers;

import android.content.Intent;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.SsoOption;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.User2;
import com.belrazo.binder.model.entity.UserTeam;
import com.belrazo.binder.model.interactor.BinderSettingsInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.mepsdk.util2.BinderUtil;
import com.belrazo.mepsdk.util2.PhoneNumberFormatter;
import com.belrazo.util.Log;

import app.ApplicationDelegate;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.feed.CoreManager;

public final class MepUiUtil {
    /**
     * With preferDisplayId and a non-empty display id, that id is the name; otherwise the chain
     * starts at the e-mail. If every field is empty, the title (or "") is returned before any user
     * check. After that, a bot current user gets the name only with forceDisplayName, else the
     * title or the org name. An external request gets the name. Anything else gets the title or
     * "", dropping the resolved name.
     */
    public static String getDisplayName(User2 contact, boolean preferDisplayId, boolean forceDisplayName, boolean isExternal) {
        String name;
        if (!preferDisplayId || TextUtils.isEmpty(name = contact.getDisplayId())) {
            name = contact.getEmail();
            if (TextUtils.isEmpty(name)) {
                name = PhoneNumberFormatter.formatPhoneNumber(contact.getPhoneNumber());
                if (TextUtils.isEmpty(name)) {
                    name = contact.getDisplayEmail();
                    if (TextUtils.isEmpty(name)) {
                        name = PhoneNumberFormatter.formatPhoneNumber(contact.getDisplayPhoneNumber());
                        if (TextUtils.isEmpty(name)) {
                            String title = contact.getTitle();
                            if (!TextUtils.isEmpty(title)) {
                                return title;
                            }
                            return "";
                        }
                    }
                }
            }
        }
        String title;
        BinderSettingsInteractor impl = MyProfileInteractorImpl.getInstance();
        User2 info = impl.getSettings();
        if (info.isBot()) {
            if (forceDisplayName) {
                return name;
            }
            title = contact.getTitle();
            if (!TextUtils.isEmpty(title)) {
                return title;
            }
            return CoreManager.getInstance().getUserManager().getOrg().getName();
        }
        if (isExternal) {
            return name;
        }
        title = contact.getTitle();
        if (!TextUtils.isEmpty(title)) {
            return title;
        }
        return "";
    }

    /**
     * True when the current user is internal, the org exposes contact info to clients, or the
     * contact is the current user; a null contact only fails the last test.
     */
    public static boolean needsSessionCheck(User2 contact) {
        BinderSettingsInteractor impl = MyProfileInteractorImpl.getInstance();
        if (impl.getSettings().isInternal()) return true;
        if (CoreManager.getInstance().getUserManager().getOrg().isExposeContactInfoToClients()) return true;
        return contact != null && contact.isMyself2();
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered with it in this process get
     * it. The given intent rides along as the "next_task_intent" extra when it is not null.
     */
    public static void sendForceCheckingSessionTimeout(Intent intent) {
        Log.d("MEPUIUtil", "forceCheckingSessionTimeout: notificationIntent={}", intent);
        Intent broadcast = new Intent();
        broadcast.setAction("com.belrazo.ACTION_FORCE_CHECKING_SESSION_TIMEOUT");
        if (intent != null) {
            broadcast.putExtra("next_task_intent", intent);
        }
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(broadcast);
    }

    /**
     * Reports only whether the current user is internal; getFullDisplayName uses it to decide
     * whether the display id may serve as the last fallback.
     */
    public static boolean isSessionTimeoutEnabled() {
        BinderSettingsInteractor impl = MyProfileInteractorImpl.getInstance();
        User2 current = impl.getSettings();
        return current.isInternal();
    }

    /**
     * Applies only for an internal current user, and then only to binders that are external,
     * relation binders, or shared according to BinderUtil.
     */
    public static boolean isTimeoutAppliedToBinder(UserBinder binder) {
        boolean applies = false;
        BinderSettingsInteractor impl = MyProfileInteractorImpl.getInstance();
        if (impl.getSettings().isInternal()) {
            if (binder.isExternal()) applies = true;
            else if (binder.isRelation()) applies = true;
            else if (BinderUtil.isSharedBinder(binder)) {
                applies = true;
            }
        }
        return applies;
    }

    /**
     * A null contact is never restricted; otherwise this requires a non-deleted bot contact seen
     * by an internal current user.
     */
    public static boolean isExternalRestricted(User2 contact) {
        if (contact == null) {
            return false;
        }
        BinderSettingsInteractor impl = MyProfileInteractorImpl.getInstance();
        User2 info = impl.getSettings();
        return !contact.isDeleted() && info.isInternal() && contact.isBot();
    }

    /**
     * The display e-mail is used only when the e-mail is empty; getSecondaryName does the same
     * with phone numbers.
     */
    public static String getPrimaryName(User2 contact) {
        String email = contact.getEmail();
        return TextUtils.isEmpty(email) ? contact.getDisplayEmail() : email;
    }

    public static String getSecondaryName(User2 contact) {
        String phone = contact.getPhoneNumber();
        return TextUtils.isEmpty(phone) ? contact.getDisplayPhoneNumber() : phone;
    }

    /**
     * True when the current user is a bot, the contact is internal, or the org exposes client
     * contact info to internals.
     */
    public static boolean isSessionLimited(User2 contact) {
        BinderSettingsInteractor impl = MyProfileInteractorImpl.getInstance();
        if (impl.getSettings().isBot()) return true;
        if (contact.isInternal()) return true;
        return CoreManager.getInstance().getUserManager().getOrg().isExposeClientContactInfoToInternals();
    }

    /**
     * A non-empty title wins outright. Otherwise the getDisplayName fallback chain runs and ends
     * in the display id only when isSessionTimeoutEnabled holds, else in "-". A bot current user
     * then sees the name if needsSessionCheck passes, otherwise the org name. Any other user sees
     * the name if isSessionLimited passes, otherwise "-".
     */
    public static String getFullDisplayName(User2 contact) {
        String name;
        String title = contact.getTitle();
        if (!TextUtils.isEmpty(title)) {
            return title;
        }
        name = contact.getEmail();
        if (TextUtils.isEmpty(name)) {
            name = PhoneNumberFormatter.formatPhoneNumber(contact.getPhoneNumber());
            if (TextUtils.isEmpty(name)) {
                name = contact.getDisplayEmail();
                if (TextUtils.isEmpty(name)) {
                    name = PhoneNumberFormatter.formatPhoneNumber(contact.getDisplayPhoneNumber());
                    if (TextUtils.isEmpty(name)) {
                        if (!isSessionTimeoutEnabled()) return "-";
                        name = contact.getDisplayId();
                        if (TextUtils.isEmpty(name)) return "-";
                    }
                }
            }
        }
        BinderSettingsInteractor impl = MyProfileInteractorImpl.getInstance();
        User2 info = impl.getSettings();
        if (info.isBot()) {
            if (needsSessionCheck(contact)) {
                return name;
            }
            return CoreManager.getInstance().getUserManager().getOrg().getName();
        }
        if (isSessionLimited(contact)) {
            return name;
        }
        return "-";
    }

    /**
     * Only team type 20 is checked, and it counts as restricted exactly when the current user is
     * internal; null and every other type return false.
     */
    public static boolean isRestrictedItem(UserTeam userTeam) {
        if (userTeam == null) {
            return false;
        }
        BinderSettingsInteractor impl = MyProfileInteractorImpl.getInstance();
        User2 settings = impl.getSettings();
        if (userTeam.getType() == 20) return settings.isInternal();
        return false;
    }

    /**
     * Picks internalSso for internal users and clientSso otherwise, and returns true when the
     * chosen string is non-empty.
     */
    public static boolean isSsoConfigured(User2 user) {
        SsoOption sso = CoreManager.getInstance().getUserManager().getSsoOption();
        boolean configured = user.isInternal() ? TextUtils.isEmpty(sso.internalSso) : TextUtils.isEmpty(sso.clientSso);
        return !configured;
    }
}
