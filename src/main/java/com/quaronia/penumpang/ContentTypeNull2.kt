/*
 * Function object mapping any item, including null, to null every time.
 */
package com.quaronia.penumpang

object ContentTypeNull2 : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
