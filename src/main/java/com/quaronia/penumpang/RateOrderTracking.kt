/*
 * Submits a star rating and comment for an order, ignoring any failure.
 */
package com.quaronia.penumpang

import android.content.Context
import org.json.JSONObject

internal suspend fun rateOrderTracking(
    context: Context,
    order: JSONObject,
    stars: Int,
    comment: String
) {
    // optInt yields 0 when the order has no numeric "id".
    runCatching { Api.rateOrder(context, order.optInt("id"), stars, comment) }
}
