/*
 * Stand-in for the Pangle SDK's mediation slot (the SDK is not served): what a splash request
 * names for the mediated network.
 */
package com.bytedance.sdk.openadsdk.mediation.ad

abstract class MediationSplashRequestInfo(
    val adnName: String,
    val adnSlotId: String,
    val appId: String,
    val appKey: String
)

class MediationAdSlot private constructor() {
    class Builder {
        fun setMediationSplashRequestInfo(info: MediationSplashRequestInfo) = this

        fun setSplashPreLoad(preLoad: Boolean) = this

        fun build() = MediationAdSlot()
    }
}
