package com.quaronia.penumpang

// ─── Data models ───────────────────────────────────────────
data class Resto(
    val id: Int,
    val name: String,
    val category: String,
    val addr: String,
    val rating: Double?,
    val open: Boolean,
    val photo: String?,
    val lat: Double,
    val lng: Double
)
