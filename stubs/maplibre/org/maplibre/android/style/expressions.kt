// Stand-in for MapLibre Android's style layers, sources and expressions (see org.maplibre.android.MapLibre).
package org.maplibre.android.style.expressions

class Expression(val operator: String, val argument: String) {
    companion object { @JvmStatic fun get(key: String) = Expression("get", key) }
}
