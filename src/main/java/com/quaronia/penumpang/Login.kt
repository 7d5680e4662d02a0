/*
 * Runs phone-number sign-in as a form whose stage lives in the step state: "phone" asks for the
 * number, "code" asks for the OTP, and any other value shows the new-user form for a name and an
 * optional referral code. Each button sends its stage's states to requestOtp, checkOtp or
 * verifyOtpDetails through kirim. Those helpers are given step, err and loading, while kirim
 * itself never changes step or clears loading. Isian and Tombol are the text field and full-width
 * button that the profile and top-up screens also use.
 */
package com.quaronia.penumpang

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** Masuk dengan nomor HP dan kode OTP; nomor baru mengisi nama (dan kode referal bila ada) dulu. */
@Composable
fun LoginScreen(onDone: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    // Starts at "phone"; every value other than "phone" and "code" falls through to the
    // registration form.
    val step = remember { mutableStateOf("phone") }
    val name = remember { mutableStateOf("") }
    val referral = remember { mutableStateOf("") }
    val err = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    // Tombol memulai satu permintaan; err dikosongkan dulu agar pesan lama tidak tertinggal.
    fun kirim(aksi: suspend () -> Unit) {
        // loading goes true before the coroutine starts, and every button checks !loading.value,
        // so all of them are disabled together.
        err.value = null; loading.value = true
        scope.launch { aksi() }
    }

    Column(Modifier.fillMaxSize().background(BG)) {
        Column(Modifier.fillMaxWidth().background(brandGrad).statusBarsPadding().padding(24.dp)) {
            Text("RBT", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black)
            Text("Masuk untuk pesan ojek, kirim paket dan makanan", color = Color.White.copy(alpha = .85f), fontSize = 13.sp)
        }
        Column(Modifier.padding(24.dp)) {
            when (step.value) {
                "phone" -> {
                    Isian(phone, "Nomor HP", KeyboardType.Phone, "+62 ")
                    // Enabled only with a non-blank number and no request running, so another tap
                    // while the request runs does nothing.
                    Tombol("Kirim Kode", phone.value.isNotBlank() && !loading.value) {
                        kirim { requestOtp(ctx, phone, code, step, err, loading) }
                    }
                }
                "code" -> {
                    Text("Kode dikirim ke ${phone.fullPhone()}", color = MUTED, fontSize = 13.sp)
                    Isian(code, "Kode OTP", KeyboardType.NumberPassword)
                    Tombol("Masuk", code.value.isNotBlank() && !loading.value) {
                        kirim { checkOtp(ctx, onDone, phone, code, step, err, loading) }
                    }
                }
                else -> {
                    Text("Nomor baru — kenalan dulu yuk", color = INK, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Isian(name, "Nama")
                    Isian(referral, "Kode referal (opsional)")
                    Tombol("Daftar", name.value.isNotBlank() && !loading.value) {
                        kirim { verifyOtpDetails(ctx, onDone, phone, code, name, referral, err, loading) }
                    }
                }
            }
            // The error shows in red under whichever stage is active.
            err.value?.let { Text(it, Modifier.padding(top = 12.dp), color = Color(0xFFD64545), fontSize = 13.sp) }
        }
    }
}

@Composable
internal fun Isian(s: MutableState<String>, label: String, jenis: KeyboardType = KeyboardType.Text, awalan: String? = null) {
    // The field is bound straight to the MutableState, so every keystroke writes s.value; a prefix
    // such as "+62 " is only displayed and is not part of the stored value.
    OutlinedTextField(s.value, { s.value = it }, Modifier.fillMaxWidth().padding(top = 12.dp), label = { Text(label) },
        prefix = awalan?.let { { Text(it) } }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = jenis))
}

@Composable
internal fun Tombol(teks: String, enabled: Boolean, onClick: () -> Unit) {
    // The 16 dp spacer belongs to the button, so every Tombol keeps the same gap above it.
    Spacer(Modifier.height(16.dp))
    Button(onClick, Modifier.fillMaxWidth().height(50.dp), enabled = enabled) { Text(teks, fontWeight = FontWeight.Bold) }
}
