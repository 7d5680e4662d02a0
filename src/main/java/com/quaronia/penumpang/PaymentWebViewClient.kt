/*
 * Lets the WebView load URLs that start with "http" itself, and hands any other scheme to an
 * external app.
 */
package com.quaronia.penumpang

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class PaymentWebViewClient(private val c: Context) : WebViewClient() {
    override fun shouldOverrideUrlLoading(v: WebView, req: WebResourceRequest?): Boolean {
        val u = req?.url?.toString()
        // Skema bukan-http → buka lewat aplikasi lain.
        if (u != null && !u.startsWith("http")) {
            try {
                // NEW_TASK lets the launch work from a Context that is not an Activity.
                c.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(u)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (_: Exception) {
                // Tidak ada aplikasi yang menangani → abaikan.
            }
            // Returns true even when the launch failed, so the WebView never tries to load the
            // scheme itself.
            return true
        }
        // A null request or URL also lands here, so the WebView loads it normally.
        return false
    }
}
