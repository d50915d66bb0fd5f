/*
 * Passes WebView chrome events into Compose state. Page progress drives the loading flags.
 * JavaScript alerts are held in state for the app to show and answer, and file-upload requests go
 * to an activity-result launcher.
 */
package com.example

import android.net.Uri
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class StoreWebChromeClient(
    private val loadingProgress: MutableIntState,
    private val isLoading: MutableState<Boolean>,
    private val jsAlertMessage: MutableState<String?>,
    private val pendingJsResult: MutableState<JsResult?>,
    private val fileChooserLauncher: ManagedActivityResultLauncher<String, List<@JvmSuppressWildcards Uri>>,
    private val filePathCallback: MutableState<ValueCallback<Array<Uri>>?>
) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        loadingProgress.intValue = newProgress
        // Progress runs from 0 to 100, so loading stays true until it reaches 100. For example, 80
        // keeps it true.
        isLoading.value = newProgress < 100
    }

    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        jsAlertMessage.value = message
        // The page's alert() call stays blocked until confirm() or cancel() is called on this
        // stored result.
        pendingJsResult.value = result
        return true // the alert is handled by the app through the stored message and result
    }

    override fun onShowFileChooser(
        webView: WebView?,
        newFilePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // Any earlier request that was never answered gets null first, because WebView expects
        // exactly one reply per callback.
        filePathCallback.value?.onReceiveValue(null)
        filePathCallback.value = newFilePathCallback
        val acceptTypes = fileChooserParams?.acceptTypes
        val mimeType = if (!acceptTypes.isNullOrEmpty() && acceptTypes[0].isNotBlank()) {
            acceptTypes[0]
        } else {
            "*/*"
        }
        return try {
            fileChooserLauncher.launch(mimeType)
            true
        } catch (e: Exception) {
            // If launching fails, the request is answered with null and cleared, and false tells
            // WebView no chooser was shown.
            filePathCallback.value?.onReceiveValue(null)
            filePathCallback.value = null
            false
        }
    }
}
