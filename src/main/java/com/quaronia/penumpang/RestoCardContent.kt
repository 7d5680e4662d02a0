/*
 * Lays out a restaurant card: a 72 dp rounded photo with a noodle-emoji fallback, then the name,
 * the category and a combined rating and distance line, with a red Tutup label at the end when the
 * restaurant is not open.
 */
package com.quaronia.penumpang

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Isi kartu warung: foto, nama, kategori, rating dan jarak; warung tutup diberi tanda "Tutup". */
@Composable
fun RestoCardContent(resto: Resto, distance: Double?) {
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        RemoteImage(resto.photo, Modifier.size(72.dp).clip(RoundedCornerShape(14.dp)), "🍜")
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(resto.name, color = INK, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
            Text(resto.category, color = MUTED, fontSize = 12.sp, maxLines = 1)
            // Null parts are dropped. Rating 4.5 and distance 1.23 give "⭐ 4.5 · 1.2 km", using
            // the default locale's decimal mark. When both are null the list is empty and the line
            // is omitted.
            val info = listOfNotNull(resto.rating?.let { "⭐ %.1f".format(it) }, distance?.let { "%.1f km".format(it) })
            if (info.isNotEmpty()) Text(info.joinToString(" · "), color = MUTED, fontSize = 12.sp)
        }
        if (!resto.open) Text("Tutup", color = Color(0xFFD64545), fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
