/*
 * Draws a card section with two buttons that show the reminder window's start and end times and
 * open a 24-hour time picker when tapped. The hour and minute values live in MutableState objects
 * owned by the caller, so both this class and the caller see each change. Picking a time writes
 * the new value to the state, saves it through PreferencesManager, and reschedules reminders if
 * they are active. Because the class implements a composable function type that takes a
 * ColumnScope, an instance can be passed directly as the content of a card.
 */
package com.example.mindfulreminder

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale

// Card content for picking the start and end of the reminder time window.
internal class MainScreenCardContent(
    private val context: Context,
    private val prefs: PreferencesManager,
    private val scheduler: ReminderScheduler,
    private val startHour: MutableState<Int>,
    private val startMinute: MutableState<Int>,
    private val isActive: MutableState<Boolean>,
    private val endHour: MutableState<Int>,
    private val endMinute: MutableState<Int>
) : @Composable (ColumnScope) -> Unit {

    /**
     * Reads the state values during composition, so each change made in a picker callback
     * recomposes the button labels with the new time.
     */
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("Zeitraum", style = MaterialTheme.typography.titleMedium)
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Von")
                    // The lambda is remembered per context, prefs and scheduler. It captures the
                    // State objects rather than their values, so each click still opens the dialog
                    // at the current start time.
                    val showStartPicker = remember(context, prefs, scheduler) {
                        {
                            // The dialog opens at the stored time, and the final true turns on the
                            // 24-hour view. On confirm, the state is updated before the preference
                            // is saved.
                            TimePickerDialog(
                                context,
                                { _, hour, minute ->
                                    startHour.value = hour
                                    startMinute.value = minute
                                    prefs.setStartTime(hour, minute)
                                    // Only reschedule when reminders are currently enabled
                                    if (isActive.value) {
                                        scheduler.scheduleReminders()
                                    }
                                },
                                startHour.value,
                                startMinute.value,
                                true
                            ).show()
                        }
                    }
                    TextButton(onClick = showStartPicker) {
                        // Zero-pads both fields, so hour 7 and minute 5 show as "07:05". The fixed
                        // locale keeps the digit format the same on every device.
                        Text(String.format(Locale.GERMANY, "%02d:%02d", startHour.value, startMinute.value))
                    }
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Bis")
                    // Mirrors the start picker but writes the end fields and saves them through
                    // setEndTime.
                    val showEndPicker = remember(context, prefs, scheduler) {
                        {
                            TimePickerDialog(
                                context,
                                { _, hour, minute ->
                                    endHour.value = hour
                                    endMinute.value = minute
                                    prefs.setEndTime(hour, minute)
                                    // Uses the same active check as the start picker, so a
                                    // disabled reminder keeps its saved times without being
                                    // scheduled.
                                    if (isActive.value) {
                                        scheduler.scheduleReminders()
                                    }
                                },
                                endHour.value,
                                endMinute.value,
                                true
                            ).show()
                        }
                    }
                    TextButton(onClick = showEndPicker) {
                        // Formats the same way as the start label, so hour 22 and minute 0 show as
                        // "22:00".
                        Text(String.format(Locale.GERMANY, "%02d:%02d", endHour.value, endMinute.value))
                    }
                }
            }
        }
    }
}
