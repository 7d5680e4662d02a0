package com.quaronia.penumpang

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items

// Daftar tempat kedua di dialog pencarian; tiap baris meneruskan pilihan ke onPick.
internal fun LazyListScope.searchDialogSecondItems(places: List<Place>, onPick: (Place) -> Unit) {
    items(places) { p ->
        PlaceRow(p, "", onPick)
    }
}
