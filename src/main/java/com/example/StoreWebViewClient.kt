/*
 * Handles navigation and page events for the store WebView. Page callbacks update shared Compose
 * state for loading, the current URL and main-frame errors. Every finished page gets a script that
 * restyles quantity and cart controls and reports add-to-cart clicks. shouldOverrideUrlLoading
 * decides where each link goes: dial, mail, SMS and intent: links go to other apps, listed store
 * and payment hosts stay in the WebView, and any other http(s) host opens externally. Returning
 * true from it means the app has dealt with the link, so WebView loads nothing.
 */
package com.example

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.net.URISyntaxException

/**
 * The webView field receives the injected script, and context starts external activities and shows
 * toasts. The MutableState fields are written here for Compose to observe.
 */
class StoreWebViewClient(
    private val isLoading: MutableState<Boolean>,
    private val currentUrl: MutableState<String?>,
    private val webView: WebView,
    private val errorMessage: MutableState<String?>,
    private val hasError: MutableState<Boolean>,
    private val context: Context
) : WebViewClient() {
    /**
     * Loading is set before any progress arrives, and the URL is recorded as soon as navigation
     * starts. A null url leaves the previous value in place.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        isLoading.value = true
        url?.let { currentUrl.value = it }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        isLoading.value = false
        // The URL is recorded again so that currentUrl holds the address the finished page
        // reports.
        url?.let { currentUrl.value = it }
        // Writes cookies held in memory to persistent storage, so cookies this page set are kept
        // even if the process ends before the next automatic sync.
        CookieManager.getInstance().flush()
        // The script runs inside an immediately invoked function, so its variables stay out of the
        // page's global scope, except for the two window flags. The style id check and those flags
        // mean that a second run on the same document adds no duplicate style, observer or click
        // listener. A new document starts without them and gets all three again. normalizeCards
        // writes inline !important styles, which outrank the stylesheet's !important rules. The
        // MutationObserver reruns it whenever nodes are added or removed anywhere under body, so
        // cards inserted later get the same layout.
        val cartEnhancementScript = """
            (function() {
                // 1. Inject responsive CSS to stack quantity and cart button nicely on product cards
                var styleId = 'ibla-cart-enhancement';
                if (!document.getElementById(styleId)) {
                    var style = document.createElement('style');
                    style.id = styleId;
                    style.textContent = `
                        /* Prevent horizontal collisions on product cards */
                        .product-miniature form,
                        .product-miniature .product-actions,
                        .product-card form,
                        .product-card .product-actions,
                        .product-item form,
                        .product-item .product-actions,
                        .highlighted-informations,
                        .product-miniature .product-add-to-cart,
                        .product-card .product-add-to-cart,
                        form.add-to-cart-or-refresh,
                        .ajax_block_product form {
                            display: flex !important;
                            flex-wrap: wrap !important;
                            align-items: center !important;
                            justify-content: center !important;
                            gap: 4px !important;
                            width: 100% !important;
                        }

                        /* Ensure quantity touchspin row is centered with clean horizontal layout */
                        .bootstrap-touchspin,
                        .input-group.bootstrap-touchspin,
                        .qty .input-group,
                        .product-quantity .input-group,
                        .qty {
                            display: inline-flex !important;
                            flex-direction: row !important;
                            align-items: center !important;
                            justify-content: center !important;
                            margin: 4px auto !important;
                            width: auto !important;
                            clear: both !important;
                        }

                        /* Ensure BOTH plus and minus buttons are clearly visible and separated */
                        .bootstrap-touchspin .btn-touchspin,
                        .bootstrap-touchspin .bootstrap-touchspin-down,
                        .bootstrap-touchspin .bootstrap-touchspin-up,
                        .bootstrap-touchspin button,
                        .qty button {
                            display: inline-flex !important;
                            align-items: center !important;
                            justify-content: center !important;
                            width: 32px !important;
                            min-width: 30px !important;
                            height: 32px !important;
                            font-size: 16px !important;
                            font-weight: bold !important;
                            padding: 0 !important;
                            margin: 0 2px !important;
                            visibility: visible !important;
                            opacity: 1 !important;
                            position: relative !important;
                            z-index: 10 !important;
                            cursor: pointer !important;
                        }

                        /* Ensure quantity input has legible width and number */
                        .bootstrap-touchspin input,
                        .qty input,
                        input[name="qty"],
                        #quantity_wanted {
                            display: inline-block !important;
                            width: 38px !important;
                            min-width: 32px !important;
                            max-width: 44px !important;
                            height: 32px !important;
                            text-align: center !important;
                            font-size: 14px !important;
                            font-weight: bold !important;
                            padding: 0 !important;
                            margin: 0 2px !important;
                            visibility: visible !important;
                            opacity: 1 !important;
                            position: relative !important;
                            z-index: 9 !important;
                        }

                        /* Style Add-to-Cart button so text does not wrap into tall squishing blocks */
                        button.add-to-cart,
                        [data-button-action="add-to-cart"],
                        .ajax_add_to_cart_button {
                            min-height: 36px !important;
                            padding: 6px 12px !important;
                            font-size: 13px !important;
                            font-weight: 700 !important;
                            border-radius: 6px !important;
                            cursor: pointer !important;
                            visibility: visible !important;
                            opacity: 1 !important;
                            margin: 2px 0 !important;
                        }
                    `;
                    document.head.appendChild(style);
                }

                // 2. DOM layout normalizer for product cards
                function normalizeCards() {
                    var touchspins = document.querySelectorAll('.input-group.bootstrap-touchspin, .qty, .product-quantity');
                    touchspins.forEach(function(ts) {
                        ts.style.setProperty('display', 'inline-flex', 'important');
                        ts.style.setProperty('flex-direction', 'row', 'important');
                        ts.style.setProperty('align-items', 'center', 'important');
                        ts.style.setProperty('justify-content', 'center', 'important');

                        var btns = ts.querySelectorAll('button, .btn-touchspin, .bootstrap-touchspin-down, .bootstrap-touchspin-up');
                        btns.forEach(function(b) {
                            b.style.setProperty('display', 'inline-flex', 'important');
                            b.style.setProperty('visibility', 'visible', 'important');
                            b.style.setProperty('opacity', '1', 'important');
                            b.style.setProperty('width', '32px', 'important');
                            b.style.setProperty('height', '32px', 'important');
                            b.style.setProperty('margin', '0 2px', 'important');
                        });

                        var inp = ts.querySelector('input');
                        if (inp) {
                            inp.style.setProperty('display', 'inline-block', 'important');
                            inp.style.setProperty('visibility', 'visible', 'important');
                            inp.style.setProperty('opacity', '1', 'important');
                            inp.style.setProperty('width', '38px', 'important');
                            inp.style.setProperty('height', '32px', 'important');
                        }

                        var parent = ts.parentElement;
                        if (parent && parent.children.length > 1) {
                            parent.style.setProperty('display', 'flex', 'important');
                            parent.style.setProperty('flex-wrap', 'wrap', 'important');
                            parent.style.setProperty('justify-content', 'center', 'important');
                            parent.style.setProperty('align-items', 'center', 'important');
                            parent.style.setProperty('gap', '4px', 'important');
                        }
                    });
                }

                normalizeCards();

                if (window.MutationObserver && !window._iblaCardObserverAttached) {
                    window._iblaCardObserverAttached = true;
                    var observer = new MutationObserver(function() {
                        normalizeCards();
                    });
                    observer.observe(document.body, { childList: true, subtree: true });
                }

                // 3. Attach global non-capturing listener to report cart actions
                if (!window._iblaCartListenerAttached) {
                    window._iblaCartListenerAttached = true;
                    document.addEventListener('click', function(e) {
                        var target = e.target.closest(
                            'button.add-to-cart, button[data-button-action="add-to-cart"], .ajax_add_to_cart_button'
                        );
                        if (target) {
                            var productName = '';
                            var productCard = target.closest('.product, .product-miniature, .product-container, .product-detail, main, body');
                            if (productCard) {
                                var titleEl = productCard.querySelector('h1, h2, .product-title, .name, [itemprop="name"]');
                                if (titleEl) {
                                    productName = titleEl.innerText.trim();
                                }
                            }
                            if (window.StoreBridge && window.StoreBridge.postAddToCart) {
                                window.StoreBridge.postAddToCart(productName);
                            }
                        }
                    }, false);
                }
            })();
        """.trimIndent()
        // Runs the script in the current page with no result callback. Its click listener walks up
        // from the tapped element with closest(), so a tap on an icon inside an add-to-cart button
        // still counts. It takes the first heading-like title in the nearest product container,
        // falling back to main or body. It then passes that text, which may be empty, to
        // StoreBridge.postAddToCart, but only when the page exposes that object.
        webView.evaluateJavascript(cartEnhancementScript, null)
    }

    /**
     * Only main-frame failures set the error state. A failing image, script or subframe inside the
     * page is ignored, so one broken resource does not mark the whole page as failed.
     */
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        if (request?.isForMainFrame == true) {
            // If the error or its description is null, the fixed text Connection failed is used.
            errorMessage.value = error?.description?.toString() ?: "Connection failed"
            hasError.value = true
            // Clears loading so it is not left true after a failed main-frame load.
            isLoading.value = false
        }
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        // If the request or its URL is missing, false is returned and WebView loads the page
        // normally.
        val uri = request?.url ?: return false

        when (uri.scheme) {
            "tel" -> {
                val intent = Intent(Intent.ACTION_DIAL, uri)
                try {
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, "App not installed for this action", Toast.LENGTH_SHORT).show()
                }
                // True is returned even when no dialer exists, so WebView never tries to load the
                // tel: link as a page. The mailto and sms branches follow the same pattern with
                // their own intent actions.
                return true
            }
            "mailto" -> {
                val intent = Intent(Intent.ACTION_SENDTO, uri)
                try {
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, "App not installed for this action", Toast.LENGTH_SHORT).show()
                }
                return true
            }
            "sms" -> {
                val intent = Intent(Intent.ACTION_VIEW, uri)
                try {
                    context.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, "App not installed for this action", Toast.LENGTH_SHORT).show()
                }
                return true
            }
            "intent" -> {
                try {
                    // URI_INTENT_SCHEME parses the intent: form, where the action, package, extras
                    // and other fields are encoded in the URI fragment.
                    val parsedIntent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                    // Only let web pages reach browsable activities, never an explicit component
                    parsedIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                    parsedIntent.component = null
                    parsedIntent.selector = null
                    // resolveActivity returns null when no installed activity matches. In that
                    // case the code moves on to the fallback URL instead of letting startActivity
                    // throw.
                    if (parsedIntent.resolveActivity(context.packageManager) != null) {
                        context.startActivity(parsedIntent)
                        return true
                    }
                    // browser_fallback_url is read from the parsed intent's string extras. If it
                    // is present, it loads in this same WebView instead of another app.
                    val fallbackUrl = parsedIntent.getStringExtra("browser_fallback_url")
                    if (!fallbackUrl.isNullOrEmpty()) {
                        view?.loadUrl(fallbackUrl)
                        return true
                    }
                } catch (e: URISyntaxException) {
                    // A malformed intent URI returns true, so nothing is opened or loaded.
                    return true
                }
            }
        }

        // Non-web schemes are handed to external apps
        if (uri.scheme != "http" && uri.scheme != "https") {
            try {
                val intent = Intent(Intent.ACTION_VIEW, uri)
                context.startActivity(intent)
                return true
            } catch (e: Exception) {
                Toast.makeText(context, "App not installed for this action", Toast.LENGTH_SHORT).show()
                return true
            }
        }

        // Handle HTTP/HTTPS URLs:
        val host = uri.host?.lowercase() ?: ""

        // Keep store and checkout/payment domains inside the WebView
        val isStoreOrPaymentDomain = host.contains("harborshop.example") ||
                                     host.contains("paytrail.com") ||
                                     host.contains("checkout.fi") ||
                                     host.contains("klarna.com") ||
                                     host.contains("paypal.com") ||
                                     host.contains("stripe.com") ||
                                     host.contains("bank") ||
                                     host.contains("nordea") ||
                                     host.contains("op.fi") ||
                                     host.contains("danskebank")

        // Matching checks whether the lower-cased host contains each listed entry, so a host such
        // as secure.abc.com matches an entry abc.com. A URL with no host becomes an empty string,
        // matches nothing and takes the external path below.
        if (isStoreOrPaymentDomain) {
            // False lets WebView load the URL itself.
            return false
        }

        // Open other domains in external apps
        return try {
            // Any other host is handed to whichever app handles ACTION_VIEW for that URL.
            val intent = Intent(Intent.ACTION_VIEW, uri)
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            // If no app can take the URL, false falls back to loading the page inside the WebView.
            false
        }
    }
}
