/*
 * Refreshes a cached applet record against the server and decides whether its package must be
 * downloaded again. onCreate calls checkUpdate, which waits 1500 ms on the main thread and then
 * fetches applet info. It merges the response's metadata into the shared `local` record, computes
 * needUpdate, saves, and opens the applet with that flag. For non-offline-web apps it loads the
 * framework next, then downloads the main package or preloads subpackages. On success,
 * applyDownloadedApplet copies the new applet into `local` through copyAppletInfo and launches the
 * container; failures go to pageManager error pages.
 */
package com.syvonix.lib.applet.main.download

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.view.NumberUtils
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.AppletStateChecker
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.launch
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.Md5Utils
import java.io.File

/**
 * `local` is the cached applet record; every step below mutates it and persists it, so changes
 * made in one callback are visible in the next.
 */
class CheckUpdateState(
    activity: FinAppHomeActivity,
    appInfo: FinAppInfo,
    private val local: FinApplet,
    finAppletEventCallback: AppletEventCallback
) : AppletLauncher(
    activity, appInfo, finAppletEventCallback
) {

    companion object {
        private const val TAG = "CheckUpdateState"
    }

    /**
     * super.onCreate runs first; checkUpdate only schedules the delayed work, so onCreate returns
     * before any network call.
     */
    override fun onCreate() {
        super.onCreate()
        checkUpdate()
    }

    /**
     * Reports through onAppletError rather than showErrorPage; it is used only for fetch errors
     * with code 4 or 5.
     */
    private fun notifyError(errorCode: Int, errorTitle: String, errorMsg: String) {
        pageManager.onAppletError(true, errorCode, errorTitle, errorMsg)
    }

    override fun showError(errorCode: Int, title: String, message: String) {
        pageManager.showErrorPage(true, errorCode, title, message)
    }

    /**
     * Launches the container with the given info, then marks the applet as loaded;
     * applyDownloadedApplet passes `appInfo` here, not the downloaded applet.
     */
    override fun onAppInfoReady(finAppInfo: FinAppInfo) {
        container.launch(finAppInfo)
        pageManager.onAppletLoaded(true)
    }

    /**
     * Saves only when the version changed, so repeated calls with the same value skip saveApplet2;
     * a null new version differs from a stored one and clears it.
     */
    private fun syncFrameworkVersion(newFrameworkVersion: String?) {
        if (local.frameworkVersion != newFrameworkVersion) {
            // 设置最新的基础库版本号
            local.frameworkVersion = newFrameworkVersion
            saveApplet2(local)
        }
    }

    /**
     * Prepares the downloaded applet (normally the server response) and then moves its fields into
     * `local` through copyAppletInfo. copyAppletInfo itself persists with saveApplet2, and
     * saveToDB adds a saveApplet call on top.
     */
    private fun applyDownloadedApplet(applet: FinApplet, downloadedFile: File?, newFrameworkVersion: String?, saveToDB: Boolean) {
        if (newFrameworkVersion != null) {
            applet.frameworkVersion = newFrameworkVersion
        }
        applet.timeLastUsed = System.currentTimeMillis()
        // A null file, as in the subpackage preload, keeps the path already carried by `applet`.
        if (downloadedFile != null) {
            applet.path = downloadedFile.absolutePath
        }

        copyAppletInfo(applet)
        onAppInfoReady(appInfo)
        if (saveToDB) {
            saveApplet(local)
        }
    }

    /**
     * On success the package size in bytes (File.length) is reported and the result is applied
     * with saveToDB true; a null error message becomes an empty string.
     */
    private fun downloadApplet(applet: FinApplet, newFrameworkVersion: String?) {
        eventCallback.report("download_applet_start", false)
        appletManager.download(applet, object : FinSimpleCallback<File>() {
            override fun onSuccess(result: File) {
                eventCallback.report("download_applet_done", false, mapOf("packageSize" to result.length()))
                FLog.d(TAG, "startAppThenCheckUpdate downloadApplet onSuccess")
                applyDownloadedApplet(applet, result, newFrameworkVersion, true)
            }

            override fun onError(code: Int, error: String?) {
                handleDownloadError(code, error ?: "", newFrameworkVersion)
            }
        })
    }

    /**
     * The `check` flag is needUpdate from checkUpdate and is passed to onAppletReady once
     * openApplet calls back.
     */
    private fun startAppThen(info: FinAppInfo, check: Boolean) {
        openApplet(info) {
            pageManager.onAppletReady(true, check)
        }
    }

    /**
     * The framework version from loadFramework is still recorded although the package failed; the
     * single error string serves as both title and message.
     */
    private fun handleDownloadError(code: Int, error: String, newFrameworkVersion: String?) {
        if (newFrameworkVersion != null) {
            syncFrameworkVersion(newFrameworkVersion)
        }
        showError(code, error, error)
    }

    private fun checkUpdate() {
        FLog.d(TAG, "checkUpdate start")
        // Copied before the fetch so the `local` passed to fetchAppletInfo carries the current
        // request type.
        local.requestType = appInfo.requestType
        MainThreadHandler.get().postDelayed({
            // A null appId or appType is sent as an empty string instead of failing.
            val appId = appInfo.appId ?: ""
            eventCallback.report("get_applet_info_start", false)
            finAppInfoManager.fetchAppletInfo(AppletStateChecker.isNeedUpdate(appInfo), appId, appInfo.appType ?: "", appInfo.sequence, local, appInfo.grayAppletVersionConfigs, appInfo.startParams, appInfo.extraData, { resp ->
                FLog.d(TAG, "startAppThenCheckUpdate getAppletInfo onSuccess")
                eventCallback.report("get_applet_info_done", false)
                appInfo.info = resp.info
                // Version, sequence, fileMd5, packages and path are not copied here, so the
                // comparison below still sees the cached values; copyAppletInfo copies them only
                // after a download.
                local.apply {
                    id = resp.id
                    description = resp.description
                    coreDescription = resp.coreDescription
                    appletType = resp.appletType
                    developer = resp.developer
                    developerStatus = resp.developerStatus
                    groupId = resp.groupId
                    groupName = resp.groupName
                    icon = resp.icon
                    info = resp.info
                    name = resp.name
                    thumbnail = resp.thumbnail
                    timeLastUsed = resp.timeLastUsed
                    url = resp.url
                    versionDescription = resp.versionDescription
                    apiUrl = resp.apiUrl
                    inGrayRelease = resp.inGrayRelease
                    isNeedCrt = resp.isNeedCrt
                    createdBy = resp.createdBy
                    createdTime = resp.createdTime
                    wechatLoginInfo = resp.wechatLoginInfo
                    appTag = resp.appTag
                    privacySettingType = resp.privacySettingType
                    projectType = resp.projectType
                    packageConfig = resp.packageConfig
                    extraData = resp.extraData
                }

                // Example: local has no subpackages, remote has none, versions and sequences
                // match, and both md5s are "a". It then updates only if the file at local.path no
                // longer hashes to "a". If local has subpackages and remote has none, it updates
                // at once.
                val needUpdate = when {
                    local.packages.isNullOrEmpty() -> {
                        // 没有主包
                        if (!resp.packages.isNullOrEmpty()) {
                            // 远程有主包
                            // 则需要更新
                            true
                        } else {
                            // 远程没有主包
                            if (local.version != resp.version || local.sequence != resp.sequence) {
                                // 版本不一致更新
                                true
                            } else {
                                // 版本一致
                                // md5不一致更新
                                val localMd5 = local.fileMd5 ?: ""
                                val remoteMd5 = resp.fileMd5
                                // The second test recomputes the md5 of the stored file, so a file
                                // changed on disk forces an update even when server and record
                                // agree.
                                localMd5 != remoteMd5 || local.fileMd5 != Md5Utils.getFileMd5(File(local.path))
                            }
                        }
                    }
                    resp.packages.isNullOrEmpty() -> {
                        // 有主包，没有分包
                        // 则需要更新
                        true
                    }
                    else -> {
                        // 都有主包分包
                        // 比较主包版本
                        // 比较主包md5
                        // 比较分包md5
                        when {
                            local.version != resp.version || local.sequence != resp.sequence -> {
                                true
                            }
                            (local.fileMd5 ?: "") != resp.fileMd5 -> {
                                true
                            }
                            else -> {
                                // Each remote subpackage is matched by name; one missing locally
                                // yields null and counts as changed. Example: remote [a:x, b:y],
                                // local [a:x] gives true at b. Extra local subpackages never
                                // trigger an update.
                                var flag = false
                                val packages = resp.packages
                                for (fp in packages) {
                                    if (fp.fileMd5 != local.packages.firstOrNull {
                                        it.name == fp.name
                                    }?.fileMd5) {
                                        flag = true
                                        break
                                    }
                                }
                                flag
                            }
                        }
                    }
                }

                // The hashcode is taken now only when nothing is downloaded; otherwise
                // copyAppletInfo takes it after the download.
                if (!resp.hashcode.isNullOrEmpty() && !needUpdate) {
                    local.hashcode = resp.hashcode
                }
                // The merged metadata is saved before the applet opens, whichever way needUpdate
                // went.
                saveApplet2(local)

                if (needUpdate) {
                    // 需要更新
                    startAppThen(appInfo, true)
                } else {
                    FLog.d(TAG, "The applet already exists, it does not need to be updated")
                    startAppThen(appInfo, false)
                }

                // For non-offline-web apps the download waits for the framework, so the package
                // can be stored with the framework version. If loadFramework fails, it is only
                // logged, and no download or certificate handling follows.
                if (!appInfo.isOfflineWeb) {
                    frameworkManager.loadFramework(resp, false, appInfo.extraData, { frameworkInfo ->
                        val newFrameworkVersion = frameworkInfo.version

                        if (needUpdate) {
                            // Without subpackages the whole package is downloaded and saved with
                            // saveApplet. With subpackages, loadPackage preloads them and the
                            // response is applied with no file and saveToDB false, so only
                            // copyAppletInfo's saveApplet2 persists it.
                            if (resp.packages.isNullOrEmpty()) {
                                downloadApplet(resp, newFrameworkVersion)
                            } else {
                                // 预下载分包
                                loadPackage(resp, appInfo.startParams, object: FinSimpleCallback<File>() {
                                    override fun onSuccess(file: File) {
                                        FLog.d(TAG, "Pre downloadSubpackage onSuccess")

                                        applyDownloadedApplet(resp, null, newFrameworkVersion, false)
                                    }

                                    override fun onError(code: Int, error: String?) {
                                        FLog.d(TAG, "Pre downloadSubpackage onError $code, $error")
                                        handleDownloadError(code, error ?: "", newFrameworkVersion)
                                    }
                                })
                            }
                        } else {
                            // 同步基础库版本号
                            syncFrameworkVersion(newFrameworkVersion)
                        }

                        // Domain certificates are fetched or cleared by groupId, following the
                        // response's isNeedCrt flag.
                        if (resp.isNeedCrt) {
                            fetchDomainCrts(resp.groupId)
                        } else {
                            clearDomainCrts(resp.groupId)
                        }
                    }, { errMsg, errCode ->
                        FLog.d(TAG, "getFramework failed : $errMsg $errCode")
                    })
                } else {
                    // 离线包需要更新时直接下载
                    if (needUpdate) {
                        // Offline web apps skip the framework, so a null version leaves the
                        // applet's frameworkVersion unchanged.
                        downloadApplet(resp, null)
                    }

                    if (resp.isNeedCrt) {
                        fetchDomainCrts(resp.groupId)
                    } else {
                        clearDomainCrts(resp.groupId)
                    }
                }
            }, { err ->
                FLog.e(TAG, "startAppThenCheckUpdate startApp local not null getAppletInfo error : ${err.error}")
                // Only codes 4 and 5 reach the error page; any other fetch error is only logged,
                // and this path never opens the applet.
                if (NumberUtils.isEqual(err.errorCode, 4) ||
                    NumberUtils.isEqual(err.errorCode, 5)) {
                    notifyError(err.getErrorLocalCode(activity), err.getErrorTitle(activity), err.getErrorMsg(activity))
                }
            })
        }, 1500)
    }

    /**
     * Unlike the metadata merge in checkUpdate, this also copies version, sequence, fileMd5,
     * packages and path, which marks the downloaded package as current.
     */
    private fun copyAppletInfo(applet: FinApplet) {
        local.requestType = applet.requestType
        local.id = applet.id
        local.description = applet.description
        local.coreDescription = applet.coreDescription
        local.appletType = applet.appletType
        local.developer = applet.developer
        local.developerStatus = applet.developerStatus
        local.groupId = applet.groupId
        local.groupName = applet.groupName
        local.icon = applet.icon
        local.info = applet.info
        local.name = applet.name
        local.thumbnail = applet.thumbnail
        local.timeLastUsed = applet.timeLastUsed
        local.url = applet.url
        // This overwrites the timeLastUsed copied two lines above, so the current time is what
        // gets stored.
        local.timeLastUsed = System.currentTimeMillis()
        local.version = applet.version
        local.versionDescription = applet.versionDescription
        local.sequence = applet.sequence
        // A null md5 is stored as an empty string, which matches how the update check treats null.
        local.fileMd5 = applet.fileMd5 ?: ""
        local.apiUrl = applet.apiUrl
        // Offline web apps keep their existing framework version.
        if (!finAppInfo.isOfflineWeb) {
            local.frameworkVersion = applet.frameworkVersion
        }
        local.inGrayRelease = applet.inGrayRelease
        local.path = applet.path
        local.isNeedCrt = applet.isNeedCrt
        local.packages = applet.packages
        local.createdBy = applet.createdBy
        local.createdTime = applet.createdTime
        local.wechatLoginInfo = applet.wechatLoginInfo
        local.appTag = applet.appTag
        local.privacySettingType = applet.privacySettingType
        local.projectType = applet.projectType
        local.packageConfig = applet.packageConfig
        local.extraData = applet.extraData
        val hashcode = applet.hashcode
        // An empty or null hashcode leaves the stored one in place.
        if (!hashcode.isNullOrEmpty()) {
            local.hashcode = applet.hashcode
        }
        // Every copy is persisted here, which is why callers with saveToDB false still save.
        saveApplet2(local)
    }

}
