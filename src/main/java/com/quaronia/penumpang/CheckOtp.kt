/*
 * Verifies the entered OTP. A registered phone finishes through onDone, otherwise step becomes
 * "name", and exception messages go to err.
 */
package com.quaronia.penumpang

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun checkOtp(ctx: Context, onDone: () -> Unit, phone: MutableState<String>, code: MutableState<String>, step: MutableState<String>, err: MutableState<String?>, loading: MutableState<Boolean>) {
            // loading is reset in finally, whether the call succeeds or throws.
            try {
                val registered = Api.otpVerify(ctx, phone.fullPhone(), code.value)
                if (registered) { onDone() } else { step.value = "name" }
            } catch (e: Exception) { err.value = e.message } finally { loading.value = false }
        }
