package com.example.mindfulreminder

import android.app.AlarmManager
import android.content.Context
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/** Die Aktion des täglichen Neuplanens um 00:01. */
const val DAILY_RESCHEDULE = "com.example.mindfulreminder.DAILY_RESCHEDULE"

/** Die geplanten Alarme als Paare aus Aktion und Auslösezeit. */
fun scheduledAlarms(context: Context): List<Pair<String, Long>> =
    shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .map { shadowOf(it.operation).savedIntent.action!! to it.triggerAtTime }

/** Nur die Aktionen der geplanten Alarme. */
fun alarmActions(context: Context): List<String> = scheduledAlarms(context).map { it.first }

/** Die Minuten des Tages, für die heute Erinnerungen geplant sind, aufsteigend. */
fun reminderMinutes(context: Context): List<Int> =
    scheduledAlarms(context).filter { it.first == "com.example.mindfulreminder.REMINDER" }.map {
        val c = Calendar.getInstance().apply { timeInMillis = it.second }
        c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE)
    }.sorted()

/** Die aktuelle Minute des Tages; kurz vor einem Minutenwechsel wird erst gewartet, damit Test und App dieselbe sehen. */
fun minuteOfDay(): Int {
    while (Calendar.getInstance().get(Calendar.SECOND) >= 58) Thread.sleep(200)
    val now = Calendar.getInstance()
    return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
}

/** Der heutige Wochentag, Montag = 1 bis Sonntag = 7. */
fun today(): Int = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
