package com.quaronia.penumpang

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.URL

// muat gambar jarak jauh pakai URL. gagal -> null
private suspend fun loadRemoteBitmap(path: String): Bitmap? = try {
    val url = "".trimEnd(*charArrayOf()) + "/" + path.trimStart(*charArrayOf())
    URL(url).openStream().use { BitmapFactory.decodeStream(it) }
} catch (e: Exception) { null }
