// Stand-in for MapLibre Android's style layers (see org.maplibre.android.MapLibre).
package org.maplibre.android.style.layers

class PropertyValue<T>(val name: String, val value: T)

abstract class Layer(val id: String, val sourceId: String) {
    val properties = LinkedHashMap<String, Any?>()
    fun withProperties(vararg ps: PropertyValue<*>) = apply { ps.forEach { properties[it.name] = it.value } }
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId)
class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId)

object Property {
    const val LINE_CAP_ROUND = "round"
    const val LINE_JOIN_ROUND = "round"
    const val ICON_ANCHOR_CENTER = "center"
    const val ICON_ANCHOR_BOTTOM = "bottom"
    const val ICON_ROTATION_ALIGNMENT_MAP = "map"
}

object PropertyFactory {
    @JvmStatic fun lineColor(v: String) = PropertyValue("line-color", v)
    @JvmStatic fun lineWidth(v: Float) = PropertyValue("line-width", v)
    @JvmStatic fun lineCap(v: String) = PropertyValue("line-cap", v)
    @JvmStatic fun lineJoin(v: String) = PropertyValue("line-join", v)
    @JvmStatic fun iconImage(v: String) = PropertyValue("icon-image", v)
    @JvmStatic fun iconAnchor(v: String) = PropertyValue("icon-anchor", v)
    @JvmStatic fun iconAllowOverlap(v: Boolean) = PropertyValue("icon-allow-overlap", v)
    @JvmStatic fun iconIgnorePlacement(v: Boolean) = PropertyValue("icon-ignore-placement", v)
    /**
     * Accepts any value, unlike MapLibre, whose overloads take only a Float or an Expression.
     */
    @JvmStatic fun iconRotate(v: Any) = PropertyValue("icon-rotate", v)
    @JvmStatic fun iconRotationAlignment(v: String) = PropertyValue("icon-rotation-alignment", v)
}
