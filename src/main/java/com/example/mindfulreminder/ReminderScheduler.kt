/*
 * Plans the current day's reminder alarms through AlarmManager from the window, mode and weekdays
 * stored in PreferencesManager, and arms a follow-up alarm at 00:01 the next day so that planning
 * repeats daily. scheduleReminders is the entry point: it cancels everything first, checks today
 * against the selected weekdays, builds the day's times in interval or random mode, and then sets
 * the next-day alarm. Times are handled as minutes since midnight of today. Each reminder is a
 * broadcast to ReminderReceiver with ACTION_REMINDER and differs only by its request code, the
 * index in the day's time list. cancelAllReminders finds alarms again by rebuilding that same
 * intent and code range.
 */
package com.example.mindfulreminder

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import java.util.Calendar
import kotlin.random.Random

class ReminderScheduler(private val context: Context) {

    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val prefs = PreferencesManager(context)

    companion object {
        private const val TAG = "ReminderScheduler"
        private const val ACTION_REMINDER = "com.example.mindfulreminder.REMINDER"
        private const val ACTION_DAILY_RESCHEDULE = "com.example.mindfulreminder.DAILY_RESCHEDULE"
        // Kept outside the 0..MAX_ALARMS range used for reminder request codes, so the next-day
        // alarm never shares a PendingIntent with a reminder.
        private const val DAILY_RESCHEDULE_REQUEST_CODE = 9999
        // Caps the random count and the length of the interval list, so reminder request codes
        // stay within 0..49, which the cancel loop covers.
        private const val MAX_ALARMS = 50 // Maximale Anzahl für Erinnerungen
    }

    /**
     * Cancelling first clears alarms from an earlier plan whose indices the new plan will not
     * reuse, for example after the reminder count is lowered.
     */
    fun scheduleReminders() {
        // Alle bestehenden Alarme abbrechen
        cancelAllReminders()

        // Wenn keine Tage ausgewählt sind, nichts planen
        val selectedDays = prefs.getSelectedDays()
        if (selectedDays.isEmpty()) {
            Log.d(TAG, "Keine Tage ausgewählt")
            return
        }

        // Prüfen ob heute ein ausgewählter Tag ist
        val today = Calendar.getInstance()
        // Must use the same Monday=1 to Sunday=7 numbering as the values returned by
        // getSelectedDays.
        val dayOfWeek = getDayOfWeekMondayBased(today)

        if (!selectedDays.contains(dayOfWeek)) {
            Log.d(TAG, "Heute ($dayOfWeek) ist kein aktiver Tag")
            // Trotzdem den täglichen Reschedule einrichten für morgen
            scheduleDailyReschedule()
            // On an inactive day no reminders are set, but the next-day alarm still keeps the
            // daily cycle going.
            return
        }

        // Erinnerungen mit PendingIntent für heute planen
        val mode = prefs.getReminderMode()
        try {
            // Any mode value other than "interval", including an unknown one, selects random
            // planning.
            if (mode == "interval") {
                scheduleIntervalReminders()
            } else {
                scheduleRandomReminders()
            }
        } catch (e: Exception) {
            // The error is only logged, so the next-day alarm below is still set.
            Log.e(TAG, "Fehler beim Planen der Erinnerungen: ${e.message}")
        }

        // Täglichen Reschedule einrichten
        scheduleDailyReschedule()
    }

    private fun scheduleRandomReminders() {
        val startHour = prefs.getStartHour()
        val startMinute = prefs.getStartMinute()
        val endHour = prefs.getEndHour()
        val endMinute = prefs.getEndMinute()
        // A count of zero or less makes the loop below run no times, so no reminders are planned.
        val count = minOf(prefs.getReminderCount(), MAX_ALARMS)

        val startTotalMinutes = startHour * 60 + startMinute
        val endTotalMinutes = endHour * 60 + endMinute

        // Windows that cross midnight, or that have zero length, are rejected here, because all
        // times are minutes within one day.
        if (endTotalMinutes <= startTotalMinutes) {
            Log.e(TAG, "Endzeit muss nach Startzeit liegen")
            return
        }

        // Aktuelle Zeit in Minuten
        val now = Calendar.getInstance()
        val currentTotalMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)

        // Zeitfenster in gleichmäßige Segmente aufteilen
        // Für jede Erinnerung ein Zufallsintervall in einem eigenen Segment
        val times = mutableListOf<Int>()
        val totalRange = endTotalMinutes - startTotalMinutes
        // Example: 09:00 to 12:00 gives 540 to 720, and a count of 4 gives segments of 45 minutes.
        // Segment 1 then runs from 585 to 630, and nextInt picks a value in 585..629 because its
        // upper bound is exclusive.
        val segmentSize = totalRange.toDouble() / count

        for (i in 0 until count) {
            val segmentStart = startTotalMinutes + (i * segmentSize).toInt()
            val segmentEnd = startTotalMinutes + ((i + 1) * segmentSize).toInt()

            // Zufällige Minute innerhalb des eigenen Segments
            val randomMinutes = if (segmentEnd > segmentStart) {
                segmentStart + Random.nextInt(segmentEnd - segmentStart)
            } else {
                segmentStart
            }
            times.add(randomMinutes)
        }

        // Sortieren
        times.sort()

