/*
 * Static helpers for the app shell: choosing invitation and greeting text, validating phone
 * numbers, closing other screens, showing standard dialogs, and opening help or policy pages in
 * the in-app browser. Each helper works on its own, and text comes from string resources through
 * ApplicationDelegate or the context.
 */
package com.belrazo.mepsdk.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.Tag;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.mepsdk.binderlist.WebApp;
import com.belrazo.mepsdk.quicklink.QuickLinkBrowser;

import app.ApplicationDelegate;
import app.feed.CoreManager;
import app.resources.StringRes;
import app.ui.BaseActivity;

import core.ActivityTracker;


import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class CommonUtils {

    private static Properties properties = new Properties();

    /**
     * Returns null when the org config is disabled. Otherwise, if invitation messages are enabled,
     * the value of the first tag keyed invitation_message wins. In every other case, including
     * enabled messages with no such tag, the default string resource is returned.
     */
    public static String getInvitationMessage() {
        if (!CoreManager.getInstance().getUserManager().getSyncManager().isOrgConfigEnabled()) {
            return null;
        }

        if (MyProfileInteractorImpl.getInstance().getSettings().isInvitationMessageEnabled()) {
            List<Tag> tags = MyProfileInteractorImpl.getInstance().getTags();

            if (tags != null) {
                for (Tag tag : tags) {
                    if ("invitation_message".equals(tag.getKey())) {
                        return tag.getValue();
                    }
                }
            }
        }

        return ApplicationDelegate.getStringById(StringRes.defaultInvitationMessage);
    }

    /**
     * Finishes every tracked activity except current, but only those extending BaseActivity; any
     * other activity stays open. The inner loop steps past current, and the method returns once
     * the iterator is exhausted or when the list is null or empty.
     */
    public static void finishOtherActivities(Activity current) {
        List<Activity> list = ActivityTracker.getInstance().getActivities();
        if (list == null || list.isEmpty()) {
            return;
        }
        Iterator iterator = list.iterator();
        while (true) {
            Activity activity;
            do {
                if (!iterator.hasNext()) {
                    return;
                }
                activity = (Activity) iterator.next();
            } while (activity == current);

            if (activity instanceof BaseActivity) {
                activity.finish();
            }
        }
    }

    /**
     * Opens the help URL from resources in QuickLinkBrowser with identity default and screenshot
     * flag 1. openAboutPage uses the same setup for the policies URL.
     */
    public static void openBrowser(Context context) {

        WebApp helpWebApp = new WebApp();
        helpWebApp.setIdentity("default");
        helpWebApp.setShowScreenshot(1);
        helpWebApp.setUrl(context.getString(StringRes.helpUrl));
        Intent intent = QuickLinkBrowser.newIntent(context, helpWebApp);
        context.startActivity(intent);
    }

    /**
     * One listener serves both buttons, so it must tell them apart by the which argument passed to
     * onClick.
     */
    public static void showConfirmDialog(Context context, DialogInterface.OnClickListener listener) {
        AndroidUtils.showAlertDialog(
                context,
                StringRes.dialogTitle,
                StringRes.dialogMessage,
                StringRes.positiveLabel,
                listener,
                StringRes.negativeLabel,
                listener,
                false
        );
    }

    /**
     * True only when the intent carries a from_tag extra equal to splash; a null intent or a
     * missing extra gives false.
     */
    public static boolean isFromSplash(Intent intent) {
        return intent != null && "splash".equals(intent.getStringExtra("from_tag"));
    }

    /**
     * Returns whether sessionKey parses, with no default region, as a valid phone number. Unlike
     * isValidPhoneNumber, any exception prints the stack trace and returns false.
     */
    public static boolean removeSession(String sessionKey) {
        try {
            Phonenumber.PhoneNumber request = PhoneNumberUtil
                    .getInstance()
                    .parse(sessionKey, null);
            return PhoneNumberUtil.getInstance().isValidNumber(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Parsed with no default region, so only a number written with its leading '+' and country
     * code can be valid; unparsable input is invalid.
     */
    public static boolean isValidPhoneNumber(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            return false;
        }
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            return util.isValidNumber(util.parse(phoneNumber, null));
        } catch (NumberParseException e) {
            return false;
        }
    }

    /**
     * Picks the text by the hour in the default time zone: 0 to 11 gives morning, 12 to 16
     * afternoon, and 17 to 23 evening. For example, 16:59 is afternoon and 17:00 is evening.
     */
    public static String getGreeting() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (hour >= 0 && hour < 12) {
            return ApplicationDelegate.getStringById(StringRes.goodMorning);
        } else if (hour >= 12 && hour < 17) {
            return ApplicationDelegate.getStringById(StringRes.goodAfternoon);
        } else {
            return ApplicationDelegate.getStringById(StringRes.goodEvening);
        }
    }

    public static void openAboutPage(Context context) {
        WebApp helpWebApp = new WebApp();
        helpWebApp.setIdentity("default");
        helpWebApp.setShowScreenshot(1);
        helpWebApp.setUrl(ApplicationDelegate.getInstance().getPoliciesUrl().toString());
        Intent intent = QuickLinkBrowser.newIntent(context, helpWebApp);
        context.startActivity(intent);
    }

    /**
     * The accept callback is empty, so the dialog only shows the alert message.
     */
    public static void showAlert(Context context) {
        String message = context.getString(StringRes.alertMessage);
        MXAlertDialog.showSimpleMessage(context, message, new MXAlertDialog.AlertCallback() {
            @Override
            public void onAccept() {

            }
        });
    }
}
