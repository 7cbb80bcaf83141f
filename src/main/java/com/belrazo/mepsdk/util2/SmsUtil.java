/*
 * Opens the platform messaging screen for a piece of text. With a phone number it addresses an SMS
 * to that number; otherwise it sends plain text, aimed at the default SMS app when one is set.
 */
package com.belrazo.mepsdk.util2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import app.ApplicationDelegate;

public class SmsUtil {

    public static void shareText(Context context, String text) {
        // A null number sends the call down the generic plain-text send path in sendSms.
        sendSms(context, text, null);
    }

    public static void sendSms(Context context, String text, String phoneNumber) {
        Intent intent;
        // A null or empty number takes the generic send path below.
        if (!TextUtils.isEmpty(phoneNumber)) {
            Uri smsUri = Uri.parse("smsto:" + phoneNumber);
            intent = new Intent(Intent.ACTION_SENDTO, smsUri);
            intent.putExtra("sms_body", text);
        } else {
            // The default SMS app is looked up through the application context, not the context
            // passed in.
            String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(ApplicationDelegate.getAppContext());
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            if (defaultSmsPackage != null) {
                intent.setPackage(defaultSmsPackage);
            }
        }

        // NEW_TASK lets the call start an activity from a non-Activity context, such as a service
        // or the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
