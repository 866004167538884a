/*
 * A service that, when created, starts QbSdk web core pre-initialisation and logs whether the X5
 * core was used once view init finishes. It cannot be bound, because onBind returns null.
 */
package com.brinoto.csp.ymxq.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

import com.tencent.smtt.sdk.QbSdk

class X5ProcessInitService : Service() {

    override fun onBind(intent: Intent?): IBinder? {
        Log.i("TAG-x5","Service OnBind")
        return null
    }

    override fun onCreate() {
        super.onCreate()
        //初始化X5内核加载
        QbSdk.preInit(applicationContext, object : QbSdk.PreInitCallback {


            override fun onViewInitFinished(isX5: Boolean) {
                Log.i("TAG-x5","init web process x5: $isX5")
            }

            override fun onCoreInitFinished() { }
        })
    }

}
