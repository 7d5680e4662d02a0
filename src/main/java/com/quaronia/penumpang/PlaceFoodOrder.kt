/*
 * Submits the cart, drop coordinates, address, payment method, trimmed notes and trimmed promo
 * code as a food order for the restaurant. On success it shows a toast and passes the order id
 * from the response to onOrdered. On failure it toasts the exception message instead.
 */
package com.quaronia.penumpang

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun placeFoodOrder(
    ctx: Context,
    resto: Resto,
    drop: Pair<Double, Double>,
    onOrdered: (Int) -> Unit,
    cart: MutableState<Map<Int, Int>>,
    dropAddr: MutableState<String>,
    payment: MutableState<String>,
    notes: MutableState<String>,
    promo: MutableState<String>,
    placing: MutableState<Boolean>
) {
    try {
        val r = Api.createFoodOrder(
            ctx, resto.id, cart.value, drop.first, drop.second,
            dropAddr.value, payment.value,
            notes.value.trim(), promo.value.trim()
        )
        Toast.makeText(ctx, "Pesanan dikirim ke warung! 🍜", Toast.LENGTH_LONG).show()
        onOrdered(r.optInt("id"))
    } catch (e: Exception) {
        Toast.makeText(ctx, e.message, Toast.LENGTH_SHORT).show()
    } finally {
        // Runs after both success and failure, so placing is always reset to false.
        placing.value = false
    }
}
