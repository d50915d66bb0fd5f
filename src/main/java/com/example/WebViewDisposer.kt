/*
 * Destroys the WebView held in the shared state when the Compose effect ends; a null state does
 * nothing.
 */
package com.example

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class WebViewDisposer(private val webViewState: MutableState<WebView?>) : DisposableEffectResult {
    override fun dispose() {
        webViewState.value?.destroy()
    }
}
