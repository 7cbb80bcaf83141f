/*
 * Turns incoming Firebase data messages into notifications. onMessageReceived copies every data
 * pair into Intent extras, keeps only messages MepClient recognises, and reads action_loc_key. A
 * MIA push while MepClient is linked goes to showCallNotification, and any other non-empty type
 * goes to showNotification. Both paths build through buildNotification with content PendingIntents
 * from createActivityPendingIntent, which open MEPNotificationActivity with the same extras. The
 * call path also needs a session_key extra, tags its notification with that key and starts the
 * MepClient ringer.
 */
package com.elmerex.rmekonnect.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elmerex.rmekonnect.R;
import com.elmerex.rmekonnect.activity.MEPNotificationActivity;

import java.util.Map;
import java.util.Set;

import app.resources.MepClient;

public class FCMService extends FirebaseMessagingService {
    private static final String TAG = FCMService.class.getSimpleName();

    /**
     * 임의의 플래시 인텐트 생성
     */
    private PendingIntent createActivityPendingIntent(Context context, Intent data) {
        PendingIntent pendingIntentEvent;
        Intent eventIntent = new Intent(context, MEPNotificationActivity.class);

        // NEW_TASK lets the activity start from a notification, outside any existing task.
        eventIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        if (data != null) {
            eventIntent.putExtras(data);
        }

        // The request code is the current time cast to int, so notifications made at different
        // moments get distinct PendingIntents rather than FLAG_UPDATE_CURRENT overwriting one
        // shared intent's extras. Two calls in the same millisecond, such as the pair in
        // showCallNotification, resolve to the same PendingIntent. Newer Android versions require
        // FLAG_MUTABLE or FLAG_IMMUTABLE to be stated.
        pendingIntentEvent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), eventIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        return pendingIntentEvent;
    }

    private NotificationCompat.Builder buildNotification(Context context, String title, String body, PendingIntent intent, NotificationCompat.Style style) {
        // The package name serves as the channel ID, so a channel with that ID must already be
        // registered for the notification to appear on Android 8 and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getPackageName());

        if (title != null) {
            builder.setContentTitle(title);
        }

        if (body != null) {
            builder.setContentText(body);
            builder.setTicker(body);
        }

        if (style != null) {
            builder.setStyle(style);
        }

        // Tapping fires the content intent, auto-cancel then clears the notification, and the
        // green light blinks one second on and one second off.
        builder.setContentIntent(intent)
                .setColor(context.getResources().getColor(android.R.color.white))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setLights(Color.GREEN, 1000, 1000);

        return builder;
    }

    /**
     * 전화소리 계속 나오는 노티피케이션
     */
    public void showCallNotification(Context context, Intent data, String title, String body) {
        // 싸인링 정보가 없으면 메시지 확인 & 콜 수신을 할수 없음
        Bundle extras = data.getExtras();
        // data itself must not be null here; null extras or a missing key return silently without
        // posting anything.
        if (extras == null || extras.containsKey("session_key") == false) {
            return;
        }

        String sessionKey = extras.getString("session_key");

        // Two PendingIntents carry the same extras: one for the full-screen launch and one for a
        // tap.
        PendingIntent msgIntent = createActivityPendingIntent(context, data);
        PendingIntent contentIntent = createActivityPendingIntent(context, data);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(body);
        NotificationCompat.Builder builder = buildNotification(context, title, body, contentIntent, bigTextStyle);
        // A full-screen intent at max priority lets the system open the activity directly, like an
        // incoming-call screen, when the device permits it.
        builder.setFullScreenIntent(msgIntent, true);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        // DEFAULT_ALL turns on the default sound, vibration and lights.
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setCategory(Notification.CATEGORY_CALL);
        Notification notification = builder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The session_key tag lets a later cancel by tag target this call, and the time-based ID
        // keeps repeated calls from replacing one another.
        notificationManager.notify(sessionKey, (int) System.currentTimeMillis(), notification);

        MepClient.showMeetRinger(sessionKey, null);
    }

    /**
     * 단순 노티피케이션
     */
    public void showNotification(Context context, Intent data, String title) {
        // The body text comes from MepClient, which reads it from the intent extras.
        String body = MepClient.getNotificationMessageText(context, data);

        PendingIntent contentIntent = createActivityPendingIntent(context, data);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(body);

        NotificationCompat.Builder builder = buildNotification(context, title, body, contentIntent, bigTextStyle);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        Notification notification = builder.build();

        {
            // Sound and vibration bits are OR-ed into the built notification, so any other default
            // bits stay as they were.
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
        }

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // With no tag and a time-derived ID, each message posts as its own notification.
        notificationManager.notify((int) System.currentTimeMillis(), notification);
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Each data entry becomes a string extra, so MepClient helpers and the activity can read
        // the push through the Intent API.
        Intent intent = new Intent();
        Map<String, String> data = remoteMessage.getData();
        Set<String> keys = data.keySet();
        for (String key : keys) {
            intent.putExtra(key, data.get(key));
        }

        // check MEP notification
        if (MepClient.isMepNotification(intent)) {
            // 발신자 이름 퍼옴
            String title = getString(R.string.mx_notification_title);
            String callerName = intent.getStringExtra("arg1");
            if (!TextUtils.isEmpty(callerName)) {  // 발신자 이름 있으면 해당 이름 추가
                title = intent.getStringExtra("arg1");
            }

            String pushType = intent.getStringExtra("action_loc_key");
            // A message without a push type is dropped before any notification is built.
            if (TextUtils.isEmpty(pushType)) {
                return;
            }

            // Only a linked client gets the ringing call path; a MIA push while unlinked falls
            // through to a plain notification.
            if ("MIA".equals(pushType) && MepClient.isLinked() == true) {
                String caller = intent.getStringExtra("arg1");
                String body = MepClient.getNotificationMessageText(this, intent);
                // For example, a MIA push with an empty arg1 on a linked client is titled
                // app_name, while the plain path would use mx_notification_title.
                String callTitle = TextUtils.isEmpty(caller) ? getString(R.string.app_name) : caller;

                showCallNotification(getApplicationContext(), intent, callTitle, body);
            } else {
                showNotification(getApplicationContext(), intent, title);
            }
        }
    }
}
