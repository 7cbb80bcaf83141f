/*
 * Shows or removes an ongoing, low-priority notification as background work, depending on the
 * "show_notification" input flag, which defaults to true. When showing, doWork posts ActionResult
 * code 146 to the default EventBus, builds the notification through createForegroundNotification
 * and posts it under id -1001. When hiding, it posts code 147 and cancels that same id. Both
 * branches return success.
 */
package com.belrazo.binder.ui.meet

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.ApplicationDelegate
import app.call2.CallManager2
import app.feed.model.ActionResult
import app.resources.ColorRes
import app.res.ResourceIdsMain
import app.resources.StringRes
import com.belrazo.mepsdk.alerts.Navigator
import org.greenrobot.eventbus.EventBus
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 *
 *
 * Class for accomplishing asynchronous work in the background.
 */
class MeetWorker(private val appContext: Context, parameters: WorkerParameters) :
    CoroutineWorker(appContext, parameters) {
    /**
     * Create the foreground notification.
     *
     * @return notification object
     */
    private fun createForegroundNotification(): Notification {
        // The backslash escapes the template, so the id is the package name followed by a literal
        // "$meet".
        val channelId: String =
            "${ApplicationDelegate.getPackageName()}\$meet"
        val builder = NotificationCompat.Builder(appContext, channelId)
        builder.setOngoing(true)
        builder.setShowWhen(false)
        builder.setPriority(NotificationCompat.PRIORITY_LOW)
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE)
        builder.setSmallIcon(ResourceIdsMain.ic_meet_notification)
        builder.setColor(appContext.resources.getColor(ColorRes.meet_notification_color))
        builder.setContentTitle(appContext.getString(StringRes.meet_notification_title))
        builder.setContentText(appContext.getString(StringRes.meet_notification_text))
        val intent = Intent(appContext, Navigator.getActivityClass(4))
        // The "call_type" extra is added only while CallManager2 reports a current call.
        if (CallManager2.getInstance().call != null) {
            intent.putExtra("call_type", 0)
        }
        intent.putExtra(
            "meet_foreground_notification",
            true
        )
        // FLAG_UPDATE_CURRENT lets a repeated post refresh the extras of the existing
        // PendingIntent with request code 0. FLAG_IMMUTABLE is added only on API 23 and above,
        // where it exists.
        var flags = 0
        flags = flags or PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = flags or PendingIntent.FLAG_IMMUTABLE
        }
        builder.setContentIntent(PendingIntent.getActivity(appContext, 0, intent, flags))
        return builder.build()
    }

    override suspend fun doWork(): Result {
        if (inputData.getBoolean("show_notification", true)) {
            // The event is posted from a new MainScope coroutine, so it runs later on the main
            // thread, and the notification does not wait for it.
            MainScope().launch {
                EventBus.getDefault().post(ActionResult(146))
            }
            val notification = createForegroundNotification()
            val notificationManager = NotificationManagerCompat.from(
                applicationContext
            )
            // The fixed id -1001 is shared with cancel in the other branch, so a show and a hide
            // act on the same notification.
            notificationManager.notify(-1001, notification)
        } else {
            MainScope().launch {
                EventBus.getDefault().post(ActionResult(147))
            }
            val notificationManager = NotificationManagerCompat.from(
                applicationContext
            )
            notificationManager.cancel(-1001)
        }
        return Result.success()
    }

    companion object
}
