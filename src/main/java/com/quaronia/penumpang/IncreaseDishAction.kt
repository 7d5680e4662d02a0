package com.quaronia.penumpang

import androidx.compose.runtime.MutableState

internal fun IncreaseDishAction(dish: Dish, qn: Int, cart: MutableState<Map<Int, Int>>): () -> Unit {
    // Uses the qn captured when this was built, not the current cart count.
    return { cart.value = cart.value + (dish.id to qn + 1) }
}
