/*
 * Requests an OTP for the phone and then moves step to "code". Any exception message goes to err,
 * and loading clears either way.
 */
package com.quaronia.penumpang

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun requestOtp(ctx: Context, phone: MutableState<String>, code: MutableState<String>, step: MutableState<String>, err: MutableState<String?>, loading: MutableState<Boolean>) {
            try {
                val devCode = Api.otpRequest(ctx, phone.fullPhone())
                // A non-null returned code fills in the code field.
                devCode?.let { code.value = it }
                step.value = "code"
            } catch (e: Exception)
            { err.value = e.message } finally { loading.value = false }
        }