        // Alarme planen (nur zukünftige und max. MAX_ALARMS)
        var scheduledCount = 0
        // The index becomes the request code even when past times are skipped, so request codes
        // for one day need not be contiguous.
        times.forEachIndexed { index, totalMinutes ->
            if (totalMinutes > currentTotalMinutes && scheduledCount < MAX_ALARMS) {
                // The calendar keeps today's date, and only minutes later than the current one get
                // here, so each trigger lies later today.
                val calendar = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, totalMinutes / 60)
                    set(Calendar.MINUTE, totalMinutes % 60)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
                scheduleAlarm(index, calendar.timeInMillis)
                scheduledCount++
                Log.d(TAG, "Zufälliger Alarm $index geplant für ${totalMinutes / 60}:${String.format("%02d", totalMinutes % 60)}")
            }
        }

        Log.d(TAG, "$scheduledCount zufällige Erinnerungen geplant für heute")
    }

    private fun scheduleIntervalReminders() {
        val startHour = prefs.getStartHour()
        val startMinute = prefs.getStartMinute()
        val endHour = prefs.getEndHour()
        val endMinute = prefs.getEndMinute()
        val intervalMinutes = prefs.getIntervalMinutes()

        val startTotalMinutes = startHour * 60 + startMinute
        val endTotalMinutes = endHour * 60 + endMinute

        if (endTotalMinutes <= startTotalMinutes) {
            Log.e(TAG, "Endzeit muss nach Startzeit liegen")
            return
        }

        // Aktuelle Zeit in Minuten
        val now = Calendar.getInstance()
        val currentTotalMinutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)

        // Alle Zeiten im Intervall generieren
        val times = mutableListOf<Int>()
        var currentTime = startTotalMinutes
        // The end minute is included. Example: 540 to 720 with an interval of 45 yields 540, 585,
        // 630, 675 and 720. An interval of zero or less never advances, so only the size cap ends
        // the loop.
        while (currentTime <= endTotalMinutes && times.size < MAX_ALARMS) {
            times.add(currentTime)
            currentTime += intervalMinutes
        }

        // Alarme planen (nur zukünftige)
        var scheduledCount = 0
        times.forEachIndexed { index, totalMinutes ->
            if (totalMinutes > currentTotalMinutes && scheduledCount < MAX_ALARMS) {
                val calendar = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, totalMinutes / 60)
                    set(Calendar.MINUTE, totalMinutes % 60)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
                scheduleAlarm(index, calendar.timeInMillis)
                scheduledCount++
                Log.d(TAG, "Intervall Alarm $index geplant für ${totalMinutes / 60}:${String.format("%02d", totalMinutes % 60)}")
            }
        }

        Log.d(TAG, "$scheduledCount Intervall-Erinnerungen geplant für heute")
    }

    /**
     * Gibt den Wochentag mit Montag = 1 bis Sonntag = 7 zurück
     */
    private fun getDayOfWeekMondayBased(calendar: Calendar): Int {
        val javaDay = calendar.get(Calendar.DAY_OF_WEEK) // Sonntag=1, Montag=2, ...
        // Example: Wednesday is 4 in Calendar, and 4 - 1 gives 3. Sunday is 1 in Calendar and is
        // mapped to 7 directly.
        return if (javaDay == Calendar.SUNDAY) 7 else javaDay - 1 // Sonntag=7, Montag=1, ...
    }

    private fun scheduleAlarm(requestCode: Int, triggerTime: Long) {
        val intent = Intent(context, ReminderReceiver::class.java).apply {
            action = ACTION_REMINDER
        }
        // An equal intent (same action and component) with the same request code yields the same
        // PendingIntent, so a new alarm for that code replaces the previous one.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        try {
            // From Android 12 on, exact alarms need the exact-alarm permission. Without it this
            // method sets nothing and logs nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        triggerTime,
                        pendingIntent
                    )
                }
            } else {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    triggerTime,
                    pendingIntent
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Fehler beim Setzen des Alarms: ${e.message}")
        }
    }

    /**
     * Plant einen Alarm für Mitternacht, um die Erinnerungen für den nächsten Tag neu zu planen
     */
    private fun scheduleDailyReschedule() {
        val calendar = Calendar.getInstance().apply {
            // Adding the day before setting the hour lets Calendar handle month and year rollover,
            // for example 31 December becoming 1 January.
            add(Calendar.DAY_OF_YEAR, 1) // Morgen
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 1) // 00:01 Uhr
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        val intent = Intent(context, ReminderReceiver::class.java).apply {
            action = ACTION_DAILY_RESCHEDULE
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            DAILY_RESCHEDULE_REQUEST_CODE,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (alarmManager.canScheduleExactAlarms()) {
                    alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        calendar.timeInMillis,
                        pendingIntent
                    )
                }
            } else {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    calendar.timeInMillis,
                    pendingIntent
                )
            }
        } catch (e: Exception) {
            Log.e(TAG, "Fehler beim Setzen des Daily Reschedule: ${e.message}")
        }

        Log.d(TAG, "Tägliche Neuplanung für morgen 00:01 eingerichtet")
    }

    fun cancelAllReminders() {
        // The inclusive range covers 51 request codes, 0 to 50, which spans every index the
        // planning methods can use.
        for (i in 0..MAX_ALARMS) {
            val intent = Intent(context, ReminderReceiver::class.java).apply {
                action = ACTION_REMINDER
            }
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                i,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            // AlarmManager matches the alarm by PendingIntent equality, so rebuilding the intent
            // with the same action, component and code is enough to find it.
            alarmManager.cancel(pendingIntent)
        }

        // Auch den täglichen Reschedule-Alarm abbrechen
        val rescheduleIntent = Intent(context, ReminderReceiver::class.java).apply {
            action = ACTION_DAILY_RESCHEDULE
        }
        val reschedulePendingIntent = PendingIntent.getBroadcast(
            context,
            DAILY_RESCHEDULE_REQUEST_CODE,
            rescheduleIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Also cancelled here, so that scheduleReminders can always re-arm it from a clean state.
        alarmManager.cancel(reschedulePendingIntent)

        Log.d(TAG, "Alle Erinnerungen abgebrochen")
    }
}
