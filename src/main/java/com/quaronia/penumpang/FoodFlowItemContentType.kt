/*
 * Adapts a per-dish content-type function to index lookups over items.
 */
package com.quaronia.penumpang

class FoodFlowItemContentType(
    private val contentType: (Dish) -> Any?,
    private val items: List<Dish>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
