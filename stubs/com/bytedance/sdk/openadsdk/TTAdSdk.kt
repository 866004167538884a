/*
 * Stand-in for the Pangle ad SDK, which no registry serves: only the members the app calls. No ad
 * is ever served: a load answers with its fail callback.
 */
package com.bytedance.sdk.openadsdk

import android.content.Context
import android.view.View
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot

class TTAdConfig private constructor(val appId: String) {
    class Builder {
        private var appId = ""

        fun appId(appId: String) = apply { this.appId = appId }

        fun build() = TTAdConfig(appId)
    }
}

object TTAdSdk {
    /** The context the SDK was started with. */
    var context: Context? = null
        private set

    /**
     * The config is ignored in this stub, which keeps only the context, unlike Pangle, whose init
     * sets the SDK up for the config's app id.
     */
    fun init(context: Context, config: TTAdConfig) {
        this.context = context
    }

    fun getAdManager(): TTAdManager = object : TTAdManager {
        override fun createAdNative(context: Context): TTAdNative = object : TTAdNative {
            override fun loadSplashAd(adSlot: AdSlot, listener: TTAdNative.CSJSplashAdListener, timeout: Int) {
                listener.onSplashLoadFail(CSJAdError(-1, "no ad for ${adSlot.codeId}"))
            }
        }
    }
}

interface TTAdManager {
    fun createAdNative(context: Context): TTAdNative
}

interface TTAdNative {
    fun loadSplashAd(adSlot: AdSlot, listener: CSJSplashAdListener, timeout: Int)

    interface CSJSplashAdListener {
        fun onSplashLoadSuccess()
        fun onSplashLoadFail(csjAdError: CSJAdError)
        fun onSplashRenderSuccess(csjSplashAd: CSJSplashAd)
        fun onSplashRenderFail(csjSplashAd: CSJSplashAd, csjAdError: CSJAdError)
    }
}

class CSJAdError(val code: Int, val msg: String)

interface CSJSplashAd {
    val splashView: View
    val mediationManager: MediationManager

    fun setSplashAdListener(listener: SplashAdListener)

    interface SplashAdListener {
        fun onSplashAdShow(csjSplashAd: CSJSplashAd)
        fun onSplashAdClick(csjSplashAd: CSJSplashAd)
        fun onSplashAdClose(csjSplashAd: CSJSplashAd, closeType: Int)
    }

    interface MediationManager {
        fun destroy()
    }
}

class AdSlot private constructor(val codeId: String) {
    class Builder {
        private var codeId = ""

        fun setCodeId(codeId: String) = apply { this.codeId = codeId }

        /**
         * Width and height are dropped in this stub, unlike Pangle, which keeps them as the
         * accepted ad size; setMediationAdSlot below likewise discards its slot.
         */
        fun setImageAcceptedSize(width: Int, height: Int) = this

        fun setMediationAdSlot(mediationAdSlot: MediationAdSlot) = this

        fun build() = AdSlot(codeId)
    }
}
