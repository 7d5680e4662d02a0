/*
 * Renders one dish row of a lazy list: the list calls invoke with an index, which picks the dish
 * and lays out its name, optional description and formatted price beside a 96dp photo. A shared
 * MutableState map from dish id to quantity decides the control over the photo. It shows an add
 * button when the dish is absent or at zero, and a quantity row otherwise. Because invoke reads
 * cart.value, changes to that state recompose the rows that read it.
 */
package com.quaronia.penumpang

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * items is only read by index; cart maps dish id to quantity and is passed on to both the add
 * handler and the quantity row.
 */
class FoodFlowItemContent(
    private val items: List<Dish>,
    private val resto: Resto,
    private val cart: MutableState<Map<Int, Int>>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index falls outside items, so the caller's item count must match this list.
        val dish = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) gives the text column whatever width the 96dp photo box leaves over.
            Column(
                Modifier
                    .weight(1f)
                    .padding(end = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(dish.name, color = INK, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
                // Blank descriptions are skipped so no empty gap appears above the price.
                if (dish.desc.isNotBlank()) {
                    Text(
                        dish.desc,
                        color = MUTED,
                        fontSize = 11.5.sp,
                        maxLines = 2,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
                // %,d groups digits by the default locale, so 25000 becomes Rp25,000 under an
                // English locale, and %d needs an integer price.
                Text(
                    "Rp" + "%,d".format(dish.price),
                    color = INK,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Black,
                    modifier = Modifier.padding(top = 6.dp)
                )
            }
            Box(Modifier.size(96.dp), contentAlignment = Alignment.TopStart) {
                RemoteImage(
                    dish.photo,
                    Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(14.dp)),
                    "🍽️"
                )
                // Missing ids count as zero: with cart {7=2}, dish 7 passes 2 to the quantity row
                // while dish 9 gets the add button.
                val inCart = cart.value[dish.id] ?: 0
                if (inCart == 0) {
                    // remember keyed on dish reuses one handler across recompositions until the
                    // dish changes.
                    val onAdd = remember(dish) {
                        AddDishToCart(
                            dish,
                            cart
                        )
                    }
                    // The offset pushes the button 6dp past the photo's bottom-right corner; tekan
                    // also receives resto.open alongside the handler.
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = KARTU,
                        shadowElevation = 4.dp,
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .offset(6.dp, 6.dp)
                            .tekan(resto.open, onClick = onAdd)
                    ) { AddDishLabel(resto) }
                } else {
                    // Same shape, colour and placement as the add button, so switching between the
                    // two keeps the control in one spot.
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = KARTU,
                        shadowElevation = 4.dp,
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .offset(6.dp, 6.dp)
                    ) { DishQuantityRow(inCart, dish, cart) }
                }
            }
        }
        // Drawn after every row, the last one included.
        HorizontalDivider(color = PANEL)
    }
}
