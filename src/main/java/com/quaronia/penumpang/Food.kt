/*
 * Food ordering in two stages. First comes a list of merchants sorted by straight-line distance
 * from the device's last known location. Then, for the selected merchant, its menu with a cart,
 * delivery address, payment, notes and voucher. selected decides the stage: back from the menu
 * returns to the list, and back from the list leaves the screen. Effects derive the menu, delivery
 * fee and voucher re-check from the selected merchant, drop point and cart subtotal. Rows are
 * drawn by helper classes that share the cart and menu states. placeFoodOrder places the order.
 */
package com.quaronia.penumpang

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Pesan makanan: daftar warung (terdekat dulu bila lokasi diketahui), lalu menu warung yang dipilih
 * dengan keranjang, alamat antar, pembayaran, catatan dan voucher; pesanan yang dibuat dibuka lewat onOrdered.
 */
@Composable
fun FoodScreen(onBack: () -> Unit, onOrdered: (Int) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var merchants by remember { mutableStateOf<List<Resto>>(emptyList()) }
    // Latitude/longitude of the drop point, null until a location is known. The order button stays
    // disabled while it is null.
    val drop = remember { mutableStateOf<Pair<Double, Double>?>(null) }
    val selected = remember { mutableStateOf<Resto?>(null) }
    // Dish id to quantity.
    val cart = remember { mutableStateOf<Map<Int, Int>>(emptyMap()) }
    val menu = remember { mutableStateOf<List<Dish>?>(null) }
    val dropAddr = remember { mutableStateOf("") }
    val payment = remember { mutableStateOf("cash") }
    val notes = remember { mutableStateOf("") }
    val promo = remember { mutableStateOf("") }
    val disc = remember { mutableStateOf(0) }
    val promoMsg = remember { mutableStateOf("") }
    val placing = remember { mutableStateOf(false) }
    // Keeps its previous value when the estimate fails. It becomes 0 when the estimate has no
    // "food" fare.
    var ongkir by remember { mutableStateOf(0) }

    // Titik antar = lokasi terakhir perangkat (GPS, kalau tidak ada dari jaringan); alamatnya dari server.
    fun lokasi() {
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Falls back to the network provider. If both return null it quietly returns and leaves
        // drop null; the address is then filled by reverseGeoDropAddr.
        val loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            ?: lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) ?: return
        drop.value = loc.latitude to loc.longitude
        scope.launch { reverseGeoDropAddr(ctx, loc, dropAddr) }
    }
    // lokasi runs only when the permission is granted; a denial leaves drop null.
    val izin = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) lokasi() }
    LaunchedEffect(Unit) {
        // The merchant list loads after this whether or not a location was obtained.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) lokasi()
        else izin.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        try { merchants = Api.merchants(ctx) } catch (e: Exception) { Toast.makeText(ctx, e.message, Toast.LENGTH_SHORT).show() }
    }
    val resto = selected.value
    // Reloads when another merchant is selected; a failure is ignored.
    LaunchedEffect(resto) { if (resto != null) try { menu.value = Api.menu(ctx, resto.id) } catch (_: Exception) {} }
    // Reruns when the merchant or the drop point changes, so a location that arrives late still
    // yields a fee.
    LaunchedEffect(resto, drop.value) {
        val d = drop.value
        if (resto != null && d != null) try { ongkir = Api.estimate(ctx, resto.lat, resto.lng, d.first, d.second).fares["food"] ?: 0 } catch (_: Exception) {}
    }
    val dishes = menu.value.orEmpty()
    // Quantity times price for each dish on the menu; cart ids not on the menu count for nothing.
    // Example: 2 × 15000 + 1 × 8000 = 38000.
    val sub = dishes.sumOf { (cart.value[it.id] ?: 0) * it.price }
    // Voucher yang sudah dipakai diperiksa lagi bila belanjaan atau ongkir berubah.
    LaunchedEffect(sub, ongkir) { if (disc.value > 0) applyVoucher(ctx, sub, ongkir, promo, disc, promoMsg) }

    val back = { if (selected.value != null) selected.value = null else onBack() }
    BackHandler { back() }
    Column(Modifier.fillMaxSize().background(KARTU)) {
        Kepala(resto?.name ?: "RBT Makan", back, resto?.addr ?: dropAddr.value.ifBlank { "Warung di sekitarmu" })
        if (resto == null) {
            // With no drop point every key is null, and the stable sort keeps the server order.
            val list = merchants.sortedBy { distKm(drop, it) }
            val content = RestoItemContent(list, drop, selected, cart, menu)
            // The `!!` in the key lambda below requires this lookup to return a key for every
            // index.
            val key = ItemKeyLookup({ (it as Resto).id }, list)
            LazyColumn(Modifier.fillMaxSize().background(BG), contentPadding = PaddingValues(16.dp)) {
                items(list.size, key = { key(it)!! }, contentType = ItemContentTypeLookup(NoContentType, list)) {
                    content.invoke(this, it)
                }
            }
        } else LazyColumn(Modifier.weight(1f)) {
            // FoodFlowItemContent is called, not passed: the Compose compiler gives a class no composable invoke bridge.
            val content = FoodFlowItemContent(dishes, resto, cart)
            // Each dish row is keyed by its id.
            items(dishes.size, key = FoodFlowItemKey({ it.id }, dishes), contentType = FoodFlowItemContentType(FoodFlowDefaultContentType, dishes)) {
                content.invoke(this, it)
            }
            // The checkout fields are appended only while the cart has items.
            if (cart.value.isNotEmpty()) item {
                Column(Modifier.padding(16.dp)) {
                    Isian(dropAddr, "Alamat antar")
                    PilihBayar(payment.value) { payment.value = it }
                    Isian(notes, "Catatan untuk warung")
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) { Isian(promo, "Kode voucher") }
                        Text("Pakai", Modifier.padding(top = 12.dp).tekan(promo.value.isNotBlank()) {
                            scope.launch { applyVoucher(ctx, sub, ongkir, promo, disc, promoMsg) }
                        }.padding(12.dp), color = BRAND_DARK, fontWeight = FontWeight.Bold)
                    }
                    if (promoMsg.value.isNotBlank()) Text(promoMsg.value, color = if (disc.value > 0) BRAND_DARK else ROSE, fontSize = 12.sp)
                    Baris("Subtotal", rupiah(sub))
                    Baris("Ongkir", rupiah(ongkir))
                    if (disc.value > 0) Baris("Diskon", "-" + rupiah(disc.value))
                }
            }
        }
        if (resto != null && cart.value.isNotEmpty()) Column(Modifier.padding(16.dp, 0.dp, 16.dp, 16.dp)) {
            // Example: subtotal 38000 + fee 9000 − discount 5000 = Rp42,000.
            Baris("Total", rupiah(sub + ongkir - disc.value))
            // Enabled only once drop is set, which the `drop.value!!` below relies on. placing is
            // raised before the launch to block a second tap.
            Tombol("Pesan Sekarang", drop.value != null && !placing.value) {
                placing.value = true
                // On Main: placeFoodOrder shows a toast after its request (the test host resumes elsewhere otherwise).
                scope.launch(Dispatchers.Main) { placeFoodOrder(ctx, resto, drop.value!!, onOrdered, cart, dropAddr, payment, notes, promo, placing) }
            }
        }
    }
}

/**
 * Label on the left, taking the free width; value on the right.
 */
@Composable
private fun Baris(kiri: String, kanan: String) {
    Row(Modifier.fillMaxWidth().padding(top = 8.dp)) {
        Text(kiri, Modifier.weight(1f), color = MUTED, fontSize = 13.sp)
        Text(kanan, color = INK, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
