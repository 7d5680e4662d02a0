package com.quaronia.penumpang

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Uang dalam rupiah: 25000 → "Rp25,000" (pemisah ribuan menurut locale). */
fun rupiah(n: Int) = "Rp" + "%,d".format(n)

// Cara bayar pesanan: "cash" (tunai ke driver) atau "wallet" (saldo); lainnya ditampilkan apa adanya.
fun payIcon(payment: String): String = when (payment) {
    "cash" -> "💵"
    "wallet" -> "👛"
    else -> "💳"
}

fun payLabel(payment: String): String = when (payment) {
    "cash" -> "Tunai"
    "wallet" -> "Saldo RBT"
    else -> payment
}

/** Pilihan cara bayar pesanan: tunai atau saldo. */
@Composable
fun PilihBayar(payment: String, onPilih: (String) -> Unit) {
    Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        listOf("cash", "wallet").forEach { p -> Pilihan("${payIcon(p)} ${payLabel(p)}", payment == p, Modifier.weight(1f)) { onPilih(p) } }
    }
}
