/*
 * Shows a cart confirmation snackbar and, if its View Cart action is tapped, opens the cart in the
 * given WebView.
 */
package com.example

import android.webkit.WebView
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState

suspend fun showCartSnackbar(snackbarHostState: SnackbarHostState, productName: String?, webViewInstance: MutableState<WebView?>) {
    val message = if (!productName.isNullOrBlank()) "Added to Cart: $productName 🛒" else "Item added to Cart! 🛒"
    // This call suspends until the snackbar closes. A null or blank product name gets the generic
    // message.
    val result = snackbarHostState.showSnackbar(
        message = message,
        actionLabel = "View Cart",
        duration = SnackbarDuration.Short
    )
    if (result == SnackbarResult.ActionPerformed) {
        openCart(webViewInstance)
    }
}
