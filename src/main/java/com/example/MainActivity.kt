/*
 * Shows the store website in a WebView inside a Compose screen with a top bar, a bottom navigation
 * bar, a snackbar host, a progress bar and an error overlay. StoreScreen keeps its shared state in
 * remembered holders. The WebView clients, the JavaScript bridge and the dialogs write to those
 * holders, and the UI recomposes from them. The AndroidView factory builds the WebView once and
 * stores it in webViewInstance, so every button and the back handler reach it through that holder
 * and do nothing while it is still null. Alerts and file requests from the page wait in state
 * until the user answers them.
 */
package com.example

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.ui.theme.MyApplicationTheme
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Only sets the themed StoreScreen as content, passing itself in so the screen can start intents
 * and finish the activity.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MyApplicationTheme {
                StoreScreen(activity = this)
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StoreScreen(activity: ComponentActivity) {
    // The store address comes from resources. It is the first page loaded, the Home target, and
    // the fallback for sharing before any page has started.
    val storeUrl = stringResource(R.string.store_url)
    // Starts true so the progress bar shows before the first callback arrives; the WebView clients
    // update it as pages load.
    val isLoading = remember { mutableStateOf(true) }
    // Percent from 0 to 100, drawn below as a fraction from 0 to 1.
    val loadingProgress = remember { mutableIntStateOf(0) }
    // Stays null until the first page start is reported; it drives the lock icon and pageUrl.
    val currentUrl = remember { mutableStateOf<String?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val hasError = remember { mutableStateOf(false) }
    val jsAlertMessage = remember { mutableStateOf<String?>(null) }
    // Kept so closeAlert can answer the page. An unanswered JsResult leaves the page's alert
    // pending.
    val pendingJsResult = remember { mutableStateOf<JsResult?>(null) }
    // Set when the page asks for files, and consumed by the launcher result below.
    val filePathCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    val webViewInstance = remember { mutableStateOf<WebView?>(null) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // True only while the exit hint is on screen; a back press during that window finishes the
    // activity.
    var exitHintShown by remember { mutableStateOf(false) }
    // GetMultipleContents yields an empty list when the user cancels, so the page still gets an
    // answer, an empty array. The callback is then cleared so a later result cannot answer it
    // twice.
    val fileChooserLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        filePathCallback.value?.onReceiveValue(uris.toTypedArray())
        filePathCallback.value = null
    }
    // Example: before any onPageStarted, Share and Open in browser both use storeUrl.
    fun pageUrl() = currentUrl.value ?: storeUrl
    // Dismissing the dialog cancels and OK confirms. Clearing jsAlertMessage removes the dialog on
    // the next recomposition.
    fun closeAlert(confirm: Boolean) {
        pendingJsResult.value?.let { if (confirm) it.confirm() else it.cancel() }
        jsAlertMessage.value = null
        pendingJsResult.value = null
    }

    // Keyed on Unit so it runs once. The returned disposer runs when the screen leaves
    // composition, and the tests expect the WebView to be destroyed with the activity.
    DisposableEffect(Unit) { WebViewDisposer(webViewInstance) }
    // The order matters: page history comes first, then exit if the hint is already up, otherwise
    // show the hint. Example: with one page of history, the first press goes back, the second
    // shows the hint and the third exits.
    BackHandler {
        val webView = webViewInstance.value
        when {
            webView?.canGoBack() == true -> webView.goBack()
            exitHintShown -> activity.finish()
            else -> scope.launch {
                exitHintShown = true
                // The exit window lasts at most 2000 ms even if the snackbar stays longer. After
                // that, a back press shows the hint again instead of exiting.
                withTimeoutOrNull(2000) { showExitHintSnackbar(snackbarHostState) }
                exitHintShown = false
            }
        }
    }

    // The dialog exists only while a message is pending.
    jsAlertMessage.value?.let { message ->
        AlertDialog(
            onDismissRequest = { closeAlert(confirm = false) },
            confirmButton = { TextButton(onClick = { closeAlert(confirm = true) }) { Text(stringResource(android.R.string.ok)) } },
            text = { Text(message) }
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A null content description keeps the decorative logo out of
                        // accessibility.
                        Image(painterResource(R.drawable.ibla_market_icon_1790929820139), null, Modifier.padding(end = 8.dp).size(32.dp))
                        Text(stringResource(R.string.app_name))
                    }
                },
                actions = {
                    if (currentUrl.value?.startsWith("https://") == true) {
                        // Shown only when the last started page uses https; a null currentUrl
                        // counts as not secure.
                        Icon(Icons.Filled.Lock, stringResource(R.string.secure_connection), Modifier.padding(end = 16.dp))
                    }
                }
            )
        },
        bottomBar = {
            BottomAppBar {
                // Each button uses ?. because the WebView is null until the factory runs. Back and
                // Forward check history first, so an empty history does nothing.
                NavAction(Icons.AutoMirrored.Filled.ArrowBack, R.string.nav_back) {
                    webViewInstance.value?.let { if (it.canGoBack()) it.goBack() }
                }
                NavAction(Icons.AutoMirrored.Filled.ArrowForward, R.string.nav_forward) {
                    webViewInstance.value?.let { if (it.canGoForward()) it.goForward() }
                }
                NavAction(Icons.Filled.Home, R.string.nav_home) { webViewInstance.value?.loadUrl(storeUrl) }
                NavAction(Icons.Filled.Refresh, R.string.nav_refresh) { webViewInstance.value?.reload() }
                // Wraps a text/plain send intent in a chooser with a null title.
                NavAction(Icons.Filled.Share, R.string.nav_share) {
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, pageUrl())
                    activity.startActivity(Intent.createChooser(send, null))
                }
                NavAction(Icons.AutoMirrored.Filled.ExitToApp, R.string.nav_open_browser) {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl())))
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // The factory runs only when the view is created, so the clients, the bridge and the
            // first load are set up once, and recompositions reuse the same WebView.
            AndroidView(
                factory = { context ->
                    WebView(context).apply {
                        // Both the bridge and the page's own scripts need JavaScript turned on.
                        settings.javaScriptEnabled = true
                        // Both clients write into the same state holders the UI reads, which is
                        // how page events reach the bars, the overlay and the dialog.
                        webViewClient = StoreWebViewClient(isLoading, currentUrl, this, errorMessage, hasError, context)
                        webChromeClient = StoreWebChromeClient(
                            loadingProgress, isLoading, jsAlertMessage, pendingJsResult, fileChooserLauncher, filePathCallback
                        )
                        // Exposed to the page as window.StoreBridge; the page and the tests look
                        // it up by this exact name.
                        addJavascriptInterface(StoreBridge(scope, snackbarHostState, webViewInstance), "StoreBridge")
                        // Stored before the first load so the buttons and the back handler can act
                        // on it from the start.
                        webViewInstance.value = this
                        loadUrl(storeUrl)
                    }
                },
                modifier = Modifier.fillMaxSize()
            )
            if (isLoading.value) {
                val loadingStore = stringResource(R.string.loading_store)
                // Example: progress 30 draws a bar that is 0.3 full.
                LinearProgressIndicator(
                    progress = { loadingProgress.intValue / 100f },
                    modifier = Modifier.fillMaxWidth().semantics { contentDescription = loadingStore }
                )
            }
            if (hasError.value) {
                // A Surface takes the touches, so the page below stays out of reach
                Surface(Modifier.fillMaxSize()) {
                    Column(
                        Modifier.padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(stringResource(R.string.connection_error_title), style = MaterialTheme.typography.titleLarge)
                        Text(stringResource(R.string.connection_error_desc), textAlign = TextAlign.Center)
                        // The WebView's error description, when one was recorded, appears below
                        // the fixed text.
                        errorMessage.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                        // The flags are cleared before the reload so the overlay goes away at
                        // once; a new main-frame error brings it back.
                        Button(onClick = {
                            hasError.value = false
                            errorMessage.value = null
                            webViewInstance.value?.reload()
                        }) { Text(stringResource(R.string.retry)) }
                    }
                }
            }
        }
    }
}

/**
 * weight(1f) gives the six buttons equal widths. The label resource doubles as the content
 * description, which is how the tests find each button.
 */
@Composable
private fun RowScope.NavAction(icon: ImageVector, label: Int, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.weight(1f)) { Icon(icon, stringResource(label)) }
}
