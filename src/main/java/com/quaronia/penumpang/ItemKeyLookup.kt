/*
 * Turns a list index into its item's key; out-of-range indexes throw.
 */
package com.quaronia.penumpang

class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
	override fun invoke(index: Int): Any? = key(items[index])
}
