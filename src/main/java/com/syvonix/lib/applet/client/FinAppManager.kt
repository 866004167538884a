/*
 * Routes applet start requests to the right launch flow and manages the local data of downloaded
 * applets. startApplet first checks that the SDK is initialised, then dispatches on the request
 * type to the remote, preload, local, local-interface, QR-code or decrypt flow, and the QR-code
 * flow feeds back into the decrypt flow. Each flow resolves a FinStore by api server and runs
 * checkBeforeStartApp and checkStartAppInterval. It then hands off to finStore.startApplet or
 * AppletIpcRouter and parks the caller's callback in appletCallbacks under the appId or codeId,
 * where onAppletInitComplete or onAppletLoadFail later removes and fires it. Failures go through
 * doOnAppletStartFail, while the remaining methods resolve storage paths, search or parse over the
 * network, and clear or remove cached applets.
 */
package com.syvonix.lib.applet.client

import android.app.Application
import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.db.filestore.AppletCache
import com.syvonix.lib.applet.db.filestore.AppletExtInfoStore
import com.syvonix.lib.applet.db.filestore.AppletTempStore
import com.syvonix.lib.applet.db.filestore.DatabaseHelper
import com.syvonix.lib.applet.view.DisplayUtils
import com.syvonix.lib.applet.view.NumberUtils
import com.syvonix.lib.applet.view.StringUtils
import com.syvonix.lib.applet.framework.FrameworkLoader
import com.syvonix.lib.applet.http.call.ApiCall
import com.syvonix.lib.applet.http.call.ApiCallback
import com.syvonix.lib.applet.http.call.ApiResponseWrapper
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AppletIpcRouter
import com.syvonix.lib.applet.ipc.AppletProcessManager
import com.syvonix.lib.applet.main.FinAppletInfoDecryptor
import com.syvonix.lib.applet.model.AppletDownLoadInfo
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.modules.store.FinStores
import com.syvonix.lib.applet.rest.cookiejar.persistence.CookieJarStore
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.sdk.api.request.DecryptFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.LocalFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.LocalInterfaceFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.QrCodeFinAppletRequest
import com.syvonix.lib.applet.sdk.api.request.RemoteFinAppletRequest
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest
import com.syvonix.lib.applet.service.api.ApiServiceFactory
import com.syvonix.lib.applet.utils.FileUtils
import com.syvonix.lib.applet.utils.MainThreadHandler
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.TextFormatUtils
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Most helpers are lazy, so creating the manager opens neither the database nor the store list;
 * these are built on the first call that needs them.
 */
