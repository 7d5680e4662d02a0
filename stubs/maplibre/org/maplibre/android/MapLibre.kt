// Stand-in for MapLibre Android, a native map renderer that can't run on the JVM: only the members the
// app calls. It keeps the camera, style, sources and layers it is given; it draws no map.
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null
        @JvmStatic fun getInstance(ctx: Context): MapLibre =
            instance ?: MapLibre(ctx.applicationContext ?: ctx).also { instance = it }
    }
}
