/*
 * Each pass builds the activity that the previous one asked to start and drains the main looper,
 * then reads that activity's next started intent. The chain ends at the first intent that does not
 * name a component in this package, or when nothing new was started. What the user would see is
 * printed: the last activity, the web layout's loaded URL if there is a layout, and the texts of a
 * dialog that is still showing.
 */
package com.brinoto.csp.ymxq

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The README's start command: starts the app under Robolectric as Android does (the application
 * from the manifest, then the launcher activity, following its hand-over) and prints the screen.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        var activity: Activity? = null
        // An intent with no component, or one for another package, ends the chain before
        // Class.forName tries to load its class.
        while (intent.component?.packageName == app.packageName) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, intent).setup().get()
            println("Started ${type.simpleName}")
            // Real time passes so that background threads can post to the main looper before
            // idle() runs everything that is due.
            Thread.sleep(600)
            shadowOf(Looper.getMainLooper()).idle()
            // The loop moves on only when this activity started another one; otherwise this
            // activity is what is on screen.
            intent = shadowOf(activity).nextStartedActivity ?: break
        }
        println("Screen: ${activity!!.javaClass.simpleName}")
        SwebManager.webLayout?.let { println("Web view url: ${shadowOf(it.webView).lastLoadedUrl}") }
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
            println("Dialog: " + dialog.findViewById<TextView>(R.id.tv_content).text)
            println("Buttons: [" + dialog.findViewById<TextView>(R.id.tv_cancel).text + "] [" +
                    dialog.findViewById<TextView>(R.id.tv_sure).text + "]")
        }
    }
}
