/*
 * Tests the app's broadcast handling under Robolectric. It covers ReminderReceiver's REMINDER and
 * DAILY_RESCHEDULE actions and the USER_PRESENT broadcast. Each test sends an intent, runs the
 * main looper so it is delivered, and then checks the NotificationManager and vibrator shadows,
 * the scheduled alarms and prefs. Exact alarms are granted before each test so scheduling is not
 * blocked.
 */
package com.example.mindfulreminder

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.VibratorManager
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class BroadcastsTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = PreferencesManager(context)
    private val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val notifications = shadowOf(notificationManager)
    /**
     * Shadow of the default vibrator. Its isVibrating flag shows whether the reminder vibrated.
     */
    private val vibrator = shadowOf((context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator)

    @Before
    fun grantExactAlarms() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    /** Sendet der App einen Broadcast, wie ihn ein Alarm oder das System schickt, und lässt ihn zustellen. */
    private fun send(intent: Intent) {
        context.sendBroadcast(intent)
        // sendBroadcast only queues the intent. Idling the main looper delivers it before the
        // assertions run.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * An explicit intent, for example "REMINDER" → "com.example.mindfulreminder.REMINDER".
     */
    private fun sendToReminderReceiver(action: String) =
        send(Intent(context, ReminderReceiver::class.java).setAction("com.example.mindfulreminder.$action"))

    @Test
    fun reminderPostsOneNotificationOnTheChannelWithAStoredQuoteKeptPending() {
        val quotes = listOf("Atme.", "Lächle.")
        prefs.setQuotes(quotes)

        sendToReminderReceiver("REMINDER")

        val channel = notificationManager.getNotificationChannel("mindful_reminder_channel")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)
        // The channel has neither sound nor vibration. Vibration comes from the vibrator alone, as
        // the last assertion shows.
        assertEquals(null to false, channel.sound to channel.shouldVibrate())
        val posted = notifications.allNotifications.single()
        assertEquals("mindful_reminder_channel", posted.channelId)
        val quote = posted.extras.getString(Notification.EXTRA_TEXT)
        assertTrue(quote in quotes)
        // The shown quote is also kept pending, which the USER_PRESENT test relies on.
        assertEquals(quote, prefs.getPendingQuote())
        assertEquals(ComponentName(context, LockScreenActivity::class.java), shadowOf(posted.fullScreenIntent).savedIntent.component)
        assertTrue(vibrator.isVibrating)
    }

    @Test
    fun reminderWithVibrationOffDoesNotVibrate() {
        prefs.setVibrationEnabled(false)
        sendToReminderReceiver("REMINDER")
        // The notification is still posted. Only the vibration is left out.
        assertEquals(1, notifications.allNotifications.size)
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun reminderWithAnEmptiedQuoteListPostsNothing() {
        prefs.setQuotes(emptyList())
        sendToReminderReceiver("REMINDER")
        // With no quotes, nothing is posted and no quote is left pending.
        assertEquals(0, notifications.allNotifications.size)
        assertNull(prefs.getPendingQuote())
    }

    @Test
    fun dailyReschedulePlansTheDayOnlyWhileRemindersAreOn() {
        // Reminders are not yet switched on here, so no alarm at all is set, not even the daily
        // reschedule.
        sendToReminderReceiver("DAILY_RESCHEDULE")
        assertEquals(0, scheduledAlarms(context).size)

        prefs.setActive(true)
        sendToReminderReceiver("DAILY_RESCHEDULE")
        assertTrue(DAILY_RESCHEDULE in alarmActions(context))
    }

    @Test
    fun unlockWithAPendingQuoteOpensTheLockScreenWithIt() {
        // Without a pending quote, unlocking starts no activity.
        send(Intent(Intent.ACTION_USER_PRESENT))
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)

        prefs.setPendingQuote("Sei hier.")
        send(Intent(Intent.ACTION_USER_PRESENT))

        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(ComponentName(context, LockScreenActivity::class.java), started.component)
        // The quote reaches LockScreenActivity in the "quote" extra.
        assertEquals("Sei hier.", started.getStringExtra("quote"))
    }
}
