/*
 * Tests LockScreenActivity under Robolectric. It checks that the quote or a fallback is shown,
 * that a tap or back closes the activity, and what happens to the pending quote and notifications
 * then. Activities are started with ActivityScenario, and the compose rule only finds their nodes.
 * lockDevice sets the keyguard shadow to locked, and the looper is idled to run the activity's
 * delayed closing.
 */
package com.example.mindfulreminder

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LockScreenActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = PreferencesManager(context)
    private val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * A null quote leaves the extra out, which shows the fallback text.
     */
    private fun launch(quote: String?): ActivityScenario<LockScreenActivity> =
        ActivityScenario.launch(Intent(context, LockScreenActivity::class.java).apply {
            if (quote != null) putExtra("quote", quote)
        })

    /**
     * onActivity runs its block before returning here, so the lateinit is set when it is read.
     */
    private val ActivityScenario<LockScreenActivity>.activity: LockScreenActivity
        get() {
            lateinit var activity: LockScreenActivity
            onActivity { activity = it }
            return activity
        }

    private fun lockDevice() {
        shadowOf(context.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
    }

    @Test
    fun showsTheQuoteOrTheFallbackAndTheHint() {
        launch("Spüre den Boden.")
        compose.onNodeWithText("Spüre den Boden.").assertExists()
        compose.onNodeWithText("Tippe zum Schliessen").assertExists()

        launch(null)
        compose.onNodeWithText("Atme tief ein und sei präsent.").assertExists()
    }

    @Test
    fun tapOrBackClosesItAndClearsThePendingQuoteAndAllNotifications() {
        // Gesperrt, damit onCreate das wartende Zitat nicht schon selbst löscht.
        lockDevice()
        // Each closer starts from the same state: a pending quote and one posted notification.
        val closers = listOf<() -> Unit>({ compose.onNodeWithText("Tippe zum Schliessen").performClick() }, { Espresso.pressBack() })
        for (close in closers) {
            prefs.setPendingQuote("Halte inne.")
            notifications.notify(1, Notification.Builder(context, "mindful_reminder_channel").build())
            // use closes each scenario before the next round.
            launch("Halte inne.").use { scenario ->
                val activity = scenario.activity
                close()
                // Idling past five seconds shows that a later timer does not bring the cleared
                // quote back.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))

                assertTrue(activity.isFinishing)
                assertNull(prefs.getPendingQuote())
                assertEquals(0, shadowOf(notifications).allNotifications.size)
            }
        }
    }

    @Test
    fun onALockedDeviceItClosesAfterFiveSecondsAndKeepsTheQuotePending() {
        lockDevice()
        val activity = launch("Lass los.").activity
        // No quote was stored before launch, so null at 4900 ms shows nothing is written before
        // five seconds. The next 100 ms reach exactly 5000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900))
        assertNull(prefs.getPendingQuote())

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

        // Closing by itself stores the shown quote as pending, so a later unlock can show it
        // again.
        assertEquals("Lass los.", prefs.getPendingQuote())
        assertTrue(activity.isFinishing)
    }
}
