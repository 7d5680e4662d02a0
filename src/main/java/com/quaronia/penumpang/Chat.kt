package com.quaronia.penumpang

/* ================= models ================= */

internal data class Chat(
    val orderId: Int,
    val driver: String,
    val kind: String,
    val status: String,
    val drop: String,
    val created: String,
    val live: Boolean,
)
