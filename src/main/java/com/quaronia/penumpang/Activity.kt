/*
 * Shows the passenger's trip activity list. It polls the server every six seconds for active and
 * past trips, turns each JSON record into a Trip, and renders them as two labelled sections of
 * cards. ActivityScreen owns the polling loop and the three state values that pick between a
 * spinner, an empty message and the list. TripCard formats each trip using the kind, status and
 * date helpers. Only active cards respond to taps, passing the trip id to onResumeOrder; the
 * system back press and the header button both call onBack.
 */
package com.quaronia.penumpang

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Maps a trip kind to an emoji and a service label. An unrecognised kind keeps its raw string as
 * the label, so an empty kind gives an empty label.
 */
private fun kindMeta(k: String): Pair<String, String> = when (k) {
    "ride_motor" -> "🏍️" to "RBT Motor"
    "ride_car" -> "🚗" to "RBT Mobil"
    "ride_car6" -> "🚐" to "RBT Mobil 6"
    "express" -> "📦" to "RBT Kirim"
    "food" -> "🍜" to "RBT Makan"
    else -> "🛵" to k
}

/**
 * Both waiting_merchant and searching show as "Mencari". Any other status not listed, including an
 * empty one, falls through to "Berlangsung" in the brand colour.
 */
private fun statusChip(s: String): Pair<String, Color> = when (s) {
    "waiting_merchant", "searching" -> "Mencari" to BRAND
    "cancelled" -> "Dibatalkan" to Color(0xFFD64545)
    "completed" -> "Selesai" to Color(0xFF9333EA)
    else -> "Berlangsung" to BRAND
}

/**
 * Reads only the first ten characters as year-month-day. Inputs shorter than that give an empty
 * string.
 */
private fun prettyDate(iso: String): String {
    // "2026-07-06 14:22:58" → "6 Jul 2026"
    if (iso.length < 10) return ""
    // Index 0 is a blank filler so that month numbers 1 to 12 index the list directly; toInt also
    // drops leading zeros such as "07".
    val mo = listOf("", "Jan", "Feb", "Mar", "Apr", "Mei", "Jun", "Jul", "Agu", "Sep", "Okt", "Nov", "Des")
    // A missing dash, non-numeric part or month outside 1..12 throws here. For example,
    // "2026/07/06" splits into one part, so p[2] fails.
    return try {
        val p = iso.substring(0, 10).split("-")
        "${p[2].toInt()} ${mo[p[1].toInt()]} ${p[0]}"
    } catch (_: Exception) {
        // The fallback shows the raw date prefix unchanged, such as "2026/07/06".
        iso.substring(0, 10)
    }
}

/**
 * Missing numeric fields become 0 and missing strings become empty, with payment defaulting to
 * "cash". An address is "-" only when the whole pickup or drop object is absent; an object without
 * addr gives an empty string.
 */
private fun JSONObject.toTrip() = Trip(
    id = optInt("id"),
    kind = optString("kind"),
    status = optString("status"),
    fare = optInt("fare"),
    drop = optJSONObject("drop")?.optString("addr") ?: "-",
    pickup = optJSONObject("pickup")?.optString("addr") ?: "-",
    payment = optString("payment", "cash"),
    created = optString("created"),
)

