/*
 * Turns a per-dish key function into an index-based one over items.
 */
package com.quaronia.penumpang

class FoodFlowItemKey(
    private val key: (Dish) -> Any,
    private val items: List<Dish>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
