/*
 * Turns the page's add-to-cart calls into a cart snackbar, and passes the WebView holder along so
 * the snackbar can act on the page.
 */
package com.example

import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Registered on the WebView as window.StoreBridge; the page calls it on a background thread.
class StoreBridge(
    private val uiScope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val webViewInstance: MutableState<WebView?>
) {
    /**
     * Launching on uiScope moves the work off the bridge thread. Null or blank names are passed on
     * unchanged.
     */
    @JavascriptInterface
    fun postAddToCart(productName: String?) {
        uiScope.launch { showCartSnackbar(snackbarHostState, productName, webViewInstance) }
    }
}
