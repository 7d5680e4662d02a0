package com.quaronia.penumpang

class ContentTypeAt1(
    private val `$contentType`: Function1<Any?, Any?>, private val `$items`: List<Any?>
) : Function1<Int, Any?> {
    /**
     * Reads `$items` at p1, so p1 outside the list throws.
     */
    override fun invoke(p1: Int) = `$contentType`.invoke(`$items`.get(p1))
}
