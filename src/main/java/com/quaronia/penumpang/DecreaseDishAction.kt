/*
 * Builds a handler that lowers the captured qty by one and removes the dish's entry at zero or
 * below.
 */
package com.quaronia.penumpang

import androidx.compose.runtime.MutableState

internal fun DecreaseDishAction(dish: Dish, qty: Int, cart: MutableState<Map<Int, Int>>): () -> Unit {
    return {
        val n = qty - 1
        cart.value = if (n <= 0) cart.value - dish.id else cart.value + (dish.id to n)
    }
}
