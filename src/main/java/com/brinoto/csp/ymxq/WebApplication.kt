/*
 * Sets up SDKs at application start. It stores itself in a static field and initialises the Douyin
 * open API, JPush and Aria, then installs an empty RxJava error handler that discards errors
 * routed to it. The X5 web engine and the ad SDK start only when PreferencesUtil.getIsFirst
 * returns false. Otherwise JPush collection authorisation is set to false before JPush is
 * initialised. initX5 applies the TBS settings and then goes on only in the main process, where it
 * starts the pre-init service and initialises the X5 environment.
 */
package com.brinoto.csp.ymxq

import android.app.Application
import android.content.Intent
import android.util.Log
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface
import com.arialyy.aria.core.Aria
import com.bytedance.sdk.open.douyin.DouYinOpenApiFactory
import com.bytedance.sdk.open.douyin.DouYinOpenConfig
import com.brinoto.csp.ymxq.config.TTAdManagerHolder
import com.brinoto.csp.ymxq.service.X5ProcessInitService
import com.brinoto.csp.ymxq.utils.PreferencesUtil
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.TbsListener
import com.tencent.smtt.sdk.WebView
import io.reactivex.plugins.RxJavaPlugins
import java.util.HashMap

class WebApplication : Application() {

    companion object {
        /**
         * lateinit: reading this before onCreate assigns it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var context: WebApplication
    }

    override fun onCreate() {
        super.onCreate()
        context = this
        Log.i("TAG-Application", "onCreate")
        DouYinOpenApiFactory.init(
            DouYinOpenConfig(
                "YOUR_DOUYIN_CLIENT_KEY"
            )
        )
        //JPush
        JPushInterface.setDebugMode(false)
        if (!PreferencesUtil.getIsFirst(applicationContext)) {
            initX5()
            TTAdManagerHolder.init(this)
        } else {
            JCollectionAuth.setAuth(WebApplication.context, false);
        }
        // JPush is initialised in both branches, after any authorisation setting made above.
        JPushInterface.init(this)
        //初始化ARIA
        Aria.init(this)
        /**
         * 设置RxJava2 Error
         */
        RxJavaPlugins.setErrorHandler {


        }
    }


    fun initX5() {
        val map = HashMap<String, Any>()
        // 设置 use_speedy_classloader 和 use_dexloader_service 为 true
        map["use_speedy_classloader"] = true
        map["use_dexloader_service"] = true
        // These settings are applied before the process check, so every process gets them.
        QbSdk.initTbsSettings(map)
        //start x5 web process init service
        if (!startX5WebProcessPreinitService()) return
        // Reached only in the main process; other processes return after the settings.
        QbSdk.setDownloadWithoutWifi(true)
        QbSdk.setCoreMinVersion(45912)
        QbSdk.setTbsListener(object : TbsListener {
            override fun onDownloadFinish(downloadResult: Int) {
                Log.d("QbSdk", "[onDownloadFinish] downLoadResult:$downloadResult")
            }

            override fun onInstallFinish(code: Int) {
                Log.d("QbSdk", "[onInstallFinish] code:$code")
            }

            override fun onDownloadProgress(progress: Int) {
                Log.d("QbSdk", "[onDownloadProgress] progress:$progress")
            }
        })
        QbSdk.initX5Environment(this, object : QbSdk.PreInitCallback {
            override fun onViewInitFinished(isX5: Boolean) {}
            override fun onCoreInitFinished() {}
        })
    }

    private fun startX5WebProcessPreinitService(): Boolean {
        val processName = QbSdk.getCurrentProcessName(this)
        // Every process gets its own WebView data directory suffix, taken from its process name,
        // before the main-process check.
        WebView.setDataDirectorySuffix(QbSdk.getCurrentProcessName(this))
        Log.i("TAG", processName)
        // Only the main process is named exactly after the package; a process such as
        // "com.brinoto.csp.ymxq:remote" returns false and skips the rest of initX5.
        if (processName == packageName) {
            val intent = Intent(this, X5ProcessInitService::class.java)
            startService(intent)
            return true
        }
        return false
    }

}
