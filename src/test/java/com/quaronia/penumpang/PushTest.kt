/*
 * Drives RbtMessagingService directly, built by Robolectric with a passenger logged in through
 * BackendRule. It checks both entry points of the service. A new token must be saved in
 * rbt_penumpang and reach the Backend, and a data message must become one notification whose tap
 * intent opens MainActivity with the order id.
 */
package com.quaronia.penumpang

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule val be = BackendRule()

    @Test
    fun tokenIsStoredAndRegisteredAndAMessageBecomesANotificationThatOpensItsOrder() {
        val svc = Robolectric.buildService(RbtMessagingService::class.java).create().get()
        svc.onNewToken("fcm-2")
        assertEquals("fcm-2", be.ctx.getSharedPreferences("rbt_penumpang", Context.MODE_PRIVATE).getString("fcm_token", null))
        val t0 = System.currentTimeMillis()
        // The token may reach the Backend after onNewToken returns, so the loop polls every 50 ms
        // for up to 10 s before asserting.
        while (be.backend.tokens.values.none { it.push == "fcm-2" } && System.currentTimeMillis() - t0 < 10_000) Thread.sleep(50)
        assertEquals("fcm-2", be.backend.tokens.values.single().push)

        svc.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("title", "Driver tiba"); putString("body", "Driver menunggu"); putString("order_id", "7")
        }))
        val n = shadowOf(be.ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Driver tiba", shadowOf(n).contentTitle)
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // The order_id sent as the string 7 must arrive in the tap intent as the int extra 7.
        assertEquals(7, tap.getIntExtra("order_id", 0))
    }
}
