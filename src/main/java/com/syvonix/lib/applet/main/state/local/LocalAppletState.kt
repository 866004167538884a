/*
 * Opens an applet from a FinApplet record that is already stored. loadLocalApplet copies the
 * record into the shared appInfo. It launches at once for offline web applets or when the
 * framework bundle for the record's version is on disk. Otherwise it fetches framework info first
 * and launches whether that fetch succeeds or fails. The record is saved on every path.
 */
package com.syvonix.lib.applet.main.state.local

import android.app.Application
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.event.AppletEventCallback
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.framework.FrameworkManager
import com.syvonix.lib.applet.utils.StorageUtils

/**
 * appInfo is shared and filled from localApplet before any launch.
 */
internal class LocalAppletState(
    activity: FinAppHomeActivity,
    val appInfo: FinAppInfo,
    private val localApplet: FinApplet,
    val eventCallback: AppletEventCallback
) : AbsFinAppletState(activity) {

    /**
     * Lazy, so activity.application is read on first use and not while the object is being built.
     */
    private val application: Application by lazy { activity.application }
    /**
     * Only the branch where the framework bundle is missing uses it.
     */
    private val frameworkManager: FrameworkManager by lazy {
        FrameworkManager(application, finAppConfig, finStoreConfig, eventCallback)
    }

    override fun onCreate() {
        super.onCreate()
        loadLocalApplet()
    }

    private fun loadLocalApplet() {
        copyAppletInfo()
        // Copies the request type from appInfo onto the record, the other way from copyAppletInfo,
        // so the saved record carries it.
        localApplet.setRequestType(appInfo.getRequestType())
        if (appInfo.isOfflineWeb()) {
            launch(appInfo)
        } else {
            // A null framework version becomes an empty string before the bundle check.
            val frameworkVersion = localApplet.getFrameworkVersion() ?: ""
            val bundleExist = StorageUtils.isFrameworkExists(activity, container.getStoreName(), frameworkVersion)
            if (bundleExist) {
                launch(appInfo)
            } else {
                // Both outcomes launch. On success, the fetched version replaces the one copied
                // from the record. On failure, the error is ignored and the launch keeps the
                // record's version.
                frameworkManager.fetchFrameworkInfo(localApplet, trackFlag = false, extraData = appInfo.getExtraData(), onSuccess = { frameworkInfo ->
                    val version = frameworkInfo.getVersion()
                    appInfo.setFrameworkVersion(version)
                    launch(appInfo)
                }, onFailure = { errorMsg, errorCode ->
                    launch(appInfo)
                })
            }
        }
        // Called right after launch or right after the fetch starts, so it may run before the
        // fetch callback does.
        saveApplet(localApplet)
    }

    /**
     * Unlike the network path, this also copies the app type and path from the record. It does not
     * copy extraData.
     */
    private fun copyAppletInfo() {
        appInfo.setAppId(localApplet.getId())
        appInfo.setCodeId(localApplet.getCodeId())
        appInfo.setAppType(localApplet.getAppletType())
        appInfo.setUserId(localApplet.getDeveloper())
        appInfo.setDeveloperStatus(localApplet.getDeveloperStatus())
        appInfo.setAppPath(localApplet.getPath())
        appInfo.setAppAvatar(localApplet.getIcon())
        appInfo.setAppDescription(localApplet.getDescription())
        appInfo.setCoreDescription(localApplet.getCoreDescription())
        appInfo.setAppTitle(localApplet.getName())
        appInfo.setAppThumbnail(localApplet.getThumbnail())
        appInfo.setAppVersion(localApplet.getVersion())
        appInfo.setAppVersionDescription(localApplet.getVersionDescription())
        appInfo.setSequence(localApplet.getSequence())
        appInfo.setGrayVersion(localApplet.getInGrayRelease())
        appInfo.setGroupId(localApplet.getGroupId())
        appInfo.setGroupName(localApplet.getGroupName())
        appInfo.setInfo(localApplet.getInfo());
        appInfo.setFrameworkVersion(localApplet.getFrameworkVersion())
        appInfo.setCreatedBy(localApplet.getCreatedBy())
        appInfo.setCreatedTime(localApplet.getCreatedTime())
        appInfo.setMd5(localApplet.getFileMd5())
        appInfo.setPackages(localApplet.getPackages())
        appInfo.setWechatLoginInfo(localApplet.getWechatLoginInfo())
        appInfo.setAppTag(localApplet.getAppTag())
        appInfo.setPrivacySettingType(localApplet.getPrivacySettingType())
        appInfo.setProjectType(localApplet.getProjectType())
        appInfo.setPackageConfig(localApplet.getPackageConfig())
    }

    private fun launch(appInfo: FinAppInfo) {
        // The callback passed to openApplet clears the loading state and hides the loading view.
        openApplet(appInfo) {
            pageManager.updateLoadingState(false, false)
            pageManager.setLoadingVisible(false)
        }
    }
}
