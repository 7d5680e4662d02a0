package com.quaronia.penumpang

import androidx.compose.runtime.MutableState
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** Jarak garis lurus (km) dari titik antar ke warung; null selama titik antar belum diketahui. */
fun distKm(dropState: MutableState<Pair<Double, Double>?>, resto: Resto): Double? {
    val (lat, lng) = dropState.value ?: return null
    val dLat = Math.toRadians(resto.lat - lat)
    val dLng = Math.toRadians(resto.lng - lng)
    val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat)) * cos(Math.toRadians(resto.lat)) * sin(dLng / 2).pow(2)
    return 2 * 6371.0 * asin(sqrt(a))
}
