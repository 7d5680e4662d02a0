// Stand-in for MapLibre Android's style sources (see org.maplibre.android.MapLibre).
package org.maplibre.android.style.sources

abstract class Source(val id: String)

/** Holds the GeoJSON text it was last given. */
class GeoJsonSource(id: String, geoJson: String) : Source(id) {
    var json: String = geoJson
        private set
    fun setGeoJson(json: String) { this.json = json }
}
