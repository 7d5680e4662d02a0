/*
 * Zero-argument handler that makes resto the selected one, then resets cart to an empty map and
 * menu to an empty list.
 */
package com.quaronia.penumpang

import androidx.compose.runtime.MutableState

internal class SelectRestoAction(
	private val resto: Resto,
	private val selected: MutableState<Resto?>,
	private val cart: MutableState<Map<Int, Int>>,
	private val menu: MutableState<List<Dish>?>,
) : () -> Unit {
	override fun invoke() {
		selected.value = resto
		cart.value = emptyMap()
		menu.value = emptyList()
	}
}
