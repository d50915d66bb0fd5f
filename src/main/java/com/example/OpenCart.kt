/*
 * Opens the store's cart page in the current WebView; does nothing until a WebView exists.
 */
package com.example

import android.webkit.WebView
import androidx.compose.runtime.MutableState

fun openCart(webViewInstance: MutableState<WebView?>) {
    val webView = webViewInstance.value ?: return
    webView.loadUrl(webView.context.getString(R.string.store_url) + "cart?action=show")
}
