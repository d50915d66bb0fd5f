/*
 * Drives MainActivity under Robolectric and checks the screen against the WebView's shadow. Most
 * tests call the WebView clients directly on the UI thread, then wait for recomposition and assert
 * on semantics nodes found by text or content description. The getters re-read the live activity
 * on every use. The WebView is found by walking the view tree because AndroidView wraps it.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.JsResult
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.theme.PrimaryGreen
import com.example.ui.theme.PrimaryGreen80
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    private val activity get() = composeRule.activity
    private val webView get() = activity.window.decorView.findWebView()!!
    private val shadowWebView get() = shadowOf(webView)
    private val storeUrl get() = activity.getString(R.string.store_url)

    /**
     * Depth-first search: returns this view if it is a WebView, otherwise the first match among
     * the children in order, or null when there is none.
     */
    private fun View.findWebView(): WebView? =
        this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.findWebView() }

    /**
     * Waits for idle after the action so state writes have recomposed before any assertion runs.
     */
    private fun onUi(action: () -> Unit) {
        composeRule.runOnUiThread(action)
        composeRule.waitForIdle()
    }

    /**
     * Builds a WebResourceRequest through a dynamic proxy: getUrl and isForMainFrame answer from
     * the arguments, and every other method returns false.
     */
    private fun request(url: String, mainFrame: Boolean = true) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, method, _ ->
            when (method.name) {
                "getUrl" -> Uri.parse(url)
                "isForMainFrame" -> mainFrame
                else -> false
            }
        } as WebResourceRequest

    /**
     * Goes through the dispatcher so the Compose BackHandler receives the press, as it would a
     * real key press.
     */
    private fun pressBack() = onUi { activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun themeIsLightByDefaultAndDarkOnRequest() {
        var light: Color? = null
        var dark: Color? = null
        onUi {
            // Replaces the store screen with two themes so each primary colour can be read.
            activity.setContent {
                MyApplicationTheme { light = MaterialTheme.colorScheme.primary }
                MyApplicationTheme(darkTheme = true) { dark = MaterialTheme.colorScheme.primary }
            }
        }
        assertEquals(PrimaryGreen, light)
        assertEquals(PrimaryGreen80, dark)
    }

    @Test
    fun startLoadsTheStore() {
        // The factory's loadUrl is the first load the shadow records.
        assertEquals(storeUrl, shadowWebView.lastLoadedUrl)
        composeRule.onNodeWithText("Harbor Shop").assertExists()
    }

    @Test
    fun progressShowsTheIndicatorUntilThePageFinishes() {
        val indicator = composeRule.onNodeWithContentDescription("Loading store")
        // The order checks both directions: 100 hides the bar, 30 brings it back, and
        // onPageFinished hides it again.
        onUi { shadowWebView.webChromeClient.onProgressChanged(webView, 100) }
        indicator.assertDoesNotExist()
        onUi { shadowWebView.webChromeClient.onProgressChanged(webView, 30) }
        indicator.assertExists()
        onUi { shadowWebView.webViewClient.onPageFinished(webView, storeUrl) }
        indicator.assertDoesNotExist()
    }

    @Test
    fun lockShowsForHttpsOnly() {
        val lock = composeRule.onNodeWithContentDescription("Secure connection")
        // The store address is expected to use https, so it shows the lock; a later http page
        // start removes it.
        onUi { shadowWebView.webViewClient.onPageStarted(webView, storeUrl, null) }
        lock.assertExists()
        onUi { shadowWebView.webViewClient.onPageStarted(webView, "http://harborshop.example/", null) }
        lock.assertDoesNotExist()
    }

    @Test
    fun toolbarActionsWorkOnTheWebViewAndSendIntents() {
        // Two history entries let canGoBack report true, and after the goBack a forward step
        // becomes possible.
        shadowWebView.pushEntryToHistory(storeUrl)
        shadowWebView.pushEntryToHistory("https://harborshop.example/p/1")
        onUi { shadowWebView.webViewClient.onPageStarted(webView, "https://harborshop.example/p/1", null) }
        composeRule.onNodeWithContentDescription("Back").performClick()
        assertEquals(1, shadowWebView.goBackInvocations)
        composeRule.onNodeWithContentDescription("Forward").performClick()
        assertEquals(1, shadowWebView.goForwardInvocations)
        composeRule.onNodeWithContentDescription("Refresh").performClick()
        assertEquals(1, shadowWebView.reloadInvocations)
        // A direct loadUrl fires no onPageStarted here, so currentUrl stays at p/1 while Home is
        // checked against lastLoadedUrl. Share and Open in browser below therefore send p/1.
        onUi { webView.loadUrl("https://harborshop.example/p/2") }
        composeRule.onNodeWithContentDescription("Home").performClick()
        assertEquals(storeUrl, shadowWebView.lastLoadedUrl)

        composeRule.onNodeWithContentDescription("Share").performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the send intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("https://harborshop.example/p/1", send.getStringExtra(Intent.EXTRA_TEXT))
        composeRule.onNodeWithContentDescription("Open in browser").performClick()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://harborshop.example/p/1", view.dataString)
    }

    @Test
    fun mainFrameErrorShowsTheErrorScreenAndRetryReloads() {
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // A failed sub-resource such as an image must not raise the overlay. Only the main-frame
        // error does, and its description then appears as text.
        onUi { shadowWebView.webViewClient.onReceivedError(webView, request(storeUrl + "logo.png", mainFrame = false), error) }
        composeRule.onNodeWithText("Cannot reach the store").assertDoesNotExist()
        onUi { shadowWebView.webViewClient.onReceivedError(webView, request(storeUrl), error) }
        composeRule.onNodeWithText("Cannot reach the store").assertExists()
        composeRule.onNodeWithText("net::ERR_NAME_NOT_RESOLVED").assertExists()
        // Retry reloads once and hides the overlay without waiting for a page event.
        composeRule.onNodeWithText("Retry").performClick()
        assertEquals(1, shadowWebView.reloadInvocations)
        composeRule.onNodeWithText("Cannot reach the store").assertDoesNotExist()
    }

    @Test
    fun linksAreRoutedByTheWebViewsClient() {
        val client = shadowWebView.webViewClient
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:+358401234567")))
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).nextStartedActivity.action)
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://www.harborshop.example/cart")))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://www.paypal.com/checkout")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://news.example.org/")))
        assertEquals("https://news.example.org/", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://item#Intent;scheme=https")))
        assertNull(shadowOf(activity).nextStartedActivity)
        // checkActivities(true) makes intents with no handler fail, so each link type falls back
        // to the toast.
        shadowOf(activity.application).checkActivities(true)
        for (link in listOf("tel:+358401234567", "mailto:shop@harborshop.example", "sms:+358401234567")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, request(link)))
            assertEquals("App not installed for this action", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun webViewIsDestroyedWithTheActivity() {
        val shadow = shadowWebView
        // The shadow is taken first because the webView getter needs a live activity.
        composeRule.activityRule.scenario.moveToState(Lifecycle.State.DESTROYED)
        assertTrue(shadow.wasDestroyCalled())
    }

    @Test
    fun bridgeShowsTheCartSnackbarAndViewCartOpensTheCart() {
        val bridge = shadowWebView.getJavascriptInterface("StoreBridge") as StoreBridge
        // Calls come from a separate thread, as the page's do; join and then waitForIdle let the
        // launched snackbar appear.
        Thread { bridge.postAddToCart("Blue Mug") }.apply { start() }.join()
        composeRule.waitForIdle()
        composeRule.onNodeWithText("Added to Cart: Blue Mug 🛒").assertExists()
        composeRule.onNodeWithText("View Cart").performClick()
        assertEquals(storeUrl + "cart?action=show", shadowWebView.lastLoadedUrl)
        // A blank product name falls back to the generic message.
        Thread { bridge.postAddToCart(" ") }.apply { start() }.join()
        composeRule.waitForIdle()
        composeRule.onNodeWithText("Item added to Cart! 🛒").assertExists()
    }

    @Test
    fun jsAlertShowsADialogAndOkConfirmsIt() {
        var confirmed = false
        // The JsResult listener receives the final result, which is true for confirm.
        val result = JsResult { confirmed = it.result }
        onUi { shadowWebView.webChromeClient.onJsAlert(webView, storeUrl, "Out of stock", result) }
        composeRule.onNodeWithText("Out of stock").assertExists()
        composeRule.onNodeWithText("OK").performClick()
        assertTrue(confirmed)
        composeRule.onNodeWithText("Out of stock").assertDoesNotExist()
    }

    @Test
    fun fileChooserLaunchesTheRequestAndHandsTheFilesToThePage() {
        var received: Array<Uri>? = null
        val fileParams = object : android.webkit.WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        // The callback waits in state until the picker result arrives. receiveResult plays a pick
        // of one content URI back through the launcher.
        onUi { shadowWebView.webChromeClient.onShowFileChooser(webView, ValueCallback { received = it }, fileParams) }
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, started.action)
        assertEquals("image/*", started.type)
        val picked = Uri.parse("content://media/picked/1")
        onUi { shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().setData(picked)) }
        assertEquals(listOf(picked), received?.toList())
    }

    @Test
    fun backGoesBackThenHintsThenExits() {
        shadowWebView.pushEntryToHistory(storeUrl)
        shadowWebView.pushEntryToHistory("https://harborshop.example/p/1")
        pressBack()
        assertEquals(1, shadowWebView.goBackInvocations)
        pressBack()
        composeRule.onNodeWithText("Press back again to exit Harbor Shop").assertExists()
        assertFalse(activity.isFinishing)
        pressBack()
        assertTrue(activity.isFinishing)
    }
}
