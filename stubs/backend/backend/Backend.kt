// Stand-in for the app's backend, which can't be had here: a small in-memory HTTP server on 127.0.0.1
// speaking the JSON protocol that Api.kt expects, for tests and manual runs. Data from stubs/backend/data/
// (or -Dbackend.data). Errors: 4xx {"detail": "..."}; api/* except api/otp/* and api/config needs a Bearer token.
//
// Control path for "the other side" (a driver), no auth:
//   POST dev/orders/{id}/driver {status?, lat?, lng?, name?}  next status in the order's flow, and/or move the driver
//   POST dev/orders/{id}/messages {text?, img_url?}           the driver sends a message
//   GET  dev/orders/{id}/messages[?seen=0]                    the driver's view; marks the passenger's messages
//                                                             "read" (with seen=0 only "delivered")
// Payments are a billing stand-in: top-ups stay "pending" and nothing here marks them paid. Only a test may,
// with backend.topups[id]!!.status = "paid"; the status path (or api/wallet) then credits the balance once.
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Backend(private val port: Int = 0, private val data: String = System.getProperty("backend.data") ?: "stubs/backend/data") {
    private fun load(f: String) = File(data, f).readText()
    private fun list(f: String) = JSONArray(load(f)).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    val places = list("places.json")
    val merchants = list("merchants.json")
    val vouchers = list("vouchers.json")
    val fleet = list("drivers.json")
    val rates = JSONObject(load("rates.json"))

    val users = ConcurrentHashMap<Int, User>()
    val tokens = ConcurrentHashMap<String, User>()
    val otps = ConcurrentHashMap<String, String>()
    val orders = ConcurrentHashMap<Int, Order>()
    val topups = ConcurrentHashMap<String, Topup>()
    private var seq = 0
    private lateinit var server: HttpServer

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): Backend {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { h -> serve(h) } // satu thread: permintaan dilayani berurutan
        server.start()
        return this
    }
    fun stop() = server.stop(0)

    private fun serve(h: HttpExchange) {
        val p = h.requestURI.path.trim('/')
        val (code, bytes, type) = try {
            when {
                p.startsWith("static/") && (p.endsWith(".png") || p.endsWith(".jpg")) -> Triple(200, png(p), "image/png")
                p.startsWith("pay/") -> Triple(200, ("<html><body><h3>Halaman pembayaran tiruan</h3><p>Ini pengganti " +
                    "layanan pembayaran untuk uji coba: tidak ada dana yang ditarik. Tagihan ${p.substring(4)} tetap " +
                    "menunggu.</p></body></html>").toByteArray(), "text/html; charset=utf-8")
                else -> {
                    val q = (h.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
                        .associate { dec(it.substringBefore('=')) to dec(it.substringAfter('=')) }
                    val body = h.requestBody.readBytes().toString(Charsets.UTF_8)
                    val out = handle(h.requestMethod, p, q, if (body.isBlank()) JSONObject() else JSONObject(body),
                        h.requestHeaders.getFirst("Authorization"))
                    Triple(200, out.toString().toByteArray(), JSON)
                }
            }
        } catch (e: ApiError) { err(e.code, e.message!!) } catch (e: Exception) {
            if (e is JSONException || e is NullPointerException || e is NumberFormatException) err(400, "Data tidak valid")
            else err(500, "Kesalahan server: $e")
        }
        h.responseHeaders.add("Content-Type", type)
        h.sendResponseHeaders(code, bytes.size.toLong())
        h.responseBody.use { it.write(bytes) }
    }
    private fun err(code: Int, d: String) = Triple(code, JSONObject().put("detail", d).toString().toByteArray(), JSON)
    private fun dec(s: String) = URLDecoder.decode(s, "UTF-8")

    private fun png(p: String): ByteArray {
        val img = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 48) for (y in 0 until 48) img.setRGB(x, y, p.hashCode() and 0xFFFFFF)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    fun txn(u: User, amount: Int, kind: String, status: String, note: String): JSONObject {
        val t = JSONObject().put("id", ++seq).put("amount", amount).put("kind", kind).put("status", status)
            .put("note", note).put("created", now())
        u.txns.add(0, t)
        if (status == "done") u.balance += amount
        return t
    }
    private fun settle(t: Topup) {
        if (t.status == "paid" && !t.credited) { t.credited = true; txn(t.user, t.amount, "topup", "done", "Top-up ${t.id}") }
    }

    fun fare(kind: String, d: Double): Int {
        val r = rates.getJSONObject(kind)
        return (Math.round(maxOf(r.getDouble("min"), r.getDouble("base") + r.getDouble("per_km") * d) / 500) * 500).toInt()
    }
    private fun mins(d: Double) = maxOf(1, ceil(d / rates.getDouble("speed_kmh") * 60).toInt())
    private fun cls(kind: String) = rates.getJSONObject(kind).getString("vehicle")
    private fun pos(j: JSONObject) = Pt(j.getDouble("lat"), j.getDouble("lng"))
    private fun drivers(kind: String) = fleet.filter { it.getString("class") == cls(kind) }

    fun estimate(a: Pt, b: Pt): JSONObject {
        val d = road(a, b)
        val fares = JSONObject(); val hemat = JSONObject(); val eta = JSONObject()
        for (k in KINDS) {
            val f = fare(k, d)
            fares.put(k, f)
            rates.getJSONObject(k).optInt("promo_pct").let { if (it > 0) hemat.put(k, f * it / 100) }
            val near = drivers(k).filter { it.optBoolean("online") }.map { road(pos(it), a) }.filter { it <= 10 }.minOrNull()
            eta.put(k, near?.let { mins(it) } ?: JSONObject.NULL)
        }
        fares.put("food", fare("food", d)) // ongkir antar makanan (dari warung ke titik antar)
        return JSONObject().put("distance_km", d).put("duration_min", mins(d)).put("fares", fares)
            .put("geometry", line(a, b)).put("hemat", hemat).put("eta_pickup", eta)
    }

    fun discount(code: String, subtotal: Int): Pair<String, Int> {
        val v = vouchers.firstOrNull { it.getString("code").equals(code.trim(), true) } ?: fail(400, "Kode voucher tidak dikenal")
        if (subtotal < v.optInt("min")) fail(400, "Voucher ini berlaku untuk minimal ${rp(v.optInt("min"))}")
        val d = if (v.has("percent")) minOf(subtotal * v.getInt("percent") / 100, v.optInt("max", Int.MAX_VALUE)) else v.getInt("flat")
        return v.getString("code") to minOf(d, subtotal)
    }

    private fun pt(b: JSONObject, pre: String, addr: String = b.optString(pre + "_addr")): Pt {
        val p = Pt(b.optDouble(pre + "_lat"), b.optDouble(pre + "_lng"), addr)
        if (p.lat.isNaN() || p.lng.isNaN()) fail(400, "Lokasi belum lengkap")
        return p
    }
    private fun menuOf(m: JSONObject) = m.getJSONArray("menu").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    private fun merchant(id: Int) = merchants.firstOrNull { it.getInt("id") == id } ?: fail(404, "Merchant tidak ditemukan")

    private fun createOrder(u: User, b: JSONObject): JSONObject {
        val kind = b.optString("kind")
        val pay = b.optString("payment", "cash")
        if (pay != "cash" && pay != "wallet") fail(400, "Metode pembayaran tidak dikenal")
        val drop = pt(b, "drop")
        var merchant: JSONObject? = null
        var items: JSONArray? = null
        val pickup: Pt
        val gross: Int
        if (kind == "food") {
            val m = merchant(b.optInt("merchant_id"))
            if (!m.optBoolean("open")) fail(400, "${m.getString("name")} sedang tutup")
            val req = b.optJSONArray("items") ?: JSONArray()
            if (req.length() == 0) fail(400, "Keranjang masih kosong")
            items = JSONArray()
            var sub = 0
            for (i in 0 until req.length()) {
                val r = req.getJSONObject(i)
                val d = menuOf(m).firstOrNull { it.getInt("id") == r.optInt("menu_item_id") } ?: fail(400, "Menu tidak tersedia di ${m.getString("name")}")
                val qty = r.optInt("qty")
                if (qty < 1) fail(400, "Jumlah pesanan tidak valid")
                sub += d.getInt("price") * qty
                items.put(JSONObject().put("menu_item_id", d.getInt("id")).put("name", d.getString("name")).put("qty", qty).put("price", d.getInt("price")))
            }
            pickup = Pt(m.getDouble("lat"), m.getDouble("lng"), m.getString("addr"))
            gross = sub + fare("food", road(pickup, drop))
            merchant = JSONObject().put("id", m.getInt("id")).put("name", m.getString("name"))
        } else {
            if (kind !in KINDS) fail(400, "Jenis layanan tidak dikenal")
            pickup = pt(b, "pickup")
            gross = fare(kind, road(pickup, drop))
        }
        val (vc, disc) = b.optString("voucher").let { if (it.isBlank()) "" to 0 else discount(it, gross) }
        val total = gross - disc
        if (pay == "wallet" && u.balance < total) fail(400, "Saldo tidak cukup, silakan top-up")
        val o = Order(++seq, u, kind, total, disc, pay, vc, b.optString("notes"), pickup, drop, merchant, items)
        orders[o.id] = o
        if (pay == "wallet") txn(u, -total, "pay", "done", "Pembayaran pesanan #${o.id}") // dibayar saat memesan
        return o.json()
    }

    /** Driver berikutnya: status berikut dalam alur, dan/atau pindah posisi. */
    private fun drive(o: Order, b: JSONObject): JSONObject {
        if (o.status !in o.flow.dropLast(1)) fail(400, "Pesanan sudah selesai atau dibatalkan")
        val st = b.optString("status").ifBlank { o.status }
        if (st != o.status) {
            if (o.flow.getOrNull(o.flow.indexOf(o.status) + 1) != st)
                fail(400, "Status tidak bisa berganti dari ${o.status} ke $st")
            o.status = st
            if (st == "accepted") {
                val f = drivers(o.kind).minByOrNull { km(pos(it), o.pickup) } ?: fleet.first()
                o.driver = Driver(b.optString("name").ifBlank { f.getString("name") }, f.getString("phone"),
                    f.getString("plate"), f.getString("vehicle"), o.pickup.lat + 0.004, o.pickup.lng + 0.003)
            }
            if (st == "completed" && !o.kind.startsWith("ride")) o.proof = "static/proof/${o.id}.png" // express, food
        }
        o.driver?.let { d -> if (b.has("lat") && b.has("lng")) { d.lat = b.getDouble("lat"); d.lng = b.getDouble("lng") } }
        return o.json()
    }

    private fun driverRoute(o: Order): JSONObject {
        val d = o.driver
        val to = when (o.status) { "accepted", "arriving", "picking" -> o.pickup; "ongoing", "delivering" -> o.drop; else -> null }
        if (d == null || to == null) return JSONObject().put("geometry", JSONObject().put("coordinates", JSONArray())).put("eta_min", JSONObject.NULL)
        val from = Pt(d.lat, d.lng)
        return JSONObject().put("geometry", line(from, to)).put("eta_min", mins(road(from, to)))
    }

    private fun topup(u: User, b: JSONObject, prefix: String): Topup {
        val amount = b.optInt("amount")
        if (amount < 10000) fail(400, "Minimal top-up ${rp(10000)}")
        return Topup("$prefix-${++seq}", u, amount).also { topups[it.id] = it }
    }

    private fun handle(method: String, p: String, q: Map<String, String>, b: JSONObject, auth: String?): Any {
        val r = "$method $p"
        fun at(re: String) = Regex(re).matchEntire(r)?.groupValues?.get(1)
        lateinit var u: User
        if (p.startsWith("api/") && !p.startsWith("api/otp/") && p != "api/config")
            u = tokens[auth?.removePrefix("Bearer ")?.trim() ?: ""] ?: fail(401, "Sesi berakhir, silakan masuk lagi")
        fun own(id: String?) = orders[id!!.toInt()]?.takeIf { it.user === u } ?: fail(404, "Pesanan tidak ditemukan")
        fun dev(id: String?) = orders[id!!.toInt()] ?: fail(404, "Pesanan tidak ditemukan")

        when (r) {
            "POST api/otp/request" -> {
                val phone = b.optString("phone").trim()
                if (phone.isEmpty()) fail(400, "Nomor HP wajib diisi")
                val code = (1000..999999).random().toString()
                otps[phone] = code
                return JSONObject().put("ok", true).put("dev_code", code)
            }
            "POST api/otp/verify" -> {
                val phone = b.optString("phone").trim()
                if (otps[phone] == null || otps[phone] != b.optString("code").trim()) fail(400, "Kode OTP salah")
                var user = users.values.firstOrNull { it.phone == phone }
                if (user == null) {
                    val name = b.optString("name").trim()
                    if (name.isEmpty()) return JSONObject().put("need_name", true)
                    val ref = b.optString("referral").trim().takeIf { it.isNotEmpty() }?.let { c ->
                        users.values.firstOrNull { it.code.equals(c, true) } ?: fail(400, "Kode referral tidak dikenal")
                    }
                    user = User(users.size + 1, name, phone, ref).also { users[it.id] = it }
                    ref?.let { txn(it, rates.optInt("referral_bonus"), "referral", "done", "Bonus ajak teman: $name") }
                }
                otps.remove(phone)
                val token = UUID.randomUUID().toString()
                tokens[token] = user
                return JSONObject().put("access_token", token).put("user", user.json())
            }
            "GET api/config" -> return JSONObject().put("midtrans_ready", true).put("flip_ready", true)
            "GET api/me" -> return u.json()
            "GET api/referral" -> return JSONObject().put("code", u.code).put("count", users.values.count { it.referrer === u })
                .put("bonus", u.txns.filter { it.getString("kind") == "referral" }.sumOf { it.getInt("amount") })
            "POST api/become-driver" -> {
                if (b.optString("plate").isBlank()) fail(400, "Plat nomor wajib diisi")
                if (b.optString("vehicle_type") !in listOf("motor", "car")) fail(400, "Jenis kendaraan harus motor atau car")
                u.role = "driver"
                return JSONObject().put("ok", true).put("role", "driver")
            }
            "GET api/geocode" -> {
                val s = q["q"].orEmpty().trim()
                if (s.isEmpty()) fail(400, "Kata kunci pencarian kosong")
                val near = q["lat"]?.toDoubleOrNull()?.let { la -> q["lng"]?.toDoubleOrNull()?.let { Pt(la, it) } }
                return JSONArray(places.filter { it.getString("name").contains(s, true) }
                    .sortedBy { if (near == null) 0.0 else km(near, pos(it)) }.take(10))
            }
            "GET api/revgeo" -> {
                val at = Pt(q["lat"]!!.toDouble(), q["lng"]!!.toDouble())
                val n = places.minByOrNull { km(at, pos(it)) }?.takeIf { km(at, pos(it)) <= 2 }
                return JSONObject().put("name", n?.getString("name"))
            }
            "GET api/estimate" -> return estimate(Pt(q["flat"]!!.toDouble(), q["flng"]!!.toDouble()), Pt(q["tlat"]!!.toDouble(), q["tlng"]!!.toDouble()))
            "POST api/orders" -> return createOrder(u, b)
            "GET api/orders/mine" -> {
                val (done, act) = orders.values.filter { it.user === u }.sortedByDescending { it.id }
                    .partition { it.status == "completed" || it.status == "cancelled" }
                return JSONObject().put("active", JSONArray(act.map { it.json() })).put("history", JSONArray(done.map { it.json() }))
            }
            "GET api/merchants" -> return JSONArray(merchants.map { JSONObject(it.toString()).apply { remove("menu") } })
            "POST api/voucher/apply" -> return discount(b.optString("code"), b.optInt("subtotal")).let {
                JSONObject().put("code", it.first).put("discount", it.second) }
            "GET api/wallet" -> {
                topups.values.filter { it.user === u }.forEach { settle(it) }
                return JSONObject().put("balance", u.balance).put("txns", JSONArray(u.txns))
            }
            "POST api/wallet/topup-request" -> {
                val amount = b.optInt("amount")
                if (amount < 10000) fail(400, "Minimal top-up ${rp(10000)}")
                txn(u, amount, "topup", "pending", "Menunggu konfirmasi admin")
                return JSONObject().put("info", "Permintaan top-up ${rp(amount)} terkirim, menunggu konfirmasi admin")
            }
            "POST api/wallet/topup-midtrans" -> return topup(u, b, "MT").let { JSONObject().put("order_id", it.id).put("redirect_url", "${url}pay/${it.id}") }
            "POST api/wallet/topup-flip" -> return topup(u, b, "FLIP").let { JSONObject().put("bill_id", it.id).put("link_url", "${url}pay/${it.id}") }
            "POST api/push/register" -> { u.push = b.optString("token"); return JSONObject().put("ok", true) }
        }
        at("GET api/wallet/topup-(?:midtrans|flip)/(.+)")?.let { id ->
            val t = topups[id]?.takeIf { it.user === u } ?: fail(404, "Top-up tidak ditemukan")
            settle(t)
            return JSONObject().put("status", t.status)
        }
        at("GET api/merchants/(\\d+)")?.let { return JSONObject(merchant(it.toInt()).toString()) }
        at("GET api/orders/(\\d+)")?.let { return own(it).json() }
        at("POST api/orders/(\\d+)/cancel")?.let {
            val o = own(it)
            if (o.status !in listOf("searching", "waiting_merchant", "accepted", "arriving"))
                fail(400, "Pesanan sudah berjalan, tidak bisa dibatalkan")
            o.status = "cancelled"
            if (o.payment == "wallet") txn(u, o.fare, "refund", "done", "Pengembalian dana pesanan #${o.id}")
            return o.json()
        }
        at("POST api/orders/(\\d+)/rate")?.let {
            val o = own(it)
            val stars = b.optInt("stars")
            if (o.status != "completed" || o.stars > 0) fail(400, "Pesanan ini tidak bisa dinilai")
            if (stars !in 1..5) fail(400, "Rating harus 1 sampai 5 bintang")
            o.stars = stars; o.comment = b.optString("comment")
            return o.json()
        }
        at("GET api/orders/(\\d+)/driver-route")?.let { return driverRoute(own(it)) }
        at("GET api/orders/(\\d+)/messages")?.let {
            val o = own(it)
            o.msgs.filter { !it.byPassenger }.forEach { it.status = "read" }
            return JSONArray(o.msgs.map { it.json(true) })
        }
        at("POST (?:api|dev)/orders/(\\d+)/messages")?.let {
            val mine = p.startsWith("api/")
            val o = if (mine) own(it) else dev(it)
            val d = o.driver ?: fail(400, "Belum ada driver untuk diajak chat")
            val text = b.optString("text").trim()
            val img = if (mine) "" else b.optString("img_url").trim()
            if (text.isEmpty() && img.isEmpty()) fail(400, "Pesan tidak boleh kosong")
            val m = Msg(++seq, mine, if (mine) u.name else d.name, text, img.ifEmpty { null })
            o.msgs.add(m)
            return m.json(mine)
        }
        at("GET dev/orders/(\\d+)/messages")?.let {
            val o = dev(it)
            val st = if (q["seen"] == "0") "delivered" else "read"
            o.msgs.filter { it.byPassenger && it.status != "read" }.forEach { it.status = st }
            return JSONArray(o.msgs.map { it.json(false) })
        }
        at("POST dev/orders/(\\d+)/driver")?.let { return drive(dev(it), b) }
        fail(404, "Tidak ditemukan")
    }

    companion object {
        const val JSON = "application/json; charset=utf-8"
        val KINDS = listOf("ride_motor", "ride_car", "ride_car6", "express")
    }
}
