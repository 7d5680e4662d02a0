// Tests of Api against the backend stand-in (stubs/backend), started anew for each test.
package com.quaronia.penumpang

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiTest {
    /**
     * nama = null leaves the session empty, so each test signs in itself when it needs to. Every
     * test then calls Api's suspend functions inside runBlocking.
     */
    @get:Rule val rule = BackendRule(nama = null)
    private val be get() = rule.backend
    private val ctx get() = rule.ctx

    /**
     * Requests an OTP for 0811, feeds the returned code back with a name and asserts that verify
     * succeeds. A null from otpRequest makes the !! throw.
     */
    private suspend fun signIn() = assertTrue(Api.otpVerify(ctx, "0811", Api.otpRequest(ctx, "0811")!!, "Siti"))

    /**
     * Returns the ApiException that block throws. If block completes normally, the AssertionError
     * is not an ApiException, so it escapes the catch and fails the test.
     */
    private suspend fun apiError(block: suspend () -> Unit): ApiException =
        try { block(); throw AssertionError("ApiException diharapkan") } catch (e: ApiException) { e }

    /** Sisi driver lewat jalur kendali: POST bila ada body, selain itu GET. */
    private fun dev(path: String, body: String? = null): String =
        (URL(be.url + path).openConnection() as HttpURLConnection).run {
            // A non-null body turns the request into a POST with doOutput set before writing.
            // Otherwise reading inputStream alone sends a GET, and a non-2xx reply makes
            // inputStream throw.
            if (body != null) { requestMethod = "POST"; doOutput = true; outputStream.use { it.write(body.toByteArray()) } }
            inputStream.bufferedReader().use { it.readText() }
        }
    /**
     * Posts each status in turn, so the order is stepped through them in argument order.
     */
    private fun drive(id: Int, vararg st: String) = st.forEach { dev("dev/orders/$id/driver", """{"status":"$it"}""") }
    private suspend fun ride(kind: String = "ride_motor", pay: String = "cash") =
        Api.createOrder(ctx, kind, 3.5952, 98.6722, "Rumah", 3.5634, 98.6564, "USU", pay).getInt("id")

    @Test fun login() = runBlocking<Unit> {
        val code = Api.otpRequest(ctx, "0811")!!
        assertFalse(Api.otpVerify(ctx, "0811", code)) // belum ada nama
        // The same code is used again here, so the test relies on the earlier nameless verify
        // leaving it valid.
        assertTrue(Api.otpVerify(ctx, "0811", code, "Siti"))
        assertTrue(Session.isLoggedIn(ctx))
        assertEquals("0811", Api.me(ctx).getString("phone"))
    }

    @Test fun placesAndFares() = runBlocking<Unit> {
        signIn()
        // The same query, differing only in case, is expected to give a different first result at
        // each of the two positions. The results therefore depend on the position passed in, not
        // on the query's case.
        assertEquals("Plaza Medan Fair", Api.geocode(ctx, "medan", 3.5908, 98.6636).first().name)
        assertEquals("Stasiun Kereta Api Medan", Api.geocode(ctx, "MEDAN", 3.5910, 98.6797).first().name)
        assertEquals("Istana Maimun", Api.revGeo(ctx, 3.5753, 98.6838))
        // A point with no known place falls back to its coordinates with five decimals. The
        // expected string is built with the same format call, so both sides use the default
        // locale.
        assertEquals("%.5f, %.5f".format(3.0, 98.0), Api.revGeo(ctx, 3.0, 98.0))
        val e = Api.estimate(ctx, 3.5952, 98.6722, 3.5634, 98.6564)
        assertEquals(setOf("ride_motor", "ride_car", "ride_car6", "express", "food"), e.fares.keys)
        // For the same trip a car is expected to cost more than a motor, and the route must end at
        // the drop point passed as the last pair.
        assertTrue(e.fares["ride_car"]!! > e.fares["ride_motor"]!!)
        assertEquals(3.5634 to 98.6564, e.route.last())
        assertFalse("ride_car6" in e.etaPickup) // tidak ada driver mobil 6 kursi
    }

    @Test fun orders() = runBlocking<Unit> {
        signIn()
        val id = ride()
        assertEquals("searching", Api.getOrder(ctx, id).getString("status"))
        // While the order is searching no driver is assigned, so the ETA half of driverRoute is
        // null. After acceptance the route ends at the pickup point and carries an ETA.
        assertNull(Api.driverRoute(ctx, id).second)
        dev("dev/orders/$id/driver", """{"status":"accepted","name":"Joko"}""")
        assertEquals("Joko", Api.getOrder(ctx, id).getJSONObject("driver").getString("name"))
        val (pts, eta) = Api.driverRoute(ctx, id)
        assertEquals(3.5952 to 98.6722, pts.last()); assertNotNull(eta)
        drive(id, "arriving", "picking", "ongoing")
        // Once the order is ongoing, cancelling is refused with 400. The order stays in active
        // until completed moves it into history.
        assertEquals(400, apiError { Api.cancelOrder(ctx, id) }.code)
        assertEquals(1, Api.mine(ctx).getJSONArray("active").length())
        drive(id, "completed")
        assertEquals(id, Api.mine(ctx).getJSONArray("history").getJSONObject(0).getInt("id"))
        assertTrue(Api.rateOrder(ctx, id, 5, "Mantap").getBoolean("rated"))
        // A fresh ride that is still searching can be cancelled, and the reply returns its new
        // status.
        assertEquals("cancelled", Api.cancelOrder(ctx, ride()).getString("status"))
    }

    @Test fun food() = runBlocking<Unit> {
        signIn()
        // Exactly one merchant in the backend's data is closed. The dearest dish of merchant 2 is
        // then chosen to be ordered twice.
        assertEquals(1, Api.merchants(ctx).count { !it.open })
        val dish = Api.menu(ctx, 2).maxBy { it.price }
        assertEquals(25000, Api.voucherApply(ctx, "makanyuk", 200000).getInt("discount"))
        // The code is accepted in lower case for a 200000 subtotal, giving 25000 off, but a
        // subtotal of 10000 is refused with 400.
        assertEquals(400, apiError { Api.voucherApply(ctx, "MAKANYUK", 10000) }.code)
        val o = Api.createFoodOrder(ctx, 2, mapOf(dish.id to 2), 3.5634, 98.6564, "USU", "cash", "pedas", "MAKANYUK")
        assertEquals("waiting_merchant", o.getString("status"))
        assertTrue(o.getInt("fare") > dish.price * 2 - o.getInt("discount")) // ada ongkir
        // Ordering item 401 from merchant 4 must be refused with 400, and no order is expected
        // back.
        assertEquals(400, apiError { Api.createFoodOrder(ctx, 4, mapOf(401 to 1), 3.5634, 98.6564, "USU", "cash") }.code)
    }

    @Test fun wallet() = runBlocking<Unit> {
        signIn()
        // The manual request's reply is expected to contain the amount written as Rp50.000.
        assertTrue(Api.topupRequest(ctx, 50000).contains("Rp50.000"))
        val id = Api.topupMidtrans(ctx, 100000).getString("order_id")
        assertEquals("pending", Api.topupStatus(ctx, id))
        be.topups[id]!!.status = "paid" // hanya tes yang boleh menandai lunas
        assertEquals("paid", Api.topupStatus(ctx, id))
        val w = Api.wallet(ctx)
        assertEquals(100000, w.balance)
        // The manual 50000 request stays pending and adds nothing, so the balance equals the paid
        // 100000 top-up. The done entry is listed first.
        assertEquals(listOf("done", "pending"), w.txns.map { it.status })
    }

    @Test fun messages() = runBlocking<Unit> {
        signIn()
        val id = ride("ride_car")
        assertEquals(400, apiError { Api.sendMessage(ctx, id, "halo") }.code) // belum ada driver
        drive(id, "accepted")
        assertEquals("sent", Api.sendMessage(ctx, id, "Saya di lobi").getString("status"))
        // The GET with seen=0 is expected to leave the passenger's message delivered but not yet
        // read. The later plain GET is expected to mark both messages read.
        dev("dev/orders/$id/messages?seen=0")
        assertEquals("delivered", Api.messages(ctx, id)[0].status)
        dev("dev/orders/$id/messages", """{"text":"Siap, meluncur"}""")
        dev("dev/orders/$id/messages")
        val ms = Api.messages(ctx, id)
        // mine separates the passenger's own message from the driver's, in send order.
        assertEquals(listOf(true, false), ms.map { it.mine })
        assertEquals(listOf("read", "read"), ms.map { it.status })
        assertEquals("Andi Nasution", ms[1].from)
        // Timestamps are expected in UTC with a trailing Z, and a text-only message carries no
        // image URL.
        assertTrue(ms[1].ts.endsWith("Z")); assertNull(ms[1].imgUrl)
    }

    @Test fun errors() = runBlocking<Unit> {
        // Before sign-in, a wrong code yields 400 with the server's message passed through as the
        // exception message.
        val e = apiError { Api.otpVerify(ctx, "0811", "0000") }
        assertEquals(400, e.code); assertEquals("Kode OTP salah", e.message)
        signIn()
        // An unknown token makes me() fail with 401, and the test expects that failure to clear
        // the stored session.
        Session.save(ctx, "basi", "Siti", "passenger")
        assertEquals(401, apiError { Api.me(ctx) }.code)
        assertFalse(Session.isLoggedIn(ctx))
    }
}
