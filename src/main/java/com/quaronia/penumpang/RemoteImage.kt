/*
 * Shows a cropped bitmap fetched by loadRemoteBitmap and falls back to the emoji on a lilac box
 * while no bitmap is held; a null or blank url never starts a load.
 */
package com.quaronia.penumpang

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.sp

/** Foto dari server; selama belum ada (atau gagal dimuat) tampil emoji di atas warna lilac. */
@Composable
fun RemoteImage(url: String?, modifier: Modifier, placeholderEmoji: String) {
    // Keyed on url, so a new url drops the old bitmap and shows the placeholder until the new one
    // arrives.
    var bmp by remember(url) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(url) { if (!url.isNullOrBlank()) bmp = loadRemoteBitmap(url) }
    // The local copy is needed because a delegated property cannot be smart-cast.
    val b = bmp
    if (b != null) Image(b.asImageBitmap(), null, modifier, contentScale = ContentScale.Crop)
    else Box(modifier.background(LILAC), contentAlignment = Alignment.Center) { Text(placeholderEmoji, fontSize = 30.sp) }
}
