/*
 * Tests top-up and the profile for a logged-in user, reading and changing Backend state through
 * its topups and users maps. topup waits for the zero balance, opens the top-up form and types an
 * amount. bayarLewat then picks a method, submits it and waits for the payment hint. Leaving with
 * ← makes the screen report the top-up's current status.
 */
package com.quaronia.penumpang

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Top-up from home's balance card, and the profile, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class SaldoProfilTest {
    @get:Rule(order = 0) val be = BackendRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun tunggu(t: String, sub: Boolean = false) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(t, substring = sub).fetchSemanticsNodes().isNotEmpty() }
    // becomeDriverSave toasts on the main looper, which waitUntil does not run by itself under Robolectric.
    private fun toast(t: String) = rule.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast()?.startsWith(t) == true
    }
    private fun klik(t: String) = rule.onNodeWithText(t).performScrollTo().performClick()
    private fun topup(jumlah: String) {
        // Rp0 is the fresh user's balance, and waiting for it ensures home has loaded before Isi
        // Saldo is tapped.
        tunggu("Rp0")
        rule.onNodeWithText("Isi Saldo").performClick()
        rule.onNodeWithText("Jumlah top-up").performTextInput(jumlah)
    }
    private fun bayarLewat(cara: String) {
        tunggu(cara) // online ways show once api/config has come back
        klik(cara)
        klik("Top-up")
        tunggu("Selesaikan lalu tutup — saldo masuk otomatis")
    }

    @Test fun onlineTopupStaysPendingUntilPaidThenRaisesTheBalance() {
        topup("50000")
        bayarLewat("Midtrans · QRIS, e-wallet, VA")
        rule.onNodeWithText("←").performClick()
        tunggu("Pembayaran belum selesai (status: pending)")
        bayarLewat("Flip · transfer bank")
        // Only the Flip top-up is marked paid on the Backend, so the Midtrans one stays pending
        // and the balance must rise by exactly 50000.
        be.backend.topups.values.single { it.id.startsWith("FLIP") }.status = "paid"
        rule.onNodeWithText("←").performClick()
        tunggu("Top-up berhasil, saldo sudah bertambah")
        rule.onNodeWithText("←").performClick()
        tunggu("Rp" + "%,d".format(50000))
        rule.onNodeWithText("Pembayaran").performClick()
        tunggu("Top-up saldo")
    }

    @Test fun manualRequestIsSentAndTheBackendsRefusalShows() {
        topup("5000")
        klik("Transfer manual · dikonfirmasi admin")
        klik("Top-up")
        tunggu("Minimal top-up", sub = true)
        // Appending 0 to the earlier 5000 gives 50000. The Backend must record this as a single
        // manual transaction of that amount.
        rule.onNodeWithText("Jumlah top-up").performTextInput("0")
        klik("Top-up")
        tunggu("menunggu konfirmasi admin", sub = true)
        assertEquals(50000, be.backend.users.values.single().txns.single().getInt("amount"))
    }

    @Test fun profileBecomesDriverRefusesABlankPlateAndLogsOut() {
        rule.onNodeWithText("Profil").performClick()
        // The profile must show the user's code from the Backend. The first Daftar jadi driver
        // tap, with an empty plate, must be refused by a toast before Mobil and a plate are
        // entered.
        tunggu(be.backend.users.values.single().code, sub = true)
        tunggu("Daftar jadi driver")
        klik("Daftar jadi driver")
        toast("Plat nomor wajib diisi")
        klik("Mobil")
        rule.onNodeWithText("Plat nomor").performScrollTo().performTextInput("BK 1234 XY")
        klik("Daftar jadi driver")
        toast("Akun driver aktif!")
        tunggu("· Driver", sub = true)
        // The role change is checked on the Backend, then Keluar must return to the login screen.
        assertEquals("driver", be.backend.users.values.single().role)
        klik("Keluar")
        tunggu("Kirim Kode")
    }
}
