/*
 * Checks the plan ReminderScheduler makes for today. In random mode it sets one alarm per segment,
 * in interval mode the times include the end, and only future times are kept. An unselected today
 * gets only the daily reschedule, no selected day gets nothing, and an end before the start gives
 * no reminder. Each test sets a four-minute window around the current minute, so the expected
 * alarms can be checked on any day at any time.
 */
package com.example.mindfulreminder

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlarmManager
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ReminderSchedulerTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = PreferencesManager(context)

    @Before
    fun grantExactAlarms() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
    }

    /** Ein Fenster von vier Minuten um jetzt herum; es liegt immer ganz im heutigen Tag. */
    private fun windowAroundNow(now: Int): Int {
        // Clamped to 0..1435, so start + 4 is at most 1439, which is 23:59. For example, now = 0
        // gives 0–4 and now = 1439 gives 1435–1439.
        val start = (now - 1).coerceIn(0, 23 * 60 + 55)
        prefs.setStartTime(start / 60, start % 60)
        // For example, start 609 stores 10:09 to 10:13.
        prefs.setEndTime((start + 4) / 60, (start + 4) % 60)
        return start
    }

    /**
     * The expected time of the daily reschedule.
     */
    private fun tomorrowAtOneMinutePastMidnight(): Long = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, 1)
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 1)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    @Test
    fun randomModeSetsOneAlarmPerSegmentOnlyInTheFutureAndTheDailyReschedule() {
        // minuteOfDay waits out the last seconds of a minute, so the scheduler sees the same
        // minute.
        val now = minuteOfDay()
        val start = windowAroundNow(now)
        // Vier Erinnerungen in vier Minuten: jedes Segment ist genau eine Minute lang.
        prefs.setReminderCount(4)

        ReminderScheduler(context).scheduleReminders()

        // For example, now = 610 gives start = 609 and segments 609–612. Only minutes after now
        // are expected, which is [611, 612], so the current minute is left out.
        assertEquals((start until start + 4).filter { it > now }, reminderMinutes(context))
        assertEquals(listOf(tomorrowAtOneMinutePastMidnight()), scheduledAlarms(context).filter { it.first == DAILY_RESCHEDULE }.map { it.second })
    }

    @Test
    fun intervalModeIncludesTheEndTime() {
        val now = minuteOfDay()
        val start = windowAroundNow(now)
        prefs.setReminderMode("interval")
        prefs.setIntervalMinutes(2)

        ReminderScheduler(context).scheduleReminders()

        // With a 2-minute step from 609, the times are 609, 611 and 613, the end included. With
        // now = 610 they become [611, 613].
        assertEquals(listOf(start, start + 2, start + 4).filter { it > now }, reminderMinutes(context))
    }

    @Test
    fun unselectedDayGetsOnlyTheRescheduleAndNoDayGetsNothing() {
        // Today unselected: only the daily reschedule is set.
        prefs.setSelectedDays((1..7).toSet() - today())
        ReminderScheduler(context).scheduleReminders()
        assertEquals(listOf(DAILY_RESCHEDULE), alarmActions(context))

        prefs.setSelectedDays(emptySet())
        ReminderScheduler(context).scheduleReminders()
        // No day selected: not even the daily reschedule is set.
        assertEquals(emptyList<Pair<String, Long>>(), scheduledAlarms(context))
    }

    @Test
    fun endBeforeStartSetsNoReminder() {
        // From 20:00 to 08:00 does not wrap past midnight. In both modes only the reschedule is
        // set.
        prefs.setStartTime(20, 0)
        prefs.setEndTime(8, 0)
        for (mode in listOf("random", "interval")) {
            prefs.setReminderMode(mode)
            ReminderScheduler(context).scheduleReminders()
            assertEquals(listOf(DAILY_RESCHEDULE), alarmActions(context))
        }
    }
}
