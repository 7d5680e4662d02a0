/*
 * Renders one place search result as a tappable row with a pin, the place name and an optional
 * one-line subtitle, followed by a PANEL-coloured divider.
 */
package com.quaronia.penumpang

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Satu baris hasil pencarian tempat; diketuk → onPick(place). Subjudul kosong tidak ditampilkan. */
@Composable
fun PlaceRow(place: Place, subtitle: String, onPick: (Place) -> Unit) {
    // tekan comes before padding, so the padded area is part of the tap target as well.
    Row(Modifier.fillMaxWidth().tekan { onPick(place) }.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text("📍", fontSize = 18.sp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(place.name, color = INK, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // Whitespace-only subtitles count as blank and are skipped like empty ones.
            if (subtitle.isNotBlank()) Text(subtitle, color = MUTED, fontSize = 12.sp, maxLines = 1)
        }
    }
    HorizontalDivider(color = PANEL)
}
