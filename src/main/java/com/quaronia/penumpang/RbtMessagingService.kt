/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed token is stored in the rbt_penumpang
 * preferences and, when a session exists, registered with the server on an IO coroutine. Each
 * incoming message is turned into a general notification through Notif.show.
 */
package com.quaronia.penumpang

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Terima push → tampilkan sebagai notifikasi RBT + simpan token. */
class RbtMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        getSharedPreferences("rbt_penumpang", MODE_PRIVATE).edit().putString("fcm_token", token).apply()
        // Registration runs only when signed in, and runCatching swallows failures, so the locally
        // saved token is kept either way.
        if (Session.token(this) != null) {
            CoroutineScope(Dispatchers.IO).launch { runCatching { Api.pushRegister(this@RbtMessagingService, token) } }
        }
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        val title = msg.notification?.title ?: msg.data["title"] ?: "RBT"
        val body = msg.notification?.body ?: msg.data["body"] ?: ""
        // A missing or non-numeric order_id becomes 0, so tapping opens MainActivity without an
        // order extra.
        val oid = msg.data["order_id"]?.toIntOrNull() ?: 0
        if (body.isNotBlank() || title.isNotBlank()) Notif.show(this, title, body, oid)
    }
}
