// Stand-in for MapLibre Android's map view and map (see org.maplibre.android.MapLibre): the view is a
// plain coloured panel; the map keeps its camera and style and calls its listeners.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.widget.FrameLayout
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds

class MapView(ctx: Context) : FrameLayout(ctx) {
    private val map = MapLibreMap()
    private var destroyed = false

    init { setBackgroundColor(Color.rgb(0xE9, 0xE4, 0xF5)) }

    fun onCreate(state: Bundle?) {}
    fun onStart() {}
    fun onResume() {}
    fun onPause() {}
    fun onStop() {}
    fun onDestroy() { destroyed = true }

    fun getMapAsync(cb: OnMapReadyCallback) { post { if (!destroyed) cb.onMapReady(map) } }
}

fun interface OnMapReadyCallback { fun onMapReady(map: MapLibreMap) }

class UiSettings {
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
    var isAttributionEnabled = true
    var isLogoEnabled = true
}

class MapLibreMap internal constructor() {
    val uiSettings = UiSettings()
    var style: Style? = null
        private set
    private var camera = CameraPosition(LatLng(0.0, 0.0), 0.0, 0.0, 0.0, null)
    private val moveListeners = ArrayList<OnCameraMoveListener>()

    val cameraPosition: CameraPosition get() = camera

    fun setCameraPosition(p: CameraPosition) = moveCamera { p }
    fun moveCamera(u: CameraUpdate) {
        camera = u.apply(camera)
        moveListeners.toList().forEach { it.onCameraMove() }
    }
    /**
     * Ignores durationMs and moves the camera at once, calling the move listeners synchronously,
     * whereas MapLibre animates the camera over that time.
     */
    fun easeCamera(u: CameraUpdate, durationMs: Int) = moveCamera(u)
    /**
     * Ignores padding, unlike MapLibre, which fits the bounds inside it.
     */
    fun getCameraForLatLngBounds(b: LatLngBounds, padding: IntArray): CameraPosition? = CameraPosition.fit(b)
    fun addOnCameraMoveListener(l: OnCameraMoveListener) { moveListeners.add(l) }

    /** The style is ready at once: nothing is fetched from [Style.Builder.uri]. */
    fun setStyle(b: Style.Builder, loaded: Style.OnStyleLoaded) {
        val s = Style(b.uri)
        style = s
        loaded.onStyleLoaded(s)
    }

    fun interface OnCameraMoveListener { fun onCameraMove() }
}
