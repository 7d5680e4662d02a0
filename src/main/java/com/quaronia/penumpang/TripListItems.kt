/*
 * Builds per-index LazyColumn item lambdas that show a Trip as a TripCard, which either passes its
 * id on click or does nothing.
 */
package com.quaronia.penumpang

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Isi item daftar perjalanan di LazyColumn, diambil per indeks. */
fun tripItemContent(items: List<Trip>, onResumeOrder: (Int) -> Unit): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val t = items[i]
    TripCard(t, true) { onResumeOrder(t.id) }
}

/**
 * Passes false and an empty click handler, unlike tripItemContent.
 */
fun tripItemPlain(items: List<Trip>): @Composable LazyItemScope.(Int) -> Unit = { i ->
    val t = items[i]
    TripCard(t, false) {}
}
