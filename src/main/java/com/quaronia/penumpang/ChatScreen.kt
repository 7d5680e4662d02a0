/*
 * Shows the chat with the driver for one order. It loads the driver's name and the messages, then
 * passes them to the display overload of ChatScreen along with refresh and send callbacks. Both
 * states are keyed on orderId, so opening another order starts from an empty list and the "Driver"
 * placeholder.
 */
package com.quaronia.penumpang

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.launch

/** Chat dengan driver satu pesanan: memuat dan mengirim lewat Api, ditampilkan oleh ChatScreen di ChatScreenItem. */
@Composable
fun ChatScreen(orderId: Int, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    BackHandler { onClose() }
    var msgs by remember(orderId) { mutableStateOf<List<Msg>>(emptyList()) }
    var driver by remember(orderId) { mutableStateOf("Driver") }
    // Gagal memuat membiarkan pesan yang sudah tampil.
    suspend fun muat() { runCatching { Api.messages(ctx, orderId) }.onSuccess { msgs = it } }
    LaunchedEffect(orderId) {
        // A failed request, missing driver or blank name keeps the "Driver" placeholder. The
        // messages load only after this call finishes.
        runCatching { Api.getOrder(ctx, orderId).optJSONObject("driver")?.optString("name") }
            .getOrNull()?.takeIf { it.isNotBlank() }?.let { driver = it }
        muat()
    }
    // A failed send is swallowed by runCatching, and the list is reloaded either way, so an unsent
    // message simply does not appear.
    ChatScreen(driver, msgs, onRefresh = { scope.launch { muat() } },
        onSend = { t -> scope.launch { runCatching { Api.sendMessage(ctx, orderId, t) }; muat() } }, onClose = onClose)
}
