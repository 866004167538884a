/*
 * Stand-in for the Douyin open SDK, which no registry serves: only the members the app calls.
 */
package com.bytedance.sdk.open.douyin

import android.app.Activity
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi

class DouYinOpenConfig(val clientKey: String)

object DouYinOpenApiFactory {
    var config: DouYinOpenConfig? = null
        private set

    fun init(config: DouYinOpenConfig) {
        this.config = config
    }

    fun create(activity: Activity) = DouYinOpenApi()
}
