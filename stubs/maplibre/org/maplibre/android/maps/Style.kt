// Stand-in for MapLibre Android's style (see org.maplibre.android.MapLibre): keeps images, sources and layers.
package org.maplibre.android.maps

import android.graphics.Bitmap
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

class Style internal constructor(val uri: String?) {
    val images = LinkedHashMap<String, Bitmap>()
    val sources = LinkedHashMap<String, Source>()
    val layers = ArrayList<Layer>()

    fun addImage(name: String, bmp: Bitmap) { images[name] = bmp }
    fun addSource(s: Source) {
        // A duplicate id throws IllegalArgumentException here, whereas MapLibre throws
        // CannotAddSourceException.
        require(s.id !in sources) { "Source ${s.id} already exists" }
        sources[s.id] = s
    }
    fun addLayer(l: Layer) {
        require(l.sourceId in sources) { "Layer ${l.id} needs source ${l.sourceId}" }
        layers.add(l)
    }
    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as T?

    class Builder {
        var uri: String? = null
            private set
        fun fromUri(u: String) = apply { uri = u }
    }

    fun interface OnStyleLoaded { fun onStyleLoaded(style: Style) }
}
