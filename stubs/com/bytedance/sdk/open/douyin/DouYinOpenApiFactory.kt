/*
 * Stand-in for the Douyin open SDK, which no registry serves: only the members the app calls.
 */
package com.bytedance.sdk.open.douyin

import android.app.Activity
import com.bytedance.sdk.open.douyin.api.DouYinOpenApi

class DouYinOpenConfig(val clientKey: String)

object DouYinOpenApiFactory {
    /** There is no Douyin platform to register the client key with. */
    fun init(config: DouYinOpenConfig) {}

    fun create(activity: Activity) = DouYinOpenApi()
}
