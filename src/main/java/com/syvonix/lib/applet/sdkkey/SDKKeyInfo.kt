/*
 * Turns an SDK key string into an SDKKeyInfo that holds up to six settings, and answers licence
 * questions from the decoded fields. decodeFrom asks the licence service from
 * FinoChatSDKCoreClient to decode the key. It tries decodeKeyBySMx first and calls decodeKey only
 * when that gives null or blank text. It then splits the result on '&' and reads the fields by
 * position. Instances are immutable value holders whose equals, hashCode and toString cover all
 * six fields.
 */
package com.syvonix.lib.applet.sdkkey

import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.modules.log.FLog

class SDKKeyInfo(
    private val version: Int?,
    private val bundleID: String?,
    private val apm: Boolean?,
    private val offline: Boolean?,
    private val getLicenseConfig: Int?,
    private val apiOverride: Boolean?
) {
    fun getApiOverride(): Boolean? {
        return apiOverride
    }

    fun getBundleID(): String? {
        return bundleID
    }

    /**
     * True only when the licence config is exactly 2; a null config gives false.
     */
    fun isLicenseTypeTwo(): Boolean {
        return this.getLicenseConfig != null && this.getLicenseConfig == 2
    }

    fun getOffline(): Boolean? {
        return offline
    }

    /**
     * True for a licence config of 1 or 2, so every instance that passes isLicenseTypeTwo also
     * passes here; null or any other number gives false.
     */
    fun isLicensed(): Boolean {
        return (getLicenseConfig != null && getLicenseConfig == 1) ||
                (getLicenseConfig != null && getLicenseConfig == 2)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SDKKeyInfo) return false
        return other.version == version &&
                other.bundleID == bundleID &&
                other.apm == apm &&
                other.offline == offline &&
                other.getLicenseConfig == getLicenseConfig &&
                other.apiOverride == apiOverride
    }

    /**
     * Folds the six fields with multiplier 31 in the same order as equals, counting a null field
     * as 0, so equal instances get equal hashes.
     */
    override fun hashCode(): Int {
        var result = version?.hashCode() ?: 0
        result = 31 * result + (bundleID?.hashCode() ?: 0)
        result = 31 * result + (apm?.hashCode() ?: 0)
        result = 31 * result + (offline?.hashCode() ?: 0)
        result = 31 * result + (getLicenseConfig?.hashCode() ?: 0)
        result = 31 * result + (apiOverride?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "SDKKeyInfo(version=$version, bundleID=$bundleID, apm=$apm, offline=$offline, getLicenseConfig=$getLicenseConfig, apiOverride=$apiOverride)"
    }

    companion object {
        fun decodeFrom(sdkKey: String?): SDKKeyInfo? {
            // A null, empty or whitespace-only key returns null before the licence service is
            // touched.
            if (sdkKey.isNullOrBlank()) return null
            FLog.d("SDKKeyInfo", "decodeFrom sdkKey")
            val service = FinoChatSDKCoreClient.getInstance().finoLicenseService()
            val len = sdkKey.length
            var decodeSdkKey = service.decodeKeyBySMx(sdkKey, len)
            if(decodeSdkKey.isNullOrBlank()) {
                decodeSdkKey = service.decodeKey(sdkKey, len)
            }
            if (decodeSdkKey.isNullOrBlank()) {
                FLog.w("SDKKeyInfo", "decodeFrom decoded sdkKey is null!")
                return null
            }
            // version&bundleID&apm&offline&getLicenseConfig&apiOverride
            val configs = decodeSdkKey.split("&")
            if (configs.isEmpty()) {
                FLog.w("SDKKeyInfo", "decodeFrom decoded sdkKey list is null!")
                return null
            }
            // Version and bundleID are required and the trailing fields may be absent. For
            // example, "3&abc&1&0" has size 4 and gives version 3, bundleID "abc", apm true,
            // offline false, and null for both licence config and apiOverride.
            val size = configs.size
            if (size < 2) {
                FLog.e("SDKKeyInfo", "storeConfig sdkKey is invalid")
                return null
            }
            // toInt throws NumberFormatException on a non-numeric field, both here and for the
            // fifth field, and the exception leaves decodeFrom.
            val version = configs[0].toInt()
            val bundleID = configs[1]
            // A flag is true only for the exact text "1"; any other text that is present, such as
            // "0" or "true", gives false.
            val apm = if (size > 2) configs[2] == "1" else null
            val offline = if (size > 3) configs[3] == "1" else null
            val getLicenseConfig = if (size > 4) configs[4].toInt() else null
            // The sixth field is stored in the instance as apiOverride.
            val disableApi = if (size > 5) configs[5] == "1" else null
            val sdkKeyInfo = SDKKeyInfo(version, bundleID, apm, offline, getLicenseConfig, disableApi)
            FLog.d("SDKKeyInfo", "SDKKeyInfo:$sdkKeyInfo")
            return sdkKeyInfo
        }
    }

}
