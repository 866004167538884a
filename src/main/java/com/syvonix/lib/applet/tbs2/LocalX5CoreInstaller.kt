/*
 * Installs an X5 core file from the app's cacheDir through QbSdk, then polls until QbSdk reports a
 * positive core version. start runs the install call on the calling thread and hands polling to a
 * new Timer thread, which reinitialises the X5 environment on each tick. The listener therefore
 * fires on that Timer thread, at most once per start. It is never called if no version appears
 * within MAX_CHECKS ticks.
 */
package com.syvonix.lib.applet.tbs2

import android.content.Context
import android.util.Log
import com.tencent.smtt.sdk.QbSdk
import java.io.File
import java.util.Timer
import java.util.TimerTask

/**
 * @description: Tbs内核本地安装类
 * 内核文件的完整路径为 APP 内部 cacheDir 目录拼上传入的内核文件名（coreName）
 */
class LocalX5CoreInstaller(
    private val context: Context,
    private val coreName: String,
    private val coreVersion: Int,
    private val listener : SuccessCallback
) {
    private val tag = "X5Util"
    private val cacheDir: File = context.cacheDir
    /**
     * Built from cacheDir's path, so the coreName "tbs_core_release.apk" resolves to
     * <cacheDir>/tbs_core_release.apk.
     */
    private val corePath = "$cacheDir/$coreName"

    /**
     * 安装执行的逻辑
     */
    private fun installCore() {
        try {
            QbSdk.installLocalTbsCore(context, coreVersion, corePath)
            // 每秒检查一次内核版本，直到安装完成；MAX_CHECKS 次后仍未安装则停止
            val timer = Timer()
            val timerTask: TimerTask = object : TimerTask() {
                private var checks = 0
                override fun run() {
                    QbSdk.initX5Environment(context, object : QbSdk.PreInitCallback {
                        override fun onViewInitFinished(isX5: Boolean) {
                            Log.d(tag, "onViewInitFinished_isX5=$isX5")
                        }

                        override fun onCoreInitFinished() {
                            Log.d(tag, "onCoreInitFinished")
                        }
                    });
                    val tbsVersion = QbSdk.getTbsVersion(context)
                    Log.d(tag, "循环检验内核版本$tbsVersion")
                    if (tbsVersion > 0) {
                        //停止定时器
                        timer.cancel()
                        listener.onSuccess()
                    } else if (++checks >= MAX_CHECKS) {
                        timer.cancel()
                    }
                }
            }
            timer.schedule(timerTask, 0, 1000)
        } catch (e: Exception) {
            Log.d(tag, "本地离线内核安装异常,异常信息>" + e.message)
        }
    }

    fun start() {
        installCore()
    }

    private companion object {
        const val MAX_CHECKS = 10
    }
}
