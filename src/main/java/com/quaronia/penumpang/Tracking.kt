/*
 * Tracks one order until it is completed or cancelled. A LaunchedEffect polls every 4 seconds and
 * a lifecycle observer polls on each resume, both through muat, which passes the fresh order to
 * terapkan and refreshes route and ETA while a driver is assigned. terapkan alone reacts to status
 * changes: it keeps TripLiveService running for live orders, stops it and clears notifications for
 * finished ones, and posts status notifications. The screen shows the map, a phase header from
 * fase, driver details with chat, the proof photo, cancellation and rating.
 */
package com.quaronia.penumpang

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.osmdroid.util.GeoPoint

/**
 * Terminal statuses: reaching one stops polling, drops the live service, route and ETA, and hides
 * the driver marker.
 */
private val SELESAI = setOf("completed", "cancelled")
/**
 * Statuses that show the cancel button; picking, ongoing and delivering do not.
 */
private val BISA_BATAL = setOf("searching", "waiting_merchant", "accepted", "arriving")

/**
 * Any unknown status, including the empty string used before the first load, shows the loading
 * phase.
 */
private fun fase(status: String): Phase = when (status) {
    "searching" -> Phase("🔎", "Mencari driver", "Menghubungkan ke driver terdekat…")
    "waiting_merchant" -> Phase("🍳", "Menunggu restoran", "Restoran sedang menerima pesananmu.")
    "accepted" -> Phase("🛵", "Driver ditemukan", "Driver bersiap menuju titik jemput.")
    "arriving" -> Phase("🛵", "Driver menuju lokasimu", "Bersiap di titik jemput ya.")
    "picking" -> Phase("📍", "Driver tiba", "Driver sudah di titik jemput.")
    "ongoing" -> Phase("🚀", "Dalam perjalanan", "Kamu sedang menuju tujuan.")
    "delivering" -> Phase("📦", "Pesanan diantar", "Sebentar lagi pesananmu sampai.")
    "completed" -> Phase("🎉", "Pesanan selesai", "Terima kasih sudah naik RBT!")
    "cancelled" -> Phase("❌", "Pesanan dibatalkan", "Pesanan ini telah dibatalkan.")
    else -> Phase("⏳", "Memuat pesanan…", "")
}

/**
 * Reads a {lat, lng} sub-object into a GeoPoint, or null when the key is absent; a missing
 * coordinate comes through as NaN from optDouble.
 */
private fun JSONObject.titik(k: String) = optJSONObject(k)?.let { GeoPoint(it.optDouble("lat"), it.optDouble("lng")) }

