/*
 * Drives MainActivity's screen by tapping visible texts. It then checks prefs and the alarms
 * through the TestAlarms helpers. Before each test, exact alarms and the notification permission
 * are granted before launch, so switching reminders on neither opens the settings nor asks. The
 * scenario is closed after each test. The test reads the same stored preferences as the activity
 * through the application context.
 */
package com.example.mindfulreminder

import android.Manifest
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = PreferencesManager(context)

    /**
     * Set in launch, which runs before every test. close relies on it.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun close() = scenario.close()

    @Before
    fun launch() {
        // Granted before the launch so the activity sees them from the start.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    private fun tap(text: String) {
        // The screen scrolls, so the node is scrolled into view before it is clicked.
        compose.onNodeWithText(text).performScrollTo().performClick()
    }

    /** Schaltet die Erinnerungen ein und leert die Alarme, damit eine spätere Neuplanung zu sehen ist. */
    private fun switchOnAndClearAlarms() {
        tap("Erinnerungen")
        // Switching on already planned the day, so the alarms are cleared. Any alarm seen
        // afterwards comes from a later reschedule.
        ReminderScheduler(context).cancelAllReminders()
    }

    @Test
    fun switchPlansWhenOnAndCancelsWhenOffAndAsksForExactAlarms() {
        tap("Erinnerungen")
        assertTrue(prefs.isActive())
        // Switching on sets the daily reschedule. Switching off below leaves no alarm at all.
        assertTrue(DAILY_RESCHEDULE in alarmActions(context))

        tap("Erinnerungen")
        assertFalse(prefs.isActive())
        assertEquals(emptyList<String>(), alarmActions(context))

        // With exact alarms denied, switching on starts the exact-alarm settings screen.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        tap("Erinnerungen")
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, started.action)
    }

    @Test
    fun pickedTimeIsShownStoredAndRescheduled() {
        switchOnAndClearAlarms()
        // The shown end time "20:00" opens a TimePickerDialog. The test sets 21:05 there and
        // confirms.
        tap("20:00")
        val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
        dialog.updateTime(21, 5)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        compose.onNodeWithText("21:05").assertExists()
        assertEquals(21 to 5, prefs.getEndHour() to prefs.getEndMinute())
        // Reminders are on, so storing the time planned the day again.
        assertTrue(DAILY_RESCHEDULE in alarmActions(context))
    }

    @Test
    fun modeAndAmountAreStored() {
        // Only one stepper is shown at a time, so "+" is unique. It first raises the count to 4,
        // then, in interval mode, the minutes to 75.
        tap("+")
        assertEquals(4, prefs.getReminderCount())

        tap("Festes Intervall")
        tap("+")
        compose.onNodeWithText("75").assertExists()
        assertEquals("interval" to 75, prefs.getReminderMode() to prefs.getIntervalMinutes())
    }

    @Test
    fun tappingTodayUnselectsItAndLeavesOnlyTheReschedule() {
        switchOnAndClearAlarms()
        // today() gives 1–7, so for example Wednesday = 3 picks index 2, "Mi".
        tap(listOf("Mo", "Di", "Mi", "Do", "Fr", "Sa", "So")[today() - 1])
        assertEquals((1..7).toSet() - today(), prefs.getSelectedDays())
        // Today is no longer selected, so only the daily reschedule is planned.
        assertEquals(listOf(DAILY_RESCHEDULE), alarmActions(context))
    }

    @Test
    fun vibrationIsSwitchedOff() {
        tap("Vibration")
        assertFalse(prefs.isVibrationEnabled())
    }

    @Test
    fun quoteIsRemovedAndAdded() {
        val quotes = prefs.getQuotes()
        // Deletes the first quote. The text field is the only node that accepts text input.
        compose.onAllNodesWithContentDescription("Entfernen")[0].performScrollTo().performClick()
        compose.onNode(hasSetTextAction()).performScrollTo().performTextInput("Lächle.")
        tap("Hinzufügen")
        // The added quote goes to the end of the list.
        assertEquals(quotes.drop(1) + "Lächle.", prefs.getQuotes())
    }
}
