/*
 * Replaces dropAddr with the server's reverse-geocoded address for the location. If the call
 * throws, the current address is kept unchanged.
 */
package com.quaronia.penumpang

import android.content.Context
import android.location.Location
import androidx.compose.runtime.MutableState

internal suspend fun reverseGeoDropAddr(
    ctx: Context,
    loc: Location,
    dropAddr: MutableState<String>
) {
    try {
        dropAddr.value = Api.revGeo(ctx, loc.latitude, loc.longitude)
    } catch (e: Exception) {
    }
}
