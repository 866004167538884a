/*
 * Loads an applet from the server and then launches it. getApp first checks that the network is
 * connected. It then gives a ParallelGetter three pieces of work: an applet-info task, a download
 * task, and either the local framework info file or a framework-info task. Last, it starts the
 * getter with a listener. The info task copies the server's metadata into the shared appInfo. The
 * listener's success callback sets the framework version, records the package path, moves on to
 * sub-package loading or to ready-state reporting, and saves the applet. Failures go to showError
 * or showErrorDialog.
 */
package com.syvonix.lib.applet.main.download

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.AppletStateChecker
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.loader.ParallelGetter
import com.syvonix.lib.applet.main.loader.Result
import com.syvonix.lib.applet.modules.common.DeviceUtils
import com.syvonix.lib.applet.view.StringUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.utils.StorageUtils
import java.io.File

/**
 * Launcher state for applets that must be fetched from the server. All of its work starts from
 * onCreate.
 */
internal class NormalDownloadState(
    activity: FinAppHomeActivity,
    appInfo: FinAppInfo,
    eventCallback: AppletEventCallback
) : AppletLauncher(activity, appInfo, eventCallback) {

    private fun getApp() {
        // If the device is offline, this shows error code 10001 with an empty title and returns
        // before any ParallelGetter is built.
        if (!DeviceUtils.isNetworkConnected(activity)) {
            val msg =
                StringUtils.replaceAppletText(
                    activity.getString(R.string.fin_applet_network_cannot_connect),
                    finAppConfig.getAppletText()
                )
            showErrorDialog(10001, "", msg)
            return
        }

        // A null app id or type becomes an empty string. An empty type never equals the RELEASE
        // value, so it always leads to a framework-info request.
        val appId = appInfo.getAppId() ?: ""
        val appType = appInfo.getAppType() ?: ""
        val sequence = appInfo.getSequence()
        val grayAppletVersionConfigs = appInfo.getGrayAppletVersionConfigs()
        ParallelGetter()
            .setAppletInfoTask(object :
                ParallelGetter.Task<Unit, FinApplet, ApiError>() {
                // Sends the get_applet_info_start event, then asks for the applet info. The
                // request uses request info built from appInfo, plus the id, type, sequence,
                // gray-release configs, start params and extra data, with null in the fifth
                // position.
                override fun request(params: Unit): Result<FinApplet, ApiError> {
                    eventCallback.onEvent("get_applet_info_start", true)
                    return finAppInfoManager.requestAppletInfo(
                        AppletStateChecker.toRequestInfo(appInfo),
                        appId, appType, sequence, null, grayAppletVersionConfigs,
                        appInfo.getStartParams(),
                        appInfo.getExtraData()
                    )
                }

                override fun onSuccess(result: FinApplet) {
                    FLog.d(TAG, "setPreGetAppletInfoTask onSuccess ")
                    eventCallback.onEvent("get_applet_info_done", true)
                    // The requested appId is passed to orDefault as the fallback to the server's
                    // id.
                    appInfo.setAppId(StringUtils.orDefault(result.getId(), appId))
                    appInfo.setCodeId(result.getCodeId())
                    appInfo.setUserId(result.getDeveloper())
                    appInfo.setDeveloperStatus(result.getDeveloperStatus())
                    appInfo.setAppAvatar(result.getIcon())
                    appInfo.setAppDescription(result.getDescription())
                    appInfo.setCoreDescription(result.getCoreDescription())
                    appInfo.setAppTitle(result.getName())
                    appInfo.setAppThumbnail(result.getThumbnail())
                    appInfo.setAppVersion(result.getVersion())
                    appInfo.setAppVersionDescription(result.getVersionDescription())
                    appInfo.setSequence(result.getSequence())
                    appInfo.setGrayVersion(result.getInGrayRelease())
                    appInfo.setGroupId(result.getGroupId())
                    appInfo.setGroupName(result.getGroupName())
                    appInfo.setInfo(result.getInfo());
                    appInfo.setFrameworkVersion(result.getFrameworkVersion())
                    appInfo.setCreatedBy(result.getCreatedBy())
                    appInfo.setCreatedTime(result.getCreatedTime())
                    appInfo.setMd5(result.getFileMd5())
                    appInfo.setPackages(result.getPackages())
                    appInfo.setWechatLoginInfo(result.getWechatLoginInfo())
                    appInfo.setAppTag(result.getAppTag())
                    appInfo.setPrivacySettingType(result.getPrivacySettingType())
                    appInfo.setProjectType(result.getProjectType())
                    appInfo.setPackageConfig(result.getPackageConfig())
                    appInfo.setExtraData(result.getExtraData())
                    // prepareApplet runs here with true, once the info arrives. The listener calls
                    // it again with false when the applet has no sub-packages.
                    prepareApplet(appInfo, true)
                    // Domain certificates for the applet's group are fetched when the server says
                    // they are needed and cleared otherwise.
                    if (result.isNeedCrt()) {
                        fetchDomainCrts(result.getGroupId())
                    } else {
                        clearDomainCrts(result.getGroupId())
                    }
                }

                override fun onError(error: ApiError) {
                    showErrorDialog(
                        error.getErrorLocalCode(activity),
                        error.getErrorTitle(activity),
                        error.getErrorMsg(activity)
                    )
                }
            })
            .setDownloadAppletTask(object : ParallelGetter.DownloadTask() {
                // Only failures act here. When no ApiError is given, the error shown uses code
                // 9000 with an empty title and message.
                override fun onResult(params: FinApplet, success: Boolean, e: ApiError?) {
                    if (!success) {
                        showError(
                            e?.getErrorLocalCode(activity) ?: 9000,
                            e?.getErrorTitle(activity) ?: "",
                            e?.getErrorMsg(activity) ?: ""
                        )
                    }
                }

                // Sends the download_applet_start event before handing the applet to
                // appletManager.downloadApplet.
                override fun download(params: FinApplet): Result<File, ApiError> {
                    eventCallback.onEvent("download_applet_start", true)
                    return appletManager.downloadApplet(params)
                }

                // The reported packageSize is null when the stats carry no file.
                override fun onSuccess(result: ParallelGetter.AppletStats) {
                    eventCallback.onEvent(
                        "download_applet_done",
                        true,
                        mapOf("packageSize" to result.file?.length())
                    )
                }

                // A download error is only logged here. The error the user sees comes from
                // showError in onResult.
                override fun onError(error: ApiError) {
                    FLog.d(TAG, "ParallelGetter.DownloadAppletTask onFailure $error")
                }
            }).apply {
                val frameworkInfoFile = StorageUtils.getFrameworkInfoFile(activity, container.getStoreName())
                // A local framework info file counts only when it exists and is not empty. A null
                // file gives false.
                val hasFrameworkFile = frameworkInfoFile?.exists() == true && frameworkInfoFile.length() > 0
                val isReleaseApplet = appType == FinAppletType.RELEASE.getValue()
                // 仅正式版且非强制更新时使用本地框架文件，否则拉取框架信息
                if (hasFrameworkFile && isReleaseApplet && !appInfo.isForceUpdate()) {
                    setFrameworkFile(frameworkInfoFile)
                } else {
                    setFrameworkTask(object : ParallelGetter.Task<FinApplet, FrameworkInfo, ApiError>() {
                        override fun request(params: FinApplet): Result<FrameworkInfo, ApiError> {
                            // The second argument is true here, while LocalAppletState passes
                            // trackFlag = false when it fetches framework info.
                            return frameworkManagerSync.getFrameworkInfo(params, true, appInfo.getExtraData())
                        }

                        override fun onSuccess(frameworkInfo: FrameworkInfo) {
                            // Sets the framework version as soon as the framework info arrives.
                            // The listener's onSuccess assigns it again afterwards.
                            appInfo.setFrameworkVersion(frameworkInfo.getVersion())
                        }

                        override fun onError(error: ApiError) {
                            showErrorDialog(
                                error.getErrorLocalCode(activity),
                                error.getErrorTitle(activity),
                                error.getErrorMsg(activity)
                            )
                        }
                    })
                }
            }
            .start(object : ParallelGetter.Listener() {
                // The framework version goes into appInfo first and is then copied onto result,
                // before onAppletDownloaded and saveApplet run. That way the saved record carries
                // the same version the launch uses.
                override fun onSuccess(
                    result: FinApplet,
                    frameworkInfo: FrameworkInfo?,
                    appletStats: ParallelGetter.AppletStats
                ) {
                    // offline web 的框架版本默认0.0.0
                    if (appInfo.isOfflineWeb()) {
                        // Offline web applets always get 0.0.0, whatever frameworkInfo holds. Any
                        // other applet takes frameworkInfo's version, which is null when
                        // frameworkInfo is null.
                        appInfo.setFrameworkVersion("0.0.0")
                    } else {
                        appInfo.setFrameworkVersion(frameworkInfo?.getVersion())
                    }
                    result.setFrameworkVersion(appInfo.getFrameworkVersion())
                    // The path is set only when the stats carry a file. Otherwise result and
                    // appInfo keep their earlier paths.
                    appletStats.file?.also {
                        result.setPath(it.absolutePath)
                        appInfo.setAppPath(result.getPath())
                    }
                    onAppletDownloaded(result)

                    // With sub-packages, startLoading takes over. Without them,
                    // prepareApplet(false) and onAppInfoReady report the applet as ready at once.
                    if (appletStats.hasSubPackages) {
                        startLoading(appInfo)
                    } else {
                        prepareApplet(appInfo, false)
                        onAppInfoReady(appInfo)
                    }
                    // Runs after either branch, so the applet record is saved whether or not
                    // sub-packages are loading.
                    saveApplet(result)
                }

                override fun onAppletFailure(error: ApiError) {
                    FLog.d(TAG, "onGetAppletException $error")
                    // An applet failure is shown through showError, while framework failures use
                    // showErrorDialog.
                    showError(
                        error.getErrorLocalCode(activity),
                        error.getErrorTitle(activity),
                        error.getErrorMsg(activity)
                    )
                }

                override fun onFrameworkFailure(error: ApiError) {
                    FLog.d(TAG, "onGetFrameworkException $error")
                    showErrorDialog(
                        error.getErrorLocalCode(activity),
                        error.getErrorTitle(activity),
                        error.getErrorMsg(activity)
                    )
                }
            })
    }

    override fun onCreate() {
        super.onCreate()
        // The fetch begins only after the base class's onCreate has run.
        getApp()
    }

    companion object {
        private const val TAG = "NormalDownloadState"
    }
}
