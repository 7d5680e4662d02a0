package com.quaronia.penumpang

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
