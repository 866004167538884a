/*
 * Sets up the X5 web core through QbSdk and reports progress to an optional TbsCallback. initTbs
 * picks one of three routes: stop when the config disables it, download and install a core from a
 * config URL when a local core is requested and none is present, or let QbSdk initialise its own
 * environment with a listener and a pre-init callback. Events arrive on OkHttp threads, installer
 * threads, Timer threads, or the main thread through a Handler, so callers cannot assume a thread.
 * The cookie manager and HTTP client are built lazily on first use, once per instance.
 */
package com.syvonix.lib.applet.tbs2

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.externallib.okhttp3.Call
import com.syvonix.lib.applet.externallib.okhttp3.Callback
import com.syvonix.lib.applet.externallib.okhttp3.OkHttpClient
import com.syvonix.lib.applet.externallib.okhttp3.Request
import com.syvonix.lib.applet.externallib.okhttp3.Response
import com.syvonix.lib.applet.externallib.okio.Okio
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.webview.WebViewCookieManager
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.TbsListener
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

internal open class TbsInitializer(private val context: Context) {
    companion object {
        private const val TAG = "TbsInitializer"
    }

    /**
     * lazy with a single initializer is synchronised, so each factory object below runs at most
     * once per instance, even across threads.
     */
    private val cookieManagerLazy = lazy(CookieManagerFactory)
    private val okHttpClientLazy = lazy(OkHttpClientFactory)

    interface TbsCallback {
        fun onInitResult(originalX5Initialized: Boolean, x5CoreInitialized : Boolean)
        fun onDisabled()
        fun onInstallComplete()
        fun onDownloadResult(isSuccess: Boolean)
        fun onDownloadProgress(progress: Int)
        fun onSuccess()
    }

    /**
     * The callbacks depend on the route. A disabled config gives onDisabled alone. An installed
     * local core gives onSuccess at once. A downloaded core gives onDownloadResult, then onSuccess
     * if polling finds it. An already finished core gives onInitResult alone. Otherwise onSuccess
     * is followed by onInitResult, alongside the listener events.
     */
    fun initTbs(forceReload: Boolean = false, finAppConfig: FinAppConfig? = null, callback: TbsCallback? = null) {
        val isServerConfigDisable = finAppConfig?.isDisableTbs ?: false
        if (isServerConfigDisable) {
            FLog.d(TAG, "Tbs is disabled")
            callback?.onDisabled()
            return
        }

        QbSdk.disableSensitiveApi()
        // With a local core requested, any positive version counts as installed and zero or less
        // starts a download; either way the standard init below is skipped.
        if (finAppConfig?.isUseLocalTbsCore == true) {
            val tbsVersion = QbSdk.getTbsVersion(context)
            if (tbsVersion <= 0) {
                downloadX5Core(forceReload, finAppConfig, callback)
            } else {
                FLog.d(TAG, "tbscore installed already")
                FinAppClient.setX5InitFinished(true)
                callback?.onSuccess()
            }
            return
        }

        val originalX5Initialized = QbSdk.canLoadX5(context)
        FLog.d(TAG, "Tbs canLoadX5 : $originalX5Initialized")
        if (originalX5Initialized) {
            // A core that can load and is already marked finished is reported as (true, true)
            // without reinitialising, unless forceReload asks for a fresh start.
            if (!forceReload && FinAppClient.isX5InitFinished(context)) {
                callback?.onInitResult(true, true)
                return
            }
        } else {
            // QbSdk state is reset when X5 cannot load; with forceReload, cookies are cleared here
            // and again in onCoreInitFinished.
            QbSdk.reset(context)
            if (forceReload) {
                clearCookies(finAppConfig)
            }
        }

        QbSdk.setDownloadWithoutWifi(true)
        // The listener and the pre-init callback share this one main-thread Handler, so
        // removeCallbacksAndMessages(null) in either one drops any pending posts the other made
        // through it.
        val handler = Handler(Looper.getMainLooper())
        val tbsListener = TbsInitListener(callback, handler)
        QbSdk.setTbsListener(tbsListener)
        QbSdk.initX5Environment(context, X5PreInitCallback(handler, callback, originalX5Initialized, forceReload, finAppConfig))
    }

    private fun downloadX5Core(forceReload: Boolean, finAppConfig : FinAppConfig?,  callback: TbsCallback?) {
        // The !! holds because initTbs calls this only when isUseLocalTbsCore is true, which needs
        // a non-null config. The file name is appended directly, so a base ending in '/' gives
        // <base>/arm64-v8a_release.tbs on arm64-v8a devices and <base>/armeabi_release.tbs
        // elsewhere.
        var tbsCoreUrl = finAppConfig!!.tbsCoreUrl
        tbsCoreUrl += if (Build.CPU_ABI == "arm64-v8a") {
             "arm64-v8a_release.tbs"
        } else {
            "armeabi_release.tbs"
        }
        FLog.d(TAG,"initLocalX5Core，tbs_core_release.apk 1")
        val tempApkFile = File(context.cacheDir, "tbs_core_release.apk.tmp")
        val apkFile = File(context.cacheDir, "tbs_core_release.apk")
        // A failure to create the file is only printed; Okio.sink opens the file through a
        // FileOutputStream, which creates or truncates it anyway.
        if (!tempApkFile.exists()) {
            try {
                tempApkFile.createNewFile()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // enqueue runs both handlers on OkHttp's background threads, so the download callbacks
        // reach the caller off the main thread.
        getOkHttpClient().newCall(Request.Builder().url(tbsCoreUrl).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                FLog.e(TAG,"download x5core failed: ${e.message}")
                callback?.onDownloadResult(false)
                tempApkFile.delete()
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = response.body()
                // Only a 200 body is saved as the core; another answer, or a failed write, fails
                // the download.
                if (response.code() != 200 || responseBody == null) {
                    response.close()
                    // Going through onFailure reports onDownloadResult(false) and deletes the temp
                    // file; a 404, for example, is logged as "HTTP 404".
                    onFailure(call, IOException("HTTP ${response.code()}"))
                    return
                }
                try {
                    Okio.buffer(Okio.sink(tempApkFile)).use { apkSink -> apkSink.writeAll(responseBody.source()) }
                } catch (e: IOException) {
                    onFailure(call, e)
                    return
                } finally {
                    // finally closes the response on both the success path and the IOException
                    // path; the use block has already closed the file sink by then.
                    response.close()
                }
                // Because the body goes to the .tmp name first, tbs_core_release.apk appears only
                // after a complete write. The installer then gets that name with core version 1.
                tempApkFile.renameTo(apkFile)
                callback?.onDownloadResult(true)
                FLog.d(TAG,"download x5core success")
                installLocalX5Core("tbs_core_release.apk", 1, callback)
            }
        })
    }

