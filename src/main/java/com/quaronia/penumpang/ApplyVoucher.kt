/*
 * Sends the trimmed voucher code and the sum of subtotal and ongkir to the server. It then stores
 * the returned discount, defaulting to 0, and a savings message.
 */
package com.quaronia.penumpang

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun applyVoucher(
    ctx: Context,
    subtotal: Int,
    ongkir: Int,
    promo: MutableState<String>,
    disc: MutableState<Int>,
    promoMsg: MutableState<String>
) {
    try {
        val p = Api.voucherApply(ctx, promo.value.trim(), subtotal + ongkir)
        disc.value = p.optInt("discount", 0)
        promoMsg.value = "✓ Hemat Rp" + String.format("%,d", disc.value)
    } catch (e: Exception) {
        // On any failure, the discount resets to 0 and the exception text, or a fallback, becomes
        // the message.
        disc.value = 0; promoMsg.value = e.message ?: "Kode tidak valid"
    }
}
