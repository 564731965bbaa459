package com.example.mindfulreminder

import android.app.Application
import android.content.Intent
import android.content.IntentFilter

/**
 * Registers UnlockReceiver each time the app's process starts. USER_PRESENT is an implicit broadcast,
 * which a receiver declared in the manifest does not get from API 26 on.
 */
class MindfulReminderApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        registerReceiver(UnlockReceiver(), IntentFilter(Intent.ACTION_USER_PRESENT))
    }
}
