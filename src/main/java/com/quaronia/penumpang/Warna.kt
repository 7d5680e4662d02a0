package com.quaronia.penumpang

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// ─── Warna ─────────────────────────────────────────────────
/** Mode malam; MainActivity menyetelnya sebelum setContent, jadi setiap warna di bawah membacanya. */
var GELAP = false

private fun warna(terang: Long, gelap: Long) = Color(if (GELAP) gelap else terang)

val BRAND get() = warna(0xFF7C3AED, 0xFF9D6BFF)
val BRAND_DARK get() = warna(0xFF5B21B6, 0xFFC4B5FD)
val KARTU get() = warna(0xFFFFFFFF, 0xFF1E1B2B)
val INK get() = warna(0xFF1E1B2E, 0xFFF3F0FA)
val MUTED get() = warna(0xFF6B6880, 0xFFA7A2B8)
val LILAC get() = warna(0xFFEDE7FB, 0xFF2E2840)
val LINE get() = warna(0xFFE6E1F0, 0xFF35304A)
val PANEL get() = warna(0xFFF5F3FA, 0xFF17151F)
val BG get() = warna(0xFFF3F0FA, 0xFF121019)
val OFFWHITE get() = warna(0xFFFAF9FC, 0xFF16141D)
val ROSE get() = warna(0xFFBE185D, 0xFFF472B6)
val TEXT_GREY get() = warna(0xFF8A8699, 0xFF9C97AE)

/** Gradien kepala layar: ungu brand ke ungu tua (tetap gelap di mode malam agar teks putih terbaca). */
val brandGrad get() = Brush.horizontalGradient(listOf(Color(0xFF7C3AED), Color(0xFF5B21B6)))