internal class FinAppManager(
    private val application: Application,
    private val finAppConfig: FinAppConfig
) {

    companion object {
        private const val TAG = "FinAppManager"
    }

    /**
     * Built by FinAppletComparatorInit on first use; it only orders the result of getUsedApplets.
     */
    private val finAppletComparator by lazy(FinAppletComparatorInit)

    /**
     * Each dispatch flow looks up its store here, either by an api server string or through
     * getDefault when none is given.
     */
    private val finStores by lazy { FinStores(application, finAppConfig) }

    private val finAppletInfoDecryptor by lazy {
        FinAppletInfoDecryptor(finAppConfig)
    }

    /**
     * Opened through getStoreManager on first access; getUsedApplets reads it, removeUsedApplet
     * filters it and clearApplets empties it.
     */
    private val usedAppletStore by lazy {
        getStoreManager().getAppletUserStore()
    }

    /**
     * Holds the keys (codeId or appId) of applets started in the last 2000 ms. The copy-on-write
     * set lets the delayed removal log the whole set while other keys are being added.
     */
    private var loadingApplets: CopyOnWriteArraySet<String> = CopyOnWriteArraySet()

    /**
     * Caller callbacks waiting for a start result, keyed by appId, or by codeId for codeId starts
     * until updateAppletId copies them. A null callback is stored too; removing it later yields
     * null, so nothing fires.
     */
    internal val appletCallbacks: MutableMap<String, FinCallback<*>?> = mutableMapOf()

    /**
     * Looks only at the cached applet record, not at the running-process list, and returns null
     * when there is none; otherwise it copies the record into a new FinAppInfo field by field.
     */
    fun getAppInfo(appId: String): FinAppInfo? {
        val finApplet = getAppletStore().findById(appId)

        if (finApplet != null) {
            val finAppInfo = FinAppInfo()
            finAppInfo.requestType = finApplet.requestType
            finAppInfo.appId = finApplet.id
            finAppInfo.codeId = finApplet.codeId
            finAppInfo.appType = finApplet.appletType
            finAppInfo.userId = finApplet.developer
            finAppInfo.developerStatus = finApplet.developerStatus
            finAppInfo.appPath = finApplet.path
            finAppInfo.appAvatar = finApplet.icon
            finAppInfo.appDescription = finApplet.description
            finAppInfo.coreDescription = finApplet.coreDescription
            finAppInfo.appTitle = finApplet.name
            finAppInfo.appThumbnail = finApplet.thumbnail
            finAppInfo.appVersion = finApplet.version
            finAppInfo.appVersionDescription = finApplet.versionDescription
            finAppInfo.sequence = finApplet.sequence
            finAppInfo.grayVersion = finApplet.inGrayRelease
            finAppInfo.groupId = finApplet.groupId
            finAppInfo.groupName = finApplet.groupName
            finAppInfo.info = finApplet.info
            finAppInfo.wechatLoginInfo = finApplet.wechatLoginInfo
            finAppInfo.appTag = finApplet.appTag
            finAppInfo.privacySettingType = finApplet.privacySettingType
            finAppInfo.packageConfig = finApplet.packageConfig

            // Matches the record's apiUrl against the configured stores' apiServer; if no
            // configured store matches, the config is left null.
            finAppInfo.finStoreConfig = finAppConfig.finStoreConfigs.find { it.apiServer == finApplet.apiUrl }
            finAppInfo.frameworkVersion = finApplet.frameworkVersion
            finAppInfo.md5 = finApplet.fileMd5
            finAppInfo.packages = finApplet.packages
            finAppInfo.extraData = finApplet.extraData
            return finAppInfo
        }

        return null
    }

    /**
     * The existence check comes before the scheme check. An appId with neither a database record
     * nor a running process therefore yields null even for a plain path, while a known applet gets
     * any non-finfile path back unchanged.
     */
    fun getFinFileAbsolutePath(context: Context, appId: String, finFilePath: String): String? {
        val finAppletInDb = getAppletStore().findById(appId)
        val applet = AppletProcessManager.instance.getByAppId(appId)
        if (finAppletInDb == null && applet == null) {
            return null
        }

        // Store name and framework version prefer the database record and fall back to the running
        // process entry; whatever stays null is passed on as an empty string.
        var finStoreName = finAppletInDb?.finStoreName
        if (finStoreName == null) {
            finStoreName = applet?.finStoreName
        }
        var frameworkVersion = finAppletInDb?.frameworkVersion
        if (frameworkVersion == null) {
            frameworkVersion = applet?.frameworkVersion
        }
        if (!finFilePath.startsWith("finfile://")) {
            return finFilePath
        }

        val resName = if (finFilePath.startsWith("finfile://usr/")) {
            finFilePath.substring("finfile://usr/".length)
        } else {
            finFilePath.substring("finfile://".length)
        }

        FLog.d(TAG, "getFinFileAbsolutePath resName=$resName")
        if (TextUtils.isEmpty(resName)) {
            return null
        }

        var finFileAbsoluteFile: String?
        when {
            finFilePath.startsWith("finfile://usr/") -> {
                FLog.d(TAG, "getFinFileAbsolutePath USERDATA")
                finFileAbsoluteFile = StorageUtil.getMiniAppUserData(
                    context,
                    StringUtils.nullToEmpty(finStoreName),
                    StringUtils.nullToEmpty(frameworkVersion),
                    appId
                ).absolutePath + File.separator
            }
            resName.startsWith("tmp_") -> {
                FLog.d(TAG, "getFinFileAbsolutePath PREFIX_TMP")
                finFileAbsoluteFile = StorageUtil.getMiniAppTemp(
                    context,
                    StringUtils.nullToEmpty(finStoreName),
                    StringUtils.nullToEmpty(frameworkVersion),
                    appId
                ).absolutePath + File.separator
            }
            resName.startsWith("store_") -> {
                FLog.d(TAG, "getFinFileAbsolutePath PREFIX_STORE")
                finFileAbsoluteFile = StorageUtil.getMiniAppStore(
                    context,
                    StringUtils.nullToEmpty(finStoreName),
                    StringUtils.nullToEmpty(frameworkVersion),
                    appId
                ).absolutePath + File.separator
            }
            else -> {
                finFileAbsoluteFile = null
            }
        }

        // Catches the null that the else branch produced, so the !! on the next check is reached
        // only with a real base path.
        if (TextUtils.isEmpty(finFileAbsoluteFile)) {
            FLog.d(TAG, "getFinFileAbsolutePath return null")
            return null
        }
        if (!isInsideDir(finFileAbsoluteFile!!, resName)) {
            FLog.d(TAG, "getFinFileAbsolutePath return null")
            return null
        }
        // The result is the base directory (which ends in a separator) joined with resName exactly
        // as given, not its canonical form.
        finFileAbsoluteFile += resName
        return finFileAbsoluteFile
    }

    /**
     * Canonical paths resolve ".." segments and links before comparing. Appending the separator
     * stops a sibling such as ".../app1x" from passing for base ".../app1", and a child equal to
     * the base itself (for example ".") fails. Any IO or security exception counts as outside.
     */
    private fun isInsideDir(baseDir: String, child: String): Boolean {
        return try {
            val base = File(baseDir).canonicalFile
            val target = File(base, child).canonicalFile
            target.path.startsWith(base.path + File.separator)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Resolves the store name and framework version the same way as getFinFileAbsolutePath and
     * returns the source directory with a trailing separator, or null for an unknown applet.
     */
    fun getAppletSourcePath(context: Context, appId: String): String? {
        val applet = getAppletStore().findById(appId)
        val finApplet = AppletProcessManager.instance.getByAppId(appId)

        if (applet == null && finApplet == null) {
            return null
        }

        var finStoreName = applet?.finStoreName
        if (finStoreName == null) {
            finStoreName = finApplet?.finStoreName
        }

        var frameworkVersion = applet?.frameworkVersion
        if (frameworkVersion == null) {
            frameworkVersion = finApplet?.frameworkVersion
        }
        return StorageUtil.getMiniAppSource(
            context,
            StringUtils.nullToEmpty(finStoreName),
            StringUtils.nullToEmpty(frameworkVersion),
            appId
        ).absolutePath + File.separator
    }

    /**
     * Same lookup as the source path, but this one returns the user data directory without a
     * trailing separator.
     */
    fun getAppletUserDataPath(context: Context, appId: String): String? {
        val applet = getAppletStore().findById(appId)
        val finApplet = AppletProcessManager.instance.getByAppId(appId)

        if (applet == null && finApplet == null) {
            return null
        }

        var finStoreName = applet?.finStoreName
        if (finStoreName == null) {
            finStoreName = finApplet?.finStoreName
        }

        var frameworkVersion = applet?.frameworkVersion
        if (frameworkVersion == null) {
            frameworkVersion = finApplet?.frameworkVersion
        }
        return StorageUtil.getMiniAppUserData(
            context,
            StringUtils.nullToEmpty(finStoreName),
            StringUtils.nullToEmpty(frameworkVersion),
            appId
        ).absolutePath
    }

    /**
     * Returns the temp directory with a trailing separator; this is the same base that the tmp_
     * branch of getFinFileAbsolutePath uses.
     */
    fun getAppletTempPath(context: Context, appId: String): String? {
        val applet = getAppletStore().findById(appId)
        val finApplet = AppletProcessManager.instance.getByAppId(appId)

        if (applet == null && finApplet == null) {
            return null
        }
        var finStoreName = applet?.finStoreName
        if (finStoreName == null) {
            finStoreName = finApplet?.finStoreName
        }

        var frameworkVersion = applet?.frameworkVersion
        if (frameworkVersion == null) {
            frameworkVersion = finApplet?.frameworkVersion
        }

        return StorageUtil.getMiniAppTemp(
            context,
            StringUtils.nullToEmpty(finStoreName),
            StringUtils.nullToEmpty(frameworkVersion),
            appId
        ).absolutePath + File.separator
    }

    /**
     * 用于开启本地小程序
     */
    fun startAppletInAssets(
        context: Context,
        appInfo: FinAppInfo,
        isSingleTask: Boolean = false,
        isSingleProcess: Boolean = false,
        callback: FinCallback<*>?
    ) {
        // Throws instead of reporting through the callback whenever the host package name differs
        // from this one hard-coded value.
        if (context.packageName != "com.syvonix.finosprite")
            throw UnsupportedOperationException("The current application is not allowed to call startAppletInAssets")



        // Passing no store means only the minimum SDK version check runs here; the license check
        // is skipped.
        if (!checkBeforeStartApp(
                context,
                appInfo.appId,
                appInfo.sequence,
                "temporary",
                null,
                false,
                false,
                callback
            )
        ) {
            return
        }

        // Forces the caller's appInfo into a temporary, version "0.0.0" applet. The marker string
        // fills md5 and two store config fields, and keys and prefix come from this manager's
        // config.
        appInfo.appType = "temporary"
        appInfo.appPath = ""
        appInfo.appVersion = "0.0.0"
        appInfo.frameworkVersion = "0.0.0"
        appInfo.md5 = "localAssetsApplets"
        appInfo.finStoreConfig =
            FinStoreConfig(finAppConfig.sdkKey,  finAppConfig.sdkSecret, "localAssetsApplets", "localAssetsApplets", finAppConfig.apiPrefix, finAppConfig.sdkFingerprint,"MD5")
        // The callback is registered by appId after the router start, so onAppletInitComplete and
        // onAppletLoadFail can find it later.
        AppletIpcRouter.instance.start(context, appInfo, null, null, isSingleTask, isSingleProcess)
        appletCallbacks[appInfo.appId] = callback
    }


    /**
     * 用于开启本地小程序
     */
    private fun dispatchToLocal(context: Context, request: LocalFinAppletRequest, callback: FinCallback<*>?) {
        // A missing appType becomes "release" before any check, and that value is used in every
        // failure report below.
        val appInfo = request.toFinAppInfo()
        val appId = appInfo.appId
        val sequence = appInfo.sequence

        if (appInfo.appType.isNullOrEmpty()) {//如果不填写appType，默认是release
            appInfo.appType = "release"
        }
        val appType = appInfo.appType
        val isSingleTask = request.isSingleTask
        val isSingleProcess = request.isSingleProcess
        val appApiWhiteList = request.appApiWhiteList
        val appletUseCache = request.applet?.appletUseCache
        val frameworkUseCache = request.frameworkUseCache
        val appletPath = request.applet?.appletPath
        val frameworkPath = request.frameworkPath
        val appletPassword = request.applet?.appletPassword


        // The API whitelist is registered with both extension managers before any check, so it
        // stays set even when this start later fails.
        FinAppClient.extensionApiManager.setLocalAppletApiWhiteList(appId, appApiWhiteList)
        FinAppClient.extensionWebApiManager.setLocalAppletApiWhiteList(appId, appApiWhiteList)

        // Binds the request's id, sequence and type, so each failure site passes only an error
        // code and a message id; no store config and an empty api url are reported.
        @Suppress("NAME_SHADOWING")
        val startFail = { localCode: Int, desc: Int ->
            doOnAppletStartFail(
                context,
                null,
                appId,
                sequence,
                appType,
                "",
                localCode,
                desc,
                isSingleTask,
                isSingleProcess,
                callback
            )
        }

        // A blank apiServer picks the default store; a named server without a matching store fails
        // with 11002.
        val finStore = if (!request.apiServer.isNullOrEmpty()) {
            finStores.get(request.apiServer)
        } else {
            finStores.getDefault()
        }
        if (finStore == null) {
            startFail(
                11002,
                R.string.fin_applet_applet_api_server_mismatched_message
            )
            return
        }

        // The offline license is checked against the resolved store before the general checks run.
        if (!FinAppClient.checkOfflineLicense(context, finStore.finStoreConfig)) {
            startFail(
                11001,
                R.string.fin_applet_error_code_offline_app_key_invalid
            )
            return
        }

        // The store is passed as null, so here this only checks the SDK version; the license was
        // already checked offline above.
        if (!checkBeforeStartApp(context, appId, sequence, appType, null, isSingleTask, isSingleProcess, callback)) {
            return
        }

        // Debounce is keyed by appId; see checkStartAppInterval.
        if (!checkStartAppInterval(context, null, appId, callback)) {
            return
        }
        // The resolved store's config is not used for launch: the fixed "localApplets" config
        // replaces it, so the storage lookups below use that store name.
        appInfo.finStoreConfig = FinStoreConfig(
            finAppConfig.sdkKey,
            finAppConfig.sdkSecret,"localApplets","localApplets", finAppConfig.apiPrefix, finAppConfig.sdkFingerprint, "MD5"
        )


        // Starts the router directly with appInfo; it runs on its own when the request has no
        // applet path, and it is also handed to the load task as its continuation.
        val processLocalFramework = {
            AppletIpcRouter.instance.start(context, appInfo, null, null, isSingleTask, isSingleProcess)
        }
        // The load task receives the applet path, password and cache flag together with both
        // startFail and processLocalFramework, so it can either report a failure code or go on to
        // the router start.
        val processLocalApplet = LocalAppletLoadTask(
            this,
            appletPath,
            startFail,
            frameworkPath,
            appInfo,
            context,
            appId,
            appletPassword,
            appletUseCache,
            processLocalFramework
        )

        // Only when no process for this appId is running: if an unpacked copy exists and its
        // recorded version differs, the directory is deleted. For example unpacked "1.0.0" against
        // requested "1.0.1" is deleted, while equal versions keep the directory.
        if (AppletProcessManager.instance.getByAppId(appInfo.appId) == null) {//本地小程序当有更新版本时，需要清除旧版本
            val unzippedInfo =
                StorageUtil.getUnzippedInfo(context, appInfo.finStoreConfig.storeName, appInfo.frameworkVersion, appInfo.appId)
            if (unzippedInfo != null) {
                val miniAppDir =
                    StorageUtil.getMiniAppDir(context, appInfo.finStoreConfig.storeName, appInfo.frameworkVersion, appInfo.appId)
                if (miniAppDir.exists() && !TextUtils.equals(appInfo.appVersion, unzippedInfo.appVersion)) {
                    FileUtils.delete(miniAppDir.path)
                }
            }
        }

        // The loaded framework is reused only when the loader reports ready and the request allows
        // caching; otherwise it is loaded from frameworkPath, and the callback picks the same
        // branch on appletPath afterwards or calls startFail.
        if (FrameworkLoader.isReady(context) && frameworkUseCache) {
            if (appletPath == null) {
                processLocalFramework.invoke()
            } else {
                processLocalApplet.invoke()
            }
        } else {
            FrameworkLoader.load(
                context,
                frameworkPath,
                LocalFrameworkLoadCallback(appletPath, processLocalFramework, processLocalApplet, startFail)
            )
        }
    }

    /**
     * Sequence is fixed at -1 in every report and in the start call. Because a store is passed to
     * checkBeforeStartApp, both the offline license and the regular license are checked.
     */
    private fun dispatchToLocalInterface(
        context: Context,
        request: LocalInterfaceFinAppletRequest,
        callback: FinCallback<*>? = null
    ) {
        val appId = request.appId
        val isSingleTask = request.isSingleTask
        val isSingleProcess = request.isSingleProcess
        val apiServer = request.apiServer
        val appInfo = request.toFinAppInfo()
        val appType = appInfo.appType
        val finStore = if (apiServer.isNotEmpty()) {
            finStores.get(apiServer)
        } else {
            finStores.getDefault()
        }
        if (finStore == null) {
            doOnAppletStartFail(
                context,
                null,
                appId,
                -1,
                appType,
                apiServer,
                11002,
                R.string.fin_applet_applet_api_server_mismatched_message,
                isSingleTask,
                isSingleProcess,
                callback
            )
            return
        }

        if (!FinAppClient.checkOfflineLicense(context, finStore.finStoreConfig)) {
            doOnAppletStartFail(
                context,
                null,
                appId,
                -1,
                appType,
                "",
                11001,
                R.string.fin_applet_error_code_offline_app_key_invalid,
                isSingleTask,
                isSingleProcess,
                callback
            )
            return
        }

        if (!checkBeforeStartApp(context, appId, null, appType, finStore, isSingleTask, isSingleProcess, callback)) {
            return
        }

        if (!checkStartAppInterval(context, null, appId, callback)) {
            return
        }

        // The second id argument is the id the store starts by: appId here, codeId in the codeId
        // flows. The outcome is handled by LocalInterfaceCallback.
        finStore.startApplet(
            context,
            appId,
            appId,
            -1,
            appType,
            R.string.fin_applet_app_id_is_invalid,
            LocalInterfaceCallback(context, appInfo, finStore, request)
        )
        // The callback is registered only after the start request is issued, under appId.
        appletCallbacks[appId] = callback
    }

    /**
     * Decodes the QR code with the store list from the global FinAppClient config rather than this
     * manager's config. On success it copies the start flags into a new decrypt request and runs
     * the decrypt flow.
     */
    private fun dispatchToQrCode(context: Context, request: QrCodeFinAppletRequest, callback: FinCallback<*>?) {
        val qrCode = request.qrCode
        val isSingleTask = request.isSingleTask
        val isSingleProcess = request.isSingleProcess
        val schemes = request.schemes
        val hideMiniProgramCloseButton = request.hideMiniProgramCloseButton
        finAppletInfoDecryptor.parseQrCode(context, qrCode, FinAppClient.finAppConfig?.finStoreConfigs,
            object : FinSimpleCallback<StartAppletDecryptRequest>() {
                override fun onSuccess(result: StartAppletDecryptRequest) {
                    val decryptRequest = DecryptFinAppletRequest(result.info)
                    decryptRequest.isSingleTask = isSingleTask
                    decryptRequest.isSingleProcess = isSingleProcess
                    decryptRequest.schemes = schemes
                    decryptRequest.hideMiniProgramCloseButton = hideMiniProgramCloseButton
                    dispatchToDecrypt(context, decryptRequest, callback)
                }

                // Parse errors go straight to the caller: no failure page is started and no event
                // is recorded.
                override fun onError(errorCode: Int, desc: String) {
                    callback?.onError(errorCode, desc)
                }
            })
    }

    /**
     * This runs before decrypting, with an empty appId and no store, so only the SDK version is
     * checked.
     */
    private fun dispatchToDecrypt(context: Context, request: DecryptFinAppletRequest, callback: FinCallback<*>?) {
        val isSingleTask = request.isSingleTask
        val isSingleProcess = request.isSingleProcess
        if (!checkBeforeStartApp(
                context,
                "",
                null,
                null,
                null,
                isSingleTask,
                isSingleProcess,
                callback
            )
        ) {
            return
        }

        // Failure details come from the decrypt result; when they are missing the fallback is code
        // 9000 with the unknown-error message.
        val decryptRes = request.decryptWith(finAppletInfoDecryptor)
        if (!decryptRes.isSuccess) {
            doOnAppletStartFail(
                context,
                null,
                "",
                -1,
                "",
                "",
                decryptRes.errorCode ?: 9000,
                decryptRes.errorMsgRes ?: R.string.fin_applet_error_code_unknown,
                isSingleTask,
                isSingleProcess,
                callback
            )
            return
        }

        // Relies on decryptWith supplying info whenever it reports success.
        val decryptInfo = decryptRes.info!!
        val appType = decryptInfo.type

        // A missing or blank type fails with 11006, and any type outside the list below fails with
        // 11007; both report an empty appId.
        if (appType.isNullOrBlank()) {
            doOnAppletStartFail(
                context,
                null,
                "",
                -1,
                "",
                "",
                11006,
                R.string.fin_applet_app_type_is_missing,
                isSingleTask,
                isSingleProcess,
                callback
            )
            return
        }

        // 检查appType合法性
        when (appType) {
            "trial",
            "temporary",
            "remoteDebug",
            "review",
            "release",
            "development"
            -> {
            }
            else -> {
                // Only these six types continue; every other string ends the flow here.
                doOnAppletStartFail(
                    context,
                    null,
                    "",
                    -1,
                    "",
                    "",
                    11007,
                    R.string.fin_applet_app_type_is_invalid,
                    isSingleTask,
                    isSingleProcess,
                    callback
                )
                return
            }
        }

        // A missing apiServer becomes "" and is looked up as is. Unlike the other flows, there is
        // no fallback to the default store, so the store may be null here and is checked per
        // branch.
        val apiServer = StringUtils.nullToEmpty(decryptInfo.apiServer)
        val finStore = finStores.get(apiServer)
        val appId = StringUtils.nullToEmpty(decryptInfo.appId)

        // Unlike the local flow's startFail, this one carries the store config when a store was
        // found, plus the decrypted type and api server.
        @Suppress("NAME_SHADOWING")
        val startFail = { localCode: Int, desc: Int ->
            doOnAppletStartFail(
                context,
                finStore?.finStoreConfig,
                appId,
                -1,
                appType,
                apiServer,
                localCode,
                desc,
                isSingleTask,
                isSingleProcess,
                callback
            )
        }

        // app type 需要先检查的
        when (appType) {
            "review",
            "release"
            -> {
                // appId 直发模式
                if (!checkStartAppInterval(context, null, appId, callback)) {
                    return
                }
                // The debounce runs before this check, and a blank appId is reported before a
                // missing store, so 11000 takes priority over 11002 when both apply.
                if (appId.isBlank()) {
                    startFail(
                        11000,
                        R.string.fin_applet_app_id_is_invalid
                    )
                    return
                } else if (finStore == null) {
                    startFail(
                        11002,
                        R.string.fin_applet_applet_api_server_mismatched_message
                    )
                    return
                }

                // Review and release start by appId with the decrypted sequence or -1;
                // DecryptAppletCallback handles the result and the caller's callback waits under
                // appId.
                finStore.startApplet(
                    context,
                    appId,
                    appId,
                    decryptInfo.sequence ?: -1,
                    appType,
                    R.string.fin_applet_app_id_is_invalid,
                    DecryptAppletCallback(
                        context,
                        request,
                        finStore
                    )
                )
                appletCallbacks[appId] = callback
                return
            }
            else -> {
                /* fallthrough */
            }
        }

        // 其余环境都需要 codeId
        val codeId = StringUtils.nullToEmpty(decryptInfo.codeId)

        // codeId is never null here, so the debounce key is codeId, even when it is blank.
        if (!checkStartAppInterval(context, codeId, null, callback)) {
            return
        }

        // Trial failures go through doOnTrialAppletStartFail, which shows the trial type page; all
        // other types use the generic failure path.
        if (codeId.isBlank()) {
            if (appType == "trial") {
                doOnTrialAppletStartFail(
                    context,
                    11008,
                    R.string.fin_applet_loading_failed_tip_without_message,
                    R.string.fin_applet_code_id_is_invalid,
                    isSingleTask,
                    isSingleProcess,
                    callback
                )
            } else {
                startFail(
                    11008,
                    R.string.fin_applet_code_id_is_invalid
                )
            }
        } else {
            // Only trial, temporary, remoteDebug and development can reach this when: review and
            // release returned above, and all other types were rejected.
            when (appType) {
                "trial" -> {
                    if (finStore == null) {
                        doOnTrialAppletStartFail(
                            context,
                            11002,
                            R.string.fin_applet_applet_api_server_mismatched_title,
                            R.string.fin_applet_applet_api_server_mismatched_message,
                            isSingleTask,
                            isSingleProcess,
                            callback
                        )
                    } else {
                        // The decrypted isFromManager flag chooses between the two trial flows; in
                        // both cases the caller's callback is parked under codeId.
                        if (decryptInfo.isFromManager) {
                            dispatchToTrialFromManager(context, request, decryptInfo, finStore)
                        } else {
                            dispatchToTrialActivity(context, request, decryptInfo, finStore)
                        }
                        appletCallbacks[codeId] = callback
                    }
                }
                "temporary",
                "remoteDebug",
                "development"
                -> {
                    if (finStore == null) {
                        startFail(
                            11002,
                            R.string.fin_applet_applet_api_server_mismatched_message
                        )
                    } else {
                        // These types start by codeId and pass the decrypted appId alongside it;
                        // the invalid-id message for this call is the codeId one.
                        finStore.startApplet(
                            context,
                            appId,
                            codeId,
                            decryptInfo.sequence ?: -1,
                            appType,
                            R.string.fin_applet_code_id_is_invalid,
                            DecryptCodeIdCallback(
                                context,
                                request,
                                finStore
                            )
                        )
                        // Parked under codeId; updateAppletId later copies it to the appId key
                        // that the completion methods look up.
                        appletCallbacks[codeId] = callback
                    }
                }
            }
        }
    }

    /**
     * Chosen by startApplet only when both offline paths are set. A sequence equal to 0 gives
     * release and any other value gives review. Unlike dispatchToRemote, this method runs no
     * version, license or debounce check itself; after finding the store it hands everything to
     * PreloadCallback.
     */
    private fun dispatchToRemoteWithPreload(context: Context, request: RemoteFinAppletRequest, callback: FinCallback<*>?) {
        val appId = request.appId
        val sequence = request.sequence
        val appType = if (NumberUtils.isEqual(sequence, 0)) {
            // sequence 为 0 时即为 release 环境
            "release"
        } else {
            "review"
        }
        val isSingleTask = request.isSingleTask
        val isSingleProcess = request.isSingleProcess
        val apiServer = request.apiServer

        val finStore = getFinStore(request)
        if (finStore == null) {
            doOnAppletStartFail(
                context,
                null,
                appId,
                NumberUtils.orDefault(sequence, -1),
                appType,
                apiServer,
                11002,
                R.string.fin_applet_applet_api_server_mismatched_message,
                isSingleTask,
                isSingleProcess,
                callback
            )
        } else {
            // The !! holds for the startApplet caller, which only comes here when
            // offlineLibraryPath is non-empty.
            finStore.preload(context, request.offlineLibraryPath !!, PreloadCallback(this, finStore, context, appId, request.offlineAppletPath, request, callback))
        }
    }

    /**
     * The order is store lookup, then version and license, then debounce, then start. A null
     * sequence becomes -1 before any of these.
     */
    private fun dispatchToRemote(context: Context, request: RemoteFinAppletRequest, callback: FinCallback<*>? = null) {

        val appId = request.appId
        val sequence = NumberUtils.orDefault(request.sequence, -1)
        val isSingleTask = request.isSingleTask
        val isSingleProcess = request.isSingleProcess
        val apiServer = request.apiServer
        val appInfo = request.toFinAppInfo()
        val appType = appInfo.appType

        // An empty apiServer uses the default store; a non-empty one that matches no store fails
        // with 11002.
        val finStore = getFinStore(request)
        if (finStore == null) {
            doOnAppletStartFail(
                context,
                null,
                appId,
                NumberUtils.orDefault(sequence, -1),
                appType,
                apiServer,
                11002,
                R.string.fin_applet_applet_api_server_mismatched_message,
                isSingleTask,
                isSingleProcess,
                callback
            )
        } else {
            if (!checkBeforeStartApp(context, appId, sequence, appType, finStore, isSingleTask, isSingleProcess, callback)) {
                return
            }

            if (!checkStartAppInterval(context, null, appId, callback)) {
                return
            }

            // The outcome goes to RemoteStartCallback, which holds the prepared appInfo and the
            // original request.
            finStore.startApplet(
                context,
                appId,
                appId,
                sequence,
                appType,
                R.string.fin_applet_app_id_is_invalid,
                RemoteStartCallback(
                    context,
                    appInfo,
                    finStore,
                    request
                )
            )
            appletCallbacks[appId] = callback
        }
    }

    /**
     * A non-empty api server must match a configured store exactly, otherwise the result is null;
     * an empty one gives the default store.
     */
    private fun getFinStore(request: RemoteFinAppletRequest): FinStore? {
        return if (request.apiServer.isNotEmpty())
            finStores.get(request.apiServer)
        else
            finStores.getDefault()
    }

    /**
     * The type!! holds because dispatchToDecrypt calls this only after confirming the type is
     * "trial".
     */
    private fun dispatchToTrialFromManager(
        context: Context,
        request: DecryptFinAppletRequest,
        decryptInfo: StartAppletDecryptInfo,
        finStore: FinStore
    ) {
        val appId = StringUtils.nullToEmpty(decryptInfo.appId)
        val codeId = StringUtils.nullToEmpty(decryptInfo.codeId)

        finStore.startApplet(
            context,
            appId,
            codeId,
            decryptInfo.sequence ?: -1,
            decryptInfo.type!!,
            R.string.fin_applet_code_id_is_invalid,
            TrialFromManagerCallback(
                context,
                request,
                finStore
            )
        )
    }

    /**
     * Unlike the manager flow, this builds an appInfo carrying the store config, and it routes
     * failures through TrialActivityFailCallback bound to this appId.
     */
    private fun dispatchToTrialActivity(
        context: Context,
        request: DecryptFinAppletRequest,
        decryptInfo: StartAppletDecryptInfo,
        finStore: FinStore
    ) {
        val appId = StringUtils.nullToEmpty(decryptInfo.appId)
        val appInfo = request.toFinAppInfo()
        appInfo.finStoreConfig = finStore.finStoreConfig
        val codeId = StringUtils.nullToEmpty(decryptInfo.codeId)
        val startFail = TrialActivityFailCallback(this, appId, context)
        finStore.startApplet(
            context,
            appId,
            codeId,
            decryptInfo.sequence ?: -1,
            decryptInfo.type!!,
            R.string.fin_applet_code_id_is_invalid,
            TrialActivityCallback(
                this,
                context,
                request,
                startFail,
                finStore,
                codeId,
                decryptInfo,
                appInfo,
                appId
            )
        )
    }

    /**
     * The config comes from the store, or from the global client when no store is given; one of
     * them must exist for the !!. Example: minAndroidSdkVersion 24 on an API 23 device shows a
     * toast, reports 10006 to the callback and returns false without starting the failure page.
     */
    @Suppress("NAME_SHADOWING")
    private fun checkBeforeStartApp(
        context: Context,
        appId: String?,
        sequence: Int?,
        appType: String?,
        finStore: FinStore?,
        isSingleTask: Boolean,
        isSingleProcess: Boolean,
        callback: FinCallback<*>?
    ): Boolean {
        val finAppConfig = finStore?.finAppConfig ?: FinAppClient.finAppConfig
        val minSdkVersion = finAppConfig!!.minAndroidSdkVersion
        if (Build.VERSION.SDK_INT < minSdkVersion) {
            DisplayUtils.showToast(context, R.string.fin_applet_min_sdk_version_error)
            callback?.onError(
                10006,
                DisplayUtils.getString(context, R.string.fin_applet_min_sdk_version_error)
            )
            return false
        }

        // The license is checked only when a store is given; a failure reports 10000 through
        // doOnAppletStartFail, which also starts the failure page.
        if (finStore != null && !FinAppClient.checkLicense(context, finStore.finStoreConfig)) {
            doOnAppletStartFail(
                context,
                finStore.finStoreConfig,
                StringUtils.nullToEmpty(appId),
                NumberUtils.orDefault(sequence, -1),
                StringUtils.nullToEmpty(appType),
                finStore.finStoreConfig.apiServer,
                10000,
                R.string.fin_applet_sdk_init_fail,
                isSingleTask,
                isSingleProcess,
                callback
            )
            return false
        }
        return true
    }

    /**
     * The key is codeId when present, otherwise appId; every caller passes one of the two as
     * non-null. The first start adds the key and schedules its removal after 2000 ms. Example: a
     * tap at 0 ms is added; a tap at 500 ms with no titled running process gets 11009; a tap at
     * 2500 ms is added again.
     */
    private fun checkStartAppInterval(context: Context, codeId: String?, appId: String?, callback: FinCallback<*>?): Boolean {
        val appletUniqKey = (codeId ?: appId)!!
        if (loadingApplets.contains(appletUniqKey)) {
            // A repeat within the window still proceeds when a running process for the key has a
            // non-empty formatted title. Repeats do not extend the 2000 ms timer.
            val appletProcessInfo = if (codeId != null) {
                AppletProcessManager.instance.getByCodeId(codeId)  // codeId 方式启动
            } else {
                AppletProcessManager.instance.getByAppId(appId!!) // appId 方式启动
            }
            val title = (if (appletProcessInfo != null) TextFormatUtils.format(context, appletProcessInfo.appTitle) else "")
            if (title.isNullOrEmpty()) {
                callback?.onError(
                    11009,
                    DisplayUtils.getString(context, R.string.fin_applet_error_code_applet_starting)
                )
                return false
            }
        } else {
            loadingApplets.add(appletUniqKey)
            MainThreadHandler.get().postDelayed({
                loadingApplets.remove(appletUniqKey)
                FLog.d(TAG, "loadingApplets : $loadingApplets")
            }, 2000L)
        }

        return true
    }

    /**
     * The caller gets the error first; then the trial type page opens and shows the error with the
     * title. No router start happens and no event is recorded.
     */
    @Suppress("NAME_SHADOWING")
    private fun doOnTrialAppletStartFail(
        context: Context,
        localCode: Int,
        title: Int,
        desc: Int,
        isSingleTask: Boolean,
        isSingleProcess: Boolean,
        callback: FinCallback<*>?
    ) {
        val appletTitle = StringUtils.withAppletText(context.getString(title), finAppConfig.appletText)
        val error = StringUtils.withAppletText(context.getString(desc), finAppConfig.appletText)
        callback?.onError(localCode, error)
        FinAppletTypeInfoActivity.instance.showTypeInfo(context, "trial", isSingleTask, isSingleProcess)
        FinAppletTypeInfoActivity.instance.showError(context, Error(localCode, appletTitle, error))
    }

    /**
     * The caller is told first, then the router starts with an Error so the failure is shown, and
     * finally release failures are recorded.
     */
    @Suppress("NAME_SHADOWING")
    private fun doOnAppletStartFail(
        context: Context,
        finStoreConfig: FinStoreConfig?,
        appletId: String,
        appletSequence: Int,
        appType: String,
        apiUrl: String,
        errCode: Int,
        desc: Int,
        isSingleTask: Boolean,
        isSingleProcess: Boolean,
        callback: FinCallback<*>?
    ) {
        val msg = StringUtils.withAppletText(DisplayUtils.getString(context, desc), finAppConfig.appletText)
        callback?.onError(errCode, msg)
        // 小程序加载模式信息
        val appInfo = FinAppInfo()
        // A blank id is shown as "undefined" in the failure page, but the recorded event keeps the
        // original blank id.
        appInfo.appId = if (appletId.isBlank()) "undefined" else appletId
        appInfo.appType = appType
        appInfo.sequence = appletSequence

        appInfo.finStoreConfig = finStoreConfig
            ?: FinStoreConfig("", "", apiUrl, apiUrl, "", "", "", false)
        AppletIpcRouter.instance.start(
            context,
            appInfo,
            null,
            Error(errCode, "", msg),
            isSingleTask,
            isSingleProcess
        )

        recordAppletStartFailEvent(appletId, NumberUtils.orDefault(appletSequence, -1), appType, apiUrl, msg)
    }

    /**
     * Only the "release" type is recorded; every other type returns without an event. The event is
     * stamped with the current wall-clock time in milliseconds.
     */
    private fun recordAppletStartFailEvent(appletId: String, appletSequence: Int, appType: String, apiUrl: String, desc: String) {
        if (appType != "release") {
            return
        }

        eventRecorder.record(
            appletId,
            "",
            appletSequence,
            false,
            "",
            "",
            apiUrl,
            desc,
            System.currentTimeMillis()
        )
    }

    /**
     * Every store getter goes through this call, so each access opens the helper with the flag
     * false.
     */
    private fun getStoreManager(): DatabaseHelper {
        return DatabaseHelper.instance.open(application, false)
    }

    private fun getAppletStore(): AppletCache {
        return getStoreManager().getAppletStore()
    }

    private fun getTempAppletStore(): AppletTempStore {
        return getStoreManager().getTempAppletStore()
    }

    private fun getAppletExtInfoStore(): AppletExtInfoStore {
        return getStoreManager().getAppletExtInfoStore()
    }

    /**
     * Falls back to the temp store only when the main applet store has no entry for the id.
     */
    fun getApplet(appId: String): FinApplet? {
        return getAppletStore().getById(appId, true) ?: getTempAppletStore().getById(appId, true)
    }

    /**
     * This overload always asks the store for a batch download; an unknown apiServer fails with
     * 11002 through the callback.
     */
    fun downloadApplets(context: Context, apiServer: String, appIds: List<String>, callback: FinSimpleCallback<List<AppletDownLoadInfo>>) {
        val finStore = finStores.get(apiServer)
        if (finStore == null) {
            callback.onError(
                11002,
                DisplayUtils.getString(context, R.string.fin_applet_applet_api_server_mismatched_message)
            )
        } else {
            finStore.downloadApplets(context, appIds, true, callback)
        }
    }

    /**
     * Same as the overload above, except that the batch flag comes from the caller.
     */
    fun downloadApplets(
        context: Context,
        apiServer: String,
        appIds: List<String>,
        isBatchDownloadApplets: Boolean ,
        callback: FinSimpleCallback<List<AppletDownLoadInfo>>
    ) {
        val finStore = finStores.get(apiServer)
        if (finStore == null) {
            callback.onError(
                11002,
                DisplayUtils.getString(context, R.string.fin_applet_applet_api_server_mismatched_message)
            )
        } else {
            finStore.downloadApplets(context, appIds, isBatchDownloadApplets, callback)
        }
    }

    /**
     * A file matches when its name begins with any given appId; for example "app1" matches both
     * "app1.xml" and "app1_data.xml". A null or empty list deletes nothing.
     */
    private fun deleteAppletSharedPrefs(appIds: List<String>?) {
        if (appIds.isNullOrEmpty()) {
            return
        }

        fun check(f: File): Boolean {
            for (appId in appIds) {
                if (f.name.startsWith(appId)) {
                    return true
                }
            }
            return false
        }

        // listFiles returns null when the directory is missing, and in that case nothing happens.
        File(application.dataDir, "shared_prefs").listFiles()?.filter {
            check(it)
        }?.forEach {
            // ".xml" is removed ignoring case to get the preferences name. The preferences are
            // cleared first, so an instance already loaded in this process is emptied, and then
            // the file is deleted.
            val name = it.name.replace(".xml", "", true)
            application.getSharedPreferences(name, Context.MODE_MULTI_PROCESS)
                .edit()
                .clear()
                .apply()
            application.deleteSharedPreferences(name)
        }
    }

    /**
     * 清除已下载的小程序及相关缓存
     */
    fun clearApplets() {
    // 清除 cookies
        CookieJarStore(application).clearAll()
        // 清除小程序 缓存信息
        val allApplet = getAppletStore().getAll().orEmpty()
        // The preference ids must be read before the stores are cleared below, since they come
        // from those stores; records without an id are skipped and duplicates are merged.
        val tempAllApplet = getTempAppletStore().getAll().orEmpty()
        allApplet.union(tempAllApplet).filter {
            it.id != null
        }.map {
            it.id!!
        }.distinct().let {
            deleteAppletSharedPrefs(it)
        }
        // Deletes the whole storage root on disk, then empties all four stores.
        FileUtils.delete(StorageUtil.getRootDir(application))
        getAppletStore().clear()
        getTempAppletStore().clear()
        usedAppletStore.clear()
        getAppletExtInfoStore().clear()
    }

    /**
     * Asks each configured store to check for updates once; initialize is the only caller.
     */
    private fun intervalCheckForUpdates() {
        finStores.getStores().forEach {
            it.checkForUpdates()
        }
    }

    /**
     * Removing before invoking means each parked callback fires at most once; a second call for
     * the same id finds nothing.
     */
    fun onAppletInitComplete(appId: String) {
        appletCallbacks.remove(appId)?.onSuccess(null)
    }

    fun onAppletLoadFail(appId: String, errCode: Int, errMsg: String) {
        appletCallbacks.remove(appId)?.onError(errCode, errMsg)
    }

    fun initialize() {
        intervalCheckForUpdates()
    }

    fun isAppStoreNumValid(): Boolean {
        return finStores.isValid()
    }

    /**
     * Only the main applet store counts here; a missing record reads as 0 uses and gives false.
     */
    fun isUsedApplet(appId: String): Boolean {
        return (getAppletStore().findById(appId)?.numberUsed ?: 0) > 0
    }

    /**
     * The matched store's config is sent as JSON together with the raw code. A transport failure
     * maps to 12000; an unsuccessful response is mapped through ApiError.
     */
    fun parseAppletInfoFromWXQrCode(qrCode: String, apiServer: String, callback: FinSimpleCallback<ParsedAppletInfo>) {
        val finStore = finStores.get(apiServer)
        if (finStore == null) {
            callback.onError(
                11002,
                StringUtils.withAppletText(
                    DisplayUtils.getString(application, R.string.fin_applet_applet_api_server_mismatched_message),
                    finAppConfig.appletText
                )
            )
            return
        }

        ApiServiceFactory.create().parseQrCode(gSon.toJson(finStore.finStoreConfig), qrCode)
            .enqueue(object : ApiCallback<ApiResponse<ParsedAppletInfo>> {
                override fun onFailure(call: ApiCall<ApiResponse<ParsedAppletInfo>>, t: Throwable) {
                    callback.onError(
                        12000,
                        DisplayUtils.getString(
                            application,
                            R.string.fin_applet_error_code_net_work_error
                        )
                    )
                }

                override fun onResponse(
                    call: ApiCall<ApiResponse<ParsedAppletInfo>>,
                    response: ApiResponseWrapper<ApiResponse<ParsedAppletInfo>>
                ) {
                    if (response.isSuccessful()) {
                        // Success hands over the body's data as is, which may be null when the
                        // body or its data is absent.
                        callback.onSuccess(response.body()?.data)
                    } else {
                        val error = ApiError.convert(response)
                        val errCode = error.getErrorLocalCode(application)
                        val errMsg = error.getErrorMsg(application)
                        callback.onError(errCode, errMsg)
                    }
                }
            })
    }

    /**
     * Works like parseAppletInfoFromWXQrCode but runs a text search against the matched store; an
     * unknown apiServer fails with 11002.
     */
    fun searchApplets(searchAppletRequest: SearchAppletRequest, callback: FinCallback<SearchAppletResponse>) {
        val finStore = finStores.get(searchAppletRequest.apiServer)
        if (finStore == null) {
            callback.onError(
                11002,
                StringUtils.withAppletText(
                    DisplayUtils.getString(application, R.string.fin_applet_applet_api_server_mismatched_message),
                    finAppConfig.appletText
                )
            )
            return
        }
        ApiServiceFactory.create()
            .search(gSon.toJson(finStore.finStoreConfig), searchAppletRequest.text)
            .enqueue(object : ApiCallback<ApiResponse<SearchAppletResponse>> {
                override fun onFailure(call: ApiCall<ApiResponse<SearchAppletResponse>>, t: Throwable) {
                    callback.onError(
                        12000,
                        DisplayUtils.getString(
                            application,
                            R.string.fin_applet_error_code_net_work_error
                        )
                    )
                }

                override fun onResponse(
                    call: ApiCall<ApiResponse<SearchAppletResponse>>,
                    response: ApiResponseWrapper<ApiResponse<SearchAppletResponse>>
                ) {
                    if (response.isSuccessful()) {
                        callback.onSuccess(response.body()!!.data)
                    } else {
                        val error = ApiError.convert(response)
                        val errCode = error.getErrorLocalCode(application)
                        val errMsg = error.getErrorMsg(application)
                        callback.onError(errCode, errMsg)
                    }
                }
            })
    }

    /**
     * Keeps only entries of the current config userId that have more than zero uses, reloads each
     * full record from the main applet store (dropping ids missing there) and sorts them with the
     * comparator.
     */
    fun getUsedApplets(): List<FinApplet> {
        val usedApplets = usedAppletStore.getAll() ?: return emptyList()
        val userUsedApplets = usedApplets.filter {
            it.userId == finAppConfig.userId
        }.filter {
            it.numberUsed > 0
        }
        return userUsedApplets.mapNotNull {
            getAppletStore().findById(it.id)
        }.sortedWith(finAppletComparator)
    }

    /**
     * Unlike getUsedApplets, this checks the temp store as well and ignores the user id.
     */
    fun getUsedApplet(appId: String): FinApplet? {
        val applet = getApplet(appId)
        return if (applet != null && applet.numberUsed > 0) {
            applet
        } else {
            null
        }
    }

    /**
     * Does nothing when neither store has the applet. Otherwise it removes cookies, preferences,
     * the archive directory and the unpacked directory for the recorded framework version, then
     * the rows in all four stores.
     */
    fun removeUsedApplet(appId: String) {
        getApplet(appId)?.let {
            // 清除 cookies
            CookieJarStore(application).removeByAppId(appId)
            // 清除小程序SharedPreference
            deleteAppletSharedPrefs(listOf(appId))
            // 清除小程序 存档、版本文件
            val finStoreName = StringUtils.nullToEmpty(it.finStoreName)
            val archiveDir = StorageUtil.getMiniAppArchive(application, finStoreName, appId)
            FileUtils.delete(archiveDir.absolutePath)
            val miniApp = StorageUtil.getMiniAppDir(
                application,
                finStoreName,
                StringUtils.nullToEmpty(it.frameworkVersion),
                appId
            )
            FileUtils.delete(miniApp.absolutePath)

            getAppletStore().remove(appId)
            getTempAppletStore().remove(appId)
            usedAppletStore.removeIf { usedApplet ->
                usedApplet.id == appId
            }
            getAppletExtInfoStore().remove(appId)
        }
    }

    /**
     * Without a successful SDK init, the caller gets 11012 and nothing starts. The type checks run
     * in order and the first match wins; a request of any other type falls through silently.
     */
    fun startApplet(context: Context, request: IFinAppletRequest, callback: FinCallback<String>? = null) {
        if (!FinAppClient.initSuccess) {
            FLog.e(TAG, "please initialize SDK before startApplet!")
            callback?.onError(
                11012,
                DisplayUtils.getString(context, R.string.fin_applet_error_code_sdk_not_init)
            )
            return
        }

        when (request) {
            is RemoteFinAppletRequest -> {
                // Both offline paths must be non-empty to take the preload flow; otherwise the
                // normal remote flow runs.
                if (StringUtils.isNotEmpty(request.offlineLibraryPath) && StringUtils.isNotEmpty(request.offlineAppletPath)) {
                    dispatchToRemoteWithPreload(context, request, callback)
                } else {
                    dispatchToRemote(context, request, callback)
                }
            }
            is LocalInterfaceFinAppletRequest -> {
                dispatchToLocalInterface(context, request, callback)
            }
            is LocalFinAppletRequest -> {
                dispatchToLocal(context, request, callback)
            }
            is QrCodeFinAppletRequest -> {
                dispatchToQrCode(context, request, callback)
            }
            is DecryptFinAppletRequest -> {
                dispatchToDecrypt(context, request, callback)
            }
        }
    }

    /**
     * There is no caller callback here. When the store is missing, the failure page is started,
     * but no event is recorded, because the type is "trial" rather than "release".
     */
    fun startTrialAppDirectly(context: Context, finAppInfo: FinAppInfo, isSingleTask: Boolean, isSingleProcess: Boolean) {
        val apiServer = finAppInfo.finStoreConfig.apiServer
        val finStore = finStores.get(apiServer)
        if (finStore == null) {
            val appId = StringUtils.nullToEmpty(finAppInfo.appId)
            val sequence = NumberUtils.orDefault(finAppInfo.sequence, -1)
            val appType = "trial"
            doOnAppletStartFail(
                context,
                null,
                appId,
                sequence,
                appType,
                apiServer,
                11002,
                R.string.fin_applet_applet_api_server_mismatched_message,
                isSingleTask,
                isSingleProcess,
                null
            )
        } else {
            // Starts by codeId with the type fixed to "trial"; TrialAppDirectlyCallback receives
            // the appInfo and the start flags.
            finStore.startApplet(context,
                finAppInfo.appId,
                finAppInfo.codeId,
                NumberUtils.orDefault(finAppInfo.sequence, -1),
                "trial",
                R.string.fin_applet_code_id_is_invalid,
                TrialAppDirectlyCallback(context, finAppInfo, isSingleTask, isSingleProcess)
            )
        }
    }

    /**
     * Copies the callback parked under codeId to the appId key so the completion methods can find
     * it; the codeId entry stays. With no codeId entry, null is stored under appletId.
     */
    fun updateAppletId(codeId: String, appletId: String) {
        appletCallbacks[appletId] = appletCallbacks[codeId]
    }

}
