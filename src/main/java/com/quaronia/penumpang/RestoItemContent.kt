/*
 * Renders one restaurant card in a lazy list by looking up the item at an index, computing its
 * distance from the drop state, and wrapping RestoCardContent in a rounded Surface. Taps go to a
 * SelectRestoAction that shares the selected, cart and menu states, and r.open is passed to tekan
 * together with that action.
 */
package com.quaronia.penumpang

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class RestoItemContent(
    private val items: List<Resto>,
    private val dropState: MutableState<Pair<Double, Double>?>,
    private val selectedState: MutableState<Resto?>,
    private val cartState: MutableState<Map<Int, Int>>,
    private val menuState: MutableState<List<Dish>?>,
) {

    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must be within items, or the list lookup throws.
        val r = items[index]
        val d = distKm(dropState, r)
        val shape = RoundedCornerShape(18.dp)

        // The click action is remembered per resto, so it is only rebuilt when r changes.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 14.dp)
                .tekan(
                    r.open,
                    onClick = remember(r) { SelectRestoAction(r, selectedState, cartState, menuState) }
                ),
            shape = shape,
            color = KARTU,
            tonalElevation = 0.dp,
            shadowElevation = 3.dp,
            border = null,
        ) {
            RestoCardContent(r, d)
        }
    }
}
