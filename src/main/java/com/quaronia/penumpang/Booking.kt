/*
 * Books a ride or parcel delivery. The user sets pickup and destination, each through a search
 * dialog or by centring a pin map. Fare rows for each service come from Api.estimate, then the
 * user applies a voucher and places the order. Data flows one way: changing either point reruns
 * the estimate, and a new estimate or a different selected service re-quotes the applied voucher.
 * The order call sends the selected kind, both points, payment and voucher code, and passes the
 * new id to onOrdered. While a point is missing the box shows the pin picker driven by kendali;
 * once both are set it shows BookMap with the route.
 */
package com.quaronia.penumpang

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.util.GeoPoint

// Layanan per baris ongkos; icon = kode IkonLayanan.
private val layananRide = listOf(
    Quad("ride_motor", "ride_motor", "Motor", "Cepat, anti macet", "👤 1"),
    Quad("ride_car", "ride_car", "Mobil", "Nyaman ber-AC", "👤 4"),
    Quad("ride_car6", "ride_car6", "Mobil 6", "Lega untuk rombongan", "👤 6"),
)
/**
 * Built with four arguments. BarisLayanan leaves the seat text out of the subtitle when it is
 * empty.
 */
private val layananKirim = listOf(Quad("express", "express", "Kirim Paket", "Antar barang sampai tujuan"))

