/*
 * Books rides through the home screen's search and quote flow, then checks the order that reached
 * backend.orders field by field. The helpers build on each other: cari types a query and taps a
 * result, motorKeBandara builds a full motor quote from two cari calls, and voucher replaces the
 * code and taps Pakai. Checks on Backend state use sampai, which idles Compose on each round,
 * while tunggu only polls the node tree.
 */
package com.quaronia.penumpang

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BookingTest {
    @get:Rule(order = 0) val be = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Reports whether any node shows exactly teks, without failing when none does.
     */
    private fun ada(teks: String) = rule.onAllNodesWithText(teks).fetchSemanticsNodes().isNotEmpty()
    private fun tunggu(teks: String) = rule.waitUntil(5000) { ada(teks) }
    // The order's coroutine runs on the main looper, which waitUntil does not run by itself under Robolectric.
    private fun sampai(syarat: () -> Boolean) = rule.waitUntil(5000) { rule.waitForIdle(); syarat() }
    private fun klik(teks: String) = rule.onNodeWithText(teks).performScrollTo().performClick()

    /**
     * titik is jemput or tujuan, matching the Cari titik label. nama must appear among the results
     * for q, or tunggu times out after 5 s.
     */
    private fun cari(titik: String, q: String, nama: String) {
        rule.onNodeWithText("Cari titik $titik").performClick()
        rule.onNodeWithText("Cari tempat").performTextInput(q)
        tunggu(nama)
        rule.onNodeWithText(nama).performClick()
    }

    /** Home "Motor", from Merdeka Walk to the airport (a fare above every voucher's minimum). */
    private fun motorKeBandara() {
        rule.onNodeWithText("Motor").performClick()
        cari("jemput", "Walk", "Merdeka Walk")
        cari("tujuan", "Kualanamu", "Bandara Internasional Kualanamu")
        tunggu("Pesan Motor")
    }

    private fun voucher(kode: String) {
        // Replacement instead of input means a second call swaps the code rather than appending to
        // it. The refused-voucher test relies on this when NGAWUR follows HEMAT10.
        rule.onNodeWithText("Kode voucher").performScrollTo().performTextReplacement(kode)
        klik("Pakai")
    }

    @Test
    fun booksAMotorRideWithAVoucherAndLandsOnItsOrder() {
        motorKeBandara()
        voucher("HEMAT10")
        tunggu("🎉 Voucher HEMAT10 dipakai!")
        klik("Pesan Motor")
        // Orders are read only after sampai has let the UI coroutine run. single() also fails
        // unless exactly one order was created.
        sampai { be.backend.orders.isNotEmpty() }
        val o = be.backend.orders.values.single()
        tunggu("Pesanan #${o.id}")
        assertEquals(listOf("ride_motor", "Merdeka Walk", "Bandara Internasional Kualanamu", "cash", "HEMAT10"),
            listOf(o.kind, o.pickup.addr, o.drop.addr, o.payment, o.voucher))
        // HEMAT10 is expected to take a tenth of the undiscounted price. For example, fare 27000
        // with discount 3000 gives (27000 + 3000) / 10 = 3000.
        assertEquals((o.fare + o.discount) / 10, o.discount)
    }

    @Test
    fun noQuoteUntilBothPointsAreSetThenTheChosenRideIsPreselected() {
        rule.onNodeWithText("Mobil 6").performClick()
        klik("Pakai titik ini untuk jemput") // the map's centre before any pick
        tunggu("Pasar Petisah")
        rule.onNodeWithText("Pakai titik ini untuk tujuan").assertExists()
        Thread.sleep(500) // time for a quote, were one asked for
        rule.waitForIdle()
        // Any node containing Rp would be a fare shown too early. Only once the destination is
        // picked must Pesan Mobil 6 appear, with Motor and Mobil still offered beside it.
        rule.onAllNodesWithText("Rp", substring = true).assertCountEquals(0)
        cari("tujuan", "Maimun", "Istana Maimun")
        tunggu("Pesan Mobil 6")
        listOf("Motor", "Mobil").forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test
    fun aRefusedVoucherShowsItsMessageAndNoDiscount() {
        motorKeBandara()
        // The fare is fetched directly from Api, so the expected amounts can be computed in the
        // test. rp groups digits in the default locale, so 27000 becomes Rp27,000 in an English
        // locale.
        val ongkos = runBlocking { Api.estimate(be.ctx, 3.5903, 98.6772, 3.6422, 98.8853) }.fares.getValue("ride_motor")
        val rp = { n: Int -> "Rp" + "%,d".format(n) }
        voucher("HEMAT10")
        tunggu(rp(ongkos - ongkos / 10))
        voucher("NGAWUR")
        tunggu("Kode voucher tidak dikenal")
        // After the refused code, the discounted price must be gone and the full price shown. The
        // created order must then carry an empty voucher, zero discount and the full fare.
        rule.onAllNodesWithText(rp(ongkos - ongkos / 10)).assertCountEquals(0)
        rule.onNodeWithText(rp(ongkos)).assertExists()
        klik("Pesan Motor")
        sampai { be.backend.orders.isNotEmpty() }
        val o = be.backend.orders.values.single()
        assertEquals(listOf("", 0, ongkos), listOf(o.voucher, o.discount, o.fare))
    }

    @Test
    fun aCarPaidFromAnEmptyBalanceIsRefusedWithAToastAndTheScreenStays() {
        rule.onNodeWithText("Mobil").performClick()
        cari("jemput", "Walk", "Merdeka Walk")
        cari("tujuan", "Maimun", "Istana Maimun")
        tunggu("Pesan Mobil")
        // Paying from the fresh user's balance must end in a toast, with no order on the Backend
        // and the booking screen still present.
        klik("👛 Saldo RBT")
        klik("Pesan Mobil")
        sampai { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Saldo tidak cukup, silakan top-up", ShadowToast.getTextOfLatestToast())
        assertTrue(be.backend.orders.isEmpty())
        rule.onNodeWithText("Pesan Mobil").assertExists()
    }
}
