package com.quaronia.penumpang

import androidx.compose.runtime.MutableState

/** Nomor yang dikirim ke server: +62 lalu angkanya, tanpa 0 atau 62 di depan ("0812-3456" → "+628123456"). */
fun MutableState<String>.fullPhone(): String {
    val angka = value.filter { it.isDigit() }.trimStart('0')
    return "+62" + if (angka.startsWith("62")) angka.drop(2) else angka
}
