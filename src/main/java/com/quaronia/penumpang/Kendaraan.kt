package com.quaronia.penumpang

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

// =========================================================================
// KENDARAAN: ilustrasi kendaraan untuk opsi layanan.
// Bukan emoji. Dibuat dari jalur vektor (Path) dan dirender lewat Canvas,
// maka otomatis tajam di layar berapa pun kerapatannya.
// TIDAK diwarna: kendaraan punya warna sendiri.
// =========================================================================

// Palet mesin yang dipakai bersama seluruh kendaraan.
private val KACA = Color(0xFF2E2840)
private val VELG = Color(0xFF3A3646)
private val AS = Color(0xFFC9C4D6)
private val LAMPU = Color(0xFFC4B5FD)
private val REM = Color(0xFFE4463B)
private val JOK = Color(0xFF3A2C5E)

// Fondasi: semua ikon digambar di kotak acuan 64x64, lalu diskalakan ke lebar
// Canvas. Cara ini membuat koordinat setiap bagian tetap konsisten.
@Composable
private fun Gambar(sizeDp: Int, isi: DrawScope.(skala: Float, bodi: Brush, kaca: Brush) -> Unit) {
    Canvas(Modifier.size(sizeDp.dp)) {
        // The scale comes from width alone, and Modifier.size makes the canvas square, so it also
        // fits the height. At 46 dp on a density-2 screen the canvas is 92 px, giving s = 92 / 64
        // = 1.4375 px per reference unit.
        val s = size.width / 64f
        // Gradien permukaan bodi: ungu terang ke ungu tua.
        val bodi = Brush.verticalGradient(
            listOf(Color(0xFF9A6DF2), Color(0xFF6D28D9)),
            startY = 0f, endY = size.height
        )
        // Kaca diberi gradien sendiri.
        val kaca = Brush.verticalGradient(
            listOf(Color(0xFFEDE7FB), Color(0xFFC9B8F5)),
            startY = 0f, endY = size.height
        )
        // Both gradients span the full canvas height rather than the shape's own bounds. A part
        // drawn low on the icon therefore picks up the darker end of the gradient.
        isi(s, bodi, kaca)
    }
}

// Roda: ban, cincin velg, lalu titik as, tiga lapis yang makin kecil.
private fun DrawScope.roda(s: Float, x: Float, y: Float, jari: Float) {
    // The three circles share one centre and are drawn in order, each covering the last. With jari
    // 8 the tyre radius is 8 units, the rim 4 and the axle 1.6.
    drawCircle(KACA, jari * s, Offset(x * s, y * s))
    drawCircle(VELG, jari * 0.5f * s, Offset(x * s, y * s))
    drawCircle(AS, jari * 0.2f * s, Offset(x * s, y * s))
}

// Helper untuk tetap memakai ukuran acuan 64 unit di dalam blok path.
private fun path(skala: Float, blok: Path.() -> Unit): Path =
    Path().apply(blok)

// Perintah jalur ala SVG (M, L, Q); koordinat acuan dikalikan skala.
private fun Path.m(k: Float, x: Float, y: Float) {
    // k must be the same s the shape uses. Mixing scales inside one path distorts it.
    moveTo(x * k, y * k)
}

private fun Path.l(k: Float, x: Float, y: Float) {
    lineTo(x * k, y * k)
}

private fun Path.q(k: Float, cx: Float, cy: Float, x: Float, y: Float) {
    quadraticBezierTo(cx * k, cy * k, x * k, y * k)
}

// ---------- MOTOR ----------
@Composable
fun IkonMotor(sizeDp: Int = 46) {
    // The wheels are drawn before the chassis, so the chassis paints over the upper part of each
    // wheel.
    Gambar(sizeDp) { s, bodi, _ ->
        // Roda belakang lalu depan.
        roda(s, 14f, 35f, 8f); roda(s, 49f, 35f, 8f)

        // Sasis ramping.
        drawPath(
            path(s) {
                // Coordinates are reference units in the 64x64 box. The close() call joins the
                // last point back to the first.
                m(s, 12f, 32f); q(s, 18f, 26f, 26f, 25f); l(s, 34f, 24f)
                l(s, 40f, 14f); l(s, 47f, 14f); q(s, 52f, 15f, 54f, 22f)
                q(s, 56f, 30f, 50f, 33f); close()
            },
            bodi
        )
        // Jok.
        drawPath(
            path(s) {
                m(s, 24f, 21f); q(s, 30f, 19f, 37f, 20f); l(s, 35f, 25f)
                q(s, 28f, 25f, 22f, 27f); close()
            },
            JOK
        )
        // Stang.
        drawLine(KACA, Offset(44f * s, 14f * s), Offset(52f * s, 7f * s),
            strokeWidth = 3f * s, cap = StrokeCap.Round)
        drawLine(KACA, Offset(49f * s, 6f * s), Offset(57f * s, 8f * s),
            strokeWidth = 3f * s, cap = StrokeCap.Round)
        // Lampu depan.
        drawCircle(LAMPU, 3f * s, Offset(53f * s, 20f * s))
    }
}

