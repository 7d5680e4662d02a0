/*
 * Builds a click handler that sets the dish's cart count to exactly 1.
 */
package com.quaronia.penumpang

import androidx.compose.runtime.MutableState

internal fun AddDishToCart(dish: Dish, cart: MutableState<Map<Int, Int>>): () -> Unit {
    return { cart.value = cart.value + (dish.id to 1) }
}
