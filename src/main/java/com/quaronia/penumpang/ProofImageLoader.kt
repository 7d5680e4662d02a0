package com.quaronia.penumpang

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import java.net.URL

/** Memuat gambar bukti dari URL jadi Bitmap. Null bila gagal. */
internal fun loadProofImage(path: String): Bitmap? = try {
    URL("${Session.BASE_URL.trimEnd('/')}/${path.trimStart('/')}").openStream().use { BitmapFactory.decodeStream(it) }
} catch (e: Exception) { null }
