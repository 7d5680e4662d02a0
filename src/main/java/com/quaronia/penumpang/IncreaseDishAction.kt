package com.quaronia.penumpang

import androidx.compose.runtime.MutableState

internal fun IncreaseDishAction(dish: Dish, qty: Int, cart: MutableState<Map<Int, Int>>): () -> Unit {
    // Uses the qty captured when this was built, not the current cart count.
    return { cart.value = cart.value + (dish.id to qty + 1) }
}
