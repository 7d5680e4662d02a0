/*
 * Drives the Aktivitas and Pesan tabs of MainActivity against the Backend that BackendRule starts,
 * with a passenger logged in before the activity launches. Orders are created directly through Api
 * on the test thread, and the driver's side is pushed through BackendRule.dev. After each tap,
 * tunggu polls the composed tree until the expected text appears, so the screens have time to
 * refresh from the server.
 */
package com.quaronia.penumpang

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Aktivitas and Pesan from home's bottom bar, against the stand-in (both poll every 6 s). */
@RunWith(RobolectricTestRunner::class)
class AktivitasPesanTest {
    /**
     * Order 0 makes the Backend, the base-URL property and the logged-in session exist before the
     * order-1 rule launches MainActivity. If the orders were swapped, the app would start before
     * BackendRule.before had run.
     */
    @get:Rule(order = 0) val be = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Creates a cash motor ride to the given destination and returns the id from the server's
     * reply. runBlocking keeps the call synchronous, so the order exists before any UI step.
     */
    private fun pesan(tujuan: String) = runBlocking {
        Api.createOrder(be.ctx, "ride_motor", 3.5914, 98.6778, "Lapangan Merdeka Medan", 3.5752, 98.6837, tujuan, "cash").getInt("id")
    }
    /**
     * Waits up to 15 s for at least one node showing exactly t. Unlike onNodeWithText, it does not
     * fail when the text is briefly absent or shown more than once.
     */
    private fun tunggu(t: String) = rule.waitUntil(15_000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }

    @Test fun activityListsBothSectionsAndResumesTheActiveTrip() {
        // The first order is cancelled at once, so it should be listed under Riwayat Perjalanan
        // while the second stays active. Tapping the active one must open its order screen, which
        // is recognised by its Pesanan #id title.
        val lama = pesan("Istana Maimun")
        runBlocking { Api.cancelOrder(be.ctx, lama) }
        val id = pesan("Masjid Raya Al Mashun")
        rule.onNodeWithText("Aktivitas").performClick()
        tunggu("Riwayat Perjalanan")
        rule.onNodeWithText("Sedang Berlangsung").assertIsDisplayed()
        rule.onNodeWithText("Istana Maimun").assertIsDisplayed()
        rule.onNodeWithText("Masjid Raya Al Mashun").performClick()
        tunggu("Pesanan #$id")
    }

    @Test fun chatWithTheDriverOpensFromTheMessagesListAndBackClosesItThenGoesHome() {
        val id = pesan("Istana Maimun")
        // The dev reply after accepting carries the assigned driver, and that driver's name is the
        // entry to look for in the Pesan list.
        val supir = be.dev("dev/orders/$id/driver", JSONObject().put("status", "accepted")).getJSONObject("driver").getString("name")
        be.dev("dev/orders/$id/messages", JSONObject().put("text", "Saya sudah di depan"))
        rule.onNodeWithText("Pesan").performClick()
        tunggu(supir)
        rule.onNodeWithText(supir).performClick()
        tunggu("Saya sudah di depan")
        // Back is dispatched on the UI thread and followed by waitForIdle, so the next assertions
        // see the recomposed screen. The first press must close only the chat and the second only
        // the message list, and neither may finish the activity.
        val kembali = { rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }
        kembali()
        assertFalse(rule.activity.isFinishing)
        rule.onAllNodesWithText("Saya sudah di depan").assertCountEquals(0)
        rule.onNodeWithText(supir).assertIsDisplayed()
        kembali()
        assertFalse(rule.activity.isFinishing)
        // Motor is a home-screen option, so finding it shows that the second back returned home.
        rule.onNodeWithText("Motor").assertIsDisplayed()
    }
}
