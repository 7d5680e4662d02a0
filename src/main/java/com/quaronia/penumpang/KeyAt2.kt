package com.quaronia.penumpang

class KeyAt2(
    private val key: (Any?) -> Any?, private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * index must lie in 0 until items size, or List.get throws.
     */
    override fun invoke(index: Int) = key(items[index])
}
