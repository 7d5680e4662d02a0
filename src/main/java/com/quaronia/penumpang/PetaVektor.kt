/*
 * Renders a passenger MapLibre vector map in Compose, showing a route line, pickup and destination
 * markers and an animated driver marker, plus a second map for picking a point by panning. BookMap
 * keeps one MapView for the life of the composition and ties its lifecycle to a DisposableEffect.
 * When the style finishes loading, it registers icon images, GeoJSON sources and layers, then sets
 * a flag that both LaunchedEffects wait on. The first effect rewrites the pickup, destination and
 * route sources and frames the camera only when a key built from those inputs changes. The second
 * runs a loop about every 33 ms that snaps the driver to the route, smooths its position and
 * heading, and moves the camera to follow it.
 */
package com.quaronia.penumpang

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import org.json.JSONObject
import org.maplibre.android.MapLibre
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.osmdroid.util.GeoPoint

/**
 * Peta vektor penumpang berbasis MapLibre Native.
 */

const val GAYA_RBT = "https://peta-app.example/static/peta-gaya.json"
const val GAYA_RBT_GELAP = "https://peta-app.example/static/peta-gaya-gelap.json"

/**
 * Uses the device clock at call time, so local hours 6 through 17 inclusive give the light style
 * and every other hour gives the dark one; for example, 17:59 gives light and 18:00 gives dark.
 * Callers read it only inside getMapAsync, so an open map does not switch styles when the hour
 * changes.
 */
fun gayaPetaUrl(ctx: android.content.Context): String {
    val jam = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
    return if (jam in 6..17) GAYA_RBT else GAYA_RBT_GELAP
}

/**
 * Source ids are created once in the style callback and looked up again by the same string through
 * getSourceAs, so both places must use these constants.
 */
private const val S_RUTE = "rbt-rute"
private const val S_JEMPUT = "rbt-jemput"
private const val S_TUJUAN = "rbt-tujuan"
private const val S_DRIVER = "rbt-driver"
// Nama ikon yang didaftarkan ke gaya peta
private const val I_JEMPUT = "ikon-jemput"
private const val I_TUJUAN = "ikon-tujuan"
private const val I_DRIVER = "ikon-driver"

