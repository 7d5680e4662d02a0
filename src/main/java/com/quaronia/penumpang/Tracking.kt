package com.quaronia.penumpang

import androidx.activity.compose.BackHandler
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// PLACEHOLDER: to be written by its issue.
@Composable
fun TrackingScreen(orderId: Int, onBack: () -> Unit) {
    BackHandler { onBack() }
    Text("Pesanan #$orderId")
}
