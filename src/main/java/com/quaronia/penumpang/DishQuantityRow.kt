package com.quaronia.penumpang

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The row shows qty exactly as given and does not clamp it; each stepper passes the same qty, dish
 * and cart to its helper.
 */
@Composable
fun DishQuantityRow(qty: Int, dish: Dish, cart: MutableState<Map<Int, Int>>) {
	Row(
		modifier = Modifier.padding(2.dp),
		horizontalArrangement = Arrangement.Start,
		verticalAlignment = Alignment.CenterVertically,
	) {
		// Click handlers are remembered until the quantity or the dish changes
		val onDecrease = remember(qty, dish) { DecreaseDishAction(dish, qty, cart) }
		Stepper("−", onDecrease)
		Text(qty.toString(), modifier = Modifier.padding(horizontal = 10.dp), color = INK, fontSize = 14.sp, fontWeight = FontWeight.Black)
		// Key order does not matter to remember, so this lambda is rebuilt whenever either dish or
		// qty changes.
		val onIncrease = remember(dish, qty) { IncreaseDishAction(dish, qty, cart) }
		Stepper("+", onIncrease)
	}
}
