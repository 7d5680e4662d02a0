/*
 * Content-type function that gives null for every item, whatever it is.
 */
package com.quaronia.penumpang

object NoContentType : (Any?) -> Nothing? {
	override fun invoke(item: Any?): Nothing? = null
}
