/*
 * Checks that MainActivity opens on the login screen, showing Kirim Kode, when BackendRule runs
 * with nama = null and so leaves no session.
 */
package com.quaronia.penumpang

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0) val be = BackendRule(nama = null)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheLoginScreenOfApp() {
        rule.onNodeWithText("Kirim Kode").assertIsDisplayed()
    }
}
