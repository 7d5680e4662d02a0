package com.quaronia.penumpang

/**
 * Ignores its argument and returns null for every item.
 */
object ContentTypeNull2 : Function1<Any?, Any?> {
    override fun invoke(p1: Any?) = null
}