/** Ubah drawable jadi Bitmap (dipakai peta sebagai ikon). */
private fun bitmapDari(ctx: android.content.Context, resId: Int, ukuran: Int): Bitmap {
    // The !! throws if the resource id does not resolve to a drawable. Setting the bounds to the
    // full square scales the drawable to ukuran by ukuran, so a non-square image is stretched.
    val d = ContextCompat.getDrawable(ctx, resId)!!
    val bmp = Bitmap.createBitmap(ukuran, ukuran, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    d.setBounds(0, 0, ukuran, ukuran)
    d.draw(c)
    return bmp
}

/**
 * Ikon driver: lingkaran putih + cincin ungu + anak panah, digambar di canvas.
 */
fun driverMarkerBitmap(ctx: android.content.Context): Bitmap {
    // Every position below is measured from the centre at 54 using fixed pixel offsets, so
    // changing size alone would shift the arrow and rings out of proportion.
    val size = 108
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val p = Paint(Paint.ANTI_ALIAS_FLAG)
    // bayangan ringan
    p.color = Color.parseColor("#33000000")
    // The shadow disc has radius 48 and sits 2 px lower, while the white disc has radius 46, so
    // only a thin rim of shadow shows, mostly at the bottom.
    c.drawCircle(size / 2f, size / 2f + 2f, size / 2f - 6f, p)
    // lingkaran putih
    p.color = Color.WHITE
    c.drawCircle(size / 2f, size / 2f, size / 2f - 8f, p)
    // cincin ungu
    p.color = Color.parseColor("#7C3AED")
    p.style = Paint.Style.STROKE
    p.strokeWidth = 7f
    // The stroke is centred on radius 43 with width 7, so it covers radii 39.5 to 46.5 and lies
    // along the white disc's edge.
    c.drawCircle(size / 2f, size / 2f, size / 2f - 11f, p)
    // anak panah ungu
    p.style = Paint.Style.FILL
    // The tip is at y=28, the back corners are at y=76 and the notch is at y=65, so the arrow
    // points to the top of the bitmap, which is heading 0 before the layer rotates it.
    val path = Path().apply {
        moveTo(size / 2f, size / 2f - 26f)
        lineTo(size / 2f + 19f, size / 2f + 22f)
        lineTo(size / 2f, size / 2f + 11f)
        lineTo(size / 2f - 19f, size / 2f + 22f)
        close()
    }
    c.drawPath(path, p)
    return bmp
}

// Arah (bearing) dari a ke b, dalam derajat 0..360
private fun arahDerajat(a: GeoPoint, b: GeoPoint): Double {
    // This is the initial great-circle bearing. atan2 returns -180..180, and adding 360 then
    // taking mod 360 maps that to 0 until 360; for example, due west gives -90, which becomes 270.
    // Identical points give atan2(0,0), which is 0.
    val dLon = Math.toRadians(b.longitude - a.longitude)
    val lat1 = Math.toRadians(a.latitude)
    val lat2 = Math.toRadians(b.latitude)
    val y = kotlin.math.sin(dLon) * kotlin.math.cos(lat2)
    val x = kotlin.math.cos(lat1) * kotlin.math.sin(lat2) -
        kotlin.math.sin(lat1) * kotlin.math.cos(lat2) * kotlin.math.cos(dLon)
    return (Math.toDegrees(kotlin.math.atan2(y, x)) + 360) % 360
}

/** Proyeksi titik GPS ke rute (cari segmen terdekat 60 indeks ke depan). */
private fun tempelKeRute(rute: List<Pair<Double, Double>>, titik: GeoPoint, dariIdx: Int, jendela: Int = 60): Pair<GeoPoint, Int> {
    // Treats raw degrees of longitude and latitude as a flat plane. With fewer than two route
    // points, the GPS point and the starting index come back unchanged.
    if (rute.size < 2) return titik to dariIdx
    var bestD = Double.MAX_VALUE
    var bestPt = titik
    var bestIdx = dariIdx
    val mulai = maxOf(0, dariIdx)
    // Checks segments from dariIdx to dariIdx+jendela, capped at size-2, the last segment start;
    // for example, 100 points starting at 70 check segments 70..98. If dariIdx is past size-2, the
    // range is empty and the raw point is returned, which is why the caller resets its index
    // first.
    val akhir = minOf(rute.size - 2, dariIdx + jendela)
    for (i in mulai..akhir) {
        val (lat1, lon1) = rute[i]
        val (lat2, lon2) = rute[i + 1]
        val dx = lon2 - lon1
        val dy = lat2 - lat1
        val len2 = dx * dx + dy * dy
        // t is the projection of the point onto the segment, clamped to 0..1 so the foot stays on
        // the segment. A zero-length segment uses its start point.
        val t = if (len2 <= 0.0) 0.0 else (((titik.longitude - lon1) * dx + (titik.latitude - lat1) * dy) / len2).coerceIn(0.0, 1.0)
        val px = lon1 + t * dx
        val py = lat1 + t * dy
        val d2 = (titik.longitude - px) * (titik.longitude - px) + (titik.latitude - py) * (titik.latitude - py)
        // The strict < keeps the earliest segment on ties. Because the search starts at dariIdx,
        // the returned index never drops below it, so the snap does not jump back along the route.
        if (d2 < bestD) { bestD = d2; bestPt = GeoPoint(py, px); bestIdx = i }
    }
    return bestPt to bestIdx
}

private fun titikJson(p: GeoPoint?, arah: Double = 0.0): String {
    // A null point gives an empty FeatureCollection, which clears that source's marker. GeoJSON
    // puts longitude first, and the arah property feeds the driver layer's iconRotate expression.
    if (p == null) return """{"type":"FeatureCollection","features":[]}"""
    return JSONObject()
        .put("type", "FeatureCollection")
        .put(
            "features",
            org.json.JSONArray().put(
                JSONObject()
                    .put("type", "Feature")
                    .put("geometry", JSONObject().put("type", "Point").put("coordinates", org.json.JSONArray().put(p.longitude).put(p.latitude)))
                    .put("properties", JSONObject().put("arah", arah))
            )
        ).toString()
}

/**
 * Fewer than two points gives an empty collection, because a LineString needs at least two
 * positions. Each (lat, lng) pair is swapped to [lng, lat].
 */
private fun ruteJson(rute: List<Pair<Double, Double>>): String {
    if (rute.size < 2) return """{"type":"FeatureCollection","features":[]}"""
    val coords = org.json.JSONArray()
    for ((lat, lng) in rute) coords.put(org.json.JSONArray().put(lng).put(lat))
    return JSONObject()
        .put("type", "FeatureCollection")
        .put(
            "features",
            org.json.JSONArray().put(
                JSONObject()
                    .put("type", "Feature")
                    .put("geometry", JSONObject().put("type", "LineString").put("coordinates", coords))
                    .put("properties", JSONObject())
            )
        ).toString()
}

/** Bingkai seluruh bounds di bagian layar di atas bottom-sheet. */
private fun fitPenuh(view: MapView, map: MapLibreMap, bounds: LatLngBounds, fFrac: Float) {
    // The fallback size is used before layout, while width or height is 0. Padding is 14% of width
    // on each side, 12% of height on top and fFrac of height at the bottom; for example, 1000x2000
    // with 0.55 gives 140, 240, 140 and 1100. The ease lasts 600 ms.
    val h = view.height.takeIf { it > 0 } ?: 1600
    val w = view.width.takeIf { it > 0 } ?: 1000
    val hs = (w * 0.14).toInt()
    map.easeCamera(
        CameraUpdateFactory.newLatLngBounds(bounds, hs, (h * 0.12).toInt(), hs, (h * fFrac).toInt()),
        600,
    )
}

@Composable
fun BookMap(
    modifier: Modifier,
    pickup: GeoPoint?,
    dest: GeoPoint?,
    route: List<Pair<Double, Double>>,
    driver: GeoPoint?,
    bottomInsetFrac: Float = 0.55f,
) {
    val ctx = LocalContext.current
    // Becomes true only at the end of the style callback. Both effects use it as a key, so they
    // run again once the sources and layers exist.
    val gayaDipasang = remember { mutableStateOf(false) }
    // Holds the key of the last framed state, or "p1" after the pickup-only zoom, so
    // recompositions with the same inputs do not refit the camera.
    var kunciBingkai by remember { mutableStateOf("") }

    // MapLibre.getInstance runs before the MapView is built. remember keeps this single view
    // across recompositions, and onCreate gets no saved state.
    val view = remember { MapLibre.getInstance(ctx); MapView(ctx).apply { onCreate(null) } }
    // With the Unit key, the view starts once on entry and is fully destroyed when BookMap leaves
    // composition, independent of the host Activity's own pause and resume.
    DisposableEffect(Unit) {
        view.onStart(); view.onResume()
        onDispose { view.onPause(); view.onStop(); view.onDestroy() }
    }

    // getMapAsync fills this later; until then both effects skip their work.
    val mapState = remember { mutableStateOf<MapLibreMap?>(null) }
    var posBingkai by remember { mutableStateOf<GeoPoint?>(null) }

    AndroidView(
        factory = {
            view.getMapAsync { map ->
                mapState.value = map
                map.uiSettings.isRotateGesturesEnabled = true
                map.uiSettings.isTiltGesturesEnabled = false
                map.uiSettings.isAttributionEnabled = true
                map.uiSettings.isLogoEnabled = false
                // Posisi awal sebelum gaya dimuat
                map.setCameraPosition(CameraPosition.Builder().target(LatLng(3.5952, 98.6722)).zoom(14.0).build())
                // Layers added later draw on top, so the stack from bottom to top is route halo,
                // route, pickup, destination, driver. Every source starts empty and the effects
                // fill it.
                map.setStyle(Style.Builder().fromUri(gayaPetaUrl(ctx))) { s ->
                    // ikon, sumber, dan lapisan didaftarkan setelah gaya selesai dimuat
                    s.addImage(I_JEMPUT, bitmapDari(ctx, R.drawable.mk_pickup, 84))
                    s.addImage(I_TUJUAN, bitmapDari(ctx, R.drawable.mk_dest, 96))
                    s.addImage(I_DRIVER, driverMarkerBitmap(ctx))
                    s.addSource(GeoJsonSource(S_RUTE, ruteJson(emptyList())))
                    // rute: garis tepi putih tebal di bawah, garis ungu di atas
                    s.addLayer(
                        LineLayer("lyr-rute-kelim", S_RUTE).withProperties(
                            PropertyFactory.lineColor("#FFFFFF"),
                            PropertyFactory.lineWidth(9f),
                            PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                            PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                        )
                    )
                    s.addLayer(
                        LineLayer("lyr-rute", S_RUTE).withProperties(
                            PropertyFactory.lineColor("#7C3AED"),
                            PropertyFactory.lineWidth(5f),
                            PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                            PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                        )
                    )
                    s.addSource(GeoJsonSource(S_JEMPUT, titikJson(null)))
                    // Allowing overlap and ignoring placement keep each marker drawn even when it
                    // collides with labels or other icons.
                    s.addLayer(
                        SymbolLayer("lyr-jemput", S_JEMPUT).withProperties(
                            PropertyFactory.iconImage(I_JEMPUT),
                            PropertyFactory.iconAnchor(Property.ICON_ANCHOR_CENTER),
                            PropertyFactory.iconAllowOverlap(true),
                            PropertyFactory.iconIgnorePlacement(true),
                        )
                    )
                    s.addSource(GeoJsonSource(S_TUJUAN, titikJson(null)))
                    s.addLayer(
                        SymbolLayer("lyr-tujuan", S_TUJUAN).withProperties(
                            PropertyFactory.iconImage(I_TUJUAN),
                            // ujung bawah ikon menunjuk titik tujuan
                            PropertyFactory.iconAnchor(Property.ICON_ANCHOR_BOTTOM),
                            PropertyFactory.iconAllowOverlap(true),
                            PropertyFactory.iconIgnorePlacement(true),
                        )
                    )
                    s.addSource(GeoJsonSource(S_DRIVER, titikJson(null)))
                    s.addLayer(
                        SymbolLayer("lyr-driver", S_DRIVER).withProperties(
                            PropertyFactory.iconImage(I_DRIVER),
                            PropertyFactory.iconAnchor(Property.ICON_ANCHOR_CENTER),
                            PropertyFactory.iconAllowOverlap(true),
                            PropertyFactory.iconIgnorePlacement(true),
                            // diputar sesuai properti "arah" tiap fitur
                            PropertyFactory.iconRotate(Expression.get("arah")),
                            PropertyFactory.iconRotationAlignment(Property.ICON_ROTATION_ALIGNMENT_MAP),
                        )
                    )
                    // This is set last so neither effect sees the flag before all sources and
                    // layers are added.
                    gayaDipasang.value = true
                }
            }
            view
        },
        modifier = modifier,
    )

    // Perbarui sumber data saat fase berubah, lalu bingkai kamera bila perlu.
    LaunchedEffect(gayaDipasang.value, pickup, dest, route, driver, bottomInsetFrac) {
        // Nothing happens until map, style and flag are all present. A later change of the flag
        // restarts this effect.
        val m = mapState.value ?: return@LaunchedEffect
        val s = m.style ?: return@LaunchedEffect
        if (!gayaDipasang.value) return@LaunchedEffect

        // 1) perbarui sumber data
        s.getSourceAs<GeoJsonSource>(S_JEMPUT)?.setGeoJson(titikJson(pickup))
        s.getSourceAs<GeoJsonSource>(S_TUJUAN)?.setGeoJson(titikJson(dest))
        // setGeoJson replaces a whole source each run, so a null pickup or destination removes
        // that marker and a route with fewer than two points clears the line.
        s.getSourceAs<GeoJsonSource>(S_RUTE)?.setGeoJson(ruteJson(route))
        // Posisi driver diperbarui oleh LaunchedEffect kedua di bawah

        // 2) animasi kamera hanya bila ada perubahan berarti
        val pts = ArrayList<LatLng>()
        pickup?.let { pts.add(LatLng(it.latitude, it.longitude)) }
        dest?.let { pts.add(LatLng(it.latitude, it.longitude)) }
        driver?.let { pts.add(LatLng(it.latitude, it.longitude)) }
        // Every route vertex is included, so the bounds cover the whole route, not just its
        // endpoints.
        for ((lat, lng) in route) pts.add(LatLng(lat, lng))
        val adaDriver = driver != null
        // The key holds only whether a driver exists, not where it is, and only the route's size,
        // so a new route with the same point count does not reframe.
        val pKey = "${pickup?.latitude},${pickup?.longitude}|${dest?.latitude},${dest?.longitude}|${route.size}|$adaDriver|$bottomInsetFrac"
        // Apakah driver sudah bergeser jauh dari posisinya saat bingkai terakhir
        val bingkai = posBingkai
        val geserDriverJauh = driver != null && bingkai != null &&
            (kotlin.math.abs(driver.latitude - bingkai.latitude) + kotlin.math.abs(driver.longitude - bingkai.longitude)) > 0.0035
        // rute ini sudah dibingkai, atau kamera sedang mengikuti driver
        if (pts.size >= 2 && (adaDriver || pKey == kunciBingkai)) return@LaunchedEffect
        // With fewer than two points, only a lone pickup moves the camera: one ease to zoom 15,
        // with "p1" blocking repeats. A lone destination does nothing.
        if (pts.size < 2) {
            pickup?.let {
                if (kunciBingkai != "p1") {
                    m.easeCamera(CameraUpdateFactory.newLatLngZoom(LatLng(it.latitude, it.longitude), 15.0), 500)
                    kunciBingkai = "p1"
                }
            }
            return@LaunchedEffect
        }
        try {
            val bounds = LatLngBounds.Builder().includes(pts).build()
            // bottom-sheet menutupi bagian bawah layar — padding bawah mengikuti tingginya
            val h = view.height.takeIf { it > 0 } ?: 1600
            val w = view.width.takeIf { it > 0 } ?: 1000
            // Keeps the bottom-sheet padding between 35% and 78% of height; for example, 0.9
            // becomes 0.78.
            val fFrac = bottomInsetFrac.coerceIn(0.35f, 0.78f)
            val hs = (w * 0.14).toInt()
            val pad = intArrayOf(hs, (h * 0.12).toInt(), hs, (h * fFrac).toInt())
            if (adaDriver) {
                val pos = m.getCameraForLatLngBounds(bounds, pad)
                if (pos != null) {
                    // mundurkan zoom sedikit, lalu batasi ke rentang wajar
                    val zOut = (pos.zoom - 0.4).coerceIn(11.0, 15.5)
                    m.easeCamera(
                        CameraUpdateFactory.newCameraPosition(
                            CameraPosition.Builder().target(pos.target).zoom(zOut).build()
                        ), 700,
                    )
                } else {
                    m.easeCamera(CameraUpdateFactory.newLatLngBounds(bounds, pad[0], pad[1], pad[2], pad[3]), 700)
                }
                kunciBingkai = pKey
                posBingkai = driver
            } else {
                // The key is stored before the delay. If any input changes during those 450 ms,
                // Compose cancels this coroutine and the second fit never runs.
                fitPenuh(view, m, bounds, fFrac)
                kunciBingkai = pKey
                posBingkai = driver
                // bingkai sekali lagi setelah jeda singkat
                kotlinx.coroutines.delay(450)
                fitPenuh(view, m, bounds, fFrac)
            }
        } catch (e: Exception) { }
    }

    // Loop animasi ikon driver (~30 fps): tempel ke rute, haluskan posisi dan
    // arah, kamera mengikuti driver.
    val posTerkini = rememberUpdatedState(driver)
    // rememberUpdatedState lets the long-running loop read the newest driver and route without
    // restarting, because the loop is keyed only on the style flag.
    val rutePeta = rememberUpdatedState(route)
    LaunchedEffect(gayaDipasang.value) {
        if (!gayaDipasang.value) return@LaunchedEffect
        // These variables persist across frames and reset only when the effect restarts.
        var idxRute = 0
        var ukuranRutePrev = -1   // jumlah titik rute pada putaran sebelumnya
        var arahHalus = 0.0
        var posAcuan: GeoPoint? = null     // posisi acuan untuk menghitung arah gerak
        var posVal: GeoPoint? = null       // posisi ikon yang sedang tampil
        while (true) {
            // The delay is also the cancellation point that ends the loop when BookMap leaves
            // composition.
            kotlinx.coroutines.delay(33)   // ≈30 fps
            val map = mapState.value
            val st = map?.style
            if (map != null && st != null) {
                val p = posTerkini.value
                if (p == null) {
                    // belum ada driver: kosongkan ikon
                    if (posVal != null) {
                        // Clears the icon only once; setting posVal to null keeps later frames
                        // from rewriting the empty source.
                        st.getSourceAs<GeoJsonSource>(S_DRIVER)?.setGeoJson(titikJson(null))
                        posVal = null; posAcuan = null
                    }
                } else {
                    val rute = rutePeta.value
                    // A change in route size is treated as a new route, and the search restarts at
                    // segment 0. The next line also resets an index past the last segment start.
                    if (rute.size != ukuranRutePrev) { ukuranRutePrev = rute.size; idxRute = 0 }
                    if (idxRute > rute.size - 2) idxRute = 0
                    // 1) tempel posisi ke rute
                    val (tempel, newIdx) = if (rute.size >= 2) tempelKeRute(rute, p, idxRute) else (p to idxRute)
                    idxRute = newIdx
                    // 2) arah: dari pergerakan nyata, atau dari segmen rute saat ikon pertama tampil
                    val acuan = posAcuan ?: p
                    posAcuan = acuan
                    var arahBaru: Double? = null
                    // Movement under 0.0001 degrees (latitude plus longitude difference) keeps the
                    // old reference, so jitter does not turn the icon, and heading is measured
                    // over a longer displacement. It uses raw p, not the snapped point.
                    if ((kotlin.math.abs(p.latitude - acuan.latitude) + kotlin.math.abs(p.longitude - acuan.longitude)) > 0.0001) {
                        arahBaru = arahDerajat(acuan, p)              // bergerak → arah nyata
                        posAcuan = p
                    } else if (posVal == null && rute.size >= 2 && idxRute < rute.size - 1) {
                        // tampil pertama: pakai arah segmen rute
                        val a = GeoPoint(rute[idxRute].first, rute[idxRute].second)
                        val b = GeoPoint(rute[idxRute + 1].first, rute[idxRute + 1].second)
                        // Skips a zero-length segment, whose bearing would be meaningless.
                        if ((kotlin.math.abs(a.latitude - b.latitude) + kotlin.math.abs(a.longitude - b.longitude)) > 1e-9) arahBaru = arahDerajat(a, b)
                    }
                    // Each frame moves the icon 12% of the remaining gap to the snapped point, so
                    // the gap shrinks by 0.88 per frame and halves in about six frames, roughly
                    // 0.2 s.
                    val visible = posVal?.let { v ->
                        val dlat = v.latitude + (tempel.latitude - v.latitude) * 0.12
                        val dlng = v.longitude + (tempel.longitude - v.longitude) * 0.12
                        GeoPoint(dlat, dlng).also {
                            // haluskan arah lewat selisih sudut terpendek
                            if (arahBaru != null) {
                                // Gives the shortest signed turn in -180..180. For example, from
                                // 350 to 10, (10-350+540)%360-180 = 20, so the heading turns +20
                                // rather than -340, and 20% of that moves it to 354.
                                val delta = (arahBaru - arahHalus + 540) % 360 - 180
                                arahHalus = (arahHalus + delta * 0.20 + 360) % 360
                            }
                        }
                    } ?: tempel.also {                                // posisi pertama — langsung dipasang
                        // The first fix takes the new heading directly. If none exists, arahHalus
                        // keeps its previous value, starting at 0.
                        if (arahBaru != null) arahHalus = arahBaru
                    }
                    posVal = visible
                    st.getSourceAs<GeoJsonSource>(S_DRIVER)?.setGeoJson(titikJson(visible, arahHalus))
                    // Kamera mengikuti driver; padding atas menggeser titik fokus ke bawah.
                    val px = ctx.resources.displayMetrics.heightPixels * 0.12
                    map.moveCamera(
                        CameraUpdateFactory.newCameraPosition(
                            CameraPosition.Builder().target(LatLng(visible.latitude, visible.longitude)).zoom(15.8).bearing(arahHalus).tilt(45.0).padding(0.0, px, 0.0, 0.0).build(),
                        )
                    )
                }
            }
        }
    }
}

/**
 * remember returns the same instance for this call site across recompositions.
 */
@Composable
fun rememberKendaliPeta(): KendaliPeta = remember { KendaliPeta() }

/**
 * Peta pemilih titik: peta digeser, onPusat menerima koordinat pusat
 * setiap kali kamera bergerak.
 */
@Composable
fun PetaPilihTitik(
    modifier: Modifier,
    awal: GeoPoint,
    kendali: KendaliPeta,
    onPusat: (GeoPoint) -> Unit,
) {
    val ctx = LocalContext.current
    // Same single-view and lifecycle pattern as BookMap: the instance is made before the view, and
    // the view is destroyed when this leaves composition.
    val view = remember { MapLibre.getInstance(ctx); MapView(ctx).apply { onCreate(null) } }
    DisposableEffect(Unit) {
        view.onStart(); view.onResume()
        onDispose { view.onPause(); view.onStop(); view.onDestroy() }
    }
    AndroidView(
        factory = {
            view.getMapAsync { map ->
                kendali.peta = map
                map.uiSettings.isRotateGesturesEnabled = true
                map.uiSettings.isTiltGesturesEnabled = false
                map.uiSettings.isLogoEnabled = false
                map.setCameraPosition(CameraPosition.Builder().target(LatLng(awal.latitude, awal.longitude)).zoom(17.0).build())
                // Gaya sama dengan peta utama
                map.setStyle(Style.Builder().fromUri(gayaPetaUrl(ctx))) { }
                // Fires on every camera frame during gestures and animations, so onPusat can be
                // called many times per second. It reports the camera target, which is the view
                // centre because no padding is set. A null target is skipped.
                map.addOnCameraMoveListener {
                    val t: LatLng = map.cameraPosition.target ?: return@addOnCameraMoveListener
                    onPusat(GeoPoint(t.latitude, t.longitude))
                }
            }
            view
        },
        modifier = modifier,
    )
}
