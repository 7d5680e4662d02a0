/*
 * Holds distance in km, duration in minutes and keyed fares; route, hemat and etaPickup default
 * empty.
 */
package com.quaronia.penumpang

data class Estimate(
    val distanceKm: Double,
    val durationMin: Int,
    val fares: Map<String, Int>,
    val route: List<Pair<Double, Double>> = emptyList(), // polyline
    val hemat: Map<String, Int> = emptyMap(),
    val etaPickup: Map<String, Int> = emptyMap(),
)
