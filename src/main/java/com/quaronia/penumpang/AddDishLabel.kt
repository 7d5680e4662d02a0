/*
 * Shows the "+ Tambah" label for a dish. It is coloured BRAND_DARK when the restaurant's open flag
 * is set and MUTED otherwise.
 */
package com.quaronia.penumpang

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable internal fun AddDishLabel(m: Resto) {
    Text("+ Tambah", Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (m.open) BRAND_DARK else MUTED, fontWeight = FontWeight.Bold, fontSize = 12.sp)
}
