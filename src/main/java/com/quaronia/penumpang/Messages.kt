/*
 * Shows the passenger's chat list with drivers. MessagesScreen fetches Api.mine every six seconds
 * and flattens its "active" and "history" order arrays into Chat entries. It then shows a spinner,
 * an empty state or a LazyColumn of ChatRow items. Tapping a row stores its order id in
 * openOrderId, which draws ChatScreen over the list in the same Box. Closing the chat sets the id
 * back to null.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONArray

/** Halaman "Pesan" — daftar chat driver. */
@Composable
fun MessagesScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Null means the list is showing. A non-null order id opens that chat as an overlay, and it
    // also turns off the BackHandler below so this screen's onBack is not fired by a back press
    // while the chat is open.
    var openOrderId by remember { mutableStateOf<Int?>(null) }
    BackHandler(enabled = openOrderId == null) { onBack() }
    var chats by remember { mutableStateOf<List<Chat>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }

    // Tarik daftar chat, lalu refresh berkala (live dot).
    LaunchedEffect(Unit) {
        // The loop only ends when the composition leaves and the effect's coroutine is cancelled,
        // which normally happens at the delay call.
        while (true) {
            try {
                val m = Api.mine(ctx)
                val items = ArrayList<Chat>()
                // Entries with no driver object or a blank driver name are skipped, so orders that
                // have no named driver never get a row.
                fun scan(arr: JSONArray?, isActive: Boolean) {
                    if (arr == null) return
                    for (i in 0 until arr.length()) {
                        val o = arr.getJSONObject(i)
                        val drv = o.optJSONObject("driver") ?: continue
                        val name = drv.optString("name"); if (name.isBlank()) continue
                        // Drop falls back to "-" only when the "drop" object is missing. A missing
                        // "addr" gives an empty string, as optString does.
                        items.add(Chat(
                            orderId = o.optInt("id"),
                            driver = name,
                            kind = o.optString("kind"),
                            status = o.optString("status"),
                            drop = o.optJSONObject("drop")?.optString("addr") ?: "-",
                            created = o.optString("created"),
                            live = isActive,
                        ))
                    }
                }
                // Active orders are scanned first, so live chats sit above history. Each array
                // keeps its own order.
                scan(m.optJSONArray("active"), true)
                scan(m.optJSONArray("history"), false)
                // The list is replaced whole, and only after both arrays are scanned. A fetch that
                // throws leaves the previous list on screen.
                chats = items
            } catch (_: Exception) {}
            // Loading is cleared after the first attempt even if it failed. A failed first fetch
            // therefore shows the empty state rather than a spinner that never ends.
            loading = false
            delay(6_000)
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().background(KARTU)) {
            Row(Modifier.fillMaxWidth().background(brandGrad)
                .padding(start = 16.dp, top = 28.dp, end = 18.dp, bottom = 16.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Surface(Modifier.size(40.dp).tekan(onClick = { onBack() }), CircleShape, KARTU.copy(0.18f)) {
                    Box(contentAlignment = Alignment.Center) {
                        Text("←", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(Modifier.width(12.dp))
                Text("Pesan", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
            }

            when {
                // The branch order matters: the spinner shows only until the first attempt
                // finishes, then the empty state or the list takes over.
                loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = BRAND, strokeWidth = 3.dp)
                }
                chats.isEmpty() -> Column(
                    Modifier.fillMaxSize().padding(30.dp),
                    verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text("\uD83D\uDCAC", fontSize = 52.sp)
                    Text("Belum ada percakapan", color = INK, fontSize = 18.sp,
                        fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 10.dp))
                    Text("Chat dengan driver akan muncul di sini saat kamu punya pesanan.",
                        color = MUTED, fontSize = 13.5.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 6.dp))
                }
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    items(chats) { c ->
                        ChatRow(c) { openOrderId = c.orderId }
                    }
                }
            }
        }
        // The delegated state is copied into a local val so the null check can smart-cast it to
        // Int.
        val open = openOrderId
        // ChatScreen is declared after the Column inside the Box, so it draws on top of the list.
        if (open != null) ChatScreen(open) { openOrderId = null }
    }
}

/** Label singkat jenis layanan; jenis lain ditampilkan apa adanya. */
private fun kindShort(k: String): String = when (k) {
    "ride_motor" -> "RBT Motor"
    "ride_car" -> "RBT Mobil"
    "food" -> "RBT Makan"
    "express" -> "RBT Kirim"
    else -> k
}

/**
 * Builds one chat row: an avatar with a purple dot for live orders, then the driver name and a
 * service label with a short drop address. A trailing "Aktif" pill marks live orders and a chevron
 * marks the rest. A divider follows each row.
 */
@Composable
private fun ChatRow(c: Chat, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().tekan(onClick = { onClick() })
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Avatar driver (+ titik live bila pesanan masih berjalan).
        Box(contentAlignment = Alignment.BottomEnd) {
            Box(Modifier.size(50.dp).clip(CircleShape).background(LILAC),
                contentAlignment = Alignment.Center) {
                Text("\uD83E\uDDD1\u200D\u2708\uFE0F", fontSize = 24.sp)
            }
            if (c.live) {
                // The outer Box aligns content to BottomEnd, so this dot overlaps the avatar's
                // lower-right edge.
                Box(Modifier.size(13.dp).clip(CircleShape).background(Color(0xFF9333EA)))
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(c.driver, color = INK, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold,
                maxLines = 1)
            // Only the text before the first comma of the address is kept. Example: kind "food"
            // with drop "Jl. Merdeka 5, Bandung" gives "RBT Makan · Jl. Merdeka 5". With no comma
            // the whole string shows, so "-" stays "-".
            Text("${kindShort(c.kind)} · ${c.drop.split(",").first()}", color = MUTED,
                fontSize = 12.5.sp, maxLines = 1)
        }
        if (c.live) {
            Surface(shape = RoundedCornerShape(99.dp), color = BRAND.copy(0.12f)) {
                Text("Aktif", color = BRAND, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp))
            }
        } else {
            Text("›", color = MUTED, fontSize = 20.sp)
        }
    }
    // The divider is emitted after the Row, not inside it, so it lays out below each row within
    // the same list item.
    HorizontalDivider(color = PANEL)
}
