/*
 * Shows the launch screen and then hands off to MainActivity. onCreate inflates the splash layout
 * and starts a background thread that sleeps 500 ms and then calls gotoMain on the UI thread.
 * loadAndShowSplashAd builds a full-screen ad request, installs the listeners from initListeners
 * and loads with a 3500 ms timeout. A rendered ad's view goes into splashContainer, while load
 * failure, render failure or the ad closing all lead to gotoMain. onDestroy releases the mediation
 * manager of the rendered ad, if there is one.
 */
package com.brinoto.csp.ymxq

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.CSJAdError
import com.bytedance.sdk.openadsdk.CSJSplashAd
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import com.bytedance.sdk.openadsdk.mediation.ad.MediationSplashRequestInfo
import com.brinoto.csp.ymxq.databinding.ActivitySplashBinding
import com.brinoto.csp.ymxq.utils.UIUtils

class SplashActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySplashBinding
    /**
     * Set only when an ad renders; it stays null otherwise, and onDestroy checks it before
     * cleanup.
     */
    private var mCsjSplashAd: CSJSplashAd? = null
    private lateinit var adNativeLoader: TTAdNative
    private lateinit var mCSJSplashAdListener: TTAdNative.CSJSplashAdListener
    private lateinit var mCSJSplashInteractionListener: CSJSplashAd.SplashAdListener


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("TAG-applicationId", BuildConfig.APPLICATION_ID)
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)


        // Sleeping on a worker thread keeps the UI thread free during the 500 ms pause, and
        // runOnUiThread brings the start of MainActivity back to the main thread.
        val thread = Thread {
            Thread.sleep(500)
            runOnUiThread {
                gotoMain()
            }
        }
        thread.start()

    }

    //请求广告，并渲染
    private fun loadAndShowSplashAd() {
        //构造广告所需的mediationAdSlot
        val mediationAdSlot = object : MediationSplashRequestInfo(
            "pangle",
            "YOUR_SLOT_ID",
            "YOUR_APP_ID",
            ""
        ) {
        }
        // The accepted image size is the screen in pixels so the ad fills the display, and
        // setSplashPreLoad asks the mediation layer to preload the splash.
        val adSlot = AdSlot.Builder()
            .setCodeId("YOUR_SLOT_ID")
            .setImageAcceptedSize(
                UIUtils.getScreenWidthInPx(this),
                UIUtils.getScreenHeightInPx(this)
            )
            .setMediationAdSlot(
                MediationAdSlot.Builder()
                    .setMediationSplashRequestInfo(mediationAdSlot)
                    .setSplashPreLoad(true)
                    .build()
            )
            .build()

        // initListeners must run before loadSplashAd because both listener fields are lateinit,
        // and reading them unset throws. The 3500 passed to loadSplashAd is the timeout in
        // milliseconds.
        adNativeLoader =
            TTAdSdk.getAdManager().createAdNative(this)

        //初始化监听器
        initListeners()

        //加载广告
        this.adNativeLoader.loadSplashAd(
            adSlot,
            mCSJSplashAdListener,
            3500
        ) //开屏广告的超时时长
    }

    /**
     * 初始化监听器
     */
    private fun initListeners() {
        // Load-result callbacks: success shows the ad, and either failure goes straight to
        // MainActivity so a broken ad never leaves the user on the splash screen.
        mCSJSplashAdListener = object : TTAdNative.CSJSplashAdListener {
            override fun onSplashRenderSuccess(csjSplashAd: CSJSplashAd) {
                Log.d("TAG-splash", "splash render success")

                // The ad is kept so onDestroy can release it. The interaction listener can be
                // attached here because initListeners assigns it before any load can call back.
                mCsjSplashAd = csjSplashAd
                csjSplashAd.setSplashAdListener(mCSJSplashInteractionListener)

                //获取开屏View
                val view = csjSplashAd.splashView

                //从原父布局移除
                UIUtils.removeFromParent(view)
                // The view is detached first because a View that still has a parent cannot be
                // added elsewhere, and addView would throw. Clearing the container drops any
                // earlier splash view.
                binding.splashContainer.removeAllViews()

                //将开屏view 添加至view容器，用于展示
                binding.splashContainer.addView(view)
            }

            override fun onSplashLoadSuccess() {
                Log.d("TAG-splash", "splash load success")
            }

            override fun onSplashLoadFail(csjAdError: CSJAdError) {
                Log.d(
                    "TAG-splash",
                    "splash load fail, errCode: " + csjAdError.code + ", errMsg: " + csjAdError.msg
                )
                //加载广告失败时，跳转到主界面
                gotoMain()
            }

            override fun onSplashRenderFail(csjSplashAd: CSJSplashAd, csjAdError: CSJAdError) {
                Log.d(
                    "TAG-splash",
                    "splash render fail, errCode: " + csjAdError.code + ", errMsg: " + csjAdError.msg
                )
                //加载广告失败时，跳转到主界面
                gotoMain()
            }
        }

        // Interaction callbacks: only closing the ad moves on to MainActivity, whatever closeType
        // says.
        mCSJSplashInteractionListener = object : CSJSplashAd.SplashAdListener {
            override fun onSplashAdShow(csjSplashAd: CSJSplashAd) {
                Log.d("TAG-splash", "splash show")
            }

            override fun onSplashAdClick(csjSplashAd: CSJSplashAd) {
                Log.d("TAG-splash", "splash click")
            }

            override fun onSplashAdClose(csjSplashAd: CSJSplashAd, closeType: Int) {
                Log.d("TAG-splash", "splash close")
                gotoMain()
            }
        }
    }

    /**
     * 进入主要的Activity
     */
    private fun gotoMain() {
        //跳转主界面

        startActivity(Intent(this, MainActivity::class.java))
        // finish removes the splash from the back stack, so pressing Back in MainActivity does not
        // return here.
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (mCsjSplashAd != null) {
            // Releases the mediation resources of the rendered ad; the outer check covers the case
            // where no ad ever rendered.
            if (mCsjSplashAd!!.mediationManager != null) {
                mCsjSplashAd!!.mediationManager.destroy()
            }
        }
    }
}
