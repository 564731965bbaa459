/*
 * Handles two alarm broadcasts. One shows a randomly chosen quote; the other calls
 * ReminderScheduler.scheduleReminders again while reminders are active. For a reminder, the quote
 * is read through PreferencesManager, vibration runs if enabled, the quote is saved as pending,
 * and a high-priority notification is posted whose tap and full-screen intents both open
 * LockScreenActivity.
 */
package com.example.mindfulreminder

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import androidx.core.app.NotificationCompat
import kotlin.random.Random

class ReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "Alarm empfangen: ${intent.action}")
        // Actions are compared as exact strings; any other action, including null, is logged and
        // then ignored.
        when (intent.action) {
            "com.example.mindfulreminder.REMINDER" -> {
                showReminder(context)
            }
            "com.example.mindfulreminder.DAILY_RESCHEDULE" -> {
                // Reschedule alarms for the new day
                val prefs = PreferencesManager(context)
                // Scheduling is skipped when reminders are inactive, so a daily broadcast that
                // arrives after deactivation does not start them again.
                if (prefs.isActive()) {
                    val scheduler = ReminderScheduler(context)
                    scheduler.scheduleReminders()
                }
            }
        }
    }

    private fun showReminder(context: Context) {
        val prefs = PreferencesManager(context)
        val quotes = prefs.getQuotes()
        // Guards the random pick below, because Random.nextInt(0) would throw. In that case there
        // is neither vibration nor a notification.
        if (quotes.isEmpty()) {
            Log.d(TAG, "Keine Sprüche vorhanden")
            return
        }

        // Select a random quote
        val quote = quotes[Random.nextInt(quotes.size)]

        // Trigger vibration
        if (prefs.isVibrationEnabled()) {
            vibrate(context)
        }

        // Show notification with quote that navigates to LockScreenActivity
        showNotification(context, quote)
    }

    private fun vibrate(context: Context) {
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibratorManager.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }

        // Timings in milliseconds: wait 0, vibrate 200, pause 100, vibrate 200. Repeat index -1
        // plays the pattern once.
        val pattern = longArrayOf(0, 200, 100, 200)
        vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
        Log.d(TAG, "Vibration ausgelöst")
    }

    private fun showNotification(context: Context, quote: String) {
        val prefs = PreferencesManager(context)
        // The quote is kept both in preferences and as an intent extra, so getPendingQuote still
        // returns it until it is cleared.
        prefs.setPendingQuote(quote)

        val lockScreenIntent = Intent(context, LockScreenActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a receiver's non-activity context.
            // CLEAR_TOP closes any activities above an existing LockScreenActivity in that task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("quote", quote)
        }

        // The request codes differ by one, so the full-screen and content intents stay separate
        // PendingIntents. With equal codes and the same Intent, both would be one shared
        // PendingIntent. toInt() truncates the millisecond clock, so the code can be negative.
        val fullScreenPendingIntent = PendingIntent.getActivity(
            context,
            System.currentTimeMillis().toInt(),
            lockScreenIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val contentPendingIntent = PendingIntent.getActivity(
            context,
            System.currentTimeMillis().toInt() + 1,
            lockScreenIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notificationBuilder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("🧘 Mindful Reminder")
            .setContentText(quote)
            .setStyle(NotificationCompat.BigTextStyle().bigText(quote).setBigContentTitle("🧘 Mindful Reminder"))
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(contentPendingIntent)
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .setAutoCancel(true)
            .setSound(null)

        // Add vibration to notification if enabled
        if (prefs.isVibrationEnabled()) {
            // On Android 8 and later the channel created below governs vibration, and it has
            // enableVibration(false). These builder values only apply where no channel is used.
            notificationBuilder.setVibrate(longArrayOf(0, 200, 100, 200))
        } else {
            notificationBuilder.setVibrate(null)
        }

        val notification = notificationBuilder.build()

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Without its channel the notification is dropped. Creating it again keeps what the user set
        // for it. The channel has no sound or vibration of its own; the receiver vibrates above.
        notificationManager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Achtsamkeits-Erinnerungen", NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(null, null)
                enableVibration(false)
            }
        )
        // The remainder lies between -999 and 999, so ids range from 2 to 2000. For example, a
        // truncated clock of 1234567 gives 567 and id 1568. Differing ids keep successive
        // reminders side by side, while a repeated id replaces the earlier notification.
        val notificationId = NOTIFICATION_ID + (System.currentTimeMillis().toInt() % 1000)
        notificationManager.notify(notificationId, notification)

        Log.d(TAG, "Benachrichtigung angezeigt: $quote")
    }

    companion object {
        private const val TAG = "ReminderReceiver"
        private const val CHANNEL_ID = "mindful_reminder_channel"
        private const val NOTIFICATION_ID = 1001
    }
}
