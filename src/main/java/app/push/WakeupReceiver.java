/*
 * Schedules a repeating wake-up broadcast and, on receiving it, starts NotificationService.
 */
package app.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.belrazo.util.Log;

public class WakeupReceiver extends BroadcastReceiver {
    private static final String logTag = "h";

    public static void scheduleWakeup(Context context) {
        if (context == null)
            return;

        Log.i(logTag, "setWakefulAlarm");
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent();
        alarmIntent.setAction("belrazo.intent.action.ACTION_WAKEUP_DEVICE");
        // The fixed request code 9999 with FLAG_UPDATE_CURRENT makes every call reuse one
        // PendingIntent, so repeated scheduling replaces the alarm instead of adding another.
        // FLAG_IMMUTABLE is added from API 23.
        PendingIntent pi = PendingIntent.getBroadcast(context, 9999, alarmIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
        // The first alarm is due at once and repeats about every 1000 * 60 * 5 = 300000 ms, five
        // minutes. RTC_WAKEUP wakes the device, and inexact timing lets the system batch it.
        alarm.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 1000 * 60 * 5, pi);
    }

    /**
     * The wake-up alarm fired: starts NotificationService if it is not running, so the push
     * connection comes back up.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(logTag, "onReceive");
        // If the service is already running, this only delivers onStartCommand again with no
        // extras, so its stored domains stay.
        context.startService(new Intent(context, NotificationService.class));
    }
}
