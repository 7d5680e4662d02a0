package com.quaronia.penumpang

class KeyAt1(
    private val `$key`: Function1<Any?, Any?>, private val `$items`: List<Any?>
) : Function1<Int, Any?> {
    /**
     * p1 must lie in 0 until `$items` size, or List.get throws.
     */
    override fun invoke(p1: Int) = `$key`.invoke(`$items`.get(p1))
}
