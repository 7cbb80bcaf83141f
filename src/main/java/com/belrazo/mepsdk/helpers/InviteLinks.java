/*
 * Builds group-join links for three actions (invite, qr_invite and rm_invite) on the business
 * server's base url, and forwards incoming invite uris to a registered handler. Each builder reads
 * the base url afresh. When its flag is true, it inserts a universal path segment and appends
 * universal=true.
 */
package com.belrazo.mepsdk.helpers;

import android.app.Activity;
import android.net.Uri;

import app.ApplicationDelegate;
import app.resources.ClientInternal;

import java.util.Locale;

public final class InviteLinks {

    /**
     * Builds the group join invitation url for the token, in its universal form when {@code b} is true.
     */
    public static String getInviteUrl(String token, boolean b) {
        final String baseUrl = ApplicationDelegate.getInstance().getBizServerFactory().getValues().getUrl();
        String format = b ? "%s/universal/groupjoin?action=invite&token=%s&universal=true" :"%s/groupjoin?action=invite&token=%s";
        return String.format(Locale.getDefault(), format, baseUrl, token);
    }

    /**
     * Does nothing when no uri handler is registered with ClientInternal.
     */
    public static void handleInviteUri(Activity activity, Uri uri) {
        ClientInternal.UriCallback callback = ClientInternal.getUriHandler();
        if (callback != null) {
            callback.onUriAction(activity,uri);
        }
    }

    /**
     * Example: base B and token T with b false give B/groupjoin?action=qr_invite&token=T.
     */
    public static String getQrInviteUrl(String token, boolean b) {
        final String baseUrl = ApplicationDelegate.getInstance().getBizServerFactory().getValues().getUrl();
        String format = b ? "%s/universal/groupjoin?action=qr_invite&token=%s&universal=true" : "%s/groupjoin?action=qr_invite&token=%s";
        return String.format(Locale.getDefault(), format, baseUrl, token);

    }

    /**
     * Differs from getInviteUrl only in the action value rm_invite.
     */
    public static String getRemoveInviteUrl(String token, boolean b) {
        final String baseUrl = ApplicationDelegate.getInstance().getBizServerFactory().getValues().getUrl();
        String format = b ? "%s/universal/groupjoin?action=rm_invite&token=%s&universal=true" :"%s/groupjoin?action=rm_invite&token=%s";
        return String.format(Locale.getDefault(), format, baseUrl, token);
    }
}
