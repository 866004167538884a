package com.brinoto.csp.ymxq

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * An activity whose onCreate sets up SwebManager; once it has, this loads the configured url into
 * the web layout and shows the loading progress.
 */
open class SuperWebView : Activity() {

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        val layout = SwebManager.webLayout ?: return
        layout.webView.webViewClient = WebViewClient()
        layout.webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                layout.progressBar.progress = newProgress
                val loading = newProgress < 100
                layout.progressBar.visibility = if (loading && !SwebManager.hideTop) View.VISIBLE else View.GONE
                layout.loadImage.visibility = if (loading && !SwebManager.hideMiddle) View.VISIBLE else View.GONE
            }
        }
        SwebManager.url?.let { layout.webView.loadUrl(it) }
    }
}
