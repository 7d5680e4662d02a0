package com.quaronia.penumpang

import android.Manifest
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import backend.Backend
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * Starts the backend stand-in on a free loopback port and points the app at it; with [nama] a
 * passenger of that name is already logged in (through Api) before the activity starts.
 */
class BackendRule(private val nama: String? = "Sari") : ExternalResource() {
    lateinit var backend: Backend
    val ctx: Application get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        backend = Backend().start()
        System.setProperty("penumpang.base_url", backend.url)
        Session.clear(ctx)
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        nama?.let { masuk("081200001111", it) }
    }

    override fun after() {
        backend.stop()
        System.clearProperty("penumpang.base_url")
    }

    fun masuk(hp: String, nama: String) = runBlocking {
        val kode = Api.otpRequest(ctx, hp)!!
        Api.otpVerify(ctx, hp, kode, nama)
    }

    /** The driver's side: POST to the stand-in's control path dev/... */
    fun dev(path: String, body: JSONObject = JSONObject()): JSONObject {
        val req = Request.Builder().url(backend.url + path)
            .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(req).execute().use { r ->
            val t = r.body!!.string()
            check(r.isSuccessful) { "$path: ${r.code} $t" }
            return JSONObject(t)
        }
    }
}
