/*
 * Shows a full-width, centered hint dialog about adding the applet to the home screen, and fills
 * the host app's label into the message. The root OrientationListenLayout reports orientation
 * changes to onOrientationChanged, which switches the window between full-screen and
 * transparent-status-bar modes. onWindowFocusChanged applies the same choice from the current
 * configuration each time focus returns. The back button only cancels; the detail button opens a
 * web page on the store's API server and then cancels.
 */
package com.syvonix.lib.applet.modules.shortcut.dialog

import android.app.Dialog
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.utils.extensions.setFullScreenBySystemUiFlags
import com.syvonix.lib.applet.utils.extensions.setStatusBarTransparent
import com.syvonix.lib.applet.widget.OrientationListenLayout

class ShortcutHintDialog(context: Context, private val appInfo: FinAppInfo) : Dialog(context, R.style.FinCommonDialogTheme), OrientationListenLayout.OnOrientationChangedListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_shortcut_hint_dialog)

        setupViews()
    }

    /**
     * Landscape gets full-screen system UI flags; every other value, including undefined, gets a
     * transparent status bar.
     */
    override fun onOrientationChanged(orientation: Int) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            window?.setFullScreenBySystemUiFlags(null, -1)
        } else {
            window?.setStatusBarTransparent(null, -1)
        }
    }

    /**
     * Sizing is done in onStart, when the window exists, so the dialog spans the screen width but
     * is only as tall as its content.
     */
    override fun onStart() {
        super.onStart()

        window?.run {
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
        }
    }

    /**
     * The layout listener reports only changes, so the mode is also applied on gaining focus,
     * which covers the first show and returning from other windows.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            onOrientationChanged(context.resources.configuration.orientation)
        }
    }

    private fun setupViews() {
        findViewById<OrientationListenLayout>(R.id.root).setOnOrientationChangedListener(this)

        // Fallback label used when this package's ApplicationInfo cannot be found.
        var appName: CharSequence = "App"
        context.packageManager.run {
            val applicationInfo: ApplicationInfo? = try {
                getApplicationInfo(context.packageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
            if (applicationInfo != null) {
                appName = getApplicationLabel(applicationInfo)
            }
        }

        findViewById<TextView>(R.id.tvHintContent).text =
                context.getString(R.string.fin_applet_add_to_desktop_hint_content, appName)

        findViewById<TextView>(R.id.tvBack).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                cancel()
            }
        })
        findViewById<TextView>(R.id.tvDetail).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The page address is built from apiServer in the applet's store config, so it
                // differs between stores.
                val url = "${appInfo.finStoreConfig.apiServer}/mop/scattered-page/#/save-desktop-error"
                WebViewActivity.start(context, url, context.getString(R.string.fin_applet_more_menu_desktop), "close")
                cancel()
            }
        })
    }

}
