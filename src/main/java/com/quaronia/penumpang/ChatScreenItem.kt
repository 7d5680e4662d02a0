/*
 * Renders a chat with one peer: a header with a back button and the peer's name, a scrolling list
 * of message bubbles, and an input row at the bottom. The text being typed lives in local state,
 * and the list's scroll state is shared with an effect that jumps to the newest message whenever
 * the message count changes. A second effect calls onRefresh every four seconds for as long as the
 * screen stays composed. Sending trims the draft, hands it to onSend and clears the field, so new
 * messages show up only once the caller passes a longer msgs list back in.
 */
package com.quaronia.penumpang

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay

// ─── Layar chat ───
@Composable
internal fun ChatScreen(
    peerName: String,
    msgs: List<Msg>,
    onRefresh: () -> Unit,
    onSend: (String) -> Unit,
    onClose: () -> Unit
) {
    // Kept with remember, so the draft survives recomposition but is not saved across a
    // configuration change.
    var draft by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    // Keyed on the count only, so replacing a message without changing the list size does not
    // scroll. The empty check avoids scrolling to index -1.
    LaunchedEffect(msgs.size) { if (msgs.isNotEmpty()) listState.animateScrollToItem(msgs.size - 1) }
    // Keyed on Unit, so the loop starts once, is cancelled when the screen leaves composition, and
    // keeps calling the onRefresh captured when it started. The first refresh comes after 4 s, not
    // immediately.
    LaunchedEffect(Unit) { while (true) { delay(4000); onRefresh() } }
    Box(Modifier.fillMaxSize().background(OFFWHITE)) {
        // statusBarsPadding keeps the header below the status bar. imePadding lifts the input row
        // above the on-screen keyboard.
        Column(Modifier.fillMaxSize().statusBarsPadding().imePadding()) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onClose) { Icon(Icons.Filled.ArrowBack, null, tint = BRAND) }
                Text(peerName, fontWeight = FontWeight.Black, color = ROSE)
            }
            // weight(1f) gives the list all the height left between the header and the input row.
            LazyColumn(state = listState, modifier = Modifier.weight(1f).padding(horizontal = 8.dp)) {
                items(msgs) { m ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp),
                        horizontalArrangement = if (m.mine) Arrangement.End else Arrangement.Start,
                        verticalAlignment = Alignment.Top) {
                        // Own messages are placed at the end (right in left-to-right layouts) and
                        // filled with BRAND. Others are placed at the start and shown white.
                        Surface(
                            shape = RoundedCornerShape(16.dp),
                            color = if (m.mine) BRAND else Color.White,
                            shadowElevation = 1.dp
                        ) {
                            // Bubbles grow with their content but stop at 260 dp wide.
                            Column(Modifier.padding(8.dp).widthIn(max = 260.dp)) {
                                // The sender name is shown only on incoming messages.
                                if (!m.mine) Text(m.from, fontWeight = FontWeight.Black, fontSize = 11.sp, color = BRAND)
                                // An image wins over text: when imgUrl is set, m.text is not shown
                                // even if present.
                                if (m.imgUrl != null)
                                    AsyncImage(model = Api.abs(m.imgUrl), contentDescription = null,
                                        contentScale = ContentScale.Crop,
                                        modifier = Modifier.size(190.dp, 150.dp).clip(RoundedCornerShape(10.dp)))
                                    else
                                        if (m.text.isNotBlank())
                                        // Reached only when there is no image and the text is not
                                        // blank. A message with neither shows only the time row.
                                        Text(m.text, color = if (m.mine) Color.White else Color(0xFF1A1A1A), fontSize = 13.sp)
                                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    Spacer(Modifier.weight(1f))
                                    // parseIsoMillis returning null gives an empty label.
                                    // Otherwise the millis are formatted as hours:minutes in the
                                    // device's default time zone, e.g. "14:05".
                                    Text(parseIsoMillis(m.ts)?.let { SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(it)) } ?: "",
                                        fontSize = 9.sp, color = if (m.mine) Color.White.copy(0.7f) else TEXT_GREY)
                                    if (m.mine) {
                                        Spacer(Modifier.width(3.dp))
                                        // ✓✓ sent→delivered(diterima)→read(dibaca); warnanya membedakan sent vs delivered
                                        val tickDelivered = m.status == "delivered" || m.status == "read"
                                        Text(
                                            if (tickDelivered) "✓✓" else "✓",
                                            fontSize = 10.sp,
                                            fontWeight = FontWeight.Bold,
                                            color = when (m.status) {
                                                "read" -> Color(0xFF22D3EE) // cyan = sudah dibaca
                                                "delivered" -> Color.White // putih = sudah diterima
                                                else -> Color.White.copy(alpha = 0.55f) // abu = terkirim
                                            }
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(draft, { draft = it }, modifier = Modifier.weight(1f), singleLine = true,
                    placeholder = { Text("Pesan untuk $peerName") })
                // Blank drafts are ignored. The trimmed text is sent and the field is cleared at
                // once, since onSend reports no result back.
                IconButton(onClick = { if (draft.isNotBlank()) { onSend(draft.trim()); draft = "" } }) {
                    Icon(Icons.Filled.Send, null, tint = BRAND)
                }
            }
        }
    }
}
