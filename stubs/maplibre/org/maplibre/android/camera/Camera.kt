// Stand-in for MapLibre Android's camera (see org.maplibre.android.MapLibre).
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import kotlin.math.ln
import kotlin.math.max

class CameraPosition(
    val target: LatLng?, val zoom: Double, val bearing: Double, val tilt: Double, val padding: DoubleArray?,
) {
    class Builder(p: CameraPosition? = null) {
        private var target = p?.target
        private var zoom = p?.zoom ?: 0.0
        private var bearing = p?.bearing ?: 0.0
        private var tilt = p?.tilt ?: 0.0
        private var padding = p?.padding
        fun target(t: LatLng?) = apply { target = t }
        fun zoom(z: Double) = apply { zoom = z }
        fun bearing(b: Double) = apply { bearing = b }
        fun tilt(t: Double) = apply { tilt = t }
        fun padding(l: Double, t: Double, r: Double, b: Double) = apply { padding = doubleArrayOf(l, t, r, b) }
        fun build() = CameraPosition(target, zoom, bearing, tilt, padding)
    }

    companion object {
        /** The widest zoom at which the bounds fit a 512-unit tile view. */
        internal fun fit(b: LatLngBounds): CameraPosition {
            val span = max(max(b.north - b.south, b.east - b.west), 1e-6)
            return CameraPosition(b.center, (ln(360.0 / span) / ln(2.0)).coerceIn(0.0, 20.0), 0.0, 0.0, null)
        }
    }
}

/** Turns the current position into the next one. */
fun interface CameraUpdate { fun apply(now: CameraPosition): CameraPosition }

object CameraUpdateFactory {
    @JvmStatic fun newLatLng(p: LatLng) = CameraUpdate { CameraPosition.Builder(it).target(p).build() }
    @JvmStatic fun newLatLngZoom(p: LatLng, zoom: Double) =
        CameraUpdate { CameraPosition.Builder(it).target(p).zoom(zoom).build() }
    @JvmStatic fun newCameraPosition(p: CameraPosition) = CameraUpdate { p }
    /**
     * The four padding values are ignored and the zoom comes from fit's fixed 512-unit view,
     * unlike MapLibre, which fits the bounds inside the map view's own size less this padding.
     */
    @JvmStatic fun newLatLngBounds(b: LatLngBounds, l: Int, t: Int, r: Int, bottom: Int) = CameraUpdate {
        CameraPosition.fit(b)
    }
}
