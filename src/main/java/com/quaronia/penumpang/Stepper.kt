/*
 * Renders a bold tappable label in BRAND_DARK for the − and + quantity controls; tekan comes
 * before padding, so the padding widens the tap area.
 */
package com.quaronia.penumpang

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Tombol kecil − / + pada jumlah pesanan. */
@Composable
fun Stepper(label: String, onClick: () -> Unit) {
    Text(label, Modifier.tekan(onClick = onClick).padding(horizontal = 10.dp, vertical = 4.dp),
        color = BRAND_DARK, fontSize = 18.sp, fontWeight = FontWeight.Black)
}
