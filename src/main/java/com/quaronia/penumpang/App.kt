/*
 * Routes the whole passenger app from a few remembered values: a logged-in flag, a screen name,
 * and the service kind and order id that the booking and tracking screens need. A preferences
 * listener keeps the logged-in flag in step with Session, so a session cleared anywhere brings
 * back the login screen. Logging out also resets the screen to "beranda". Once logged in, the
 * stored push token is sent. An order id from a tapped notification, shared through notifOrderId,
 * opens tracking. Child screens get callbacks that change these values; the `when` turns the
 * screen name into the screen to show.
 */
package com.quaronia.penumpang

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

/** order_id dari notifikasi yang diketuk (MainActivity); 0 = tidak ada. */
val notifOrderId = mutableStateOf(0)

/**
 * Akar aplikasi: tanpa sesi tampil layar masuk; selain itu layar yang dipilih [layar], dan setiap layar
 * kembali ke beranda. Sesi yang dihapus (401 atau keluar) membawa kembali ke layar masuk.
 */
@Composable
fun App() {
    val ctx = LocalContext.current
    // Starts from the stored session. Later it is written both by the preference listener and by
    // LoginScreen's onDone.
    var masuk by remember { mutableStateOf(Session.isLoggedIn(ctx)) }
    var layar by remember { mutableStateOf("beranda") }
    var jenis by remember { mutableStateOf("ride_motor") }
    var orderId by remember { mutableStateOf(0) }
    // Keyed on Unit, so the listener is registered once per composition of App and removed when
    // App leaves the composition.
    DisposableEffect(Unit) {
        val sp = ctx.getSharedPreferences("rbt_penumpang", Context.MODE_PRIVATE)
        // Any change in this preferences file re-reads Session.isLoggedIn, whichever key changed.
        val l = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> masuk = Session.isLoggedIn(ctx) }
        sp.registerOnSharedPreferenceChangeListener(l)
        onDispose { sp.unregisterOnSharedPreferenceChangeListener(l) }
    }
    // Setelah masuk, token push yang disimpan RbtMessagingService dikirim ke server.
    LaunchedEffect(masuk) {
        // Runs on first composition and on every login or logout. A null token is passed as-is
        // when none was stored. On logout the screen resets so the next login starts at home.
        if (masuk) pushRegister(ctx, ctx.getSharedPreferences("rbt_penumpang", Context.MODE_PRIVATE).getString("fcm_token", null))
        else layar = "beranda"
    }
    // Reading the state here subscribes App to it, so a write from outside recomposes App and
    // re-keys the effect below.
    val nid = notifOrderId.value
    // Also keyed on masuk, so an id that arrives while logged out waits and opens after login.
    // Resetting to 0 stops the same tap from reopening tracking. Values of 0 or below mean there
    // is nothing to open.
    LaunchedEffect(nid, masuk) {
        if (nid > 0 && masuk) { orderId = nid; layar = "lacak"; notifOrderId.value = 0 }
    }
    val keBeranda = { layar = "beranda" }
    // orderId is set before the screen switches, because TrackingScreen reads it on the next
    // composition.
    val lacak = { id: Int -> orderId = id; layar = "lacak" }
    MaterialTheme(colorScheme = if (GELAP) darkColorScheme(primary = BRAND) else lightColorScheme(primary = BRAND)) {
        Box(Modifier.fillMaxSize().background(BG)) {
            if (!masuk) LoginScreen(onDone = { masuk = true })
            else when (layar) {
                "aktivitas" -> ActivityScreen(onBack = keBeranda, onResumeOrder = lacak)
                "pesan" -> MessagesScreen(onBack = keBeranda)
                "pembayaran" -> WalletScreen(onBack = keBeranda)
                "profil" -> ProfileScreen(onBack = keBeranda)
                "topup" -> TopupScreen(onBack = keBeranda)
                "makan" -> FoodScreen(onBack = keBeranda, onOrdered = lacak)
                "pesan_antar" -> BookingScreen(jenis, onBack = keBeranda, onOrdered = lacak)
                "lacak" -> TrackingScreen(orderId, onBack = keBeranda)
                else -> HomeScreen(
                    onLayanan = { k -> if (k == "food") layar = "makan" else { jenis = k; layar = "pesan_antar" } },
                    onBuka = { layar = it },
                    atas = { SaldoCard(onTopup = { layar = "topup" }) },
                )
            }
        }
    }
}
