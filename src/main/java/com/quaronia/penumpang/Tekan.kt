package com.quaronia.penumpang

import androidx.compose.foundation.clickable
import androidx.compose.ui.Modifier

/** Bisa diketuk; saat [enabled] false ketukan diabaikan. */
fun Modifier.tekan(enabled: Boolean = true, onClick: () -> Unit): Modifier = clickable(enabled = enabled, onClick = onClick)
