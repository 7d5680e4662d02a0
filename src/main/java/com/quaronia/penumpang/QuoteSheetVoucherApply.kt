package com.quaronia.penumpang

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * Alur penggunaan kode voucher di QuoteSheet — terapkan kode ke ongkos
 * berjalan lewat Api.voucherApply, lalu simpan hasil diskon / kode / pesan
 * balasannya ke state QuoteSheet. Bila gagal, diskon dan kode direset.
 */
internal suspend fun quoteSheetVoucherApply(
    ctx: Context,
    voucherInput: MutableState<String>,
    fareNow: Int,
    discount: MutableState<Int>,
    voucherCode: MutableState<String>,
    voucherMsg: MutableState<String?>
) {
    try {
        val j = Api.voucherApply(ctx, voucherInput.value.trim(), fareNow)
        discount.value = j.optInt("discount")
        voucherCode.value = j.optString("code")
        voucherMsg.value = "🎉 Voucher ${j.optString("code")} dipakai!"
    } catch (e: Exception) {
        voucherMsg.value = e.message; discount.value = 0; voucherCode.value = ""
    }
}
