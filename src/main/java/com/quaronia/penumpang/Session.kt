package com.quaronia.penumpang

import android.content.Context
import android.content.SharedPreferences

// ─── Session ───────────────────────────────────────────────
object Session {
    val BASE_URL: String get() = System.getProperty("penumpang.base_url") ?: "https://ride-app.example"     // sesuaikan (atau -Dpenumpang.base_url)
    private const val PREF = "rbt_penumpang"
    private const val K_TOKEN = "token"
    private const val K_NAME = "name"
    private const val K_ROLE = "role"

    /**
     * Every accessor reopens the same private preferences file, so values written by save are
     * visible to later reads.
     */
    private fun sp(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun token(ctx: Context): String? = sp(ctx).getString(K_TOKEN, null)
    fun name(ctx: Context): String = sp(ctx).getString(K_NAME, "Pengguna") ?: "Pengguna"
    fun role(ctx: Context): String = sp(ctx).getString(K_ROLE, "passenger") ?: "passenger"
    /**
     * A blank token counts as logged out, not only a missing one.
     */
    fun isLoggedIn(ctx: Context): Boolean = !token(ctx).isNullOrBlank()

    fun save(ctx: Context, token: String, name: String, role: String) {
        sp(ctx).edit().putString(K_TOKEN, token).putString(K_NAME, name).putString(K_ROLE, role).apply()
    }
    /**
     * Clearing removes all three keys, so name and role fall back to their defaults.
     */
    fun clear(ctx: Context) = sp(ctx).edit().clear().apply()
}
