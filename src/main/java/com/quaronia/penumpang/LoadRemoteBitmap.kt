/*
 * Downloads and decodes a bitmap on the IO dispatcher from a path under Session.BASE_URL.
 */
package com.quaronia.penumpang

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// muat gambar jarak jauh pakai URL. gagal -> null
internal suspend fun loadRemoteBitmap(path: String): Bitmap? = withContext(Dispatchers.IO) { try {
    // Trimming both sides leaves exactly one slash between base and path.
    val url = Session.BASE_URL.trimEnd('/') + "/" + path.trimStart('/')
    URL(url).openStream().use { BitmapFactory.decodeStream(it) }
} catch (e: Exception) { null } }
