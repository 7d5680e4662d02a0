/*
 * Posts order-status notifications and general push notifications on one high-importance channel,
 * and each one opens MainActivity when tapped. Both status and show check the notification
 * permission, create the channel through ensureChannel if needed, and then build a notification
 * whose tap intent comes from tapIntent. Status notifications use id orderId + 1000, and bersihkan
 * later cancels that id together with TripLiveService.NOTIF_ID.
 */
package com.quaronia.penumpang

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/** Push notification status order RBT (channel 'rbt_order'). */
object Notif {
    /**
     * Channel id used by ensureChannel and by both builders, so the channel exists under this id
     * before anything is posted.
     */
    private const val CH = "rbt_order"

    /** Intent ke MainActivity, bawa order_id bila [orderId] > 0. */
    private fun tapIntent(ctx: Context, orderId: Int): PendingIntent {
        val intent = Intent(ctx, MainActivity::class.java).apply {
            // If MainActivity is already in the task, the activities above it are cleared and that
            // instance receives the intent instead of a new one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (orderId > 0) putExtra("order_id", orderId)
        }
        // The request code gives each order its own PendingIntent, for example order 42 uses code
        // 42. Every id of 0 or less shares code 1, and FLAG_UPDATE_CURRENT replaces the extras of
        // an existing intent with the same code.
        return PendingIntent.getActivity(
            ctx, if (orderId > 0) orderId else 1, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun ensureChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (nm != null && nm.getNotificationChannel(CH) == null) {
            val ch = NotificationChannel(CH, "Status Pesanan", NotificationManager.IMPORTANCE_HIGH)
            ch.description = "Pemberitahuan perjalanan RBT"
            nm.createNotificationChannel(ch)
        }
    }

    /** Hapus notif RBT (id 4321 + notif status order by-id). */
    fun bersihkan(ctx: Context, orderId: Int) {
        runCatching {
            val nm = NotificationManagerCompat.from(ctx)
            nm.cancel(TripLiveService.NOTIF_ID)
            // Matches the id used by status, so order 7 clears notification 1007. runCatching
            // ignores a failure of either cancel.
            nm.cancel(orderId + 1000)
        }
    }

    /** Notif status perjalanan (diketuk → buka MainActivity). */
    fun status(ctx: Context, orderId: Int, status: String) {
        // Unknown statuses return here, before the permission check, so nothing is posted for
        // them.
        val (title, text) = when (status) {
            "accepted" -> "Driver ditemukan! 🛵" to "Driver sedang menuju lokasi jemputmu."
            "arriving" -> "Driver menuju lokasimu 🛵" to "Bersiap di titik jemput ya."
            "picking" -> "Driver tiba 📍" to "Driver menunggu di titik jemput."
            "ongoing" -> "Perjalanan dimulai 🚀" to "Kamu sedang menuju tujuan."
            "delivering" -> "Pesanan diantar 📦" to "Sebentar lagi pesananmu sampai."
            "completed" -> "Perjalanan selesai 🎉" to "Terima kasih sudah naik RBT!"
            "cancelled" -> "Pesanan dibatalkan" to "Pesananmu telah dibatalkan."
            else -> return
        }
        if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return
        ensureChannel(ctx)
        val notif = NotificationCompat.Builder(ctx, CH)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(tapIntent(ctx, orderId))
            .setAutoCancel(true)
            .build()
        // Reusing orderId + 1000 makes each new status for an order replace the previous one.
        try { NotificationManagerCompat.from(ctx).notify(orderId + 1000, notif) } catch (_: SecurityException) {}
    }

    /** Notif umum — diketuk → buka MainActivity, dengan order_id bila [orderId] > 0. */
    fun show(ctx: Context, title: String, body: String, orderId: Int = 0) {
        if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return
        ensureChannel(ctx)
        val notif = NotificationCompat.Builder(ctx, CH)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(tapIntent(ctx, orderId))
            .setAutoCancel(true)
            .build()
        try {
            // The id is the current milliseconds modulo 100000, giving 0..99999; a clock ending in
            // 1234567 gives 34567, so general notifications usually stack.
            NotificationManagerCompat.from(ctx).notify((System.currentTimeMillis() % 100000).toInt(), notif)
        } catch (_: SecurityException) {}
    }
}
