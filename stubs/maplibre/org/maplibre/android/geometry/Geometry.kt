// Stand-in for MapLibre Android's geometry (see org.maplibre.android.MapLibre).
package org.maplibre.android.geometry

data class LatLng(val latitude: Double, val longitude: Double)

class LatLngBounds(val south: Double, val west: Double, val north: Double, val east: Double) {
    val center get() = LatLng((south + north) / 2, (west + east) / 2)

    class Builder {
        private val pts = ArrayList<LatLng>()
        fun include(p: LatLng) = apply { pts.add(p) }
        fun includes(ps: List<LatLng>) = apply { pts.addAll(ps) }
        fun build(): LatLngBounds {
            // Fewer than two points throw IllegalArgumentException here, whereas MapLibre throws
            // its own InvalidLatLngBoundsException.
            require(pts.size >= 2) { "Cannot create a LatLngBounds from fewer than 2 points" }
            return LatLngBounds(pts.minOf { it.latitude }, pts.minOf { it.longitude },
                pts.maxOf { it.latitude }, pts.maxOf { it.longitude })
        }
    }
}
