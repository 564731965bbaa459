/*
 * Responds to the device being unlocked by opening LockScreenActivity with a quote stored in
 * PreferencesManager, but only when one is waiting. Every other action is only logged.
 */
package com.example.mindfulreminder

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Empfängt das USER_PRESENT Broadcast, wenn das Gerät entsperrt wird.
 * Öffnet die LockScreenActivity, wenn eine neue Erinnerung wartet.
 */
class UnlockReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "UnlockReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "onReceive: ${intent.action}")
        if (intent.action == Intent.ACTION_USER_PRESENT) {
            Log.d(TAG, "Gerät entsperrt!")
            val prefs = PreferencesManager(context)
            val pendingQuote = prefs.getPendingQuote()
            Log.d(TAG, "Pending Quote: $pendingQuote")

            // A null value means no quote is waiting. The stored quote is not cleared here.
            if (pendingQuote != null) {
                Log.d(TAG, "Öffne LockScreenActivity")
                val lockIntent = Intent(context, LockScreenActivity::class.java).apply {
                    // NEW_TASK is needed because a receiver's context is not an activity.
                    // CLEAR_TOP brings an instance that is already running to the front instead of
                    // stacking a new one on top of it.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                    putExtra("quote", pendingQuote)
                }
                context.startActivity(lockIntent)
            }
        }
    }
}
