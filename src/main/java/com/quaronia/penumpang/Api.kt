/*
 * Wraps every backend call the app makes as suspend functions on one shared OkHttp client, joining
 * paths onto Session.BASE_URL. Each public method builds a path and an optional JSON body, then
 * calls getObj, getArr or post, which all go through exec. exec attaches the bearer token from
 * Session, runs the call on the IO dispatcher and returns the raw text. Callers either receive a
 * JSONObject or JSONArray, or fields mapped into Place, Estimate, Wallet, Txn, Msg, Resto and
 * Dish. A 401 reply calls Session.clear before the error is thrown, so the next call goes out
 * without the token.
 */
package com.quaronia.penumpang

import android.content.Context
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object Api {
    // Semua request dikerjakan di background (Dispatchers.IO), dipanggil dari coroutine.
    // HTTP non-2xx dilempar sebagai ApiException.
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(35, TimeUnit.SECONDS)
        .callTimeout(40, TimeUnit.SECONDS)
        .build()
    /**
     * Content type for every POST body; GET requests carry no body.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()
    /**
     * Trims slashes on both sides so exactly one remains: a base ending in "/" plus "/api/me"
     * gives base + "/" + "api/me".
     */
    private fun url(p: String) = "${Session.BASE_URL.trimEnd('/')}/${p.trimStart('/')}"
    /** Path (atau URL penuh) gambar -> URL absolut. */
    fun abs(p: String): String = if (p.startsWith("http")) p else url(p)
    /**
     * Form-style encoding, so a space in a search query becomes "+" and "&" becomes "%26", keeping
     * it inside the q parameter.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * A null body selects GET and a non-null body selects POST, so post() must never pass null.
     */
    private suspend fun exec(ctx: Context, path: String, body: JSONObject?): String =
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url(url(path)).apply {
                // The header is skipped when Session.token returns null, so logged-out calls such
                // as the OTP ones go out unauthenticated.
                Session.token(ctx)?.let { header("Authorization", "Bearer $it") }
                if (body == null) get() else post(body.toString().toRequestBody(JSON))
            }.build()
            client.newCall(req).execute().use { resp ->
                val txt = resp.body?.string() ?: ""
                // This runs before the success check, so a 401 both clears the session and still
                // throws ApiException.
                if (resp.code == 401) Session.clear(ctx)
                if (!resp.isSuccessful) {
                    // A JSON body without "detail" yields "Error 500". A body that is not JSON,
                    // including an empty one, makes the JSONObject constructor throw and falls
                    // back to the network-error text.
                    val msg = try { JSONObject(txt).optString("detail", "Error ${resp.code}") }
                              catch (_: Exception) { "Gangguan jaringan (${resp.code})" }
                    throw ApiException(resp.code, msg)
                }
                // Returns the raw text; parsing is left to the wrappers, which throw JSONException
                // if a 2xx reply is not the expected JSON shape.
                txt
            }
        }
    private suspend fun getObj(ctx: Context, path: String) = JSONObject(exec(ctx, path, null))
    private suspend fun getArr(ctx: Context, path: String) = JSONArray(exec(ctx, path, null))
    /**
     * The default empty object still sends "{}" as a POST.
     */
    private suspend fun post(ctx: Context, path: String, body: JSONObject = JSONObject()) =
        JSONObject(exec(ctx, path, body))

    suspend fun otpRequest(ctx: Context, phone: String): String? {
        val j = post(ctx, "api/otp/request", JSONObject().put("phone", phone))
        // Returns null when the key is absent, and the server's code string when it is present.
        return if (j.has("dev_code")) j.optString("dev_code") else null
    }

    suspend fun referral(ctx: Context) = getObj(ctx, "api/referral")
    suspend fun me(ctx: Context) = getObj(ctx, "api/me")
    suspend fun becomeDriver(ctx: Context, vehicleType: String, plate: String, desc: String = ""): JSONObject =
        post(ctx, "api/become-driver", JSONObject()
            .put("vehicle_type", vehicleType).put("plate", plate).put("vehicle_desc", desc))

    /** true = login berhasil. false = server meminta nama (need_name). */
    suspend fun otpVerify(ctx: Context, phone: String, code: String, name: String? = null, referral: String = ""): Boolean {
        val body = JSONObject().put("phone", phone).put("code", code)
        if (!name.isNullOrBlank()) body.put("name", name)
        if (referral.isNotBlank()) body.put("referral", referral)
        val j = post(ctx, "api/otp/verify", body)
        // When the server asks for a name, nothing is saved; the caller retries with name set.
        if (j.optBoolean("need_name", false)) return false
        // getJSONObject and getString throw if "user" or "access_token" is missing. Missing name
        // or role fall back to "Pengguna" and "passenger".
        val user = j.getJSONObject("user")
        Session.save(ctx, j.getString("access_token"),
            user.optString("name", "Pengguna"), user.optString("role", "passenger"))
        return true
    }

    // --- Geocoding ---
    suspend fun geocode(ctx: Context, q: String, lat: Double?, lng: Double?): List<Place> {
        var path = "api/geocode?q=${enc(q)}"
        // The bias is added only when both coordinates are known; a single one is dropped.
        if (lat != null && lng != null) path += "&lat=$lat&lng=$lng" // bias ke lokasi pengguna
        val arr = getArr(ctx, path)
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // An entry lacking lat or lng makes getDouble throw, which fails the whole list rather
            // than skipping that entry.
            Place(o.optString("name"), o.getDouble("lat"), o.getDouble("lng"))
        }
    }

    /**
     * Without a name, the coordinates themselves are shown: lat -6.2 and lng 106.8 give "-6.20000,
     * 106.80000".
     */
    suspend fun revGeo(ctx: Context, lat: Double, lng: Double): String =
        getObj(ctx, "api/revgeo?lat=$lat&lng=$lng").optString("name", "%.5f, %.5f".format(lat, lng))

    suspend fun driverRoute(ctx: Context, oid: Int): Pair<List<Pair<Double, Double>>, Int?> {
        val o = getObj(ctx, "api/orders/$oid/driver-route")
        val coords = o.optJSONObject("geometry")?.optJSONArray("coordinates")
        val pts = mutableListOf<Pair<Double, Double>>()
        // GeoJSON points are [lng, lat], so they are swapped: [106.8, -6.2] becomes (-6.2, 106.8).
        // A missing geometry gives an empty list.
        coords?.let { for (i in 0 until it.length()) { val c = it.getJSONArray(i); pts.add(c.getDouble(1) to c.getDouble(0)) } }
        // isNull is true both for a JSON null and for a missing key, so either case gives a null
        // ETA.
        return pts to (if (o.isNull("eta_min")) null else o.optInt("eta_min"))
    }

    // --- Tarif & pesanan ---
    suspend fun estimate(ctx: Context, flat: Double, flng: Double, tlat: Double, tlng: Double): Estimate {
        val o = getObj(ctx, "api/estimate?flat=$flat&flng=$flng&tlat=$tlat&tlng=$tlng")
        val f = o.getJSONObject("fares")
        val fares = mutableMapOf<String, Int>()
        // The fares object is required; getInt throws on a value that is not a number, so every
        // fare must be numeric.
        f.keys().forEach { fares[it] = f.getInt(it) }
        val coords = mutableListOf<Pair<Double, Double>>()
        o.optJSONObject("geometry")?.optJSONArray("coordinates")?.let { a ->
            for (i in 0 until a.length()) {
                val c = a.getJSONArray(i); coords.add(c.getDouble(1) to c.getDouble(0)) // [lng,lat]->(lat,lng)
            }
        }
        val hemat = mutableMapOf<String, Int>()
        // optInt turns a null saving into 0, unlike etaP below.
        o.optJSONObject("hemat")?.let { s -> s.keys().forEach { k -> hemat[k] = s.optInt(k) } }
        val etaP = mutableMapOf<String, Int>()
        // Null ETAs are skipped, so a vehicle kind missing from the map means "no ETA" rather than
        // 0.
        o.optJSONObject("eta_pickup")?.let { s -> s.keys().forEach { k -> if (!s.isNull(k)) etaP[k] = s.optInt(k) } }
        // optDouble returns NaN when distance_km is absent, and optInt returns 0 for a missing
        // duration.
        return Estimate(o.optDouble("distance_km"), o.optInt("duration_min"), fares, coords, hemat, etaP)
    }

    /**
     * The voucher is always sent, as "" when none was chosen.
     */
    suspend fun createOrder(
        ctx: Context, kind: String,
        pLat: Double, pLng: Double, pAddr: String,
        dLat: Double, dLng: Double, dAddr: String,
        payment: String, voucher: String = ""
    ): JSONObject = post(ctx, "api/orders", JSONObject()
        .put("kind", kind)
        .put("pickup_lat", pLat).put("pickup_lng", pLng).put("pickup_addr", pAddr)
        .put("drop_lat", dLat).put("drop_lng", dLng).put("drop_addr", dAddr)
        .put("payment", payment).put("voucher", voucher))

    // --- Vocher & promo ---
    /** Validasi kode voucher. */
    suspend fun voucherApply(ctx: Context, code: String, subtotal: Int): JSONObject =
        post(ctx, "api/voucher/apply",
            JSONObject().put("code", code).put("subtotal", subtotal))

    suspend fun getOrder(ctx: Context, oid: Int) = getObj(ctx, "api/orders/$oid")

    // --- Dompet / topup ---
    suspend fun wallet(ctx: Context): Wallet {
        val o = getObj(ctx, "api/wallet")
        // A missing txns array is treated as empty, so the balance still loads.
        val arr = o.optJSONArray("txns") ?: JSONArray()
        val txns = (0 until arr.length()).map {
            val t = arr.getJSONObject(it)
            Txn(t.optInt("id"), t.optInt("amount"), t.optString("kind"),
                t.optString("status"), t.optString("note"), t.optString("created"))
        }
        // A missing balance reads as 0.
        return Wallet(o.optInt("balance"), txns)
    }

    /**
     * Returns the server's info text, or the local confirmation when it sends none.
     */
    suspend fun topupRequest(ctx: Context, amount: Int): String =
        post(ctx, "api/wallet/topup-request", JSONObject().put("amount", amount))
            .optString("info", "Permintaan top-up terkirim")
    /** Mulai topup Midtrans. */
    suspend fun topupMidtrans(ctx: Context, amount: Int): JSONObject =
        post(ctx, "api/wallet/topup-midtrans", JSONObject().put("amount", amount))
    /** Cek status topup Midtrans. */
    suspend fun topupStatus(ctx: Context, orderId: String): String =
        getObj(ctx, "api/wallet/topup-midtrans/$orderId").optString("status", "pending")

    /** Topup via Flip. */
    suspend fun topupFlip(ctx: Context, amount: Int): JSONObject =
        post(ctx, "api/wallet/topup-flip", JSONObject().put("amount", amount))

    /** Cek status pembayaran bill Flip. */
    suspend fun topupFlipStatus(ctx: Context, billId: String): String =
        getObj(ctx, "api/wallet/topup-flip/$billId").optString("status", "pending")
    /**
     * Reads the same endpoint as config() but keeps only this flag, and false when it is absent.
     */
    suspend fun midtransReady(ctx: Context): Boolean =
        getObj(ctx, "api/config").optBoolean("midtrans_ready", false)

    /** Konfigurasi publik backend. */
    suspend fun config(ctx: Context): JSONObject = getObj(ctx, "api/config")

    // --- Aksi pesanan ---
    suspend fun cancelOrder(ctx: Context, oid: Int): JSONObject =
        post(ctx, "api/orders/$oid/cancel")

    suspend fun rateOrder(ctx: Context, oid: Int, stars: Int, comment: String): JSONObject =
        post(ctx, "api/orders/$oid/rate", JSONObject().put("stars", stars).put("comment", comment))

    suspend fun mine(ctx: Context): JSONObject = getObj(ctx, "api/orders/mine")

    // --- Push notification ---
    suspend fun pushRegister(ctx: Context, token: String) =
        post(ctx, "api/push/register", JSONObject().put("token", token))

    // --- Pesan dengan driver ---
    suspend fun messages(ctx: Context, oid: Int): List<Msg> {
        val a = getArr(ctx, "api/orders/$oid/messages")
        // img_url is null both when absent and when JSON null, so callers can test for an image
        // with a null check.
        return (0 until a.length()).map { val o = a.getJSONObject(it); Msg(o.optInt("id"), o.optBoolean("mine"), o.optString("text"), o.optString("from"),
            if (o.isNull("img_url")) null else o.optString("img_url"), o.optString("ts"), o.optString("status")) }
    }
    suspend fun sendMessage(ctx: Context, oid: Int, text: String): JSONObject =
        post(ctx, "api/orders/$oid/messages", JSONObject().put("text", text))

    // --- Pesan-Antar makanan ---
    suspend fun merchants(ctx: Context): List<Resto> {
        val a = getArr(ctx, "api/merchants")
        return (0 until a.length()).map { i -> val o = a.getJSONObject(i)
            // Rating stays null when missing, open defaults to true, and absent lat or lng become
            // NaN through optDouble.
            Resto(o.optInt("id"), o.optString("name"), o.optString("category"), o.optString("addr"),
                  if (o.isNull("rating")) null else o.optDouble("rating"), o.optBoolean("open", true),
                  if (o.isNull("photo")) null else o.optString("photo"), o.optDouble("lat"), o.optDouble("lng")) }
    }
    suspend fun menu(ctx: Context, mid: Int): List<Dish> {
        val o = getObj(ctx, "api/merchants/$mid")
        // A merchant without a menu array yields an empty list instead of an exception.
        val a = o.optJSONArray("menu") ?: JSONArray()
        return (0 until a.length()).map { i -> val d = a.getJSONObject(i)
            Dish(d.optInt("id"), d.optString("name"), d.optInt("price"), d.optString("desc"),
                 if (d.isNull("photo")) null else d.optString("photo")) }
    }
    suspend fun createFoodOrder(ctx: Context, merchantId: Int, items: Map<Int, Int>,
                                dLat: Double, dLng: Double, dAddr: String, payment: String, notes: String = "",
                                voucher: String = ""): JSONObject {
        val arr = JSONArray()
        // Items with a quantity of zero or less are dropped: {5 to 2, 7 to 0} sends a single entry
        // for id 5 with qty 2.
        items.forEach { (id, q) -> if (q > 0) arr.put(JSONObject().put("menu_item_id", id).put("qty", q)) }
        // Uses the same endpoint as createOrder but with kind "food". Pickup coordinates are sent
        // as 0.0 and the merchant is identified by merchant_id.
        return post(ctx, "api/orders", JSONObject()
            .put("kind", "food").put("merchant_id", merchantId)
            .put("pickup_lat", 0.0).put("pickup_lng", 0.0)
            .put("drop_lat", dLat).put("drop_lng", dLng).put("drop_addr", dAddr)
            .put("payment", payment).put("notes", notes).put("voucher", voucher).put("items", arr))
    }
}
