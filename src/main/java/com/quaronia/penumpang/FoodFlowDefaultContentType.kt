/*
 * Function object returning null for any input, whatever its type.
 */
package com.quaronia.penumpang

object FoodFlowDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
