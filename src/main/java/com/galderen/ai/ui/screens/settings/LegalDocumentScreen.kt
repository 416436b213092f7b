/*
 * Shows a bundled HTML legal document in a WebView under a top bar with a back action. A document
 * key selects both the bar title and the asset path, and the WebView then loads that asset from
 * the app's assets folder. Each time a page finishes loading, a script appends a style element.
 * That style sets headings and bold text to normal weight and removes line spacing and vertical
 * margins and padding, overriding the page's own styles with !important.
 */
package com.galderen.ai.ui.screens.settings

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.galderen.ai.ui.components.GalderenTopBar

@Composable
fun LegalDocumentScreen(
    documentType: String,
    onNavigateBack: () -> Unit
) {
    // Any unrecognised key falls back to the user agreement asset with the generic title "文档"; for
    // example, "terms" loads legal/user_agreement.html.
    val (title, assetPath) = when (documentType) {
        "user_agreement" -> "用户协议" to "legal/user_agreement.html"
        "privacy_policy" -> "隐私政策" to "legal/privacy_policy.html"
        "data_collection" -> "个人信息收集清单" to "legal/data_collection.html"
        "data_sharing" -> "个人信息第三方共享清单" to "legal/data_sharing.html"
        "third_party_sdk" -> "第三方SDK信息" to "legal/third_party_sdk.html"
        else -> "文档" to "legal/user_agreement.html"
    }

    // The Scaffold padding is applied to the WebView so the content starts below the top bar.
    Scaffold(
        topBar = { GalderenTopBar(title, onNavigateBack) }
    ) { padding ->
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    // Styles are injected in onPageFinished so the document head exists; this runs
                    // again for every page that finishes loading in this view.
                    webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                            super.onPageFinished(view, url)
                            if (view != null) {
                                val css = """
                                    * {
                                        font-weight: normal !important;
                                        line-height: 1.0 !important;
                                        margin-top: 0 !important;
                                        margin-bottom: 0 !important;
                                        padding-top: 0 !important;
                                        padding-bottom: 0 !important;
                                    }
                                    h1, h2, h3, h4, h5, h6, strong, b, th {
                                        font-weight: normal !important;
                                    }
                                    p, div, li, td, th, span, h1, h2, h3, h4, h5, h6 {
                                        line-height: 1.0 !important;
                                        margin-top: 0 !important;
                                        margin-bottom: 0 !important;
                                        padding-top: 0 !important;
                                        padding-bottom: 0 !important;
                                    }
                                    br {
                                        line-height: 0 !important;
                                    }
                                """.trimIndent()
                                // Escape for a single-quoted JS string literal
                                view.evaluateJavascript(
                                    "javascript:(function(){var s=document.createElement('style');s.textContent='" +
                                        css.replace("'", "\\'").replace("\n", "\\n") +
                                        "';document.head.appendChild(s);})()",
                                    null
                                )
                            }
                        }
                    }
                    // JavaScript must be enabled for the style injection through
                    // evaluateJavascript to run.
                    settings.javaScriptEnabled = true
                    // Together with the wide viewport setting, pages start zoomed out to fit the
                    // screen width.
                    settings.loadWithOverviewMode = true
                    settings.useWideViewPort = true
                    loadUrl("file:///android_asset/$assetPath")
                }
            },
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
        )
    }
}
