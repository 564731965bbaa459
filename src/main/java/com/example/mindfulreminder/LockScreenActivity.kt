/*
 * Shows a reminder quote over the lock screen, waking the screen and keeping it on, with a random
 * yoga emoji rendered by the LockScreen composable. The quote comes from the "quote" intent extra,
 * or a built-in fallback if the extra is absent. If the device is locked on creation, a 5 second
 * main-thread timer starts; if the device is still locked when it fires, the quote is saved as
 * pending and the task closes. Unlocking, tapping or pressing back clears the pending quote
 * instead, and tapping or back also cancels the app's notifications.
 */
package com.example.mindfulreminder

import android.app.KeyguardManager
import android.app.NotificationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.mindfulreminder.ui.theme.MindfulReminderTheme
import kotlin.random.Random

class LockScreenActivity : ComponentActivity() {

    private lateinit var prefs: PreferencesManager
    /**
     * Bound to the main looper, so the timer runnable runs on the UI thread in sequence with the
     * lifecycle callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept so the posted runnable can be removed later; stays null if the device was unlocked on
     * creation, and stopping is then a no-op.
     */
    private var autoCloseRunnable: Runnable? = null
    var currentQuote: String = ""

    // 🔥 Yoga Emojis
    private val yogaEmojis = listOf("🧘‍♀️", "🧘‍♂️")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = PreferencesManager(this)

        // 🔹 Ensure activity can be shown on lock screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // API 27 and later use these methods; older versions set the equivalent window flags
            // below.
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            )
        }

        // Set on every version so the screen does not time out while the quote is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // 🔹 Get quote from intent or fallback
        val quoteFromIntent = intent.getStringExtra("quote")
        // With no "quote" extra, getStringExtra returns null and the fallback text is shown.
        currentQuote = quoteFromIntent ?: "Atme tief ein und sei präsent."

        // 🔹 Pick a random yoga emoji
        val selectedEmoji = yogaEmojis[Random.nextInt(yogaEmojis.size)]

        // 🔹 Start auto-close timer only if device is locked
        if (isDeviceLocked()) {
            // On an unlocked device no timer runs, so the screen stays until it is tapped or back
            // is pressed.
            startAutoCloseTimer()
        } else {
            prefs.clearPendingQuote()
        }

        setContent {
            MindfulReminderTheme {
                LockScreen(
                    quote = currentQuote,
                    emoji = selectedEmoji,
                    onDismiss = { closeManually() }
                )
            }
        }
    }

    /** Check if device keyguard is active */
    private fun isDeviceLocked(): Boolean {
        val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        return km.isKeyguardLocked
    }

    /** Start auto-close timer; after 5 seconds on a locked device the quote is kept as pending */
    private fun startAutoCloseTimer() {
        // The lock state is checked again when the timer fires; if the user unlocked within the 5
        // seconds, nothing happens and the activity stays open.
        autoCloseRunnable = Runnable {
            if (isDeviceLocked()) {
                prefs.setPendingQuote(currentQuote)
                finishAndRemoveTask()
            }
        }
        // The !! holds because the field was assigned just above; 5000 ms gives the 5 second
        // window.
        handler.postDelayed(autoCloseRunnable!!, 5000)
    }

    /** Stop auto-close timer */
    private fun stopAutoCloseTimer() {
        autoCloseRunnable?.let { handler.removeCallbacks(it) }
    }

    override fun onResume() {
        super.onResume()
        // If the device is unlocked while this screen is resumed, the pending timer is dropped and
        // no quote is kept for later.
        if (!isDeviceLocked()) {
            stopAutoCloseTimer()
            prefs.clearPendingQuote()
        }
    }

    /** Manually close by tapping */
    fun closeManually() {
        stopAutoCloseTimer()
        prefs.clearPendingQuote()

        // Cancel all notifications from our app
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Cancels every notification this app has posted, not only the one that opened this
        // screen.
        notificationManager.cancelAll()

        finishAndRemoveTask()
    }

    /** Handle back button press */
    override fun onBackPressed() {
        super.onBackPressed()
        // Runs the same cleanup as a tap after the default back handling.
        closeManually()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the runnable so it cannot save a quote or finish after the activity is
        // destroyed.
        stopAutoCloseTimer()
    }
}

@Composable
fun LockScreen(
    quote: String,
    emoji: String,
    onDismiss: () -> Unit
) {
    // clickable comes before padding, so taps anywhere in the box, including the 24 dp padding,
    // call onDismiss.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF1A1A2E))
            .clickable { onDismiss() }
            .padding(24.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // 🔥 Display Yoga Emoji
            Text(
                text = emoji,
                fontSize = 80.sp,
            )

            Spacer(modifier = Modifier.height(40.dp))

            Text(
                text = quote,
                color = Color.White,
                fontSize = 36.sp,
                textAlign = TextAlign.Center,
                lineHeight = 48.sp
            )

            Spacer(modifier = Modifier.height(60.dp))

            Text(
                text = "Tippe zum Schliessen",
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 16.sp
            )
        }
    }
}