/** Lacak satu pesanan sampai selesai: status ditarik tiap 4 detik dan saat aplikasi kembali ke depan. */
@Composable
fun TrackingScreen(orderId: Int, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Every state is keyed on orderId, so opening another order starts from a clean slate.
    var order by remember(orderId) { mutableStateOf<JSONObject?>(null) }
    var rute by remember(orderId) { mutableStateOf<List<Pair<Double, Double>>>(emptyList()) }
    var eta by remember(orderId) { mutableStateOf<Int?>(null) }
    var chat by remember(orderId) { mutableStateOf(false) }
    var sibuk by remember(orderId) { mutableStateOf(false) }
    var bintang by remember(orderId) { mutableStateOf(0) }
    var komentar by remember(orderId) { mutableStateOf("") }
    var galat by remember(orderId) { mutableStateOf<String?>(null) }
    // Back closes the chat first and leaves the screen only when the chat is not open.
    BackHandler { if (chat) chat = false else onBack() }

    // Pergantian status (bukan muatan pertama) jadi notifikasi; selesai/batal membersihkan notif lama dulu.
    fun terapkan(o: JSONObject) {
        val st = o.optString("status")
        val prev = order?.optString("status")
        order = o
        // The new object is stored even when the status is unchanged, so driver position and other
        // fields still update; only the side effects are skipped.
        if (st == prev) return
        if (st in SELESAI) {
            TripLiveService.stop(ctx); Notif.bersihkan(ctx, orderId); rute = emptyList(); eta = null
        } else TripLiveService.start(ctx, orderId)
        // prev is null on the first load, so opening an order that is already running starts the
        // service without posting a notification; a change such as accepted → arriving does post
        // one.
        if (prev != null) Notif.status(ctx, orderId, st)
    }
    // Gagal memuat membiarkan yang sudah tampil.
    suspend fun muat() {
        val o = runCatching { Api.getOrder(ctx, orderId) }.getOrNull() ?: return
        terapkan(o)
        // Route and ETA are fetched only while a driver is attached and the order is live; a
        // failed route call keeps the previous route and ETA.
        if (!o.isNull("driver") && o.optString("status") !in SELESAI)
            runCatching { Api.driverRoute(ctx, orderId) }.onSuccess { rute = it.first; eta = it.second }
    }
    LaunchedEffect(orderId) {
        // null !in SELESAI is true, so the loop runs before the first successful load and keeps
        // retrying failed loads every 4 seconds; it ends once a terminal status is stored.
        while (order?.optString("status") !in SELESAI) { muat(); delay(4000) }
    }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner, orderId) {
        // Resuming triggers an immediate refresh instead of waiting for the next poll, and this
        // still works after the loop has ended.
        val obs = LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_RESUME) scope.launch { muat() } }
        owner.lifecycle.addObserver(obs)
        LifecycleObserverDisposer(owner, obs)
    }
    // optString on a JSON null yields the text "null", hence the isNull check before reading the
    // photo path.
    val bukti = order?.takeIf { !it.isNull("proof_photo") }?.optString("proof_photo")
    var foto by remember(bukti) { mutableStateOf<Bitmap?>(null) }
    // Loaded on the IO dispatcher; keyed on bukti, so each distinct photo path loads once.
    LaunchedEffect(bukti) { if (bukti != null) foto = withContext(Dispatchers.IO) { loadProofImage(bukti) } }

    // This return comes after the effects, so polling and the resume observer stay active while
    // the chat screen is shown.
    if (chat) { ChatScreen(orderId) { chat = false }; return }
    val o = order
    val st = o?.optString("status").orEmpty()
    Column(Modifier.fillMaxSize().background(BG)) {
        Kepala("Pesanan #$orderId", onBack)
        BookMap(Modifier.fillMaxWidth().weight(1f), o?.titik("pickup"), o?.titik("drop"), rute,
            if (st !in SELESAI) o?.titik("driver") else null, bottomInsetFrac = 0.35f)
        Column(Modifier.fillMaxWidth().heightIn(max = 380.dp).background(KARTU).verticalScroll(rememberScrollState()).padding(16.dp)) {
            val f = fase(st)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(f.emoji, fontSize = 32.sp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(f.title, color = INK, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                    Text(f.sub, color = MUTED, fontSize = 13.sp)
                    eta?.let { Text("Estimasi tiba ±$it menit", color = BRAND, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                }
            }
            // Before the first load only the phase header is drawn.
            if (o == null) return@Column
            o.optJSONObject("driver")?.let { d ->
                Row(Modifier.fillMaxWidth().padding(top = 12.dp).clip(RoundedCornerShape(14.dp)).background(PANEL).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text("🧑‍✈️", fontSize = 26.sp)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(d.optString("name"), color = INK, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                        Text("${d.optString("vehicle")} · ${d.optString("plate")}", color = MUTED, fontSize = 12.5.sp)
                    }
                    Surface(Modifier.tekan { chat = true }, shape = RoundedCornerShape(99.dp), color = BRAND) {
                        Text("💬 Chat", Modifier.padding(horizontal = 14.dp, vertical = 8.dp), color = Color.White, fontWeight = FontWeight.Bold)
                    }
                }
            }
            Text("${o.optJSONObject("pickup")?.optString("addr")} → ${o.optJSONObject("drop")?.optString("addr")}",
                Modifier.padding(top = 10.dp), color = INK, fontSize = 13.sp)
            foto?.let {
                Text("Bukti pengantaran", Modifier.padding(top = 12.dp, bottom = 6.dp), color = MUTED, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Image(it.asImageBitmap(), "Foto bukti", Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(14.dp)),
                    contentScale = ContentScale.Crop)
            }
            // The order returned by a successful cancel goes through terapkan, so the service
            // stops and notifications clear as for any terminal status.
            if (st in BISA_BATAL) Tombol("Batalkan Pesanan", !sibuk) {
                sibuk = true; galat = null
                scope.launch {
                    // Ditolak (mis. driver sudah menjemput): alasannya tampil di bawah tombol.
                    runCatching { Api.cancelOrder(ctx, orderId) }.onSuccess { terapkan(it) }.onFailure { galat = it.message }
                    sibuk = false
                }
            }
            galat?.let { Text(it, Modifier.padding(top = 8.dp), color = Color(0xFFD64545), fontSize = 13.sp) }
            if (st == "completed") {
                if (o.optBoolean("rated")) Text("Terima kasih atas penilaianmu " + "★".repeat(o.optInt("stars")),
                    Modifier.padding(top = 14.dp), color = BRAND, fontWeight = FontWeight.Bold)
                else {
                    Text("Beri nilai perjalananmu", Modifier.padding(top = 14.dp), color = INK, fontWeight = FontWeight.Bold)
                    Row {
                        // Tapping star i sets bintang to i, so tapping the third star shows ★★★☆☆;
                        // the submit button stays disabled while bintang is 0.
                        for (i in 1..5) Text(if (i <= bintang) "★" else "☆", Modifier.tekan { bintang = i }.padding(4.dp),
                            color = BRAND, fontSize = 30.sp)
                    }
                    OutlinedTextField(komentar, { komentar = it }, Modifier.fillMaxWidth(), label = { Text("Komentar (opsional)") })
                    Tombol("Kirim Penilaian", bintang > 0 && !sibuk) {
                        sibuk = true
                        // The poll loop has already stopped at completed, so this muat call, apart
                        // from a resume, is the only refetch after a rating is sent.
                        scope.launch { rateOrderTracking(ctx, o, bintang, komentar); muat(); sibuk = false }
                    }
                }
            }
        }
    }
}
