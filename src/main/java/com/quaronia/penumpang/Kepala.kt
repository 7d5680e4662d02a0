/*
 * Draws the header shared by Layar and TrackingScreen: a full-width row painted with brandGrad and
 * padded below the status bar. It holds a round back button that calls onBack, then a column with
 * a one-line white title and, when keterangan is not null, a smaller one-line caption under it.
 */
package com.quaronia.penumpang

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Kepala layar: baris brandGrad dengan lingkaran kembali, judul dan (bila ada) keterangan di bawahnya. */
@Composable
internal fun Kepala(judul: String, onBack: () -> Unit, keterangan: String? = null) {
    Row(
        Modifier.fillMaxWidth().background(brandGrad).statusBarsPadding().padding(start = 16.dp, end = 18.dp, top = 12.dp, bottom = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 40 dp circle is filled with KARTU at 18% opacity so the gradient shows through, and
        // tekan makes the whole circle the tap target.
        Surface(Modifier.size(40.dp).tekan { onBack() }, shape = CircleShape, color = KARTU.copy(alpha = .18f),
            content = ActivitySingletons.backArrow)
        Spacer(Modifier.width(12.dp))
        Column {
            Text(judul, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
            keterangan?.let { Text(it, color = Color.White.copy(alpha = .85f), fontSize = 12.sp, maxLines = 1) }
        }
    }
}
