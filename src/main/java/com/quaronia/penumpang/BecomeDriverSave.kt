/*
 * Calls Api.becomeDriver with the vehicle value and the trimmed plate and description. On success
 * it shows a long toast and calls onDone; on any exception it toasts the error message.
 */
package com.quaronia.penumpang

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

suspend fun becomeDriverSave(
    ctx: Context,
    onDone: () -> Unit,
    veh: MutableState<String>,
    plate: MutableState<String>,
    desc: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        Api.becomeDriver(ctx, veh.value, plate.value.trim(), desc.value.trim())
        Toast.makeText(ctx, "Akun driver aktif! Buka aplikasi RBT Driver untuk mulai terima order 🛵", Toast.LENGTH_LONG).show()
        onDone()
    } catch (e: Exception) {
        // busy is reset only on failure; on success the caller's onDone decides what comes next.
        busy.value = false
        Toast.makeText(ctx, e.message ?: "Gagal", Toast.LENGTH_SHORT).show()
    }
}
