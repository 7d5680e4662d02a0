package com.quaronia.penumpang

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/** "2026-12-17T10:15:00Z" (atau dengan +07:00, atau "2026-12-17 10:15:00" waktu UTC) → epoch ms; tak terbaca → null. */
fun parseIsoMillis(ts: String): Long? {
    for (pola in listOf("yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd HH:mm:ss")) {
        val f = SimpleDateFormat(pola, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC"); isLenient = false }
        try { return f.parse(ts)?.time } catch (_: Exception) {}
    }
    return null
}
