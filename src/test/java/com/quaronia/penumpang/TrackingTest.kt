/*
 * Follows orders on the tracking screen, opened by launching MainActivity with an order_id extra
 * as a notification tap would. The driver's side is moved through BackendRule.dev.
 * createEmptyComposeRule lets each test start its own ActivityScenario, so one test can open two
 * orders in turn. Notification checks read the shadow NotificationManager. The ongoing
 * notification under TripLiveService.NOTIF_ID links to the order, each status change posts a
 * titled one under the order id plus 1000, and the ongoing one must be gone after completion or
 * cancellation.
 */
package com.quaronia.penumpang

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Satu pesanan diikuti di layar lacak, dibuka seperti ketukan notifikasi; sisi driver lewat stand-in. */
@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    @get:Rule(order = 0) val be = BackendRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    private val nm get() = shadowOf(be.ctx.getSystemService(NotificationManager::class.java))

    private fun pesan(kind: String) = runBlocking {
        Api.createOrder(be.ctx, kind, 3.5952, 98.6722, "Rumah", 3.5634, 98.6564, "USU", "cash").getInt("id")
    }
    private fun buka(id: Int) = ActivityScenario.launch<MainActivity>(Intent(be.ctx, MainActivity::class.java).putExtra("order_id", id))
    private fun driver(id: Int, body: JSONObject) = be.dev("dev/orders/$id/driver", body)
    private fun status(id: Int, st: String) = driver(id, JSONObject().put("status", st))
    /**
     * Title of the notification posted under nid, or null if none is showing.
     */
    private fun judul(nid: Int) = nm.getNotification(nid)?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()
    private fun tunggu(t: String) = rule.waitUntil(9000) { rule.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun klik(t: String) = rule.onNodeWithText(t).performScrollTo().performClick()

    @Test
    fun parcelFollowedToCompletedWithNotificationsChatProofAndRating() {
        val id = pesan("express")
        val sc = buka(id)
        tunggu("Pesanan #$id"); tunggu("Mencari driver")
        val live = nm.getNotification(TripLiveService.NOTIF_ID)
        // The live notification's tap intent must carry this order's id under
        // TripLiveService.EXTRA_OID.
        assertEquals(id, shadowOf(live.contentIntent).savedIntent.getIntExtra(TripLiveService.EXTRA_OID, 0))

        status(id, "accepted")
        // Status notifications use the order id plus 1000 as their id.
        rule.waitUntil(9000) { judul(id + 1000) == "Driver ditemukan! 🛵" }
        tunggu("Driver ditemukan")
        driver(id, JSONObject().put("lat", 3.62).put("lng", 98.70))
        // The expected minutes come from Api.driverRoute after the driver moves, so the test
        // matches whatever ETA the Backend computes.
        tunggu("Estimasi tiba ±${runBlocking { Api.driverRoute(be.ctx, id).second }} menit")

        klik("💬 Chat")
        // The chat's text field takes the message, and the last clickable node is used as the send
        // button. Success is checked in the Backend's message list.
        rule.onNode(hasSetTextAction()).performTextInput("Saya di lobi")
        rule.onAllNodes(hasClickAction()).onLast().performClick()
        rule.waitUntil(9000) { be.backend.orders[id]!!.msgs.any { it.byPassenger && it.text == "Saya di lobi" } }
        be.dev("dev/orders/$id/messages", JSONObject().put("text", "Siap, meluncur"))
        tunggu("Siap, meluncur")
        sc.onActivity { it.onBackPressedDispatcher.onBackPressed() } // back closes the chat
        tunggu("Estimasi tiba")

        // Each status must produce its own titled notification. The loop waits for each title
        // before posting the next status, so a missing notification fails at its own step.
        for ((st, t) in listOf("arriving" to "Driver menuju lokasimu 🛵", "picking" to "Driver tiba 📍",
                "delivering" to "Pesanan diantar 📦", "completed" to "Perjalanan selesai 🎉")) {
            status(id, st)
            rule.waitUntil(9000) { judul(id + 1000) == t }
        }
        // Once the order is completed, the live notification must be removed.
        assertNull(nm.getNotification(TripLiveService.NOTIF_ID))
        tunggu("Pesanan selesai"); tunggu("Bukti pengantaran")

        // Index 3 is the fourth star, so the rating sent is 4, shown afterwards as four filled
        // stars.
        rule.onAllNodesWithText("☆")[3].performScrollTo().performClick()
        rule.onNode(hasSetTextAction()).performScrollTo().performTextInput("Cepat dan ramah")
        klik("Kirim Penilaian")
        tunggu("Terima kasih atas penilaianmu ★★★★")
        assertEquals("Cepat dan ramah", be.backend.orders[id]!!.comment)
    }

    @Test
    fun cancelBeforeUnderWayOnly() {
        val id = pesan("ride_motor")
        status(id, "accepted"); status(id, "arriving")
        val sc = buka(id)
        tunggu("Estimasi tiba")
        status(id, "picking") // the screen still offers to cancel: the stand-in refuses
        klik("Batalkan Pesanan")
        tunggu("Pesanan sudah berjalan, tidak bisa dibatalkan")
        // The resume is expected to reload the order, so Driver tiba must appear within 1.5 s and
        // the cancel button must be gone.
        sc.moveToState(Lifecycle.State.STARTED); sc.moveToState(Lifecycle.State.RESUMED) // back to the foreground
        rule.waitUntil(1500) { rule.onAllNodesWithText("Driver tiba").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Batalkan Pesanan").assertDoesNotExist()
        // The first scenario is closed before the second order opens.
        sc.close()

        val id2 = pesan("ride_car")
        buka(id2)
        tunggu("Mencari driver")
        klik("Batalkan Pesanan")
        tunggu("Pesanan dibatalkan")
        assertEquals("cancelled", be.backend.orders[id2]!!.status)
        // A cancel posts its own status notification and also removes the live one.
        assertEquals("Pesanan dibatalkan", judul(id2 + 1000))
        assertNull(nm.getNotification(TripLiveService.NOTIF_ID))
    }
}
