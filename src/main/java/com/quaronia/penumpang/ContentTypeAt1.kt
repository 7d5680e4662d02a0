package com.quaronia.penumpang

class ContentTypeAt1(
    private val contentType: (Any?) -> Any?, private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Reads items at index, so an index outside the list throws.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
