package com.example.mindfulreminder.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

// Das Theme der App: MaterialTheme mit seinen Standardfarben und -schriften.
@Composable
fun MindfulReminderTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
