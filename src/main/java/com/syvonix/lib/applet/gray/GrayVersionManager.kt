/*
 * Keeps a process-wide map of device attributes and turns it into gray-release version configs for
 * an applet. collectDeviceInfo fills the device model, OS release, a fixed runtime version and the
 * network type. getGrayVersionConfigs refreshes the network type, converts every map entry, and
 * then appends whatever configs the applet handler returns for the app id.
 */
package com.syvonix.lib.applet.gray

import android.os.Build
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.modules.common.DeviceUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig

internal object GrayVersionManager {

    private val deviceInfo = mutableMapOf<String, Any>()

    private fun putNetType() {
        DeviceUtils.getNetType(FinAppClient.application!!)?.let {
            // An "unknown" reading leaves any earlier netType value in place.
            if (it != "unknown") deviceInfo["netType"] = it
        }
    }

    fun collectDeviceInfo() {
        deviceInfo["phoneModels"] = Build.MODEL
        deviceInfo["aSysVer"] = Build.VERSION.RELEASE
        deviceInfo["aRunTimeVer"] = "2.41.7"
        putNetType()
    }

    /**
     * If collectDeviceInfo has not run before this call, the device part holds at most netType.
     */
    fun getGrayVersionConfigs(appId: String): List<GrayAppletVersionConfig> {
        putNetType()
        return deviceInfo.map { GrayAppletVersionConfig(it.key, it.value) }.toMutableList().apply {
            addAll(FinAppClient.appletHandler.getGrayAppletVersionConfigs(appId).orEmpty())
            FLog.d("GrayVersionManager", "grayAppletVersionConfigs : $this")
        }
    }

}