@Composable
fun ActivityScreen(
    onBack: () -> Unit,
    onResumeOrder: (Int) -> Unit,
) {
    val ctx = LocalContext.current
    BackHandler { onBack() }

    var active by remember { mutableStateOf<List<Trip>>(emptyList()) }
    var history by remember { mutableStateOf<List<Trip>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }

    // Keyed on Unit, so the loop starts once when the screen enters composition. It is cancelled
    // at the delay suspension when the screen leaves.
    LaunchedEffect(Unit) {
        while (true) {
            try {
                val r = Api.mine(ctx)
                // Each list is replaced only when its array is present in the response. An absent
                // array, or any exception (swallowed below), leaves the previous list on screen.
                r.optJSONArray("active")?.let { a ->
                    active = (0 until a.length()).map { a.getJSONObject(it).toTrip() }
                }
                r.optJSONArray("history")?.let { a ->
                    history = (0 until a.length()).map { a.getJSONObject(it).toTrip() }
                }
            } catch (_: Exception) {}
            // Cleared after the first attempt whether it succeeded or not. A failed first fetch
            // therefore shows the empty message instead of an endless spinner.
            loading = false
            delay(6000)
        }
    }

    Column(Modifier.fillMaxSize().background(KARTU)) {
        // Header
        Row(
            Modifier.fillMaxWidth().background(brandGrad).statusBarsPadding().padding(start = 16.dp, end = 18.dp, top = 12.dp, bottom = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(modifier = Modifier.size(40.dp).tekan(onClick = { onBack() }), shape = CircleShape, color = KARTU.copy(alpha = 0.18f),
                content = ActivitySingletons.backArrow)
            Spacer(Modifier.width(12.dp))
            Text("Aktivitas", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        }

        // Loading takes priority; the empty message appears only once both lists are empty after a
        // fetch attempt.
        if (loading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = BRAND, strokeWidth = 3.dp)
            }
        } else if (active.isEmpty() && history.isEmpty()) {
            Column(
                Modifier.fillMaxSize().padding(30.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("🧾", fontSize = 52.sp)
                Text("Belum ada perjalanan", Modifier.padding(top = 10.dp), color = INK, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                Text(
                    "Pesananmu akan muncul di sini setelah kamu naik RBT.",
                    Modifier.padding(top = 6.dp), color = MUTED, fontSize = 13.5.sp,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                )
            }
        } else {
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                if (active.isNotEmpty()) {
                    item { SectionLabel("Sedang Berlangsung") }
                    // Only active trips get a callback that resumes the order by id.
                    items(active) { t -> TripCard(t, true) { onResumeOrder(t.id) } }
                }
                if (history.isNotEmpty()) {
                    item { SectionLabel("Riwayat Perjalanan") }
                    // History cards get a no-op because TripCard disables clicking for them
                    // anyway.
                    items(history) { t -> TripCard(t, false) { } }
                }
                item { Spacer(Modifier.height(20.dp)) }
            }
        }
    }
}

@Composable
internal fun SectionLabel(s: String) {
    Text(s, Modifier.padding(top = 16.dp, bottom = 6.dp), color = MUTED, fontSize = 11.sp, fontWeight = FontWeight.Bold)
}

@Composable
internal fun TripCard(t: Trip, active: Boolean, onClick: () -> Unit) {
    val (emoji, namaLayanan) = kindMeta(t.kind)
    val (statusLabel, statusColor) = statusChip(t.status)
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp).tekan(enabled = active, onClick = onClick),
        shape = RoundedCornerShape(16.dp), color = KARTU, shadowElevation = 2.dp,
        border = androidx.compose.foundation.BorderStroke(1.dp, LINE),
    ) {
        Column(Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(46.dp).clip(RoundedCornerShape(13.dp)).background(LILAC), contentAlignment = Alignment.Center) {
                    // A blank kind still draws the ride_motor icon, even though the label from
                    // kindMeta is then empty.
                    IkonLayanan(t.kind.ifBlank { "ride_motor" }, sizeDp = 30)
                }
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(namaLayanan, color = INK, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                    Text(prettyDate(t.created), color = MUTED, fontSize = 11.5.sp)
                }
                Surface(shape = RoundedCornerShape(99.dp), color = statusColor.copy(alpha = 0.12f)) {
                    Text(statusLabel, Modifier.padding(horizontal = 10.dp, vertical = 4.dp), color = statusColor,
                        fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
            Spacer(Modifier.height(10.dp))
            // rute ringkas
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(Color(0xFF9333EA)))
                Spacer(Modifier.width(10.dp))
                // Shows only the text before the first comma. An address without commas, or "-",
                // is shown whole.
                Text(t.pickup.split(",").first(), Modifier.weight(1f), color = MUTED, fontSize = 12.5.sp, maxLines = 1)
            }
            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(8.dp).clip(RoundedCornerShape(2.dp)).background(Color(0xFFD64545)))
                Spacer(Modifier.width(10.dp))
                Text(t.drop.split(",").first(), Modifier.weight(1f), color = INK, fontWeight = FontWeight.Bold, fontSize = 13.sp, maxLines = 1)
            }
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // "%,d" groups thousands using the device's default locale, so a fare of 15000
                // shows as "Rp15,000" or "Rp15.000" depending on the locale.
                Text("Rp" + "%,d".format(t.fare), color = INK, fontSize = 15.sp, fontWeight = FontWeight.Black, modifier = Modifier.weight(1f))
                Text("${payIcon(t.payment)} ${payLabel(t.payment)}", color = MUTED, fontSize = 12.sp)
                // The tracking hint appears only on active cards, matching the cards that respond
                // to taps.
                if (active) {
                    Spacer(Modifier.width(10.dp))
                    Text("Lacak ›", color = BRAND, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
