/*
 * Helpers around the package manager. One logs the package names of installed apps whose label
 * equals a fixed string, and the other launches an app by its package name.
 */
package com.brinoto.csp.ymxq.utils

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.util.Log

object PhoneUtil {

    @Throws(Exception::class)
    fun getAppInfo(context: Context){
        val packageManager: PackageManager = context.packageManager
        // Flag 0 asks for basic package info only.
        val packageList = packageManager.getInstalledPackages(0)
        for (i in packageList.indices){
            val packageInfo = packageList[i]
            val thisPackageName: String = packageInfo.packageName
            val applicationInfo: ApplicationInfo = packageInfo.applicationInfo
            // A styled label is read as its plain text.
            val appName: String = packageManager
                .getApplicationLabel(applicationInfo).toString()
            if (appName == "快手"){
                Log.i("TAG-package",thisPackageName)
            }
        }
    }

    fun openApp(context: Context, packageName: String?) {
        try {
            val packageManager = context.packageManager
            // The !! throws on a null name, and the catch below only logs it, so the caller sees
            // no exception.
            val openAppIntent = packageManager.getLaunchIntentForPackage(packageName!!)
            Log.i("TAG-intent",(openAppIntent != null).toString())
            // Packages without a launch activity give null, and then nothing is started.
            if (openAppIntent != null) {
                context.startActivity(openAppIntent)
            }
        } catch (e: Exception) {
            Log.d("TAG-err", e.message.toString())
            e.printStackTrace()
        }
    }
}
