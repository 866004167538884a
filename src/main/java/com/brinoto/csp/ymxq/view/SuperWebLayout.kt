package com.brinoto.csp.ymxq.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import com.brinoto.csp.ymxq.R

/**
 * The web layout of SwebManager: the web view, a progress bar along its top and a loading image in
 * its middle (R.layout.activity_web).
 */
class SuperWebLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    val webView: WebView
    val progressBar: ProgressBar
    val loadImage: ImageView

    init {
        // attachToRoot true puts the inflated children inside this layout, so the lookups below
        // find them.
        LayoutInflater.from(context).inflate(R.layout.activity_web, this, true)
        // Each id must exist in activity_web; a missing one fails at construction.
        webView = findViewById(R.id.superweb_webview)
        progressBar = findViewById(R.id.superweb_progress)
        loadImage = findViewById(R.id.superweb_load_img)
    }
}
