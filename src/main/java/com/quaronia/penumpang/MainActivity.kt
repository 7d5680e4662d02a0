/*
 * Sets GELAP from the current hour and passes order_id extras from the launch intent and later
 * intents to notifOrderId before composing App.
 */
package com.quaronia.penumpang

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val h = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
        // True for hours 18 through 5, so hour 17 or hour 6 gives false.
        GELAP = h >= 18 || h < 6
        bacaIntent(intent)
        setContent { App() }
    }
    override fun onNewIntent(intent: android.content.Intent) { super.onNewIntent(intent); setIntent(intent); bacaIntent(intent) }
    private fun bacaIntent(intent: android.content.Intent?) {
        // A missing extra or a null intent gives 0, and only positive ids overwrite notifOrderId.
        val id = intent?.getIntExtra("order_id", 0) ?: 0
        if (id > 0) notifOrderId.value = id
    }
}
