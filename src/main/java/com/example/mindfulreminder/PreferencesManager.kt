/*
 * Stores the reminder settings in a private SharedPreferences file and returns fixed defaults for
 * any key that has never been written. Each getter reads the stored value directly, so callers see
 * the latest value. Each setter opens its own editor and calls apply(), which updates the
 * in-memory values at once and writes to disk in the background. Booleans, ints and strings are
 * stored natively, while the quote list and the day set are serialized to JSON with Gson and
 * parsed again on every read.
 */
package com.example.mindfulreminder

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class PreferencesManager(context: Context) {

    /**
     * Every instance opens the same named file, so separate PreferencesManager objects in the app
     * share one set of values.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("mindful_reminder_prefs", Context.MODE_PRIVATE)
    /**
     * Only the quote list and the selected days go through this Gson instance; every other setting
     * is stored as a native type.
     */
    private val gson = Gson()

    /**
     * The key names are how each setting is found on disk: renaming one leaves the old value
     * behind and makes its getter fall back to the default.
     */
    companion object {
        private const val KEY_IS_ACTIVE = "is_active"
        private const val KEY_PENDING_QUOTE = "pending_quote"
        private const val KEY_VIBRATION_ENABLED = "vibration_enabled"
        private const val KEY_INTERVAL_MINUTES = "interval_minutes"
        private const val KEY_REMINDER_MODE = "reminder_mode"
        private const val KEY_REMINDER_COUNT = "reminder_count"
        private const val KEY_START_HOUR = "start_hour"
        private const val KEY_START_MINUTE = "start_minute"
        private const val KEY_END_HOUR = "end_hour"
        private const val KEY_END_MINUTE = "end_minute"
        private const val KEY_QUOTES = "quotes"
        private const val KEY_SELECTED_DAYS = "selected_days"
    }

    /**
     * Defaults to false, so reminders count as inactive until setActive(true) has been called.
     */
    fun isActive(): Boolean = prefs.getBoolean(KEY_IS_ACTIVE, false)

    fun setActive(active: Boolean) {
        prefs.edit().putBoolean(KEY_IS_ACTIVE, active).apply()
    }

    /**
     * Unlike the active flag, vibration defaults to on.
     */
    fun isVibrationEnabled(): Boolean = prefs.getBoolean(KEY_VIBRATION_ENABLED, true)

    fun setVibrationEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_VIBRATION_ENABLED, enabled).apply()
    }

    fun getPendingQuote(): String? = prefs.getString(KEY_PENDING_QUOTE, null)

    /**
     * Passing null removes the key in SharedPreferences, so afterwards getPendingQuote returns
     * null, the same as after clearPendingQuote.
     */
    fun setPendingQuote(quote: String?) {
        prefs.edit().putString(KEY_PENDING_QUOTE, quote).apply()
    }

    fun clearPendingQuote() {
        prefs.edit().remove(KEY_PENDING_QUOTE).apply()
    }

    /**
     * getString is typed as nullable in Kotlin even when it has a default, so the elvis repeats
     * "random" to give a non-null String.
     */
    fun getReminderMode(): String = prefs.getString(KEY_REMINDER_MODE, "random") ?: "random"

    fun setReminderMode(mode: String) {
        prefs.edit().putString(KEY_REMINDER_MODE, mode).apply()
    }

    /**
     * Defaults to 60; there is no range check, so zero or negative values are stored as given.
     */
    fun getIntervalMinutes(): Int = prefs.getInt(KEY_INTERVAL_MINUTES, 60)

    fun setIntervalMinutes(minutes: Int) {
        prefs.edit().putInt(KEY_INTERVAL_MINUTES, minutes).apply()
    }

    /**
     * Start and end default to 8:00 and 20:00; hour and minute are separate keys and are read one
     * at a time.
     */
    fun getStartHour(): Int = prefs.getInt(KEY_START_HOUR, 8)

    fun getStartMinute(): Int = prefs.getInt(KEY_START_MINUTE, 0)

    /**
     * Hour and minute go through one editor, so they are applied together rather than as two
     * separate writes.
     */
    fun setStartTime(hour: Int, minute: Int) {
        prefs.edit().putInt(KEY_START_HOUR, hour).putInt(KEY_START_MINUTE, minute).apply()
    }

    fun getEndHour(): Int = prefs.getInt(KEY_END_HOUR, 20)

    fun getEndMinute(): Int = prefs.getInt(KEY_END_MINUTE, 0)

    fun setEndTime(hour: Int, minute: Int) {
        prefs.edit().putInt(KEY_END_HOUR, hour).putInt(KEY_END_MINUTE, minute).apply()
    }

    /**
     * Defaults to 3 and, like the interval, is stored without bounds.
     */
    fun getReminderCount(): Int = prefs.getInt(KEY_REMINDER_COUNT, 3)

    fun setReminderCount(count: Int) {
        prefs.edit().putInt(KEY_REMINDER_COUNT, count).apply()
    }

    /**
     * Falls back to the built-in list when nothing has been saved or the saved JSON parses to
     * null, for example the literal null. A saved empty array parses to an empty list and is
     * returned as it is, so once setQuotes(emptyList()) has been stored the defaults do not come
     * back.
     */
    fun getQuotes(): List<String> {
        val json = prefs.getString(KEY_QUOTES, null)
        return if (json != null) {
            // The anonymous TypeToken subclass keeps the List<String> type argument at runtime,
            // which a plain class literal would lose to erasure.
            val type = object : TypeToken<List<String>>() {}.type
            gson.fromJson(json, type) ?: getDefaultQuotes()
        } else {
            getDefaultQuotes()
        }
    }

    /**
     * Built fresh on each call and never written back, so until setQuotes is called every
     * getQuotes call returns a new copy of this list. The comment lines only group the entries by
     * theme. Their order does not affect the outcome, because ReminderReceiver picks an index at
     * random.
     */
    private fun getDefaultQuotes(): List<String> = listOf(
        // 1. Atmung
        "Beobachte eine Minute aufrecht sitzend deinen Atem.",
        "Nimm jetzt drei bewusste Atemzüge.",
        "Spüre, wie dein Bauch sich beim Atmen hebt und senkt.",
        "Atme langsam aus, als würdest du eine Kerze auspusten.",
        "Beobachte deinen Atem – ohne ihn zu verändern.",
        "Lass mit dem Ausatmen alle Anspannung los.",
        "Atme ein und zähle dabei bis vier.",
        "Spüre die kühle Luft beim Einatmen in deiner Nase.",
        "Mach eine Atempause zwischen Ein- und Ausatmen.",
        // 2. Körperwahrnehmen
        "Spüre den Boden unter deinen Füssen.",
        "Lockere jetzt deine Schultern und deinen Kiefer.",
        "Nimm wahr, wie sich deine Hände gerade anfühlen.",
        "Lass deine Gesichtsmuskeln weich werden.",
        "Spüre, wo in deinem Körper gerade Anspannung sitzt.",
        "Richte deine Wirbelsäule sanft auf.",
        "Entspanne deinen Nacken mit einer langsamen Kopfdrehung.",
        "Nimm den Kontakt deines Körpers mit dem Stuhl wahr.",
        "Schliess kurz die Augen und spüre in deinen Körper hinein.",
        "Bewege deine Zehen und nimm die Bewegung bewusst wahr.",
        "Reib deine Handflächen aneinander, bis sie warm sind, und leg sie dann einige Momente auf die Augen. Spür die Wärme.",
        "Heb im Stehen für eine Minute mit jedem Einatmen die Arme und senke sie mit dem Ausatmen.",
        // 3. Sinne bewusst öffnen
        "Nenne innerlich drei Dinge, die du gerade siehst.",
        "Lausche für einen Moment auf das entfernteste Geräusch.",
        "Spüre die Temperatur der Luft auf deiner Haut.",
        "Was riechst du gerade in diesem Moment?",
        "Betrachte einen Gegenstand in deiner Nähe ganz genau.",
        "Höre bewusst auf alle Geräusche um dich herum.",
        "Spüre den nächsten Gegenstand, den du berührst.",
        "Schau aus dem Fenster und lass deinen Blick in die Ferne schweifen.",
        "Nimm fünf verschiedene Farben in deiner Umgebung wahr.",
        "Schliess für eine Minute die Augen und nimm bewusst die Umgebungsgeräusche wahr.",
        "Lass am Fenster stehend oder beim Spaziergang für eine Minute den Blick in die Ferne schweifen.",
        "Nimm einen Alltagsgegenstand (nicht das Handy 😉) zur Hand und fühl mit geschlossenen Augen Form, Textur und Temperatur.",
        // 4. Präsenz & gegenwärtiger Moment
        "Was nimmst du in diesem Augenblick wahr?",
        "Halte kurz inne und sei einfach hier.",
        "Dieser Moment ist der einzige, der gerade existiert.",
        "Wo immer du bist, sei ganz dort.",
        "Frage dich: Was ist jetzt gerade wirklich wichtig?",
        "Komm zurück ins Hier und Jetzt.",
        "Lass für einen Moment alle Pläne los.",
        "Dieser Augenblick wird nie wiederkommen – nimm ihn wahr.",
        "Was passiert gerade in dir und um dich herum?",
        // 5. Ohne Bewertung wahrnehmen
        "Alles, was da ist, darf jetzt da sein.",
        "Lass diesen Gedanken wie eine Wolke weiterziehen.",
        "Du musst gerade nichts ändern oder verbessern.",
        "Nimm wahr, ohne zu bewerten.",
        "Es ist okay, so zu fühlen, wie du dich fühlst.",
        "Akzeptiere diesen Moment, wie er ist.",
        "Lass los, was du nicht kontrollieren kannst.",
        "Gefühle kommen und gehen wie Wolken am Himmel.",
        "Mach den Emotions-Check: Welche Stimmung nimmst du im Moment wahr? Bewerte sie nicht, sondern nimm sie einfach nur wahr.",
        // 6. Dankbarkeit
        "Wofür bist du in diesem Moment dankbar?",
        "Denke an etwas Kleines, das dir heute gut getan hat.",
        "Erinnere dich an einen schönen Moment von heute.",
        "Was hat dich heute zum Lächeln gebracht?",
        "Für welche Kleinigkeit in deinem Leben bist du dankbar?",
        "Denke an einen Menschen, der dir wichtig ist.",
        "Denk für 1-2 Minuten mit geschlossenen Augen an eine liebe Freundin oder einen lieben Freund oder an eine wohltuende Situation. Lass dabei ein inneres Lächeln entstehen.",
        // 7. Bewusster Alltag
        "Was auch immer du gerade tust – tu es ganz.",
        "Verlangsame für einen Moment deine Bewegungen.",
        "Bevor du weitermachst: ein bewusster Atemzug.",
        "Mach die nächste Tätigkeit bewusst langsamer.",
        "Sei ganz bei dem, was du gerade tust.",
        "Nimm den ersten Bissen deiner Mahlzeit bewusst wahr.",
        "Gehe drei Schritte bewusst und spüre deine Füsse.",
        "Trink den nächsten Schluck mit voller Aufmerksamkeit.",
        "Nimm ein Glas Wasser, nimm dir etwa zwei Minuten Zeit und geniesse das Wasser achtsam.",
        // 8. Selbstmitgefühl
        "Sei gerade freundlich zu dir selbst.",
        "Was brauchst du gerade in diesem Moment?",
        "Lege eine Hand auf dein Herz und atme.",
        "Erlaube dir, eine Pause zu machen.",
        "Sprich innerlich liebevoll mit dir selbst.",
        "Du gibst dein Bestes – das ist genug.",
        "Behandle dich so, wie du eine gute Freundin oder einen guten Freund behandeln würdest.",
        // 9. Fokus & Aufmerksamkeit
        "Bringe deine Aufmerksamkeit sanft zurück.",
        "Konzentriere dich nur auf diese eine Sache.",
        "Lass alle anderen Gedanken für einen Moment ziehen.",
        "Richte deinen Fokus auf das Wesentliche.",
        "Was ist die eine wichtigste Sache gerade?",
        "Beende eine Aufgabe, bevor du die nächste beginnst.",
        // 10. Soziale Achtsamkeit
        "Schenke jemandem heute ein echtes Lächeln.",
        "Höre beim nächsten Gespräch wirklich zu.",
        "Nimm einen Menschen in deiner Nähe bewusst wahr.",
        "Wünsche innerlich jemandem etwas Gutes.",
        "Sieh der nächsten Person, der du begegnest, in die Augen.",
        "Lächle im Alltag einen Menschen an oder mach ein Kompliment.",
        "Sprich eine Kollegin oder einen Kollegen an und frag, wie der Tag bisher war. Hör dann offen und aufmerksam zu.",
        "Bedanke dich bei einer Kollegin oder einem Kollegen für eine Unterstützung oder gute Zusammenarbeit."
    )

    /**
     * Replaces the whole list. An empty list is stored as an empty array, and getQuotes returns
     * that unchanged instead of the defaults.
     */
    fun setQuotes(quotes: List<String>) {
        val json = gson.toJson(quotes)
        prefs.edit().putString(KEY_QUOTES, json).apply()
    }

    /**
     * With no saved value, all seven values 1 through 7 are returned. As in getQuotes, only a null
     * parse result triggers the fallback, so a saved empty set stays empty.
     */
    fun getSelectedDays(): Set<Int> {
        val json = prefs.getString(KEY_SELECTED_DAYS, null)
        return if (json != null) {
            val type = object : TypeToken<Set<Int>>() {}.type
            gson.fromJson(json, type) ?: setOf(1, 2, 3, 4, 5, 6, 7)
        } else {
            setOf(1, 2, 3, 4, 5, 6, 7)
        }
    }

    /**
     * Each call replaces the whole stored set with a JSON array of the given values.
     */
    fun setSelectedDays(days: Set<Int>) {
        val json = gson.toJson(days)
        prefs.edit().putString(KEY_SELECTED_DAYS, json).apply()
    }
}
