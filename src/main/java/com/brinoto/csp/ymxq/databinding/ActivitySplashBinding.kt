/*
 * Inflates R.layout.activity_splash with no parent and keeps its root together with the
 * splash_container frame found in it.
 */
package com.brinoto.csp.ymxq.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.brinoto.csp.ymxq.R

/**
 * View binding of R.layout.activity_splash, written by hand.
 */
class ActivitySplashBinding private constructor(val root: View, val splashContainer: FrameLayout) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivitySplashBinding {
            // Not attached: the caller adds root where it needs it.
            val root = inflater.inflate(R.layout.activity_splash, null, false)
            return ActivitySplashBinding(root, root.findViewById(R.id.splash_container))
        }
    }
}
