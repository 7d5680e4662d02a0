// Stand-in for the app's backend, which can't be had here: the in-memory records of Backend
// (users, orders, messages, top-ups), their JSON shapes and the map arithmetic.
package backend

import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class ApiError(val code: Int, detail: String) : Exception(detail)
fun fail(code: Int, detail: String): Nothing = throw ApiError(code, detail)

fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
fun isoNow(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
fun rp(n: Int) = "Rp" + "%,d".format(Locale.US, n).replace(',', '.')

class Pt(val lat: Double, val lng: Double, val addr: String = "") {
    fun json(): JSONObject = JSONObject().put("lat", lat).put("lng", lng).put("addr", addr)
}

/** Jarak garis lurus (haversine), km. */
fun km(a: Pt, b: Pt): Double {
    val r = Math::toRadians
    val h = sin(r(b.lat - a.lat) / 2).let { it * it } +
        cos(r(a.lat)) * cos(r(b.lat)) * sin(r(b.lng - a.lng) / 2).let { it * it }
    return 12742 * asin(sqrt(h))
}
/** Jarak jalan kira-kira: garis lurus x 1.3, satu desimal. */
fun road(a: Pt, b: Pt) = Math.round(km(a, b) * 13) / 10.0

/** Rute tiruan: 10 titik [lng,lat] lurus dari a ke b. */
fun line(a: Pt, b: Pt): JSONObject = JSONObject().put("type", "LineString").put("coordinates", JSONArray().apply {
    for (i in 0..9) { val t = i / 9.0; put(JSONArray().put(a.lng * (1 - t) + b.lng * t).put(a.lat * (1 - t) + b.lat * t)) }
})

class User(val id: Int, val name: String, val phone: String, val referrer: User?) {
    val code = "RBT${1000 + id}"
    var role = "passenger"
    var balance = 0
    var push: String? = null
    val txns = mutableListOf<JSONObject>() // terbaru di depan
    fun json(): JSONObject = JSONObject().put("id", id).put("name", name).put("phone", phone).put("role", role)
}

/** Top-up lewat Midtrans/Flip tiruan. Hanya kode tes yang boleh mengubah status jadi "paid". */
class Topup(val id: String, val user: User, val amount: Int) {
    @Volatile var status = "pending"
    var credited = false
}

class Driver(val name: String, val phone: String, val plate: String, val vehicle: String, var lat: Double, var lng: Double) {
    fun json(): JSONObject = JSONObject().put("name", name).put("phone", phone).put("plate", plate)
        .put("vehicle", vehicle).put("lat", lat).put("lng", lng)
}

class Msg(val id: Int, val byPassenger: Boolean, val from: String, val text: String, val img: String?) {
    val ts = isoNow()
    var status = "sent"
    fun json(forPassenger: Boolean): JSONObject = JSONObject().put("id", id).put("mine", byPassenger == forPassenger)
        .put("from", from).put("text", text).put("img_url", img ?: JSONObject.NULL).put("ts", ts).put("status", status)
}

class Order(
    val id: Int, val user: User, val kind: String, val fare: Int, val discount: Int, val payment: String,
    val voucher: String, val notes: String, val pickup: Pt, val drop: Pt, val merchant: JSONObject?, val items: JSONArray?
) {
    var status = if (kind == "food") "waiting_merchant" else "searching"
    var driver: Driver? = null
    var proof: String? = null
    var stars = 0
    var comment = ""
    val created = now()
    val msgs = mutableListOf<Msg>()
    /** Urutan status yang dilalui pesanan ini. */
    val flow = listOf(status, "accepted", "arriving", "picking", if (kind.startsWith("ride")) "ongoing" else "delivering", "completed")

    fun json(): JSONObject = JSONObject().put("id", id).put("kind", kind).put("status", status).put("fare", fare)
        .put("discount", discount).put("payment", payment).put("voucher", voucher).put("notes", notes)
        .put("pickup", pickup.json()).put("drop", drop.json()).put("driver", driver?.json() ?: JSONObject.NULL)
        .put("route", line(pickup, drop)).put("items", items).put("merchant", merchant) // null = tanpa kunci
        .put("proof_photo", proof ?: JSONObject.NULL).put("rated", stars > 0).put("stars", stars).put("created", created)
}
