package com.quaronia.penumpang

// ─── Data models ───────────────────────────────────────────
data class Trip(
    val id: Int,
    val kind: String,
    val status: String,
    val fare: Int,
    val drop: String,
    val pickup: String,
    val payment: String,
    val created: String
)
