/*
 * Turns a list index into its item's content type; out-of-range indexes throw.
 */
package com.quaronia.penumpang

class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
	override fun invoke(index: Int): Any? = contentType(items[index])
}
