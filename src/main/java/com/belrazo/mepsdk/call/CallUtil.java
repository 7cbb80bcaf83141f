package com.belrazo.mepsdk.call;

import android.content.Intent;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.User2;

import app.ApplicationDelegate;
import app.feed.CoreManager;
import app.resources.FeatureFlags;

/**
 * What an incoming call screen shows of its caller, and how it starts the next screen.
 */
public final class CallUtil {

    private CallUtil() {
    }

    /**
     * The presenter's detail and extra detail, one per line, when detail is enabled; empty
     * otherwise.
     */
    public static String buildCallerDetail(User2 caller, boolean detailEnabled, String detail, String extraDetail) {
        if (caller == null || !detailEnabled) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        if (!TextUtils.isEmpty(detail)) {
            text.append(detail);
        }
        if (!TextUtils.isEmpty(extraDetail)) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(extraDetail);
        }
        return text.toString();
    }

    /** An internal user sees a client caller's details only when the org shows them to internals. */
    public static boolean isDetailHiddenForInternal(User2 caller) {
        return caller.isClientUser()
                && !CoreManager.getInstance().getUserManager().getOrg().isExposeClientContactInfoToInternals();
    }

    /** A client user sees a caller's details only when the org shows contact info to clients. */
    public static boolean isDetailHiddenForClient(User2 caller) {
        return !CoreManager.getInstance().getUserManager().getOrg().isExposeContactInfoToClients();
    }

    public static boolean isTitleVisible() {
        return !FeatureFlags.isRoleHidden();
    }

    /** Starts the intent from the application, in a task of its own. */
    public static void launch(Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ApplicationDelegate.getContext().startActivity(intent);
    }
}
