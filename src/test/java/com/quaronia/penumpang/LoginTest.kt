/*
 * Walks through OTP login on MainActivity with no session. It covers a new number that must
 * register a name, a number the Backend already knows and a wrong code. kirimNomor types the
 * number and waits for the OTP field, and the tests then press Masuk without typing a code. The
 * wrong-code test is the exception: it clears the field and types its own code.
 */
package com.quaronia.penumpang

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule(order = 0) val be = BackendRule(nama = null)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun kirimNomor(hp: String) {
        rule.onNodeWithText("Nomor HP").performTextInput(hp)
        rule.onNodeWithText("Kirim Kode").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Kode OTP")).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun tunggu(teks: String) =
        rule.waitUntil(10_000) { rule.onAllNodes(hasText(teks)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun newNumberGivesItsNameThenLandsOnHomeAndRegistersPush() {
        // A push token is stored under fcm_token before login, and the test expects it to be sent
        // once signed in. commit writes it synchronously before the UI starts.
        be.ctx.getSharedPreferences("rbt_penumpang", Context.MODE_PRIVATE).edit().putString("fcm_token", "fcm-1").commit()
        kirimNomor("0813 5555 0001")
        rule.onNodeWithText("Masuk").performClick()
        tunggu("Daftar")
        rule.onNodeWithText("Nama").performTextInput("Budi")
        rule.onNodeWithText("Daftar").performClick()
        tunggu("Halo, Budi 👋")
        rule.waitUntil(10_000) { be.backend.tokens.values.any { it.push == "fcm-1" } }
        // The number typed with spaces and a leading 0 must be stored as +6281355550001, and only
        // one token may exist.
        assertEquals("+6281355550001", be.backend.tokens.values.single().phone)
    }

    @Test
    fun knownNumberLogsInStraightAway() {
        // masuk registers Sari on the Backend, then the local session is cleared so the screen
        // starts at login with a known number. Typing 081200002222 must match +6281200002222.
        be.masuk("+6281200002222", "Sari")
        Session.clear(be.ctx)
        kirimNomor("081200002222")
        rule.onNodeWithText("Masuk").performClick()
        tunggu("Halo, Sari 👋")
    }

    @Test
    fun wrongCodeShowsTheServersMessage() {
        kirimNomor("081200003333")
        rule.onNodeWithText("Kode OTP").performTextClearance()
        rule.onNodeWithText("Kode OTP").performTextInput("1")
        rule.onNodeWithText("Masuk").performClick()
        tunggu("Kode OTP salah")
        assertFalse(Session.isLoggedIn(be.ctx))
    }
}
