package com.brinoto.csp.ymxq

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

/**
 * Shows the page of the "url" extra under a native title bar with the "title" extra and a back
 * button; the consent dialog opens the agreement and privacy pages here.
 */
class WebViewActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        findViewById<TextView>(R.id.tv_title).text = intent.getStringExtra("title")
        findViewById<TextView>(R.id.iv_back).setOnClickListener { finish() }
        val webView = findViewById<WebView>(R.id.webView)
        // The agreement pages need JavaScript.
        webView.settings.javaScriptEnabled = true
        // A plain WebViewClient keeps followed links inside this view rather than a browser.
        webView.webViewClient = WebViewClient()
        webView.loadUrl(intent.getStringExtra("url") ?: "")
    }
}
