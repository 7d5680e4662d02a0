/*
 * Home screen: a greeting using the session name, a three-column grid of service tiles, and a
 * bottom bar. Tapping a tile passes its service kind to onLayanan; in App, "food" opens the food
 * screen and the other kinds open booking with that kind. Tapping a bar entry passes a screen name
 * to onBuka, and App uses it directly as its screen name. The atas slot is drawn above the grid
 * inside the scrolling column.
 */
package com.quaronia.penumpang

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each kind is both the booking kind sent through onLayanan and the icon code given to
 * IkonLayanan.
 */
private val layanan = listOf(
    Svc("ride_motor", Icons.Filled.Place, "Motor", badge = "Hemat"),
    Svc("ride_car", Icons.Filled.Place, "Mobil"),
    Svc("ride_car6", Icons.Filled.Place, "Mobil 6"),
    Svc("express", Icons.Filled.LocationOn, "Kirim"),
    Svc("food", Icons.Filled.ShoppingCart, "Makan"),
)

/**
 * These kinds are App screen names, not service kinds.
 */
private val menuBawah = listOf(
    Svc("aktivitas", Icons.Filled.List, "Aktivitas"),
    Svc("pesan", Icons.Filled.Email, "Pesan"),
    Svc("pembayaran", Icons.Filled.Star, "Pembayaran"),
    Svc("profil", Icons.Filled.Person, "Profil"),
)

/** Beranda: sapaan, layanan (onLayanan dengan kind-nya) dan jalan ke layar lain (onBuka dengan nama layar). */
@Composable
fun HomeScreen(onLayanan: (String) -> Unit, onBuka: (String) -> Unit, atas: @Composable () -> Unit = {}) {
    val ctx = LocalContext.current
    Column(Modifier.fillMaxSize().background(BG)) {
        Column(Modifier.fillMaxWidth().background(brandGrad).statusBarsPadding().padding(20.dp)) {
            // Session.name is read from the session on each composition.
            Text("Halo, ${Session.name(ctx)} 👋", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
            Text("Mau ke mana hari ini?", color = Color.White.copy(alpha = .85f), fontSize = 13.sp)
        }
        // weight(1f) fills the space between header and bar, which keeps the bar at the bottom
        // while the middle scrolls.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
            atas()
            Text("LAYANAN", color = MUTED, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
            Spacer(Modifier.height(8.dp))
            // Splits the tiles into rows of three; the five services give rows of 3 and 2.
            layanan.chunked(3).forEach { baris ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    baris.forEach { s ->
                        Surface(Modifier.weight(1f).padding(bottom = 10.dp).tekan(s.enabled) { onLayanan(s.kind) },
                            shape = RoundedCornerShape(18.dp), color = KARTU, shadowElevation = 2.dp) {
                            Column(Modifier.padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                IkonLayanan(s.kind, sizeDp = 40)
                                Text(s.label, color = INK, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                                s.badge?.let { Text(it, color = BRAND, fontSize = 10.sp, fontWeight = FontWeight.Bold) }
                            }
                        }
                    }
                    // Fills a short row with weighted spacers so its tiles keep one-third width. A
                    // row of 2 gets one spacer.
                    repeat(3 - baris.size) { Spacer(Modifier.weight(1f)) }
                }
            }
        }
        Row(Modifier.fillMaxWidth().background(KARTU).padding(vertical = 8.dp)) {
            menuBawah.forEach { m ->
                Column(Modifier.weight(1f).tekan { onBuka(m.kind) }.padding(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The icon has no content description, so the label below it is the only text
                    // for it.
                    Icon(m.icon, null, tint = BRAND)
                    Text(m.label, color = INK, fontSize = 11.sp)
                }
            }
        }
    }
}
