package ch.mibefen.app.data

import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import ch.mibefen.app.R

/**
 * The rest countdown as an ongoing notification. The notification counts down by itself
 * (chronometer) and removes itself when the rest ends, so it is only posted again when the
 * remaining time changes other than by the clock (start, adjust).
 */
object RestTimerNotifier {
    private const val CHANNEL_ID = "rest_timer"
    /**
     * A fixed id, so every show replaces the one countdown and cancel finds it.
     */
    private const val NOTIFICATION_ID = 1001

    /**
     * Creating a channel that already exists does not fail, so two threads racing past this check
     * is harmless.
     */
    @Volatile private var channelCreated = false

    /** Posts (or replaces) the countdown with [seconds] remaining. */
    fun show(context: Context, seconds: Int) {
        val manager = NotificationManagerCompat.from(context)
        if (!channelCreated) {
            // Low importance: no sound, the countdown is shown quietly.
            manager.createNotificationChannel(
                NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                    .setName(context.getString(R.string.rest_timer_channel_name))
                    .build(),
            )
            channelCreated = true
        }
        // Multiplied as Long; 90 seconds gives 90_000 ms.
        val millis = seconds * 1000L
        // Tapping the countdown returns to the app.
        val open = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            // FLAG_IMMUTABLE is mandatory from API 31 on. With request code 0 and the same intent,
            // every show reuses one PendingIntent.
            PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        // The countdown runs toward when (now plus the rest) and is removed after the same span.
        // setOnlyAlertOnce keeps a replacement from alerting again.
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
            .setContentTitle(context.getString(R.string.rest_timer_notification_title))
            .setContentText(context.getString(R.string.rest_timer_notification_text))
            .setWhen(System.currentTimeMillis() + millis)
            .setShowWhen(true)
            .setUsesChronometer(true)
            .setChronometerCountDown(true)
            .setTimeoutAfter(millis)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(open)
            .build()
        // Without the notification permission the post is dropped by the system.
        manager.notify(NOTIFICATION_ID, notification)
    }

    /** Removes the countdown, if shown. */
    fun cancel(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }
}
