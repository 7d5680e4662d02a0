package com.quaronia.penumpang

import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.osmdroid.util.GeoPoint

/**
 * Kendali kamera untuk peta MapLibre; [peta] diisi dari luar begitu peta siap.
 */
class KendaliPeta {
    internal var peta: MapLibreMap? = null

    fun pindahKe(p: GeoPoint) {
        // Does nothing until peta is set; the camera eases over 400 ms.
        peta?.easeCamera(CameraUpdateFactory.newLatLng(LatLng(p.latitude, p.longitude)), 400)
    }
}
