/*
 * Provides the wallet balance card for the home screen and the top-up screen. TopupScreen reads
 * payment availability from Api.config, takes an amount and a method, and then either opens a
 * Midtrans or Flip payment page or sends a manual request. While a payment page is open the screen
 * is replaced by PaymentWebView. Closing the page queries the matching status endpoint, and the
 * result is reported in info.
 */
package com.quaronia.penumpang

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Saldo dompet di beranda (dimuat tiap kali beranda tampil) dan jalan ke top-up. */
@Composable
fun SaldoCard(onTopup: () -> Unit) {
    val ctx = LocalContext.current
    // Fetched once each time the card enters composition; null shows "…", which also stays if the
    // fetch fails.
    val saldo by produceState<Int?>(null) { value = runCatching { Api.wallet(ctx).balance }.getOrNull() }
    Kartu(Modifier.padding(bottom = 14.dp)) {
        Text("SALDO RBT", color = MUTED, fontSize = 11.sp, fontWeight = FontWeight.Black)
        Text(saldo?.let { rupiah(it) } ?: "…", color = INK, fontSize = 22.sp, fontWeight = FontWeight.Black)
        Tombol("Isi Saldo", true) { onTopup() }
    }
}

/** Top-up: Midtrans/Flip (bila api/config siap) membuka PaymentWebView dan mengecek status saat ditutup; manual selalu ada. */
@Composable
fun TopupScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts as an empty object, so optBoolean reads false and only manual transfer is offered
    // until the config arrives.
    val cfg by produceState(JSONObject()) { runCatching { Api.config(ctx) }.onSuccess { value = it } }
    var jumlah by remember { mutableStateOf("") }
    var pilih by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var info by remember { mutableStateOf<String?>(null) }
    var bayar by remember { mutableStateOf<Pair<String, String>?>(null) } // halaman bayar yang terbuka: alamat, id top-up
    // Clears info, runs aksi, turns any exception into its message or "Gagal", then clears busy.
    fun mulai(aksi: suspend () -> Unit) {
        busy = true; info = null
        scope.launch {
            try { aksi() } catch (e: Exception) { info = e.message ?: "Gagal" }
            busy = false
        }
    }
    val cara = listOfNotNull(
        ("midtrans" to "Midtrans · QRIS, e-wallet, VA").takeIf { cfg.optBoolean("midtrans_ready") },
        ("flip" to "Flip · transfer bank").takeIf { cfg.optBoolean("flip_ready") },
        "manual" to "Transfer manual · dikonfirmasi admin",
    )
    // With no choice made, the first option is used, so the default can switch from manual to
    // midtrans once the config loads. Manual is always in the list, so first() never sees an empty
    // list.
    val dipilih = pilih ?: cara.first().first

    bayar?.let { (url, id) ->
        return PaymentWebView(url) {
            bayar = null
            mulai {
                // The status endpoint follows dipilih as it is when the callback runs.
                val st = if (dipilih == "flip") Api.topupFlipStatus(ctx, id) else Api.topupStatus(ctx, id)
                info = if (st == "paid") "Top-up berhasil, saldo sudah bertambah" else "Pembayaran belum selesai (status: $st)"
            }
        }
    }
    Layar("Top-up Saldo", onBack) {
        // Non-digits are dropped as typed: "12.500" becomes "12500".
        OutlinedTextField(jumlah, { s -> jumlah = s.filter { it.isDigit() } }, Modifier.fillMaxWidth(),
            label = { Text("Jumlah top-up") }, prefix = { Text("Rp ") }, singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        Judul("CARA BAYAR")
        cara.forEach { (k, label) -> Pilihan(label, k == dipilih, Modifier.fillMaxWidth()) { pilih = k } }
        // null for empty input or for anything above Int.MAX_VALUE, such as "3000000000", which
        // keeps the button disabled; the n!! below depend on this.
        val n = jumlah.toIntOrNull()
        Tombol("Top-up", n != null && !busy) {
            when (dipilih) {
                "midtrans" -> mulai { Api.topupMidtrans(ctx, n!!).let { bayar = it.getString("redirect_url") to it.getString("order_id") } }
                "flip" -> mulai { Api.topupFlip(ctx, n!!).let { bayar = it.getString("link_url") to it.getString("bill_id") } }
                else -> mulai { info = Api.topupRequest(ctx, n!!) }
            }
        }
        info?.let { Text(it, Modifier.padding(top = 12.dp), color = INK, fontSize = 13.sp) }
    }
}
