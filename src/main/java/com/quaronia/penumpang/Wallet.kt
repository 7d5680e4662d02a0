package com.quaronia.penumpang

import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.math.abs

@Composable
fun WalletScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    BackHandler { onBack() }
    var txns by remember { mutableStateOf(listOf<Txn>()) }
    var loading by remember { mutableStateOf(true) }
    // Runs once when the screen enters composition. Any exception leaves txns as the empty list,
    // yet loading still turns false, so a failed fetch shows the same empty-history text as having
    // no transactions.
    LaunchedEffect(Unit) {
        try {
            txns = Api.wallet(ctx).txns
        } catch (_: Exception) {
        }
        loading = false
    }
    Column(Modifier.fillMaxSize().background(PANEL)) {
        Row(
            Modifier.fillMaxWidth().background(brandGrad).statusBarsPadding()
                .padding(start = 16.dp, end = 18.dp, top = 12.dp, bottom = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 40dp circle with the back arrow that calls onBack, the same action as the system back
            // handled above.
            Surface(
                Modifier.size(40.dp).tekan { onBack() }, shape = CircleShape,
                color = KARTU.copy(alpha = .18f), content = ActivitySingletons.backArrow
            )
            Spacer(Modifier.width(12.dp))
            Text("Pembayaran", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        }
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            item {
                // Kartu utama — cara pembayaran.
                Spacer(Modifier.height(16.dp))
                Box(
                    Modifier.fillMaxWidth().shadow(14.dp, RoundedCornerShape(24.dp))
                        .clip(RoundedCornerShape(24.dp))
                        .background(
                            Brush.linearGradient(
                                listOf(Color(0xFF9D6BFF), Color(0xFF7C3AED), Color(0xFF4C1D95))
                            )
                        ),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The decorative circles are pushed past the card's top and right edges; the
                    // card's clip crops them to its rounded shape.
                    Box(
                        Modifier.size(190.dp).offset(210.dp, (-60).dp).clip(CircleShape)
                            .background(Color.White.copy(alpha = .07f))
                    )
                    Box(
                        Modifier.size(130.dp).offset(250.dp, 90.dp).clip(CircleShape)
                            .background(Color.White.copy(alpha = .06f))
                    )
                    Column(Modifier.padding(22.dp)) {
                        Text(
                            "CARA PEMBAYARAN", color = Color.White.copy(alpha = .8f),
                            fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.6.sp
                        )
                        Spacer(Modifier.height(12.dp))
                        Text(
                            "Tunai per perjalanan", color = Color.White, fontSize = 26.sp,
                            fontWeight = FontWeight.Black, letterSpacing = (-0.5).sp
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "Bayar langsung kepada pengemudi saat perjalanan selesai. Ongkos sudah tampil " +
                                "penuh sebelum memesan — tanpa biaya tersembunyi.",
                            color = Color.White.copy(alpha = .9f), fontSize = 12.5.sp, lineHeight = 19.sp
                        )
                    }
                }

                // Riwayat transaksi
                Spacer(Modifier.height(18.dp))
                Text(
                    "RIWAYAT TRANSAKSI", color = MUTED, fontSize = 11.sp, fontWeight = FontWeight.Black,
                    letterSpacing = 1.sp
                )
                Spacer(Modifier.height(4.dp))
                // Waits for loading to end so the empty message does not flash before the fetch
                // returns.
                if (!loading && txns.isEmpty())
                    Text("Belum ada transaksi.", color = MUTED, fontSize = 13.sp, modifier = Modifier.padding(vertical = 16.dp))
            }
            // Each transaction is its own lazy item after the header item, so only visible rows
            // are composed.
            items(txns) { TxnRow(it) }
            item { Spacer(Modifier.height(8.dp)) }
        }
    }
}

// Layar pembayaran — WebView di dalam aplikasi.
@Composable
fun PaymentWebView(url: String, onClose: () -> Unit) {
    // System back closes the payment screen through onClose.
    BackHandler { onClose() }
    Column(Modifier.fillMaxSize().background(KARTU)) {
        Row(
            Modifier.fillMaxWidth().background(brandGrad)
                .padding(start = 16.dp, end = 18.dp, top = 28.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                Modifier.size(40.dp).tekan { onClose() }, shape = CircleShape,
                color = KARTU.copy(alpha = .18f), content = ActivitySingletons.backArrow
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("Pembayaran", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                Text(
                    "Selesaikan lalu tutup — saldo masuk otomatis",
                    color = Color.White.copy(alpha = .85f), fontSize = 11.5.sp
                )
            }
        }
        // The factory runs once, so url is loaded only when the view is created; a later url value
        // is not applied.
        AndroidView(
            factory = { c ->
                WebView(c).apply {
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // Links with a non-http scheme are sent to other apps instead of loading in
                    // this view.
                    webViewClient = PaymentWebViewClient(c)
                    loadUrl(url)
                }
            },
            modifier = Modifier.weight(1f).fillMaxWidth()
        )
    }
}

// Jenis transaksi dompet → ikon + label.
private fun txnMeta(kind: String): Pair<String, String> = when (kind) {
    "earn" -> "💰" to "Pendapatan"
    "refund" -> "↩️" to "Pengembalian"
    "topup" -> "⬆️" to "Top-up saldo"
    "referral" -> "👥" to "Bonus Ajak Teman"
    "cashback" -> "🎁" to "Cashback"
    "fee" -> "✂️" to "Biaya admin"
    "pay" -> "🧾" to "Bayar pesanan"
    else -> "⚙️" to "Penyesuaian"
}

@Composable
private fun TxnRow(txn: Txn) {
    val (ico, label) = txnMeta(txn.kind)
    // Zero counts as a credit and shows as "+Rp0".
    val plus = txn.amount >= 0
    // Pending rows are shown grey whatever their sign.
    val pending = txn.status == "pending"
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(40.dp).clip(CircleShape).background(BG), contentAlignment = Alignment.Center) {
            Text(ico, fontSize = 18.sp)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(label, color = INK, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(
                prettyDate(txn.created) + if (pending) " · menunggu" else "",
                color = MUTED, fontSize = 11.5.sp, maxLines = 1
            )
        }
        // The sign is printed separately and the amount made absolute so debits get the "−"
        // character, not a hyphen. The grouping separator follows the default locale: 15000 prints
        // as "15,000" or "15.000".
        Text(
            "${if (plus) "+" else "−"}Rp${"%,d".format(abs(txn.amount))}",
            color = if (pending) MUTED else if (plus) Color(0xFF9333EA) else INK,
            fontSize = 14.5.sp, fontWeight = FontWeight.Black
        )
    }
    HorizontalDivider(color = PANEL)
}

// yyyy-MM-dd… → "d Mmm yyyy"
private fun prettyDate(iso: String): String {
    // Anything shorter than a full yyyy-MM-dd prefix shows no date at all.
    if (iso.length < 10) return ""
    // Index 0 is a placeholder so month numbers 1 to 12 index directly.
    val bulan = listOf("", "Jan", "Feb", "Mar", "Apr", "Mei", "Jun", "Jul", "Agu", "Sep", "Okt", "Nov", "Des")
    return try {
        // toInt drops the day's leading zero. A non-numeric part or a month outside 1 to 12 throws
        // and falls back to the raw first 10 characters.
        val p = iso.substring(0, 10).split("-")
        "${p[2].toInt()} ${bulan[p[1].toInt()]} ${p[0]}"
    } catch (_: Exception) { iso.substring(0, 10) }
}

/**
 * balance is stored as given, not summed from txns.
 */
data class Wallet(val balance: Int, val txns: List<Txn>)
