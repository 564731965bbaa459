/*
 * Shows the reminder settings screen in Compose and keeps it in step with PreferencesManager and
 * ReminderScheduler. Each control writes its new value to prefs. While reminders are on, the
 * control then has the scheduler plan the day again. prefs and scheduler are created in onCreate
 * before setContent, so the screen and the exact-alarm result callback can use them. Switching
 * reminders on first schedules and then asks for the notification permission and exact-alarm
 * access. The screen's values are read from prefs once, into remembered state, and each change
 * updates that state and prefs together.
 */
package com.example.mindfulreminder

import android.Manifest
import android.app.AlarmManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.example.mindfulreminder.ui.theme.MindfulReminderTheme
import java.util.Locale

class MainActivity : ComponentActivity() {

    /**
     * Set in onCreate. Every use (the composables and the exactAlarmSettings callback) runs after
     * that.
     */
    private lateinit var prefs: PreferencesManager
    private lateinit var scheduler: ReminderScheduler

    /**
     * The answer is ignored: reminders were already scheduled when the switch was turned on, and
     * nothing is planned again here.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    // Without exact alarms the scheduler set nothing, so the day is planned again on return from the settings.
    private val exactAlarmSettings = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Reads the stored flag rather than the screen state, so returning from the settings
        // schedules nothing if reminders were switched off meanwhile.
        if (prefs.isActive()) scheduler.scheduleReminders()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both must exist before setContent, because MainScreen reads prefs during its first
        // composition.
        prefs = PreferencesManager(this)
        scheduler = ReminderScheduler(this)

        setContent {
            MindfulReminderTheme {
                MainScreen()
            }
        }
    }

    /** Asks for what the reminders need when they are switched on. */
    private fun requestPermissions() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. The request is launched
        // only when it is not yet granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        // Exact-alarm access exists from API 31. The package URI opens this app's entry in that
        // settings screen. Both launches can happen in one call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            exactAlarmSettings.launch(
                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:$packageName"))
            )
        }
    }

    @Composable
    private fun MainScreen() {
        // These five are kept as MutableState objects, not delegated with by, because the same
        // holders are handed to the time card. Whatever that card changes is seen here, and the
        // reverse.
        val isActive = remember { mutableStateOf(prefs.isActive()) }
        val startHour = remember { mutableStateOf(prefs.getStartHour()) }
        val startMinute = remember { mutableStateOf(prefs.getStartMinute()) }
        val endHour = remember { mutableStateOf(prefs.getEndHour()) }
        val endMinute = remember { mutableStateOf(prefs.getEndMinute()) }
        // Remembered once, so the card keeps the same object and the same state holders across
        // recompositions instead of being rebuilt each time.
        val timeCard = remember {
            MainScreenCardContent(this, prefs, scheduler, startHour, startMinute, isActive, endHour, endMinute)
        }
        var mode by remember { mutableStateOf(prefs.getReminderMode()) }
        var count by remember { mutableStateOf(prefs.getReminderCount()) }
        var interval by remember { mutableStateOf(prefs.getIntervalMinutes()) }
        var days by remember { mutableStateOf(prefs.getSelectedDays()) }
        var vibration by remember { mutableStateOf(prefs.isVibrationEnabled()) }
        var quotes by remember { mutableStateOf(prefs.getQuotes()) }
        // Held only in composition. Nothing is stored until the quote is added.
        var newQuote by remember { mutableStateOf("") }

        // Every change is stored at once and, while reminders are on, the day is planned anew.
        fun store(save: () -> Unit) {
            // save runs first so prefs already hold the new value when scheduleReminders reads
            // them. isActive is read at call time, so a change made while reminders are off is
            // only stored.
            save()
            if (isActive.value) scheduler.scheduleReminders()
        }

        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Does not go through store. Store only plans and never cancels, while switching off
            // must remove every alarm, including the daily reschedule.
            SwitchCard("Erinnerungen", isActive.value) { on ->
                isActive.value = on
                prefs.setActive(on)
                if (on) {
                    // Schedules before asking for access. If exact alarms are not yet allowed, the
                    // exactAlarmSettings callback plans the day again on return.
                    scheduler.scheduleReminders()
                    requestPermissions()
                } else {
                    scheduler.cancelAllReminders()
                }
            }
            Card(Modifier.fillMaxWidth()) { timeCard(this) }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text("Modus", style = MaterialTheme.typography.titleMedium)
                    // The first value of each pair is what is stored and compared with mode. The
                    // second is only the label shown.
                    for ((value, label) in listOf("random" to "Zufällige Zeiten", "interval" to "Festes Intervall")) {
                        Row(
                            modifier = Modifier.selectable(mode == value, role = Role.RadioButton) {
                                store { mode = value; prefs.setReminderMode(value) }
                            }.padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(selected = mode == value, onClick = null)
                            Text(label, modifier = Modifier.padding(start = 8.dp))
                        }
                    }
                    // The scheduler sets at most 50 reminders a day.
                    if (mode == "interval") {
                        // Steps of 15 from 15 to 720 minutes, for example 60 → 75 with +. At 15, −
                        // clamps back to 15 and still stores and reschedules.
                        Stepper("Minuten zwischen Erinnerungen", interval, 15, 15..720) {
                            store { interval = it; prefs.setIntervalMinutes(it) }
                        }
                    } else {
                        // Steps of 1 from 1 to 50, for example 3 → 4 with +.
                        Stepper("Erinnerungen pro Tag", count, 1, 1..50) {
                            store { count = it; prefs.setReminderCount(it) }
                        }
                    }
                }
            }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text("Wochentage", style = MaterialTheme.typography.titleMedium)
                    Row {
                        // Monday = 1 … Sunday = 7, as the scheduler counts.
                        listOf("Mo", "Di", "Mi", "Do", "Fr", "Sa", "So").forEachIndexed { index, label ->
                            val day = index + 1
                            // weight(1f) gives the seven days equal width. days is a set, so
                            // adding a day already present changes nothing. The set is reassigned
                            // before setSelectedDays(days), so the new set is what gets stored.
                            Column(
                                modifier = Modifier.weight(1f).toggleable(day in days, role = Role.Checkbox) { on ->
                                    store { days = if (on) days + day else days - day; prefs.setSelectedDays(days) }
                                },
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Text(label)
                                // onCheckedChange = null leaves toggling to the surrounding column
                                // alone.
                                Checkbox(checked = day in days, onCheckedChange = null)
                            }
                        }
                    }
                }
            }
            SwitchCard("Vibration", vibration) { on -> store { vibration = on; prefs.setVibrationEnabled(on) } }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp)) {
                    Text("Sprüche", style = MaterialTheme.typography.titleMedium)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = newQuote,
                            onValueChange = { newQuote = it },
                            label = { Text("Neuer Spruch") },
                            modifier = Modifier.weight(1f)
                        )
                        // Blank input is ignored. The quote is trimmed and appended at the end,
                        // equal quotes are allowed, and the field is cleared only after the list
                        // is stored.
                        TextButton(onClick = {
                            if (newQuote.isNotBlank()) store { quotes = quotes + newQuote.trim(); prefs.setQuotes(quotes); newQuote = "" }
                        }) { Text("Hinzufügen") }
                    }
                    // Rows are keyed by position only. Each delete button captures the index it
                    // was composed with.
                    quotes.forEachIndexed { index, quote ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(quote, modifier = Modifier.weight(1f))
                            // Removes only the tapped position, so with ["A", "B", "A"] tapping
                            // the third row leaves ["A", "B"] and the first "A" stays.
                            IconButton(onClick = { store { quotes = quotes.filterIndexed { i, _ -> i != index }; prefs.setQuotes(quotes) } }) {
                                Icon(Icons.Default.Delete, contentDescription = "Entfernen")
                            }
                        }
                    }
                }
            }
        }
    }

    /** A card whose whole row switches the setting. */
    @Composable
    private fun SwitchCard(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
        Card(Modifier.fillMaxWidth()) {
            // Row-wide toggleable with a display-only Switch makes one click target. onChange gets
            // the new value, that is !checked.
            Row(
                modifier = Modifier.toggleable(checked, role = Role.Switch, onValueChange = onChange).padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                Switch(checked = checked, onCheckedChange = null)
            }
        }
    }

    /** A number with − and + buttons, kept within range. */
    @Composable
    private fun Stepper(label: String, value: Int, step: Int, range: IntRange, onChange: (Int) -> Unit) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, modifier = Modifier.weight(1f))
            // coerceIn clamps to the range. For example, value 15, step 15, range 15..720 gives 0
            // → 15. onChange is called even when the value does not change.
            TextButton(onClick = { onChange((value - step).coerceIn(range)) }) { Text("−") }
            // %d has no grouping flag, so 720 is shown as "720".
            Text(String.format(Locale.GERMANY, "%d", value))
            TextButton(onClick = { onChange((value + step).coerceIn(range)) }) { Text("+") }
        }
    }
}
