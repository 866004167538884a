/*
 * Stand-in for the X5 (TBS) browser SDK, which no registry serves: only the members the app and
 * the SDK files in the build call. It reports no X5 core unless one was installed through
 * installLocalTbsCore, and the app's web views are Android's own.
 */
package com.tencent.smtt.sdk

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import android.util.Log
import java.io.File

object QbSdk {

    interface PreInitCallback {
        fun onCoreInitFinished()
        fun onViewInitFinished(isX5: Boolean)
    }

    private var listener: TbsListener? = null
    private var coreVersion = 0

    /** Nothing is downloaded or loaded: the loader settings, network rule and lowest version
     * have nothing to act on. */
    fun initTbsSettings(map: Map<String, Any>) {}

    fun setDownloadWithoutWifi(enabled: Boolean) {}

    fun setCoreMinVersion(version: Int) {}

    fun setTbsListener(tbsListener: TbsListener) {
        listener = tbsListener
    }

    /** No core is downloaded: the callback hears that the core is ready and whether it is X5. */
    fun initX5Environment(context: Context, callback: PreInitCallback?) {
        // Both callbacks run at once on the calling thread here; the X5 SDK prepares its core in
        // the background and calls back later.
        callback?.onCoreInitFinished()
        callback?.onViewInitFinished(getTbsVersion(context) > 0)
    }

    fun preInit(context: Context, callback: PreInitCallback?) = initX5Environment(context, callback)

    fun getTbsVersion(context: Context): Int = coreVersion

    /** Installs the core file at corePath, if there is one, as that version. */
    fun installLocalTbsCore(context: Context, version: Int, corePath: String) {
        val installed = File(corePath).isFile
        if (installed) coreVersion = version
        Log.i("QbSdk", "installLocalTbsCore $corePath: $installed")
        listener?.onInstallFinish(if (installed) 200 else -1)
    }

    fun getCurrentProcessName(context: Context): String {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return manager.runningAppProcesses?.firstOrNull { it.pid == Process.myPid() }?.processName
            ?: context.packageName
    }
}

interface TbsListener {
    fun onDownloadFinish(downloadResult: Int)
    fun onInstallFinish(code: Int)
    fun onDownloadProgress(progress: Int)
}

/** X5's web view; the app's pages use Android's own, so there is no X5 data directory to name. */
class WebView {
    companion object {
        @JvmStatic
        fun setDataDirectorySuffix(suffix: String) {}
    }
}