// ---------- MOBIL ----------
@Composable
fun IkonMobil(sizeDp: Int = 46) {
    // Drawing order sets the overlap: wheels, then body, then glass, then lights on top.
    Gambar(sizeDp) { s, bodi, kaca ->
        // Roda.
        roda(s, 16f, 36f, 7f); roda(s, 47f, 36f, 7f)

        // Badan dengan sudut sedikit membulat.
        drawPath(
            path(s) {
                m(s, 5f, 33f); q(s, 4f, 24f, 10f, 22f); l(s, 20f, 21f)
                q(s, 25f, 11f, 33f, 11f); l(s, 44f, 11f)
                q(s, 50f, 12f, 53f, 21f); l(s, 60f, 24f)
                q(s, 62f, 26f, 61f, 33f); close()
            },
            bodi
        )
        // Bidang kaca, dipisah pilar tengah jadi tampak berlapis.
        drawPath(path(s) {
            m(s, 24f, 14f); l(s, 43f, 14f); q(s, 47f, 15f, 50f, 21f); l(s, 24f, 21f); close()
        }, kaca)
        drawPath(path(s) { m(s, 22f, 14f); q(s, 20f, 17f, 18f, 21f); l(s, 22f, 21f); close() }, kaca)
        // Lampu depan.
        drawCircle(LAMPU, 2.2f * s, Offset(58f * s, 28f * s))
        // Lampu rem.
        drawRoundRect(REM, topLeft = Offset(7f * s, 27f * s), size = Size(3f * s, 4f * s),
            cornerRadius = CornerRadius(1.5f * s))
    }
}

// ---------- MOBIL LUAS ----------
// Beda dari mobil biasa: badan lebih tinggi, kaca belakang besar, satu pilar
// tengah.
@Composable
fun IkonMobil6(sizeDp: Int = 46) {
    Gambar(sizeDp) { s, bodi, kaca ->
        roda(s, 16f, 37f, 7f); roda(s, 48f, 37f, 7f)

        // Lebih tinggi: kesan ruang lebih lega.
        drawPath(
            path(s) {
                m(s, 5f, 34f); q(s, 4f, 22f, 9f, 20f); l(s, 14f, 10f)
                q(s, 17f, 7f, 24f, 7f); l(s, 46f, 8f)
                q(s, 52f, 10f, 55f, 20f); l(s, 60f, 24f)
                q(s, 62f, 27f, 61f, 34f); close()
            },
            bodi
        )
        // Kaca belakang dan depan terpisah pilar tunggal.
        drawPath(path(s) { m(s, 16f, 12f); l(s, 24f, 10f); l(s, 24f, 20f); l(s, 13f, 20f); close() }, kaca)
        drawPath(path(s) { m(s, 27f, 10f); l(s, 44f, 10f); q(s, 49f, 12f, 51f, 20f); l(s, 27f, 20f); close() }, kaca)
        drawCircle(LAMPU, 2.2f * s, Offset(58f * s, 28f * s))
    }
}

// ---------- KIRIM PAKET (Box) ----------
// Bentuknya kotak bermuatan dengan pita.
@Composable
fun IkonKirim(sizeDp: Int = 46) {
    // The lid and the ribbon share the box's top-left at y 11. They are drawn afterwards, so they
    // cover the top 8 units and the centre strip.
    Gambar(sizeDp) { s, bodi, _ ->
        // Kotak paket.
        drawRoundRect(bodi, topLeft = Offset(15f * s, 11f * s), size = Size(34f * s, 25f * s),
            cornerRadius = CornerRadius(4f * s))
        // Tutup.
        drawRoundRect(Color(0xFF4C1D95), topLeft = Offset(15f * s, 11f * s),
            size = Size(34f * s, 8f * s), cornerRadius = CornerRadius(4f * s))
        // Pita silang.
        drawRoundRect(LAMPU, topLeft = Offset(29f * s, 11f * s),
            size = Size(6f * s, 25f * s), cornerRadius = CornerRadius(0f))
    }
}

// ---------- PESAN MAKAN (tas makanan) ----------
@Composable
fun IkonMakan(sizeDp: Int = 46) {
    // The handle arc runs from 180 degrees through 270 to 360, which is its upper half. Its oval
    // spans y 8 to 24, so the arc ends at y 16, below the bag's top edge at 14.
    Gambar(sizeDp) { s, bodi, _ ->
        // Badan tas lipat.
        drawRoundRect(bodi, topLeft = Offset(16f * s, 14f * s), size = Size(32f * s, 22f * s),
            cornerRadius = CornerRadius(4f * s))
        // Pegangan berbentuk lengkung.
        drawArc(
            Color(0xFF4C1D95), startAngle = 180f, sweepAngle = 180f, useCenter = false,
            topLeft = Offset(23f * s, 8f * s), size = Size(18f * s, 16f * s),
            style = Stroke(width = 3.5f * s)
        )
        // Motif dekorasi tengah.
        drawRoundRect(LAMPU, topLeft = Offset(28f * s, 22f * s),
            size = Size(8f * s, 5f * s), cornerRadius = CornerRadius(1f * s))
    }
}

// Pilih ilustrasi berdasarkan kode layanan.
@Composable
fun IkonLayanan(kode: String, sizeDp: Int = 48) {
    // The box is 1.2 times the icon, so 48 dp gives 57.6 dp. Centring the icon leaves 4.8 dp on
    // each side.
    Box(Modifier.size((sizeDp * 1.2f).dp), Alignment.Center) {
        // Any code not listed, including an empty string, shows the food bag.
        when (kode) {
            "ride_motor" -> IkonMotor(sizeDp)
            "ride_car" -> IkonMobil(sizeDp)
            "ride_car6" -> IkonMobil6(sizeDp)
            "express" -> IkonKirim(sizeDp)
            else -> IkonMakan(sizeDp)
        }
    }
}
