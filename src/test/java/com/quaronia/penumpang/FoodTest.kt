/*
 * Exercises the food flow from the home screen's Makan entry. A last-known GPS fix is set first,
 * then merchants are listed by distance and a merchant's menu fills a cart before the voucher and
 * order steps run against the Backend. tunggu matches substrings and allows 10 s, since lists and
 * menus arrive over the network. After ordering, the single order in backend.orders is compared by
 * kind, voucher, discount, drop address and per-item quantity.
 */
package com.quaronia.penumpang

import android.Manifest
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FoodTest {
    @get:Rule(order = 0) val be = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun tunggu(teks: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(teks, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** The GPS stands next to the closed Durian Ucok (near Sun Plaza); Bika Ambon is the nearest open merchant. */
    private fun bukaMakan() {
        // Permission and the last known fix must be in place before Makan is tapped, so the screen
        // can read the position when it opens. Waiting for Sun Plaza then confirms that the
        // position was named.
        shadowOf(be.ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val gps = Location(LocationManager.GPS_PROVIDER).apply { latitude = 3.5790; longitude = 98.6650 }
        shadowOf(be.ctx.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps)
        rule.onNodeWithText("Makan").performScrollTo().performClick()
        tunggu("Sun Plaza")
        tunggu("Bika Ambon Zulaikha")
    }

    private fun pilihBika() {
        rule.onNodeWithText("Bika Ambon Zulaikha").performClick()
        tunggu("Bika Ambon Original")
    }

    private fun voucher(kode: String) {
        // The scrollable container is asked to bring the voucher field into view, which also works
        // when the field is not yet composed.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Kode voucher"))
        rule.onNodeWithText("Kode voucher").performTextInput(kode)
        rule.onNodeWithText("Pakai").performClick()
    }

    /**
     * A node's vertical position in the root, so a smaller value means higher on screen.
     */
    private fun y(teks: String) = rule.onNodeWithText(teks).fetchSemanticsNode().positionInRoot.y

    @Test
    fun ordersTwoDishesWithAVoucherAndOpensTheOrder() {
        bukaMakan()
        // Bika Ambon must sit above Soto Kesawan, showing that nearer merchants come first.
        assertTrue("nearest first", y("Bika Ambon Zulaikha") < y("Soto Kesawan"))
        pilihBika()
        // Each tapped + Tambah turns into a quantity control, so index 0 then points at the next
        // untouched dish. The later + at index 0 raises the first item to 2.
        rule.onAllNodesWithText("+ Tambah")[0].performClick() // Bika Ambon Original
        rule.onNodeWithText("Bika Ambon Pandan").performScrollTo()
        rule.onAllNodesWithText("+ Tambah")[0].performClick() // Bika Ambon Pandan
        rule.onNodeWithText("Bika Ambon Original").performScrollTo()
        rule.onAllNodesWithText("+")[0].performClick() // Original: 2
        voucher("MAKANYUK")
        // MAKANYUK's 25000 off is shown with comma grouping as Rp25,000.
        tunggu("Hemat Rp25,000")
        rule.onNodeWithText("Pesan Sekarang").performClick()
        tunggu("Pesanan #")

        val o = be.backend.orders.values.single()
        rule.onNodeWithText("Pesanan #${o.id}").assertExists()
        assertEquals("food", o.kind)
        assertEquals("MAKANYUK", o.voucher)
        assertEquals(25000, o.discount)
        assertEquals("Sun Plaza", o.drop.addr)
        // Items are turned into a menu_item_id to qty map, so the expected cart is Original (301)
        // twice and Pandan (302) once.
        val items = (0 until o.items!!.length()).associate { o.items!!.getJSONObject(it).let { i -> i.getInt("menu_item_id") to i.getInt("qty") } }
        assertEquals(mapOf(301 to 2, 302 to 1), items)
    }

    @Test
    fun cartRulesAndClosedMerchant() {
        bukaMakan()
        rule.onNodeWithText("Durian Ucok").performClick() // tutup: tetap di daftar
        // Tapping the closed merchant must not leave the list.
        rule.onNodeWithText("Bika Ambon Zulaikha").assertExists()
        pilihBika()
        rule.onAllNodesWithText("+ Tambah")[0].performClick()
        rule.onNodeWithText("1").assertExists() // tambah = satu
        rule.onNodeWithText("−").performClick() // minus pada satu: keluar dari keranjang
        // After minus on a quantity of one, the item leaves the cart. All three dishes show +
        // Tambah again and the order button disappears.
        rule.onAllNodesWithText("+ Tambah").assertCountEquals(3)
        rule.onNodeWithText("Pesan Sekarang").assertDoesNotExist()

        rule.onAllNodesWithText("+ Tambah")[0].performClick()
        rule.onNodeWithText("Pesan Sekarang").assertExists()
        // Back from the menu runs on the UI thread. The cart must not carry over to another
        // merchant.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Soto Kesawan").performClick() // warung lain: keranjang kosong
        tunggu("Soto Ayam")
        rule.onNodeWithText("Pesan Sekarang").assertDoesNotExist()
    }

    @Test
    fun refusedVoucherGivesNoDiscountAndNoOrder() {
        bukaMakan()
        pilihBika()
        rule.onAllNodesWithText("+ Tambah")[0].performClick()
        voucher("NGAWUR")
        tunggu("Kode voucher tidak dikenal")
        // With the code refused, no Diskon line shows. Ordering still fails with the same message
        // as a toast and creates no order. The wait idles Compose so the order coroutine can run.
        rule.onNodeWithText("Diskon").assertDoesNotExist()
        tunggu("Pesan Sekarang")
        rule.onNodeWithText("Pesan Sekarang").performClick()
        rule.waitUntil(10_000) { rule.waitForIdle(); ShadowToast.getTextOfLatestToast() == "Kode voucher tidak dikenal" }
        assertTrue(be.backend.orders.isEmpty())
    }
}
