/*
 * Opens the auth site's pay page in a full-screen WebView after writing the passed username and
 * password into that site's localStorage. onCreate reads both extras and finishes with a toast if
 * either is blank. Otherwise it loads the base URL, and the client's onPageFinished runs the
 * storage script on the first finished page with the same host, then loads the pay page. Link taps
 * stay in the WebView only for that host; other web links open externally. Back walks WebView
 * history before finishing.
 */
package com.galderen.ai.ui.screens.profile

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import com.galderen.ai.util.Constants
import org.json.JSONObject

class RechargeWebViewActivity : ComponentActivity() {

    private var webView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val username = intent.getStringExtra(EXTRA_USERNAME).orEmpty()
        val password = intent.getStringExtra(EXTRA_PASSWORD).orEmpty()

        if (username.isBlank() || password.isBlank()) {
            Toast.makeText(this, "Missing login credentials.", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        val baseUrl = Constants.AUTH_BASE_URL.trimEnd('/') + "/"
        val payUrl = "${baseUrl}pay"
        // A URL without a host yields "", which then only matches other hostless URLs.
        val allowedHost = Uri.parse(baseUrl).host.orEmpty()
        // Captured by the client below and set only in the script callback.
        var seededLocalStorage = false

        webView = WebView(this).also { innerWebView ->
            webView = innerWebView
            setContentView(innerWebView)
        }

        CookieManager.getInstance().setAcceptCookie(true)
        // Runs after the WebView is assigned, so webView is non-null here.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView?.settings?.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(false)
        }

        webView?.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val targetUri = request?.url ?: return false
                val targetHost = targetUri.host.orEmpty()
                return when {
                    // Returning true cancels the load, so non-web schemes are dropped silently.
                    targetUri.scheme != "http" && targetUri.scheme != "https" -> true
                    // Same-host http(s) links load inside the WebView.
                    targetHost == allowedHost -> false
                    else -> {
                        startActivity(Intent(Intent.ACTION_VIEW, targetUri))
                        true
                    }
                }
            }

            override fun onPageFinished(view: WebView, url: String) {
                if (seededLocalStorage) {
                    return
                }

                val currentHost = Uri.parse(url).host.orEmpty()
                // Pages finishing on another host do not receive the credentials.
                if (currentHost != allowedHost) {
                    return
                }

                // Store the credentials in the site's localStorage once, then open the pay page.
                val localStorageScript =
                    "localStorage.setItem('userName', ${JSONObject.quote(username)});" +
                        "localStorage.setItem('password', ${JSONObject.quote(password)});"
                // JSONObject.quote wraps each value in double quotes and escapes it, so quotes or
                // backslashes stay inside the JavaScript string literals.
                view.evaluateJavascript(localStorageScript) {
                    // Set before loadUrl, so the pay page's own onPageFinished returns early.
                    seededLocalStorage = true
                    view.loadUrl(payUrl)
                }
            }
        }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Reaching the first page in history finishes the activity.
                    if (webView?.canGoBack() == true) {
                        webView?.goBack()
                    } else {
                        finish()
                    }
                }
            }
        )

        webView?.loadUrl(baseUrl)
    }

    override fun onDestroy() {
        // Destroyed before super.onDestroy and cleared so no later call touches it.
        webView?.destroy()
        webView = null
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_USERNAME = "extra_username"
        private const val EXTRA_PASSWORD = "extra_password"

        /**
         * Uses the same extra keys that onCreate reads.
         */
        fun createIntent(context: Context, username: String, password: String): Intent {
            return Intent(context, RechargeWebViewActivity::class.java).apply {
                putExtra(EXTRA_USERNAME, username)
                putExtra(EXTRA_PASSWORD, password)
            }
        }
    }
}
