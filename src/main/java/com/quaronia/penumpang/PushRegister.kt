/*
 * Registers the push token, and runCatching swallows a null token or any Api failure.
 */
package com.quaronia.penumpang

import android.content.Context

suspend fun pushRegister(ctx: Context, token: String?) {
    runCatching { Api.pushRegister(ctx, token!!) }
}