/** Pesan perjalanan atau kirim paket: titik jemput dan tujuan, ongkos tiap layanan, voucher, cara bayar; id pesanan baru ke onOrdered. */
@Composable
fun BookingScreen(kind: String, onBack: () -> Unit, onOrdered: (Int) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    BackHandler { onBack() }
    val kendali = rememberKendaliPeta()
    // Centre of the pin picker. It is also the bias point for place search, and it is what the map
    // button turns into a Place.
    var pusat by remember { mutableStateOf(GeoPoint(3.5952, 98.6722)) }
    var jemput by remember { mutableStateOf<Place?>(null) }
    var tujuan by remember { mutableStateOf<Place?>(null) }
    // Holds "Jemput" or "Tujuan" while the search dialog is open for that point; null hides the
    // dialog.
    var cari by remember { mutableStateOf<String?>(null) } // dialog pencarian untuk titik ini
    var est by remember { mutableStateOf<Estimate?>(null) }
    // Starts at the kind passed in and must name an entry of daftar. The order button looks its
    // name up with `first`, which throws if nothing matches.
    var pilih by remember { mutableStateOf(kind) }
    var payment by remember { mutableStateOf("cash") }
    var placing by remember { mutableStateOf(false) }
    // The voucher values are MutableState objects, not delegated vars, because
    // quoteSheetVoucherApply receives and writes them directly.
    val voucherInput = remember { mutableStateOf("") }
    val discount = remember { mutableStateOf(0) }
    val voucherCode = remember { mutableStateOf("") }
    val voucherMsg = remember { mutableStateOf<String?>(null) }
    val daftar = if (kind == "express") layananKirim else layananRide
    // Uses Toast, so callers run it on the main thread.
    fun salah(e: Exception) = Toast.makeText(ctx, e.message, Toast.LENGTH_SHORT).show()
    // null: titik itu dipilih ulang di peta, yang mengisi jemput dulu lalu tujuan.
    fun pasang(titik: String, p: Place?) { if (titik == "Jemput") jemput = p else tujuan = p }
    // The point the map button fills: pickup until it is set, then destination. For example, after
    // the destination is cleared via "Pilih di peta" while pickup is set, this is "Tujuan".
    val aktif = if (jemput == null) "Jemput" else "Tujuan"

    // Ongkos hanya bila kedua titik ada.
    LaunchedEffect(jemput, tujuan) {
        // Cleared first so the fare rows and order button disappear while a new estimate loads or
        // while a point is missing. A point change restarts the effect and cancels the old
        // request.
        est = null
        val j = jemput ?: return@LaunchedEffect
        val t = tujuan ?: return@LaunchedEffect
        // The isActive check drops the toast when the request failed only because the effect was
        // cancelled by a newer point change.
        try { est = Api.estimate(ctx, j.lat, j.lng, t.lat, t.lng) } catch (e: Exception) { if (isActive) withContext(Dispatchers.Main) { salah(e) } }
    }
    // Voucher yang dipakai dicek lagi untuk ongkos layanan yang kini dipilih.
    LaunchedEffect(est, pilih) {
        // Skips when there is no estimate or no fare for the selected kind. Only a code that was
        // applied earlier (non-empty voucherCode) is re-quoted. voucherCode is passed as both
        // source and target, so the same code is checked against fare f.
        val f = est?.fares?.get(pilih) ?: return@LaunchedEffect
        if (voucherCode.value.isNotEmpty()) quoteSheetVoucherApply(ctx, voucherCode, f, discount, voucherCode, voucherMsg)
    }

    Column(Modifier.fillMaxSize().background(PANEL)) {
        Kepala(if (kind == "express") "Kirim Paket" else "Pesan Perjalanan", onBack)
        // weight(1f) gives the scrolling part whatever height the header leaves.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
            Surface(shape = RoundedCornerShape(16.dp), color = KARTU, shadowElevation = 2.dp) {
                Column {
                    BarisTitik("Jemput", jemput) { cari = "Jemput" }
                    HorizontalDivider(color = LINE)
                    BarisTitik("Tujuan", tujuan) { cari = "Tujuan" }
                }
            }
            Spacer(Modifier.height(12.dp))
            // Local copies let the null checks below smart-cast. They also make the map, fare rows
            // and order call use the same points.
            val j = jemput
            val t = tujuan
            Box(Modifier.fillMaxWidth().height(240.dp).clip(RoundedCornerShape(16.dp))) {
                if (j != null && t != null) {
                    // The route stays empty until the estimate arrives.
                    BookMap(Modifier.fillMaxSize(), GeoPoint(j.lat, j.lng), GeoPoint(t.lat, t.lng), est?.route ?: emptyList(), null, 0.35f)
                } else {
                    PetaPilihTitik(Modifier.fillMaxSize(), pusat, kendali) { pusat = it }
                    // The pin is drawn over the map centre; the chosen point is always pusat, not
                    // a tap position.
                    Text("📍", Modifier.align(Alignment.Center), fontSize = 30.sp)
                    Surface(Modifier.align(Alignment.BottomCenter).padding(10.dp).tekan {
                        // aktif and pusat are captured at tap time, so the reverse-geocoded name
                        // goes to the point that was active when tapped. The launch runs on Main
                        // because pasang writes state and salah shows a toast.
                        val titik = aktif
                        val c = pusat
                        scope.launch(Dispatchers.Main) {
                            try { pasang(titik, Place(Api.revGeo(ctx, c.latitude, c.longitude), c.latitude, c.longitude)) }
                            catch (e: Exception) { salah(e) }
                        }
                    }, shape = RoundedCornerShape(99.dp), color = BRAND) {
                        Text("Pakai titik ini untuk ${aktif.lowercase()}", Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            val e = est
            if (e != null && j != null && t != null) {
                // Only the selected row gets the discount; the other rows show their full fare.
                daftar.forEach { q -> BarisLayanan(q, e, q.kind == pilih, if (q.kind == pilih) discount.value else 0) { pilih = q.kind } }
                OutlinedTextField(voucherInput.value, { voucherInput.value = it }, Modifier.fillMaxWidth().padding(top = 12.dp),
                    label = { Text("Kode voucher") }, singleLine = true, trailingIcon = {
                        Text("Pakai", Modifier.tekan(voucherInput.value.isNotBlank()) {
                            // Quotes the text typed in the field against the selected fare (0 if
                            // that kind has no fare). The accepted code is stored in voucherCode,
                            // and that stored code, not the field text, is what the order sends.
                            scope.launch { quoteSheetVoucherApply(ctx, voucherInput, e.fares[pilih] ?: 0, discount, voucherCode, voucherMsg) }
                        }.padding(12.dp), color = BRAND, fontWeight = FontWeight.Bold)
                    })
                // The message is coloured BRAND when a discount was granted, otherwise ROSE.
                voucherMsg.value?.let { Text(it, Modifier.padding(top = 6.dp), color = if (discount.value > 0) BRAND else ROSE, fontSize = 12.5.sp) }
                PilihBayar(payment) { payment = it }
                // Disabled while placing, so a second tap cannot send a duplicate order before the
                // first call returns.
                Tombol("Pesan ${daftar.first { it.kind == pilih }.name}", !placing) {
                    placing = true
                    scope.launch(Dispatchers.Main) {
                        try {
                            val r = Api.createOrder(ctx, pilih, j.lat, j.lng, j.name, t.lat, t.lng, t.name, payment, voucherCode.value)
                            // optInt gives 0 when the response has no "id", and that 0 is passed
                            // on.
                            onOrdered(r.optInt("id"))
                        } catch (x: Exception) { salah(x) } finally { placing = false }
                    }
                }
            }
        }
    }
    // Dialog callbacks: dismissal closes it. "Pilih di peta" closes it and clears the point so the
    // picker shows again and the map button fills that point. A picked place closes it and sets
    // the point.
    cari?.let { titik ->
        CariTempat(titik, pusat, { cari = null }, { cari = null; pasang(titik, null) }) { p ->
            cari = null
            // Peta pemilih hanya ada selama satu titik kosong.
            if (jemput == null || tujuan == null) kendali.pindahKe(GeoPoint(p.lat, p.lng)) else pusat = GeoPoint(p.lat, p.lng)
            pasang(titik, p)
        }
    }
}

/**
 * One tappable point row: the uppercased label, then the place name, or a grey placeholder when
 * the point is unset.
 */
@Composable
private fun BarisTitik(titik: String, p: Place?, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().tekan(onClick = onClick).padding(14.dp)) {
        Text(titik.uppercase(), color = MUTED, fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
        Text(p?.name ?: "Cari titik ${titik.lowercase()}", color = if (p == null) TEXT_GREY else INK, fontSize = 14.sp,
            fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** Satu layanan dengan ongkosnya; yang dipilih menampilkan potongan voucher [diskon]. */
@Composable
private fun BarisLayanan(q: Quad, e: Estimate, dipilih: Boolean, diskon: Int, onPilih: () -> Unit) {
    // A kind missing from the estimate shows as Rp0.
    val ongkos = e.fares[q.kind] ?: 0
    Surface(Modifier.fillMaxWidth().padding(top = 8.dp).tekan(onClick = onPilih), shape = RoundedCornerShape(14.dp),
        color = if (dipilih) LILAC else KARTU, border = BorderStroke(1.dp, if (dipilih) BRAND else LINE)) {
        Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            IkonLayanan(q.icon, sizeDp = 36)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(q.name, color = INK, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                // Joins only the non-null parts with " · ". For example, sub, seat and an ETA of 5
                // give "Cepat, anti macet · 👤 1 · jemput ±5 mnt".
                Text(listOfNotNull(q.sub, q.seat.ifEmpty { null }, e.etaPickup[q.kind]?.let { "jemput ±$it mnt" }).joinToString(" · "),
                    color = MUTED, fontSize = 11.5.sp)
            }
            Column(horizontalAlignment = Alignment.End) {
                // The struck-through original price appears only when a discount applies.
                if (diskon > 0) Text(rupiah(ongkos), color = MUTED, fontSize = 11.sp, textDecoration = TextDecoration.LineThrough)
                Text(rupiah(ongkos - diskon), color = INK, fontSize = 15.sp, fontWeight = FontWeight.Black)
                // Shown only when the estimate has a saving for this kind.
                e.hemat[q.kind]?.let { Text("Hemat ${rupiah(it)}", color = BRAND, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
            }
        }
    }
}

/** Cari tempat untuk [titik] ("Jemput"/"Tujuan"), dekat [dekat] dulu. */
@Composable
private fun CariTempat(titik: String, dekat: GeoPoint, onTutup: () -> Unit, onPeta: () -> Unit, onPick: (Place) -> Unit) {
    val ctx = LocalContext.current
    var q by remember { mutableStateOf("") }
    var hasil by remember { mutableStateOf(listOf<Place>()) }
    // Restarts on every keystroke and cancels the previous geocode request. Blank text clears the
    // list, and a failed request also shows an empty list, with no message.
    LaunchedEffect(q) {
        hasil = if (q.isBlank()) emptyList()
        else try { Api.geocode(ctx, q.trim(), dekat.latitude, dekat.longitude) } catch (e: Exception) { emptyList() }
    }
    Dialog(onTutup) {
        Surface(Modifier.fillMaxSize(), color = KARTU) {
            Column {
                Kepala("Titik ${titik.lowercase()}", onTutup)
                OutlinedTextField(q, { q = it }, Modifier.fillMaxWidth().padding(16.dp), label = { Text("Cari tempat") }, singleLine = true)
                LazyColumn {
                    item {
                        // Always the first item, above any results.
                        Text("🗺️ Pilih di peta", Modifier.fillMaxWidth().tekan(onClick = onPeta).padding(16.dp),
                            color = BRAND, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    }
                    // The result rows come from a different helper for the pickup point than for
                    // the destination.
                    if (titik == "Jemput") searchDialogFirstItems(hasil, onPick) else searchDialogSecondItems(hasil, onPick)
                }
            }
        }
    }
}
