/*
 * Builds the profile screen and the pieces other screens reuse: Kartu cards, the Layar scaffold
 * with header and scrolling body, Judul section labels and Pilihan selection tiles. ProfileScreen
 * loads the user from Api.me and the referral code from Api.referral. It shows the name, phone and
 * role, offers a driver sign-up card to non-drivers, and has a logout button. The muat counter
 * links sign-up back to the data: bumping it restarts the me producer, so the role is read again.
 */
package com.quaronia.penumpang

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Profil: siapa aku (api/me), kode referal, daftar jadi driver, dan keluar. */
@Composable
fun ProfileScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var muat by remember { mutableStateOf(0) }
    // Keyed on muat, so each increment fetches again; a failed fetch leaves the previous value in
    // place, which is null on the first load.
    val me by produceState<JSONObject?>(null, muat) { runCatching { Api.me(ctx) }.onSuccess { value = it } }
    // Loaded once per entry; if the fetch fails the code stays an empty string.
    val kode by produceState("") { runCatching { Api.referral(ctx) }.onSuccess { value = it.optString("code") } }
    val veh = remember { mutableStateOf("motor") }
    val plate = remember { mutableStateOf("") }
    val desc = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // False while me is still loading, so the role label reads Penumpang until data arrives.
    val driver = me?.optString("role") == "driver"

    Layar("Profil", onBack) {
        Kartu {
            // optString gives an empty string, not null, for a missing name, so the Session
            // fallback is used only while me is null.
            Text(me?.optString("name") ?: Session.name(ctx), color = INK, fontSize = 20.sp, fontWeight = FontWeight.Black)
            Text(me?.optString("phone").orEmpty() + if (driver) " · Driver" else " · Penumpang", color = MUTED, fontSize = 13.sp)
            Text("Kode referal kamu: $kode", Modifier.padding(top = 10.dp), color = BRAND_DARK, fontWeight = FontWeight.Black)
        }
        // Waiting for me keeps the sign-up card from showing to a driver before the role is known.
        if (me != null && !driver) {
            Judul("JADI DRIVER")
            Kartu {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    listOf("motor" to "Motor", "car" to "Mobil").forEach { (k, label) ->
                        Pilihan(label, veh.value == k, Modifier.weight(1f)) { veh.value = k }
                    }
                }
                Isian(plate, "Plat nomor")
                Isian(desc, "Kendaraan (merek, warna)")
                Tombol("Daftar jadi driver", !busy.value) {
                    busy.value = true
                    // becomeDriverSave menampilkan Toast: jalankan di thread utama.
                    scope.launch(Dispatchers.Main) { becomeDriverSave(ctx, { busy.value = false; muat++ }, veh, plate, desc, busy) }
                }
            }
        }
        Tombol("Keluar", true) { Session.clear(ctx) }
    }
}

@Composable
internal fun Kartu(m: Modifier = Modifier, isi: @Composable ColumnScope.() -> Unit) =
    Surface(m.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = KARTU, shadowElevation = 2.dp) {
        Column(Modifier.padding(16.dp), content = isi)
    }

/** Kepala brandGrad dengan lingkaran kembali dan judul, lalu isi yang bisa digulir. */
@Composable
internal fun Layar(judul: String, onBack: () -> Unit, isi: @Composable ColumnScope.() -> Unit) {
    // System back calls the same onBack as the header button.
    BackHandler { onBack() }
    Column(Modifier.fillMaxSize().background(PANEL)) {
        Kepala(judul, onBack)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), content = isi)
    }
}

@Composable
internal fun Judul(s: String) =
    Text(s, Modifier.padding(top = 18.dp, bottom = 6.dp), color = MUTED, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)

/** Satu dari beberapa pilihan; yang dipilih bertepi BRAND. */
@Composable
internal fun Pilihan(label: String, dipilih: Boolean, modifier: Modifier, onClick: () -> Unit) =
    Surface(modifier.padding(vertical = 4.dp).tekan(onClick = onClick), shape = RoundedCornerShape(14.dp),
        color = if (dipilih) LILAC else KARTU, border = BorderStroke(1.dp, if (dipilih) BRAND else LINE)) {
        Text(label, Modifier.padding(14.dp), color = INK, fontWeight = FontWeight.Bold)
    }
