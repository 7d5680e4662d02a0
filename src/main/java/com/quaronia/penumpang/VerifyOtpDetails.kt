/*
 * Completes OTP verification with the trimmed name and referral, then calls onDone. Failures skip
 * onDone and put their message in err.
 */
package com.quaronia.penumpang

import android.content.Context
import androidx.compose.runtime.MutableState

suspend fun verifyOtpDetails(ctx: Context, onDone: () -> Unit, phone: MutableState<String>, code: MutableState<String>, name: MutableState<String>, referral: MutableState<String>, err: MutableState<String?>, loading: MutableState<Boolean>) {
            try {
                // The result is ignored, so only a thrown exception stops onDone.
                Api.otpVerify(ctx, phone.fullPhone(), code.value, name.value.trim(), referral.value.trim())
                onDone()
            } catch (e: Exception) { err.value = e.message } finally { loading.value = false }
        }