    private fun installLocalX5Core(tbsCoreName : String, tbsCoreVersion: Int, callback: TbsCallback?) {
        FLog.d(TAG,"installLocalX5Core")

        val installer = LocalX5CoreInstaller(context, tbsCoreName, tbsCoreVersion, object : SuccessCallback {
            override fun onSuccess() {
                FLog.d(TAG,"installLocalX5Core success")
                FinAppClient.setX5InitFinished(true)
                callback?.onSuccess()
            }
        })
        // A new thread runs start, so the install call happens off OkHttp's thread before polling
        // moves to the installer's Timer.
        val host = Thread(InstallRunnable(installer))
        host.start()
    }

    private class InstallRunnable(private val installer: LocalX5CoreInstaller) : Runnable {
        override fun run() {
            installer.start()
        }
    }

    private fun clearCookies(finAppConfig: FinAppConfig?) {
        finAppConfig?.needToRemoveCookiesDomains?.let {
            getCookieManager().removeCookies(it)
        }
    }

    private class TbsInitListener(private val callback: TbsCallback?, private val handler: Handler) : TbsListener {
        override fun onDownloadFinish(downloadResult: Int) {
            FLog.d(TAG, "Tbs onDownloadFinish : $downloadResult")
            // Only a downloadResult of 100 is passed on as success; every other value reports
            // failure.
            callback?.onDownloadResult(downloadResult == 100)
        }

        override fun onInstallFinish(code: Int) {
            FLog.d(TAG, "Tbs onInstallFinish : $code")
            // For code 200, onInstallComplete runs on the main thread after 2000 ms, first
            // discarding anything else still queued on the shared handler; other codes are only
            // logged.
            if (code == 200) {
                handler.postDelayed({
                    handler.removeCallbacksAndMessages(null)
                    callback?.onInstallComplete()
                }, 2000)
            }
        }

        override fun onDownloadProgress(progress: Int) {
            FLog.d(TAG, "Tbs onDownloadProgress : $progress")
            callback?.onDownloadProgress(progress)
        }
    }

    private fun getCookieManager(): WebViewCookieManager {
        return cookieManagerLazy.value
    }

    private fun getOkHttpClient(): OkHttpClient {
        return okHttpClientLazy.value
    }

    /**
     * Declared inner so it can reach clearCookies and context of the enclosing initializer.
     */
    private inner class X5PreInitCallback(
        private val handler: Handler,
        private val callback: TbsCallback?,
        private val originalX5Initialized : Boolean,
        private val forceReload: Boolean,
        private val config: FinAppConfig?
    ) : QbSdk.PreInitCallback {
        override fun onCoreInitFinished() {
            FLog.d(TAG, "onCoreInitFinished")
            // Cookies for the configured domains are removed only on a forced reload; a null
            // config or domain list removes nothing.
            if (forceReload) {
                clearCookies(config)
            }
        }

        // X5 内核初始化完成的回调，为 true 表示 x5 内核加载成功，否则表示 x5 内核加载失败
        override fun onViewInitFinished(isX5Core: Boolean) {
            FLog.d(TAG, "onViewInitFinished isX5Core: $isX5Core")
            // Passes the result to the main thread instead of acting on whatever thread QbSdk
            // calls back on.
            handler.post(X5InitRunnable(isX5Core))
        }

        private inner class X5InitRunnable(private val isX5Core: Boolean) : Runnable {
            override fun run() {
                // Clears pending posts on this handler, including a queued onInstallComplete, then
                // records the outcome. onSuccess comes before onInitResult, which carries the
                // canLoadX5 value from before init together with the new core result.
                handler.removeCallbacksAndMessages(null)
                FinAppClient.setX5InitFinished(isX5Core)
                callback?.onSuccess()
                FLog.d(TAG, "isX5InitFinished isX5Core: ${FinAppClient.isX5InitFinished(context)} ")
                callback?.onInitResult(originalX5Initialized, isX5Core)
            }
        }
    }
}

private object CookieManagerFactory : () -> WebViewCookieManager {
    override fun invoke(): WebViewCookieManager = WebViewCookieManager()
}

// 100 秒超时
private object OkHttpClientFactory : () -> OkHttpClient {
    /**
     * One client per initializer instance serves every core download.
     */
    override fun invoke(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(100, TimeUnit.SECONDS)
        .readTimeout(100, TimeUnit.SECONDS)
        .writeTimeout(100, TimeUnit.SECONDS)
        .build()
}
